// Stand-in for the base library's RippleButton (outside library, not served by any registry): a button with the platform's touch ripple over it.
package com.android.absbase.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class RippleButton extends Button {
  public RippleButton(Context context) {
    this(context, null);
  }

  public RippleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray styledAttrs = context.obtainStyledAttributes(new int[] {android.R.attr.selectableItemBackground});
    setForeground(styledAttrs.getDrawable(0));
    styledAttrs.recycle();
  }
}
