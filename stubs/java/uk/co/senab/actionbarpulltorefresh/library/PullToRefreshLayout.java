/*
 * Replacement for the ActionBar-PullToRefresh library (not served): a small working pull-to-refresh
 * written from this app's callers. The header is a strip at the top of this layout (not over the
 * action bar) that shows an indeterminate SmoothProgressBar while refreshing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A FrameLayout holding the pullable content. Dragging a child down (while it cannot scroll up any
 * further) by the set fraction of this layout's height starts a refresh: the header shows and the
 * listener is told. The app ends it with {@link #setRefreshComplete()}.
 */
public class PullToRefreshLayout extends FrameLayout {

    private static final int PROGRESS_HEIGHT_DP = 4;

    private final int mTouchSlop;
    private View mHeaderView;
    private OnRefreshListener mListener;
    private float mScrollDistance = 0.5f;
    private boolean mRefreshing;

    // The gesture in progress: the child under the finger and where the finger went down.
    private View mPulledView;
    private float mInitialY;
    private boolean mBeingDragged;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called by {@link ActionBarPullToRefresh.SetupWizard#setup}.
     */
    void setup(Options options, OnRefreshListener listener) {
        mScrollDistance = options.scrollDistance;
        mListener = listener;
        ensureHeader();
    }

    /**
     * The header strip; it holds the SmoothProgressBar with the app's id "ptr_progress".
     */
    public View getHeaderView() {
        ensureHeader();
        return mHeaderView;
    }

    /**
     * Shows or hides the refreshing header. It does not call the listener: only a pull does.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (mHeaderView != null) {
            mHeaderView.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private void ensureHeader() {
        if (mHeaderView != null) {
            return;
        }
        Context context = getContext();
        SmoothProgressBar progressBar = new SmoothProgressBar(context);
        progressBar.setId(context.getResources().getIdentifier("ptr_progress", "id", context.getPackageName()));
        progressBar.setIndeterminate(true);
        int barHeight = (int) (PROGRESS_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);

        FrameLayout header = new FrameLayout(context);
        header.addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP));
        header.setVisibility(mRefreshing ? VISIBLE : GONE);
        mHeaderView = header;
        // Added last, so it is drawn over the content.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handlePull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached when no child took the touch, or once a pull is intercepted.
        boolean dragging = handlePull(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return mPulledView != null;
        }
        return dragging || super.onTouchEvent(ev);
    }

    /**
     * Follows one gesture; answers whether a pull is under way.
     */
    private boolean handlePull(MotionEvent ev) {
        if (mListener == null || mRefreshing) {
            mBeingDragged = false;
            mPulledView = null;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mPulledView = findPullableChild(ev.getX(), ev.getY());
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulledView == null) {
                    break;
                }
                float dy = ev.getY() - mInitialY;
                if (!mBeingDragged && dy > mTouchSlop && !mPulledView.canScrollVertically(-1)) {
                    mBeingDragged = true;
                }
                if (mBeingDragged && dy >= mScrollDistance * getHeight()) {
                    View pulled = mPulledView;
                    mBeingDragged = false;
                    mPulledView = null;
                    setRefreshing(true);
                    mListener.onRefreshStarted(pulled);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                mPulledView = null;
                break;
            default:
                break;
        }
        return mBeingDragged;
    }

    /**
     * The topmost visible content child (every child but the header is pullable) under the point.
     */
    private View findPullableChild(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == mHeaderView || child.getVisibility() != VISIBLE) {
                continue;
            }
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
