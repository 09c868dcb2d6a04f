/*
 * Shared reader controller. start powers the device through DeviceControl, starts PortControl's
 * reading thread and arms a timeout. The first code read stops everything and is routed to the
 * current Activity: a search handler, the focused TextView, or a toast. Instance(TextView) lets a
 * configured hardware key pressed in that view start a read.
 */
package com.belreza.rcampo2.hardware.lfrfid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.formulario.Formulario;

public class RFID implements PortControl.Listener {
    private boolean enable = true;
    private DeviceControl deviceControl;
    private PortControl portControl;
    private static RFID rfid;
    private Context context;
    private Toast toast;
    private TimeoutHandler timeoutHandler;
    private boolean isrunning;

    /**
     * Keeps one instance for the process. Each call swaps in the caller's context, and setContext
     * re-enables the instance when the context changes.
     */
    public static RFID Instance(Context context){
        if (rfid == null){
            rfid = new RFID();
        }
        rfid.setContext(context);
        return rfid;
    }

    public static RFID Instance(TextView textView){
        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The keycode comes from session settings. The default -1 means no key is
                // configured, so every key passes through unconsumed.
                int kc = User.instance(v.getContext()).getSessionManager().getInt(KEYCODE_LISTEN, -1);
                if (event.getAction() == KeyEvent.ACTION_DOWN && kc != -1 && kc == keyCode){
                    // The key-down is consumed only when a read started or was already running;
                    // otherwise it reaches other handlers.
                    if (RFID.Instance(v.getContext()).start()){

                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        return RFID.Instance(textView.getContext());
    }

    public static String KEYCODE_LISTEN = "rfid_keycode_listen";
    public static String TIMEOUT = "rfid_timeout";

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setContext(Context ctx){
        // setEnable(false) lasts only until the first context, or a different non-null one, is
        // set.
        if (this.context == null || (ctx != null && this.context != ctx))
            this.enable = true;
        this.context = ctx;
    }

    public RFID() {
        deviceControl = new DeviceControl("/sys/class/misc/mtgpio/pin");
        portControl = new PortControl("/dev/ttyMT2", this);
    }

    /**
     * Needs both the port file and the device file to exist.
     */
    public boolean available(){
        if (portControl != null && portControl.available())
            if (deviceControl != null && deviceControl.available())
                return true;
        return false;
    }

    public boolean start() {
        if (!enable){
            Log.v(getClass().getSimpleName(), "handler disable");
            return false;
        }

        if (!available()){
            Log.v(getClass().getSimpleName(), "isnt available");
            return false;
        }

        // A second start while reading returns true without restarting the port or the timeout.
        if (isRunning()){
            Log.v(getClass().getSimpleName(), "is already running");
            return true;
        }

        try
        {
            // The device is opened and powered before the port thread starts reading. The previous
            // timeout is disabled before the new one is armed, so its pending callback cannot end
            // this session.
            deviceControl.open();
            deviceControl.powerOn();
            portControl.start();
            isrunning = true;
            Log.v(getClass().getSimpleName(), "started");
            if (this.timeoutHandler != null) {
                this.timeoutHandler.stop();
            }
            timeoutHandler = new TimeoutHandler();
            this.toast(R.string.a_iniciar_leitura_rfid);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // stop undoes whichever steps had succeeded and catches its own failures.
            stop();
        }
        return false;
    }

    public boolean isRunning() {
        return isrunning;
    }

    public void stop(){
        // Each step has its own try, so one failure, such as a null timeoutHandler before the
        // first start, does not skip powering off and closing.
        try {
            timeoutHandler.stop();
        } catch (Exception e){
            e.printStackTrace();
        }
        try
        {
            portControl.stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            deviceControl.powerOff();
            deviceControl.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        isrunning = false;
        Log.v(getClass().getSimpleName(), "stoped");
    }

    private void toast(int _r) {
        String text = null;
        // A null context or resource id 0 gives null text, which toast(String) treats as only
        // cancelling the current toast.
        if (context != null && _r != 0) {
            text = context.getResources().getString(_r);
        }
        toast(text);
    }

    private void toast(String text)
    {
        if (toast != null) {
            toast.cancel();
        }

        if (context != null && text != null && !text.isEmpty()) {
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void onTimeout () {
        stop();
        if (context == null)
            return;
        this.toast(R.string.excedeu_o_tempo_limite);
    }

    /**
     * True only while onRead is handling a code. Every exit path resets it.
     */
    public boolean onText = false;
    @Override
    public void onRead(String text){
        onText = true;
        Log.v(getClass().getSimpleName(), text);
        stop();

        if (toast != null)
            toast.cancel();

        if (context == null) {
            onText = false;
            return;
        }

        // DevicesManager, non-Activity contexts and cases with no focused TextView fall through to
        // a toast. In a Formulario whose focused view is the search field, outside service-type
        // mode, the text goes to its search.
        if (context instanceof Activity && !(context instanceof DevicesManager)) {
            Activity activity = (Activity) context;
            View v = activity.getCurrentFocus();
            if (v != null && context instanceof Formulario) {
                Formulario formulario = (Formulario) context;
                if (v.getId() == formulario.formularioAnimal.textViewPesquisa.getId() && !formulario.formularioServicos.isTipoServicos()){
                    formulario.formularioPesquisa.handle(text);
                    onText = false;
                    return;
                }
            }
            if (v != null && v instanceof TextView) {
                final TextView _v = (TextView) v;
                _v.setText(text);
                try {
                    // The cast fails for non-editable text. The text is still set; only the cursor
                    // is not moved to the end.
                    Editable editable = (Editable) _v.getText();
                    Selection.setSelection(editable, editable.length());
                } catch (Exception e){

                }
                onText = false;
                return;
            }
        }
        toast(text);
        onText = false;
    }

    /**
     * Arms a one-shot timeout when it is created. stop only clears the flag and leaves the posted
     * callback in place, where it then does nothing.
     */
    class TimeoutHandler extends Handler {
        private boolean enable;
        private int timeout;

        public TimeoutHandler() {
            this.enable = true;
            // The TIMEOUT setting is in seconds with a default of 10, so 10 gives 10000 ms. This
            // needs the context set through Instance.
            this.timeout = User.instance(context).getSessionManager().getInt(TIMEOUT, 10) * 1000;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // enable ignores a replaced or stopped handler, and isrunning ignores a
                    // session already ended by a read.
                    if (enable && isrunning)
                        onTimeout();
                }
            }, this.timeout);
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
        public void stop () {
            this.setEnable(false);
        }
    }

}
