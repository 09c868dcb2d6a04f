/*
 * Settings screen for the RFID reader. It captures which hardware key triggers reading and a
 * timeout in seconds or other units, and saves both through the user's SessionManager under
 * RFID.KEYCODE_LISTEN and RFID.TIMEOUT. The screen is offered only while RFID reports itself
 * available, and getInfo summarises the saved values for the device list. The menu's test item
 * saves the current timeout and starts the reader. Destroying the view stops the reader again.
 */
package com.belreza.rcampo2.activities.devicesManager.devices;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.util.TextUtil;

public class LeitorRFID extends Device {
	private Button buttonLerTecla;
	private EditText editTextKeyCode;
	private SessionManager sessionManager;
	private EditText editTextTimeout;

	public DevicesManager devicesManager;
	
	public LeitorRFID(DevicesManager devicesManager) {
		super(devicesManager, "leitor-rfid");
		this.devicesManager = devicesManager;
	}
	
	@Override
	public boolean shouldShow() {
		// Hides this entry from the device list whenever the RFID hardware reports it is not
		// available.
		return RFID.Instance(getContext()).available();
	}
	
	@Override
	public String getInfo() {
		// Reads the session directly instead of the sessionManager field, because that field is
		// only set in onCreateView and the summary can be asked for before the view exists.
		SessionManager sessionManager = User.instance(context).getSessionManager();
		int keyCode = sessionManager.getInt(RFID.KEYCODE_LISTEN, -1);
		int timeOut = sessionManager.getInt(RFID.TIMEOUT, -1);
		String value = "";
		if(keyCode != -1) {
			value = context.getResources().getString(R.string.tecla) + " " + keyCode;
		}
		// The timeout is shown only together with a key, so a saved timeout with no key still
		// falls back to the default info. For example, key 139 and timeout 10 give the tecla
		// label, " 139", then " | " and the formatted timeout text.
		if(keyCode != -1 && timeOut > 0) {
			value += " | " + context.getResources().getString(R.string.tempo_de_espera, timeOut);
		}
		return (value == null || value.isEmpty()) ? super.getInfo() : value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.leitor_rfid, container, false);

		setHasOptionsMenu(true);

		// Must run before any setTimeout call, since setTimeout writes through this field.
		sessionManager = User.instance(devicesManager).getSessionManager();
		
		buttonLerTecla = (Button)view.findViewById(R.id.ler_tecla);
		buttonLerTecla.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editTextKeyCode.requestFocus();
				Toast.makeText(getContext(), R.string.pressione_um_botao, Toast.LENGTH_LONG).show();
			}
		});

		editTextKeyCode = (EditText) view.findViewById(R.id.inputtext);
		int keyCode = sessionManager.getInt(RFID.KEYCODE_LISTEN, -1);
		// A missing key (-1) leaves the field empty rather than showing -1.
		editTextKeyCode.setText(keyCode != -1? String.valueOf(keyCode) : null);
		editTextKeyCode.setOnKeyListener(new View.OnKeyListener() {
			// Consuming every non-back key both stores its code and stops it from being typed as
			// text. Back returns false so it can still leave the screen. Both press and release
			// reach here and store the same code.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key except back is stored as the reader trigger key
				if (keyCode == KeyEvent.KEYCODE_BACK){
					return false;
				} else {
					Log.v(LeitorRFID.class.getSimpleName(), "keyCode: " + keyCode);
					Log.v(LeitorRFID.class.getSimpleName(), "KeyEvent: " + event);
					sessionManager.put(RFID.KEYCODE_LISTEN, keyCode);
			    	editTextKeyCode.setText(String.valueOf(keyCode));
					return true;
				}
			}
		});
		// Consuming all touches keeps the user from placing a cursor or opening input in the key
		// field, so it only changes through captured key presses.
		editTextKeyCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		editTextTimeout = (EditText) view.findViewById(R.id.timeout);
		int timeOut = sessionManager.getInt(RFID.TIMEOUT, -1);
		// A missing (-1) or non-positive stored timeout is replaced by the default from
		// setTimeout, which also persists it, so the field never shows 0 or -1.
		timeOut = timeOut <= 0? setTimeout(timeOut): timeOut;
		editTextTimeout.setText(String.valueOf(timeOut));
		editTextTimeout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The typed timeout is committed only when the field loses focus, not on each
				// keystroke.
				if(!hasFocus) {
					int timeout = TextUtil.toInt(editTextTimeout.getText().toString());
					setTimeout(timeout);
				}
			}
		});
		
		// Focusing the key field means the next hardware key press is captured. The soft keyboard
		// is hidden because it is not needed for that.
		editTextKeyCode.requestFocus();
		Keyboard.hide(editTextKeyCode);
		
		return view;
	}
	
	public int setTimeout(int timeout){
    	// Any value of zero or below becomes 10 before saving. For example, setTimeout(-5) stores
    	// and returns 10, while setTimeout(30) stores 30.
    	timeout = timeout <= 0? 10: timeout;
    	sessionManager.put(RFID.TIMEOUT, timeout);
    	return timeout;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.leitor_rfid, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
  	  if (item.getItemId() == R.id.testar) {
		// The timeout is saved first so that a value still being edited, which has not gone
		// through the focus-loss save, is used by the test run.
		int timeout = TextUtil.toInt(editTextTimeout.getText().toString());
    	setTimeout(timeout);
		RFID.Instance(getContext()).start();
  	  }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Stops a reader that may have been started from the test menu, so it does not keep
		// running after this screen's view is gone.
		RFID.Instance(getContext()).stop();
		super.onDestroyView();
	}


	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public int getIcon() {
		return R.drawable.icons8_rfid_signal;
	}

	@Override
	public int getTitle() {
		return R.string.leitura_rfid;
	}

}
