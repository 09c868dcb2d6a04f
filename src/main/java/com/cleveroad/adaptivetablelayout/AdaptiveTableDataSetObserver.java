package com.cleveroad.adaptivetablelayout;

/**
 * Observer used in {@link AdaptiveTableAdapter}
 */
interface AdaptiveTableDataSetObserver {
}
