/*
 * Draws a close button over the layout's children at one of seven gravity positions and turns a
 * tap on it into an OnCloseListener callback. Size and position changes only set
 * closeBoundChanged, and draw recomputes the geometry on the next pass. The touch square is
 * closeSize placed by gravity in the whole view, and the drawable square is closeOffset placed by
 * the same gravity inside that square shrunk by closeInset on each side. onInterceptTouchEvent
 * claims a down press inside the touch square so children never see it, and onTouchEvent tracks
 * the pressed state through the drawable's state set, firing the listener on release.
 */
package com.duapps.ad.mraid.banner.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.duapps.ad.R;
import com.duapps.ad.Checks;
import com.duapps.ad.DensityUtil;

public class MraidCloseableLayout extends FrameLayout {

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * Each constant carries the android.view.Gravity flags that Gravity.apply uses to place both
     * the touch square and the drawn square.
     */
    public enum CloseGravity {
        TOP_LEFT(Gravity.TOP | Gravity.LEFT),
        TOP_CENTER(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
        TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
        CENTER(Gravity.CENTER),
        BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
        BOTTOM_CENTER(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        /**
         * Package-private so applyGravity can read the flags directly.
         */
        final int gravity;

        CloseGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    /**
     * Extra margin around closeBounds used by onTouchEvent, so a finger that drifts slightly while
     * pressed still counts as inside.
     */
    private final int touchSlop;
    private final int closeSize;
    private final int closeOffset;
    private final int closeInset;

    private final Rect layoutRect = new Rect();
    private final Rect closeBounds = new Rect(); // the actual close area, used for touch detection
    private final Rect drawBounds = new Rect(); // draws the close area
    private final Rect insetBounds = new Rect(); // apply gravity to this one to get draw bounds

    /**
     * The same resource is registered for the selected and empty states; the state set is used
     * only to record whether the button is pressed.
     */
    public final StateListDrawable closeDrawable = new StateListDrawable();

    /**
     * Set by onSizeChanged and setClosePosition and cleared in draw; until the first draw
     * closeBounds is an empty rect, so no touch can hit it.
     */
    private boolean closeBoundChanged;
    private OnCloseListener closeListener;
    private PressedResetTask pressedResetTask;
    private CloseGravity closePosition = CloseGravity.TOP_RIGHT;
    /**
     * When true, taps on the close area are handled even while the drawable is hidden.
     */
    private boolean closeAlwaysInteractable;

    @SuppressWarnings("deprecation")
    public MraidCloseableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Drawable closeDrawableFromResource = getResources().getDrawable(R.drawable.close_dark);
        closeDrawable.addState(SELECTED_STATE_SET, closeDrawableFromResource);
        closeDrawable.addState(EMPTY_STATE_SET, closeDrawableFromResource);
        closeDrawable.setState(EMPTY_STATE_SET);
        // The callback lets the drawable request redraws of this view when its state or visibility
        // changes.
        closeDrawable.setCallback(this);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        closeSize = DensityUtil.dipToPx(50.0F, context);
        closeOffset = DensityUtil.dipToPx(30.0F, context);
        closeInset = DensityUtil.dipToPx(8.0F, context);

        // A FrameLayout skips onDraw by default; clearing the flag keeps draw passes running even
        // with no other content to paint.
        setWillNotDraw(false);
        closeAlwaysInteractable = true; // always interactable by default
    }

    public MraidCloseableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MraidCloseableLayout(Context context) {
        this(context, null, 0);
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setClosePosition(CloseGravity closePosition) {
        // Null is rejected here because draw and Gravity.apply read the flags from this value.
        Checks.checkNotNull(closePosition);
        this.closePosition = closePosition;
        closeBoundChanged = true;
        invalidate();
    }

    public void setCloseVisible(boolean visible) {
        // setVisible returns true only when the visibility actually changed, so the close area is
        // redrawn just then.
        if (closeDrawable.setVisible(visible, false)) {
            invalidate(closeBounds);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        closeBoundChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the close button paints on top of them.
        super.draw(canvas);

        // Example with closeSize 150 px, closeInset 24 px, closeOffset 90 px in a 1080x1920 view
        // at TOP_RIGHT: closeBounds (930,0,1080,150), insetBounds (954,24,1056,126), drawBounds
        // (966,24,1056,114).
        if (closeBoundChanged) {
            closeBoundChanged = false;
            layoutRect.set(0, 0, getWidth(), getHeight());
            computeCloseBounds(closePosition, layoutRect, closeBounds);

            insetBounds.set(closeBounds);
            insetBounds.inset(closeInset, closeInset);

            applyGravity(closePosition, closeOffset, insetBounds, drawBounds);
            closeDrawable.setBounds(drawBounds);
        }

        if (closeDrawable.isVisible()) {
            closeDrawable.draw(canvas);
        }
    }

    public final void computeCloseBounds(CloseGravity gravity, Rect container, Rect rect) {
        applyGravity(gravity, closeSize, container, rect);
    }

    private static void applyGravity(CloseGravity gravity, int size, Rect container,
                                     Rect rect) {
        Gravity.apply(gravity.gravity, size, size, container, rect);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down press inside the exact bounds (no slop) is stolen from the children;
                // later events of that gesture then go to onTouchEvent.
                return isTouchInCloseArea((int) ev.getX(), (int) ev.getY(), 0);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean touchInCloseArea = isTouchInCloseArea((int) ev.getX(), (int) ev.getY(), touchSlop);
        // With the default closeAlwaysInteractable the close area stays tappable when
        // setCloseVisible(false) has hidden the button.
        boolean interceptTouch = closeAlwaysInteractable || closeDrawable.isVisible();

        if (touchInCloseArea && interceptTouch) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                    setClosePressed(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                    setClosePressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts only if the press began inside the area; a down outside
                    // never set the selected state, so sliding in and lifting does nothing.
                    if (isClosePressed()) {
                        if (pressedResetTask == null) {
                            pressedResetTask = new PressedResetTask();
                        }
                        // The pressed look is cleared after the platform's pressed-state duration
                        // instead of right away, so a quick tap still shows feedback; the task is
                        // created once and reused.
                        postDelayed(pressedResetTask, ViewConfiguration.getPressedStateDuration());

                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        if (closeListener != null) {
                            closeListener.onClose();
                        }
                    }
                    break;
            }

            return true;
        } else {
            // Leaving the slop-widened area cancels the pressed state; the event is passed to
            // FrameLayout but false is returned regardless of its result.
            setClosePressed(false);
            super.onTouchEvent(ev);
        }

        return false;
    }

    public void setCloseAlwaysInteractable(boolean closeAlwaysInteractable) {
        this.closeAlwaysInteractable = closeAlwaysInteractable;
    }

    private void setClosePressed(boolean pressed) {
        // Skipping an unchanged state avoids needless invalidation of the close area.
        if (pressed == isClosePressed()) {
            return;
        }
        closeDrawable.setState(pressed ? SELECTED_STATE_SET : EMPTY_STATE_SET);
        invalidate(closeBounds);
    }

    private boolean isClosePressed() {
        // Compares by reference with the array handed to setState, which is always one of the two
        // shared state constants.
        return (closeDrawable.getState() == SELECTED_STATE_SET);
    }

    private boolean isTouchInCloseArea(int x, int y, int padding) {
        // Left and top edges are inclusive and right and bottom exclusive, each widened by
        // padding; with padding 10 and bounds (930,0,1080,150), x from 920 to 1089 matches.
        return (x >= closeBounds.left - padding &&
                y >= closeBounds.top - padding &&
                x < closeBounds.right + padding &&
                y < closeBounds.bottom + padding);
    }

    final class PressedResetTask implements Runnable {
        @Override
        public final void run() {
            setClosePressed(false);
        }
    }

    /**
     * Overrides the touch area directly; the next draw replaces it if closeBoundChanged is set.
     */
    void setCloseBounds(Rect rect) {
        closeBounds.set(rect);
    }

    Rect getCloseBounds() {
        return this.closeBounds;
    }

    void setCloseBoundChanged(boolean boundChanged) {
        this.closeBoundChanged = boundChanged;
    }
}
