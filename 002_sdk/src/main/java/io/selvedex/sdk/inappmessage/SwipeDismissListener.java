/*
 * Turns raw touch events on a view into swipe-left, swipe-right and tap callbacks, dragging the
 * view horizontally while the pointer moves. ACTION_DOWN records the starting point. ACTION_MOVE
 * drags the view and tests the swipe thresholds, and ACTION_UP snaps the view back and detects a
 * tap. The three callbacks are empty hooks for subclasses to override.
 */
package io.selvedex.sdk.inappmessage;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDismissListener implements View.OnTouchListener {
    /**
     * Last pointer position seen. It is updated after every move, so each move applies only the
     * change since the previous event.
     */
    private int startX = 0;
    private int startY = 0;

    /**
     * Pointer position at ACTION_DOWN, used only for the tap test.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * The view's x at ACTION_DOWN, from which swipe distance is measured.
     */
    private int originX = 0;
    private int viewWidth;

    /**
     * Set once a swipe fires, so later moves in the same gesture are ignored. The next ACTION_DOWN
     * clears it.
     */
    private boolean locked = false;
    private boolean movingLeft = false;
    private boolean movingRight = false;

    public boolean onTouch(View view, MotionEvent ev) {
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                viewWidth = view.getWidth();
                locked = false;
                startX = x;
                startY = y;
                downX = x;
                downY = y;
                originX = (int) view.getX();
                break;

            case MotionEvent.ACTION_UP:
                // The view snaps back to x 0 rather than to originX. A rightward drag also
                // restores the width recorded at ACTION_DOWN.
                if (movingLeft) {
                    view.setX(0f);
                    movingLeft = false;
                }
                if (movingRight) {
                    view.setX(0f);
                    view.getLayoutParams().width = viewWidth;
                    view.requestLayout();
                    movingRight = false;
                }
                // A tap means the pointer ended within 2 pixels of where it went down on both
                // axes.
                if (Math.abs(downX - x) <= 2
                        && Math.abs(downY - y) <= 2) {
                    onTap();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (locked) {
                    break;
                }

                final int r = (int) view.getX();
                // startX greater than x means the pointer moved left since the previous event. No
                // horizontal movement takes the right-hand branch.
                if (startX > x) {
                    if (!movingLeft) {
                        movingLeft = true;
                    }

                    // The view is narrower than at ACTION_DOWN, so it is widened by the leftward
                    // distance instead of being tested for a swipe.
                    if (view.getWidth() < viewWidth) { // expand
                        view.getLayoutParams().width = view.getWidth() - (x - startX);
                        view.requestLayout();
                    } else {
                        // Example with viewWidth 1000 and originX 0: a drag to x -510 passes the
                        // half-width test. A drag to -150 passes only as a fling, within 100 ms of
                        // the down event (150 > 100).
                        if (originX - r > viewWidth / 2) {
                            locked = true;
                            onSwipedLeft();
                            return true;
                        } else if (originX - r > viewWidth / 10
                                && ev.getEventTime() - ev.getDownTime() < 100) {
                            locked = true;
                            onSwipedLeft();
                            return true;

                        }
                    }
                    final float xpos = view.getX() + (x - startX);
                    view.setX(xpos);
                } else {
                    if (!movingRight) {
                        movingRight = true;
                    }

                    // Rightward moves use the absolute distance from originX, with the same
                    // half-width and fling thresholds.
                    if (Math.abs(originX - r) > viewWidth / 2) {
                        locked = true;
                        onSwipedRight();
                        return true;
                    } else if (Math.abs(originX - r) > viewWidth / 10
                            && ev.getEventTime() - ev.getDownTime() < 100) {
                        locked = true;
                        onSwipedRight();
                        return true;
                    }

                    final float xpos = view.getX() + (x - startX);
                    view.setX(xpos);
                    view.requestLayout();
                }
                startX = x;
                break;
        }
        // Always consumes the event, so the view gets no other touch handling.
        return true;
    }

    public void onSwipedLeft() {
    }

    public void onSwipedRight() {
    }

    public void onTap() {

    }
}
