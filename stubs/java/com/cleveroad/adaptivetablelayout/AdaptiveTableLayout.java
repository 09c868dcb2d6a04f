/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A table that scrolls both ways under fixed headers: the adapter's top-left corner, the column
 * headers (row 0), the row headers (column 0) and the cells. Column 0 is getHeaderRowWidth() wide
 * and row 0 getHeaderColumnHeight() high; the other columns and rows take the adapter's sizes.
 * Every cell is created and bound when the adapter is set or notifyDataSetChanged() is called.
 */
public class AdaptiveTableLayout extends ViewGroup {

    private AdaptiveTableAdapter adapter;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<int[]> positions = new ArrayList<>();
    private int[] left = new int[1], top = new int[1];
    private int scrollX, scrollY;
    private final GestureDetector gestures;

    public AdaptiveTableLayout(Context context) {
        this(context, null);
    }

    public AdaptiveTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scrolling here follows only the finger's drag and stops when it lifts, and the
                // scroll is clamped so the table's far edge never passes the view's edge.
                scrollX = clamp(scrollX + (int) dx, left[left.length - 1] - getWidth());
                scrollY = clamp(scrollY + (int) dy, top[top.length - 1] - getHeight());
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] cell = cellAt(e.getX(), e.getY());
                OnItemClickListener listener = adapter == null ? null : adapter.getOnItemClickListener();
                if (cell == null || listener == null) return false;
                if (cell[0] == 0 && cell[1] == 0) listener.onLeftTopHeaderClick();
                else if (cell[0] == 0) listener.onColumnHeaderClick(cell[1]);
                else if (cell[1] == 0) listener.onRowHeaderClick(cell[0]);
                else listener.onItemClick(cell[0], cell[1]);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press here only reports the cell under the finger, headers included. The
                // library also offers dragging of rows and columns, which this stub does not do.
                int[] cell = cellAt(e.getX(), e.getY());
                OnItemLongClickListener listener = adapter == null ? null : adapter.getOnItemLongClickListener();
                if (cell != null && listener != null) listener.onItemLongClick(cell[0], cell[1]);
            }
        });
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    public void setAdapter(AdaptiveTableAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    /** Creates and binds every header and cell again from the adapter. */
    @SuppressWarnings("unchecked")
    public void notifyDataSetChanged() {
        for (ViewHolder holder : holders) {
            if (adapter != null) adapter.onViewHolderRecycled(holder);
        }
        removeAllViews();
        holders.clear();
        positions.clear();
        if (adapter == null) return;
        int rows = adapter.getRowCount(), columns = adapter.getColumnCount();
        left = new int[Math.max(1, columns) + 1];
        top = new int[Math.max(1, rows) + 1];
        for (int c = 0; c < left.length - 1; c++) {
            left[c + 1] = left[c] + (c == 0 ? adapter.getHeaderRowWidth() : adapter.getColumnWidth(c));
        }
        for (int r = 0; r < top.length - 1; r++) {
            top[r + 1] = top[r] + (r == 0 ? adapter.getHeaderColumnHeight() : adapter.getRowHeight(r));
        }
        // Cells first, so the headers added after them are drawn on top while scrolling.
        for (int r = 1; r < rows; r++) {
            // Every cell is inflated and bound here at once, and all of them stay attached until
            // the next rebuild. The library itself recycles views and creates only the ones on
            // screen.
            for (int c = 1; c < columns; c++) {
                ViewHolder holder = adapter.onCreateItemViewHolder(this);
                adapter.onBindViewHolder(holder, r, c);
                add(holder, r, c);
            }
        }
        for (int r = 1; r < rows; r++) {
            ViewHolder holder = adapter.onCreateRowHeaderViewHolder(this);
            adapter.onBindHeaderRowViewHolder(holder, r);
            add(holder, r, 0);
        }
        for (int c = 1; c < columns; c++) {
            ViewHolder holder = adapter.onCreateColumnHeaderViewHolder(this);
            adapter.onBindHeaderColumnViewHolder(holder, c);
            add(holder, 0, c);
        }
        ViewHolder corner = adapter.onCreateLeftTopHeaderViewHolder(this);
        adapter.onBindLeftTopHeaderViewHolder(corner);
        add(corner, 0, 0);
        scrollX = scrollY = 0;
        requestLayout();
    }

    private void add(ViewHolder holder, int row, int column) {
        holders.add(holder);
        positions.add(new int[]{row, column});
        addView(holder.getItemView());
    }

    /** The row and column under a point of the view, headers included; null outside the table. */
    private int[] cellAt(float x, float y) {
        int row = index(top, y < top[1 % top.length] ? y : y + scrollY);
        int column = index(left, x < left[1 % left.length] ? x : x + scrollX);
        return row < 0 || column < 0 ? null : new int[]{row, column};
    }

    private static int index(int[] edges, float at) {
        for (int i = 0; i < edges.length - 1; i++) {
            if (at >= edges[i] && at < edges[i + 1]) return i;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] p = positions.get(i);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(left[p[1] + 1] - left[p[1]], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(top[p[0] + 1] - top[p[0]], MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(left[left.length - 1], widthMeasureSpec),
                resolveSize(top[top.length - 1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            int[] p = positions.get(i);
            int x = left[p[1]] - (p[1] == 0 ? 0 : scrollX);
            int y = top[p[0]] - (p[0] == 0 ? 0 : scrollY);
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestures.onTouchEvent(ev);
    }
}
