/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

import android.view.View;

/**
 * Holds the view of one table cell or header.
 */
public interface ViewHolder {
    View getItemView();
}
