/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no registry
 * serves. Written for this app from its callers: a list row that the finger drags sideways to
 * reveal the actions underneath.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds two children: the first is the secondary view (the actions, laid out at the right edge),
 * the second is the main view on top of it. Dragging the main view to the left reveals the actions;
 * on release it opens fully when more than half is revealed and closes otherwise.
 */
public class SwipeRevealLayout extends ViewGroup {

    /** Tells the binder helper when the row opens or closes. */
    interface Listener {
        void onOpened(SwipeRevealLayout layout);
        void onClosed(SwipeRevealLayout layout);
    }

    private final int touchSlop;
    private int offset;
    private boolean locked;
    private boolean open;
    private boolean dragging;
    private float downX, downY;
    private int downOffset;
    private Listener listener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    private View secondary() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View main() {
        return getChildCount() > 1 ? getChildAt(1) : getChildAt(0);
    }

    private int range() {
        View s = secondary();
        return s == null ? 0 : s.getMeasuredWidth();
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    void open() {
        settle(true);
    }

    void close() {
        settle(false);
    }

    /** Opens or closes fully; the offset follows the secondary view's width once it is measured. */
    private void settle(boolean open) {
        boolean changed = this.open != open;
        this.open = open;
        offset = open ? range() : 0;
        requestLayout();
        if (changed && listener != null) {
            if (open) listener.onOpened(this);
            else listener.onClosed(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = child.getLayoutParams();
            int cw = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
            int ch = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(cw, ch);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        // as the library does, a child whose height is match_parent takes the row's height
        int rowHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child.getLayoutParams().height != LayoutParams.MATCH_PARENT
                    || child.getMeasuredHeight() == rowHeight) continue;
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        if (!dragging) offset = open ? range() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop(), right = r - l - getPaddingRight();
        View s = secondary();
        if (s != null) s.layout(right - s.getMeasuredWidth(), top, right, top + s.getMeasuredHeight());
        View m = main();
        if (m != null) m.layout(left - offset, top, left - offset + m.getMeasuredWidth(), top + m.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked || secondary() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (locked || secondary() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                offset = Math.max(0, Math.min(range(), downOffset + (int) (downX - ev.getX())));
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle(offset > range() / 2);
                return true;
        }
        return false;
    }
}
