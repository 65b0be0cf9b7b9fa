/*
 * Simple dialog that inflates its own layout in initView and binds the title, message, ok and
 * cancel fields inherited from BaseDialog, plus its own button divider. The setters then adjust
 * those views: an empty title hides the title row, hiding the buttons hides cancel and its divider
 * together, and an ok button without a listener just dismisses.
 */
package com.torreza.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.android.absbase.ui.dialog.BaseDialog;
import com.torreza.R;

public class NormalDialog extends BaseDialog {
  private View divider;

  public NormalDialog(Context context) {
    super(context);
  }

  @Override
  public void initView(Context context) {
    super.initView(context);
    setContentView(R.layout.dialog_normal_layout);
    rootView = findViewById(R.id.dialog_normal_rl_root);
    divider = findViewById(R.id.btn_divider);
    titleView = findViewById(R.id.title);
    messageView = findViewById(R.id.message);
    okButton = findViewById(R.id.dialog_normal_btn_ok);
    cancelButton = findViewById(R.id.dialog_normal_btn_cancel);
  }

  /**
   * Null or empty text collapses the title with GONE so it takes no space, rather than showing an
   * empty row.
   */
  public void setTitleText(String text) {
    if (titleView == null) {
      return;
    }
    if (!TextUtils.isEmpty(text)) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(text);
    } else {
      titleView.setVisibility(View.GONE);
    }
  }

  public void setTitleTextSize(int sizePx) {
    // The size is taken as raw pixels, not scaled sp; for example 48 stays 48 px on every screen
    // density.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
  }

  public void setButtonsVisible(boolean visible) {
    // Both views must be bound, since the cancel button and its divider are shown or hidden as a
    // pair.
    if (cancelButton == null || divider == null) return;
    cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    divider.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void setOkButton(String text, View.OnClickListener listener) {
    // Empty text keeps whatever label the layout gives the button.
    if (!TextUtils.isEmpty(text)) {
      okButton.setText(text);
    }
    if (listener != null) {
      okButton.setOnClickListener(listener);
    } else {
      // Without a caller listener the button still does something: it closes the dialog.
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismiss();
        }
      });
    }
  }

}
