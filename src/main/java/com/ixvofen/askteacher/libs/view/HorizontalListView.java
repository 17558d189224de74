/*
 * Lays out one child view per adapter item in a single row and shows a horizontal window onto that
 * row. When dataChanged is set, onMeasure or onLayout rebuilds all children. onLayout places them
 * from the left padding minus scrollOffset and works out maxScrollOffset. Drags, flings and
 * setSelection all go through scrollTo, which clamps the offset and shifts the existing children
 * without a new layout pass. dispatchTouchEvent feeds every event to the gesture detector, and
 * taps are mapped back to the child under the finger.
 */
package com.ixvofen.askteacher.libs.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表：每一项从左到右排开，可以左右拖动和滑动，点击一项调用 OnItemClickListener。
 * Simple on purpose: a view is made for every item when the data changes (short lists).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Starts true so the first measure builds the children.
     */
    private boolean dataChanged = true;
    /**
     * The distance the row is shifted left, kept within 0..maxScrollOffset.
     */
    private int scrollOffset;
    /**
     * Recomputed on each layout as the row width minus the visible width, or 0 when everything
     * fits.
     */
    private int maxScrollOffset;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            // Invalidated data resets the offset to the start. A plain change keeps it, and
            // onLayout then clamps it.
            scrollOffset = 0;
            requestLayout();
            invalidate();
        }
    };

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each step moves to the scroller's current x, then posts itself again until the fling
            // is over.
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX());
                if (!scroller.isFinished()) {
                    post(this);
                }
            }
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling when a new touch starts. Returning true keeps the detector
                // receiving the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Keeps the parent from taking over the gesture while the row is being dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the previous x minus the new x, so dragging the finger left gives a
                // positive value and moves the content further left.
                scrollTo(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward fling has negative velocity but
                // should increase the offset. The range matches the clamp in scrollTo.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxScrollOffset, 0, 0);
                post(flingRunnable);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hit);
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        // Child index and adapter position coincide because fillChildren adds one
                        // child per item in adapter order.
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        dataChanged = true;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls so that the item at position starts at the left edge.
     */
    @Override
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            // Converts the child's on-screen left edge back to a row coordinate. For example, a
            // child at left 30 with offset 100 and left padding 10 gives 120.
            scrollTo(getChildAt(position).getLeft() + scrollOffset - getPaddingLeft());
        }
    }

    /** Makes one child per item after the data changed. */
    private void fillChildren() {
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // A null convertView makes the adapter build a new view for every item on each
                // rebuild.
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // addViewInLayout attaches the child without asking for another layout pass, which
                // matters because this runs during measure or layout.
                addViewInLayout(child, -1, params, true);
            }
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            fillChildren();
        }
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // A positive width is used exactly. WRAP_CONTENT and MATCH_PARENT both become
            // UNSPECIFIED, so those children take their natural width.
            int childWidthSpec = params.width > 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height);
            child.measure(childWidthSpec, childHeightSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dataChanged) {
            // data changed after the last measure
            fillChildren();
            // Children created here have not been measured yet, so the view is measured again at
            // its current bounds before placing them.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            totalWidth += getChildAt(i).getMeasuredWidth();
        }
        // For example, children totalling 900px in a 400px view with 10px padding on each side
        // give 900 − 380 = 520.
        maxScrollOffset = Math.max(0, totalWidth - (r - l - getPaddingLeft() - getPaddingRight()));
        // Re-clamps the offset because the data or the view size may have changed since the last
        // scroll.
        scrollOffset = Math.min(Math.max(scrollOffset, 0), maxScrollOffset);
        int left = getPaddingLeft() - scrollOffset;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /** Moves the children to the offset x, kept within the list. */
    private void scrollTo(int x) {
        int offset = Math.min(Math.max(x, 0), maxScrollOffset);
        // A positive dx moves the children right. For example, going from offset 100 to 60 offsets
        // every child by +40.
        int dx = scrollOffset - offset;
        if (dx != 0) {
            scrollOffset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(dx);
            }
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first. The detector then sees every event, including ones a child
        // has already consumed.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }
}
