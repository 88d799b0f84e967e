/*
 * Turns touch events on a list into a drag of one row along one axis, then a dismiss or a snap
 * back. onInterceptTouchEvent picks the row on ACTION_DOWN and starts the drag once the finger
 * passes pagingTouchSlop; from then on onTouchEvent moves and fades the row's content view and, on
 * release, chooses dismissChild or snapChild. Both of those animate through slide and report to
 * the Callback only when the animation ends. The fields dragging, currView, currAnimView,
 * initialTouchPos and the velocity tracker are shared by both entry points and cleared at the end
 * of each gesture.
 */
package com.selrato.common.widget.swipeablelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Drags a row sideways (X) or up and down (Y) with the finger. Released far enough (40% of its
 * size) or flung fast enough in the direction of the drag, the row slides out and is reported
 * dismissed; otherwise it slides back and the drag is reported cancelled.
 */
public class SwipeHelper {
    /**
     * swipeDirection is compared only against X, so any value other than X behaves as Y.
     */
    public static final int X = 0;
    public static final int Y = 1;

    /** dp per second */
    private static final float SWIPE_ESCAPE_VELOCITY = 100f;
    private static final int ESCAPE_ANIMATION_DURATION = 200;
    private static final int SNAP_ANIMATION_DURATION = 150;
    /**
     * For example, a row 500 px wide must be released more than 200 px from rest to be dismissed.
     */
    private static final float DISMISS_FRACTION = 0.4f;
    /** A row that cannot be dismissed follows the finger only this much. */
    private static final float RUBBER_BAND_FACTOR = 0.15f;
    /**
     * This is the lowest alpha getAlphaForOffset returns, so a dragged row never fades out
     * completely.
     */
    private static final float MIN_ALPHA = 0.1f;

    public interface Callback {
        View getChildAtPosition(MotionEvent ev);

        View getChildContentView(View v);

        void onScroll();

        boolean canChildBeDismissed(View v);

        void onBeginDrag(View v);

        void onChildDismissed(View v);

        void onDragCancelled(View v);
    }

    private final Callback callback;
    private final int swipeDirection;
    private final VelocityTracker velocityTracker;
    private float densityScale;
    private float pagingTouchSlop;

    private boolean dragging;
    /**
     * currView is the row handed back in every callback, while currAnimView is the content view
     * that is actually translated and faded.
     */
    private View currView;
    private View currAnimView;
    private boolean canCurrViewBeDismissed;
    /**
     * Before the drag starts this holds the touch-down position. Once the drag starts it is
     * shifted by the view's current translation, so that the finger position minus this value
     * gives the translation, and a row that is already offset does not jump.
     */
    private float initialTouchPos;

    public SwipeHelper(Context context, int swipeDirection, Callback callback, float densityScale, float pagingTouchSlop) {
        this.callback = callback;
        this.swipeDirection = swipeDirection;
        this.velocityTracker = VelocityTracker.obtain();
        this.densityScale = densityScale;
        this.pagingTouchSlop = pagingTouchSlop;
    }

    public void setDensityScale(float densityScale) {
        this.densityScale = densityScale;
    }

    public void setPagingTouchSlop(float pagingTouchSlop) {
        this.pagingTouchSlop = pagingTouchSlop;
    }

    private float getPos(MotionEvent ev) {
        return swipeDirection == X ? ev.getX() : ev.getY();
    }

    private float getTranslation(View v) {
        return swipeDirection == X ? v.getTranslationX() : v.getTranslationY();
    }

    private void setTranslation(View v, float translation) {
        if (swipeDirection == X) {
            v.setTranslationX(translation);
        } else {
            v.setTranslationY(translation);
        }
    }

    private float getSize(View v) {
        return swipeDirection == X ? v.getMeasuredWidth() : v.getMeasuredHeight();
    }

    /** Fully opaque at rest, fading to MIN_ALPHA at half the size away. */
    private float getAlphaForOffset(View v) {
        // For example, for a 400 px row fadeSize is 200: a translation of 100 gives alpha 0.5, and
        // a translation of 190 gives 0.05, which is raised to MIN_ALPHA.
        final float fadeSize = 0.5f * getSize(v);
        // A view that has not been measured has size 0, and this check avoids dividing by zero.
        if (fadeSize <= 0) {
            return 1f;
        }
        return Math.max(MIN_ALPHA, 1f - Math.abs(getTranslation(v)) / fadeSize);
    }

    /**
     * @return true once a drag has started, so that the list gives the rest of the gesture to
     *         onTouchEvent
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new gesture starts from a clean state. If the callback finds no row,
                // currView stays null and the rest of the gesture is ignored.
                dragging = false;
                velocityTracker.clear();
                currView = callback.getChildAtPosition(ev);
                if (currView != null) {
                    currAnimView = callback.getChildContentView(currView);
                    canCurrViewBeDismissed = callback.canChildBeDismissed(currView);
                    // The down event goes into the tracker so that the release velocity covers the
                    // whole gesture.
                    velocityTracker.addMovement(ev);
                    initialTouchPos = getPos(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (currView != null && !dragging) {
                    velocityTracker.addMovement(ev);
                    final float delta = getPos(ev) - initialTouchPos;
                    // Only movement along the swipe axis counts toward the slop; movement across
                    // it never starts a drag.
                    if (Math.abs(delta) > pagingTouchSlop) {
                        callback.onBeginDrag(currView);
                        dragging = true;
                        initialTouchPos = getPos(ev) - getTranslation(currAnimView);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release without a drag was only a tap, so the rows are dropped. A release
                // after a drag is handled by onTouchEvent instead.
                if (!dragging) {
                    currView = null;
                    currAnimView = null;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    /**
     * @return true while the gesture is a drag of a row
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            // Events that reach the list directly (no child took them) start a drag the same way.
            return onInterceptTouchEvent(ev);
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float delta = getPos(ev) - initialTouchPos;
                if (!canCurrViewBeDismissed) {
                    // For example, with the 0.15 factor a 100 px finger move moves the row only 15
                    // px.
                    delta *= RUBBER_BAND_FACTOR;
                }
                setTranslation(currAnimView, delta);
                currAnimView.setAlpha(getAlphaForOffset(currAnimView));
                callback.onScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A units value of 1000 gives pixels per second, which matches
                // SWIPE_ESCAPE_VELOCITY * densityScale.
                velocityTracker.computeCurrentVelocity(1000);
                final float velocity = swipeDirection == X ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                final float perpendicular = swipeDirection == X ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
                final float translation = getTranslation(currAnimView);
                final boolean farEnough = Math.abs(translation) > DISMISS_FRACTION * getSize(currAnimView);
                // For example, with densityScale 3 a fling must exceed 300 px/s, be faster than
                // the speed across the axis, and have the same sign as the translation. When the
                // translation is 0, only a negative velocity passes this test.
                final boolean fastEnough = Math.abs(velocity) > SWIPE_ESCAPE_VELOCITY * densityScale
                        && Math.abs(velocity) > Math.abs(perpendicular)
                        && (velocity > 0) == (translation > 0);
                // ACTION_CANCEL never dismisses a row, and a row that cannot be dismissed always
                // snaps back.
                if (canCurrViewBeDismissed && (farEnough || fastEnough) && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // The direction comes from the sign of the translation, or from the velocity
                    // if the row has not moved.
                    dismissChild(currView, currAnimView, translation == 0 ? velocity : translation);
                } else {
                    snapChild(currView, currAnimView);
                }
                // State is cleared at once while the animation keeps running on the views captured
                // in its listener, so a new gesture can start during it.
                dragging = false;
                currView = null;
                currAnimView = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void dismissChild(final View view, final View animView, float direction) {
        // The row slides its full size so that it leaves its own bounds.
        final float size = getSize(animView);
        slide(animView, direction < 0 ? -size : size, ESCAPE_ANIMATION_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onChildDismissed(view);
                // The row view may be recycled for another item.
                setTranslation(animView, 0f);
                animView.setAlpha(1f);
            }
        });
    }

    private void snapChild(final View view, final View animView) {
        slide(animView, 0f, SNAP_ANIMATION_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback fires only after the row is back at rest.
                callback.onDragCancelled(view);
            }
        });
    }

    /** Slides animView to target, fading it with the distance, then tells the listener. */
    private void slide(final View animView, float target, int duration, AnimatorListenerAdapter end) {
        // The animator runs from the view's current translation to target, setting the property by
        // name.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(animView,
                swipeDirection == X ? "translationX" : "translationY", target);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Alpha follows the translation on every frame, so the row fades out while it is
                // dismissed and back in while it snaps back.
                animView.setAlpha(getAlphaForOffset(animView));
            }
        });
        anim.addListener(end);
        anim.start();
    }
}
