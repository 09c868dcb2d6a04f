/*
 * Combined numeric editor that keeps an EditText and a SeekBar in step, with the value clamped to
 * a closed range. It inflates its own row and attaches it to the given LinearLayout. Typing
 * commits when focus leaves the text field, and dragging commits when the touch is released. Both
 * paths go through setValue for clamping and syncing and then call the onValue hook with the final
 * number.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.TextUtil;

public class MarginView {
	private Context context;
	private LinearLayout parent;
	private EditText editText;
	private SeekBar seekBar;
	private int min;
	private int max;
	private View view;
	private boolean onLoseFocus;
	private int resText;

	/**
	 * The bounds may be given in either order; min and max are sorted. If the parent is missing,
	 * either widget is missing, or min equals max, the constructor stops early and the row is
	 * never added to the parent.
	 */
	public MarginView(LinearLayout from, int lessBound, int greaterBound, int resLabel, int resText) {
		if (from == null)
			return;
		parent = from;
		this.context = from.getContext();
		this.view = LayoutInflater.from(context).inflate(R.layout.margin_edit_seek, from, false);
		this.min = Math.min(lessBound, greaterBound);
		this.max = Math.max(lessBound, greaterBound);
		editText = (EditText) view.findViewById(R.id.edit);
		seekBar = (SeekBar) view.findViewById(R.id.seek);

		TextView label = (TextView) view.findViewById(R.id.label);
		this.resText = resText;
		if (editText == null || seekBar == null || min == max)
			return;
		if (resLabel != 0)
			label.setText(resLabel);
		else
			label.setVisibility(View.GONE);
		from.addView(view);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// Remembers the text at focus gain, so that leaving the field without a change fires
			// no onValue call.
			String oldValue = "";

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					oldValue = editText.getText().toString();
				} else {
					String newValue = editText.getText().toString();
					if (oldValue.equals(newValue))
						return;
					// While this flag is set, progress changes caused by applying the typed value
					// do not write back into the text field.
					onLoseFocus = true;
					int newIntValue = setValue(TextUtil.toInt(newValue));
					onValue(newIntValue);
					onLoseFocus = false;
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int newIntValue = setValue(seekBar.getProgress());
				onValue(newIntValue);
				if (resText != 0)
					Toast.makeText(MarginView.this.context, MarginView.this.context.getString(resText) + " " + newIntValue,
							Toast.LENGTH_LONG).show();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (onLoseFocus)
					return;

				// During a drag, only the text is updated live. Clamping and onValue wait for
				// onStopTrackingTouch.
				if (!fromUser)
					return;
				String value = String.valueOf(progress);
				editText.setText(value);
				editText.setSelection(value.length());
			}
		});
	}

	/**
	 * Clamps to [min, max] and updates each widget only if it differs, which avoids redundant
	 * listener callbacks. For example, with range 0..50, setValue(70) sets the text to "50" and
	 * the progress to 50, and returns 50.
	 */
	public int setValue(int newValue) {
		if (editText == null || seekBar == null)
			return 0;
		String value = String.valueOf(newValue);
		if (newValue < min) {
			value = String.valueOf(min);
			newValue = min;
		} else if (newValue > max) {
			value = String.valueOf(max);
			newValue = max;
		}
		if (!editText.getText().toString().equals(value)) {
			editText.setText(value);
			editText.setSelection(value.length());
		}
		if (seekBar.getProgress() != newValue)
			seekBar.setProgress(newValue);

		return newValue;
	}

	/**
	 * Empty hook that runs after each committed change. Instances override it to react to the
	 * clamped value.
	 */
	public void onValue(int value) {
	}
}
