/*
 * Two-state switch icon drawn as a plain View: it loads an "on" drawable tinted with the main
 * color and an "off" drawable, measures itself as the on drawable's intrinsic size plus padding,
 * centers both drawables in the content area and draws the one matching the checked flag. setCheck
 * only triggers a redraw when the state actually changes.
 */
package com.torreza.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.android.absbase.utils.ResUtils;
import com.torreza.R;

public class SettingCheck extends View {
  private Context context;
  private Drawable onDrawable, offDrawable;
  /**
   * Starts as checked, so the tinted on icon shows until setCheck(false) is called.
   */
  private boolean checked = true;
  /**
   * Padded area left after measuring; centerDrawable uses it to place both icons.
   */
  private int contentWidth, contentHeight;

  public SettingCheck(Context context) {
    super(context);
    initDrawables(context, null);
  }

  public SettingCheck(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDrawables(context, attrs);
  }

  public SettingCheck(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initDrawables(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SettingCheck(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initDrawables(context, attrs);
  }

  private void initDrawables(Context context, AttributeSet attrs) {
    this.context = context;
    onDrawable = ResUtils.getDrawable(R.drawable.icon_switch_on);
    // SRC_IN keeps the icon's shape and replaces its colors with the theme tint.
    onDrawable.setColorFilter(ResUtils.getColor(R.color.main_color_tone), PorterDuff.Mode.SRC_IN);
    offDrawable = ResUtils.getDrawable(R.drawable.icon_switch_off);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The on icon alone sets the wanted size, so the off icon is expected to fit the same box.
    int drawableWidth = onDrawable.getIntrinsicWidth();
    int drawableHeight = onDrawable.getIntrinsicHeight();
    int desiredWidth = getPaddingLeft() + getPaddingRight() + drawableWidth;
    int desiredHeight = getPaddingBottom() + getPaddingTop() + drawableHeight;
    setMeasuredDimension(resolveMeasuredSize(desiredWidth, widthMeasureSpec),
        resolveMeasuredSize(desiredHeight, heightMeasureSpec));
    contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    contentHeight = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();

    // Bounds are set here because they depend on the measured size; they are relative to the
    // content origin, and onDraw shifts the canvas by the padding.
    centerDrawable(onDrawable);
    centerDrawable(offDrawable);
  }

  private void centerDrawable(Drawable drawable) {
    int height = drawable.getIntrinsicHeight();
    int width = drawable.getIntrinsicWidth();
    // Example: a 60 px content width and a 40 px icon give left = 10; an icon wider than the area
    // gets a negative offset and extends past both sides evenly.
    int left = (contentWidth - width) / 2;
    int top = (contentHeight - height) / 2;
    drawable.setBounds(left, top, left + width, top + height);
  }

  /**
   * Follows the usual measure rules: AT_MOST caps the wanted size, so wanted 50 with limit 40
   * gives 40 and with limit 80 gives 50; EXACTLY returns the spec size; UNSPECIFIED returns the
   * wanted size.
   */
  public static int resolveMeasuredSize(int contentSize, int measureSpec) {
    int result;
    final int specMode = MeasureSpec.getMode(measureSpec);
    final int specSize = MeasureSpec.getSize(measureSpec);
    switch (specMode) {
      case MeasureSpec.AT_MOST:
        result = specSize < contentSize ? specSize : contentSize;
        break;
      case MeasureSpec.EXACTLY:
        result = specSize;
        break;
      case MeasureSpec.UNSPECIFIED:
      default:
        result = contentSize;
    }
    return result;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save();
    // Moves the origin to the padding corner so the content-relative bounds land inside the
    // padding.
    canvas.translate(getPaddingLeft(), getPaddingTop());
    if (checked) {
      onDrawable.draw(canvas);
    } else {
      offDrawable.draw(canvas);
    }
    canvas.restore();
  }

  public void setCheck(boolean check) {
    // Skips invalidate when the state is unchanged.
    if (checked != check) {
      checked = check;
      invalidate();
    }
  }
}
