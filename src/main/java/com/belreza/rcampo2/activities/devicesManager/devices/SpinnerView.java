/*
 * Wraps a Spinner so that it shows a list of strings and reports selections as a position plus its
 * string through onSelect. A null list is treated as empty. If the spinner is null, no adapter or
 * listener is attached.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SpinnerView {
	private Context context;	
	private ArrayAdapter arrayAdapter;
	private Spinner spinner;
	private List<String> list;
	
	public SpinnerView(Spinner spinner, List<String> list) {
		if(list == null)
			list = new ArrayList<String>();
		this.spinner = spinner;
		this.list = list;
		if(spinner == null) return;
		this.context = spinner.getContext();
        arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, list);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(arrayAdapter);
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                // Looks up the string in the same list the adapter was built from, so the position
                // and the value always match.
                onSelect(pos, SpinnerView.this.list.get(pos));
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Clearing the selection is reported as position -1 with an empty string.
                onSelect(-1, "");
            }
        });
	}

    /**
     * The base version throws, so every instance whose spinner can raise selection events needs
     * this overridden.
     */
    public void onSelect(int pos, String value){
       throw new NullPointerException();
    }

	public void select(String value){
		if(value == null)
			value = "";
		// A value not in the list, including null mapped to "", falls back to the first entry.
		int index = list.indexOf(value);
		spinner.setSelection(index<0? 0:index);
	}
}
