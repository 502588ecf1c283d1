/*
 * Turns an upward drag past the touch slop at the end of the wrapped list into a bottom refresh.
 * onInterceptTouchEvent sees each gesture before the list does. setRefreshing is the one method
 * that changes both the public flag and the indicator, so the two agree only when changes go
 * through it. The indicator is created in onFinishInflate, so the view must be inflated from a
 * layout before setRefreshing is called, or there is no indicator to show or hide.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child (the list) inside a {@link SwipeRefreshLayout}. Dragging up when the
 * child cannot scroll further down shows a small progress indicator at the bottom, sets
 * {@link #refreshing} and calls the listener's {@link OnBottomRefreshListener#onBottomRefresh()};
 * {@link #setRefreshing(boolean) setRefreshing(false)} hides it again.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    /** Listener for a pull up at the bottom. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /** True while the bottom indicator shows. */
    public boolean refreshing;

    private OnBottomRefreshListener listener;
    private final int touchSlop;
    private float downY;
    private ProgressBar progress;

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The distance in pixels a finger must move before the motion counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // added after the child, so it is drawn over the list
        progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    // The SwipeRefreshLayout asks this view whether the list can scroll up before a pull from the top.
    @Override
    public boolean canScrollVertically(int direction) {
        // Child 0 is the list, because the indicator is added after inflation and so sits at index
        // 1.
        return getChildAt(0).canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Remembers where the gesture starts, since each later move is measured against it.
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && downY - ev.getY() > touchSlop && !getChildAt(0).canScrollVertically(1)) {
            // Example: with a slop of 16 px, a touch down at y=500 and a move to y=480 gives 20 >
            // 16, so with the list at its end the refresh starts; while refreshing stays true,
            // later drags do nothing.
            setRefreshing(true);
            if (listener != null) {
                listener.onBottomRefresh();
            }
            // the list gets a cancel and no more of this gesture
            return true;
        }
        return false;
    }
}
