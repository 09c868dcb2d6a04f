/*
 * Stand-in for part of the AdaptiveTableLayout library (com.cleveroad.adaptivetablelayout), which
 * no registry serves; four of its files came with the app. Written for this app from its callers.
 */
package com.cleveroad.adaptivetablelayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter base: keeps the click listener and the registered observers; subclasses give the data.
 */
public abstract class LinkedAdaptiveTableAdapter<VH extends ViewHolder> implements AdaptiveTableAdapter<VH> {
    private final List<AdaptiveTableDataSetObserver> observers = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    @Override
    public OnItemLongClickListener getOnItemLongClickListener() {
        return null;
    }

    @Override
    public void onViewHolderRecycled(VH viewHolder) {
    }

    @Override
    public void registerDataSetObserver(AdaptiveTableDataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(AdaptiveTableDataSetObserver observer) {
        observers.remove(observer);
    }
}
