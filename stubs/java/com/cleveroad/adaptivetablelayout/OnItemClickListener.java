/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

/**
 * Taps on the table. Rows and columns count from 1; row 0 is the column header row and column 0
 * the row header column.
 */
public interface OnItemClickListener {
    void onItemClick(int row, int column);

    void onRowHeaderClick(int row);

    void onColumnHeaderClick(int column);

    void onLeftTopHeaderClick();
}
