/*
 * Holds three mutable points for a drag, start, offset and end, each updated in place. getOffset
 * returns the live Point, not a copy.
 */
package com.cleveroad.adaptivetablelayout;

import android.graphics.Point;

class DragAndDropPoints {
    private final Point mStart = new Point();
    private final Point mOffset = new Point();
    private final Point mEnd = new Point();

    Point getOffset() {
        return mOffset;
    }

    void setStart(int left, int top) {
        mStart.set(left, top);
    }

    void setOffset(int x, int y) {
        mOffset.set(x, y);
    }

    void setEnd(int left, int top) {
        mEnd.set(left, top);
    }
}
