/*
 * Implemented by each step: getRecords runs off the main thread in Content.onLoad, getSqlFilter
 * feeds later steps' joined filter, and onCreateViewHolder builds rows.
 */
package com.belreza.rcampo2.activities.efetivos2.core;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.database.Records;

public interface ContentListener<T extends Content.Holder> {
    Records getRecords ();
    String getSqlFilter();
    T onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int viewType, ViewBinderHelper viewBinderHelper);
}
