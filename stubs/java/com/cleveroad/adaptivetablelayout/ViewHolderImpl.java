/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

import android.view.View;

/**
 * Base holder: keeps the inflated view.
 */
public abstract class ViewHolderImpl implements ViewHolder {
    private final View itemView;

    public ViewHolderImpl(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public View getItemView() {
        return itemView;
    }
}
