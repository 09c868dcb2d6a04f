/*
 * Stores the table adapter it is built with and adds no observer methods of its own.
 */
package com.cleveroad.adaptivetablelayout;

class DataSetObserverProxy implements AdaptiveTableDataSetObserver {
    private final AdaptiveTableAdapter mAdaptiveTableAdapter;

    DataSetObserverProxy(AdaptiveTableAdapter adaptiveTableAdapter) {
        mAdaptiveTableAdapter = adaptiveTableAdapter;
    }
}
