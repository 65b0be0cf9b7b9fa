// Stand-in for the absbase base dialog (outside library, not served by any registry): a title-less Dialog that runs initView(context) from its constructor and holds the common views.
package com.android.absbase.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BaseDialog extends Dialog {
    protected View rootView;
    protected TextView titleView;
    protected TextView messageView;
    protected Button okButton;
    protected Button cancelButton;

    public BaseDialog(Context context) {
        super(context);
        initView(context);
    }

    /** Subclasses set their content here; the window feature must come before it. */
    public void initView(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
