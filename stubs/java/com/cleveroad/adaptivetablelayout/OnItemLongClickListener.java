/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

/**
 * Long presses on a table cell; rows and columns count as in {@link OnItemClickListener}.
 */
public interface OnItemLongClickListener {
    void onItemLongClick(int row, int column);
}
