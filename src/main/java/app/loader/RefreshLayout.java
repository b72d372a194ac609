/*
 * Vertical layout that inserts its own spinner as first child and watches touches without taking
 * them. A touch that starts while the last child cannot scroll up arms downY. Moving down more
 * than a quarter of the layout's height then calls the listener once per gesture, unless the
 * spinner is already showing.
 */
package app.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh of a list: a spinner above the list (its last child). Pulling the list down
 * while it is at its top asks the listener to refresh; setRefreshing shows or hides the spinner.
 */
public final class RefreshLayout extends LinearLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    private OnRefreshListener listener = null;
    /**
     * Y of the armed touch-down, or -1 while no pull is tracked.
     */
    private float downY = -1f;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        addView(spinner, 0, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public boolean isRefreshing() {
        return spinner.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The last child is taken to be the list, so the layout needs a child besides the spinner
        // at index 0.
        View list = getChildAt(getChildCount() - 1);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A list already scrolled away from its top leaves the pull unarmed.
            downY = list.canScrollVertically(-1) ? -1f : event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0f
                && event.getY() - downY > getHeight() / 4f) {
            // Disarms at once, so one long drag refreshes only once. On an 800 px tall layout it
            // fires after moving 201 px.
            downY = -1f;
            if (listener != null && !isRefreshing()) listener.onRefresh();
        }
        // Never intercepts, so the list still gets every event, the pull included.
        return false;
    }
}
