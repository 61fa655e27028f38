// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout where a pull down on the content starts one refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private Options options = new Options();
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean tracking;
    private float downX, downY;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setup(Options options, OnRefreshListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take the gesture over from the children once it turns into a downward pull.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    /** True while a downward pull is going on; starts the refresh once it is long enough. */
    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tracking = !refreshing && listener != null;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (!tracking || dy <= 0 || dy < Math.abs(ev.getX() - downX)) {
                    return false;
                }
                if (dy > options.scrollDistance * getHeight()) {
                    tracking = false;
                    refreshing = true;
                    listener.onRefreshStarted(this);
                }
                return true;
            default:
                tracking = false;
                return false;
        }
    }
}
