/*
 * Extends ListView so that, once enableSwipe(true) is called, rows can be swiped away sideways. A
 * SwipeHelper built in the constructor, with this list as its callback, sees each touch event
 * before ListView does. It asks the list which row is under the pointer through
 * getChildAtPosition. It reports a finished swipe through onChildDismissed, which hands the row to
 * the registered OnItemSwipeListener. While swipe is off, touches go straight to ListView;
 * smoothScrollToPositionFromTop also picks its scroll strategy by API level.
 */
package com.selrato.common.widget.swipeablelistview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.selrato.common.ApiHelper;

/**
 * スワイプ対応のリスト表示用コンポーネント。
 * <ul>
 * <li>デフォルトでは無効状態なので、リスナーで操作を取得することはできない</li>
 * <li>{@link #enableSwipe(boolean)}でスワイプを有効化すれば、スワイプ時にリスナーが応答する</li>
 * </ul>
 */
public class SwipeableListView extends ListView implements SwipeHelper.Callback {

    /**
     * Read on every touch event, so toggling it takes effect from the next event without
     * rebuilding the helper.
     */
    private boolean swipeEnabled = false;
    private SwipeHelper swipeHelper;
    /**
     * May stay null; a finished swipe is then dropped in onChildDismissed.
     */
    private OnItemSwipeListener swipeListener;

    public static interface OnItemSwipeListener {
        /**
         * Receives the swiped row view; nothing in this class removes the row or changes the
         * adapter.
         */
        void onSwipe(View view);
    }

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float densityScale = getResources().getDisplayMetrics().density;
        // Density and paging touch slop are captured here and refreshed in onConfigurationChanged,
        // since both can change with the configuration.
        float pagingTouchSlop = ViewConfiguration.get(context)
                .getScaledPagingTouchSlop();
        swipeHelper = new SwipeHelper(context,
                SwipeHelper.X, this, densityScale, pagingTouchSlop);
        // Lets focusable views inside rows take focus instead of only the row as a whole.
        setItemsCanFocus(true);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        float densityScale = getResources().getDisplayMetrics().density;
        // Updates the existing helper in place rather than building a new one.
        swipeHelper.setDensityScale(densityScale);
        float pagingTouchSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
        swipeHelper.setPagingTouchSlop(pagingTouchSlop);
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        String.format("START CLF-ListView.onFocusChanged layoutRequested=%s root.layoutRequested=%s",
                isLayoutRequested(), getRootView().isLayoutRequested());
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        String.format("FINISH CLF-ListView.onFocusChanged layoutRequested=%s root.layoutRequested=%s",
                isLayoutRequested(), getRootView().isLayoutRequested());
    }

    @Override
    public void requestLayout() {
        Utils.checkRequestLayout(this);
        super.requestLayout();
    }

    public void enableSwipe(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    public boolean isSwipeEnabled() {
        return this.swipeEnabled;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener l) {
        this.swipeListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swipe off the helper never sees the event, so no drag can start.
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // The helper gets the first look; because || short-circuits, ListView's own
            // interception is skipped once the helper claims the gesture.
            return swipeHelper.onInterceptTouchEvent(ev)
                    || super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret;
        if (!swipeEnabled) {
            new StringBuilder("onTouchEvent -> super:").append(ev);
            ret = super.onTouchEvent(ev);
        } else {
            new StringBuilder("onTouchEvent:").append(ev);
            // Same order for touches: an event the helper consumes is never passed to ListView for
            // scrolling or clicks.
            ret = swipeHelper.onTouchEvent(ev) || super.onTouchEvent(ev);
        }
        return ret;
    }

    @Override
    public View getChildAtPosition(MotionEvent ev) {
        // find the view under the pointer, accounting for GONE views
        final int count = getChildCount();
        // Rows are matched by vertical position only, with both edges inclusive: with rows
        // spanning 0–100 and 100–200, a touch at y=100 returns the first row. Null comes back when
        // the pointer is below the last row or there are no children.
        final int touchY = (int) ev.getY();
        int childIdx = 0;
        View slidingChild;
        for (; childIdx < count; childIdx++) {
            slidingChild = getChildAt(childIdx);
            if (slidingChild.getVisibility() == GONE) {
                continue;
            }
            if (touchY >= slidingChild.getTop()
                    && touchY <= slidingChild.getBottom()) {
                return slidingChild;
            }
        }
        return null;
    }

    @Override
    public View getChildContentView(View v) {
        // The whole row is the part that moves during a swipe.
        return v;
    }

    @Override
    public void onScroll() {
    }

    @Override
    public boolean canChildBeDismissed(View v) {
        // Every row may be swiped away; there is no per-row exclusion.
        return true;
    }

    @Override
    public void onChildDismissed(View v) {
        new StringBuilder("onChildDismissed:").append(v);
        // Forwards only when both the row and a listener exist.
        if (v != null && swipeListener != null) {
            swipeListener.onSwipe(v);
        }
    }

    @Override
    public void onDragCancelled(View v) {
        new StringBuilder("onDragCancelled:").append(v);
    }

    /**
     * オフセットは無視して先頭に合わせる。古いAPIレベルでは表示範囲から近似的にスクロールする。
     */
    @Override
    public void smoothScrollToPositionFromTop(int position, int offset) {
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
            super.smoothScrollToPositionFromTop(position, 0);
        } else if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.FROYO)) {
            int startPosition = this.getFirstVisiblePosition();
            int end = this.getLastVisiblePosition();
            // Upward targets are scrolled to directly, e.g. position 5 with first visible 10.
            // Downward ones are pushed past the row by the visible span minus two so it lands near
            // the top: first visible 10, last 17 and position 20 give 17 + 20 − 10 − 2 = 25.
            if (position < startPosition) {
                smoothScrollToPosition(position);
            } else {
                smoothScrollToPosition(end + position - startPosition - 2);
            }
        } else {
            // The remaining branch jumps without animation.
            setSelectionFromTop(position, 0);
        }
    }

    @Override
    public void smoothScrollToPositionFromTop(int position, int offset, int duration) {
        // This three-argument form passes the offset through unchanged, unlike the two-argument
        // form.
        super.smoothScrollToPositionFromTop(position, offset, duration);
    }

    @Override
    public void onBeginDrag(View v) {
        // Once a drag starts, parent views stop intercepting the rest of the gesture, so an
        // enclosing scroll container cannot take it over mid-swipe.
        requestDisallowInterceptTouchEvent(true);
    }

}
