/*
 * Keeps process-wide static state for one shared printer and reacts to connection progress
 * messages. The handler reads an int "action" from each message bundle: 0 closes the dialogs and
 * reports that the connection failed, 1 reports the connection and then shows the copy-count
 * dialog or prints one copy, 2 does nothing, 3 only closes the dialogs, and 4 rewrites the
 * progress text with attempt numbers. The copy-count dialog's buttons call the Listener to print
 * or to choose printers. The static activity and listener must be set for these reactions to reach
 * the screen.
 */
package com.belreza.rcampo2.hardware.bluetooth.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.hardware.printers.old.SeikoDPUS445;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialog;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

public class BluetoothUtil {

  /**
   * Callbacks to the screen: print with a copy count, or open printer selection.
   */
  public interface Listener {
    void print(Activity activity, SeikoDPUS445 seikoDPUS445, int numeroDeCopias);

    void showPrinters(Activity activity);
  }

  /**
   * One printer object for the whole process, created in the static initializer.
   */
  public static SeikoDPUS445 seikoDPUS445;
  private static Listener      listener;
  private static Activity      activity;
  /**
   * Chooses, in action 1, between asking for a copy count and printing one copy straight away.
   */
  private static boolean       shouldShowDialogNumberOfCopies;
  private static AlertsDialog  dialogNumeroCopias;
  private static ProgressDialog progressDialog;
  /**
   * Picker of the most recent copy-count dialog; the print button falls back to 1 copy when it is
   * null.
   */
  private static NumberPicker  numberPicker = null;

  private static Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      // A message without an "action" key reads as 0 and is handled as a failed connection.
      switch (msg.getData().getInt("action", 0)) {
        case 0:
          try {
            if (dialogNumeroCopias != null) dialogNumeroCopias.dismiss();
            UIUtil.dismiss(progressDialog);

            // If activity is null, getString throws; the exception is caught and logged and no
            // toast appears.
            Toast.makeText(activity, activity.getString(R.string.nao_foi_possivel_ligar_a_equipamento, seikoDPUS445.toString()), Toast.LENGTH_LONG).show();
          } catch (Exception e) {
            Logger.me(getClass(), "BluetoothUtil", e);
          }
          break;
        case 1:
          try {
            if (dialogNumeroCopias != null) dialogNumeroCopias.dismiss();
            UIUtil.dismiss(progressDialog);

            Toast.makeText(activity, activity.getString(R.string.ligado_a_equipamento, seikoDPUS445.toString()), Toast.LENGTH_LONG).show();

            // With shouldShowDialogNumberOfCopies false and a listener set, a successful
            // connection prints exactly one copy at once.
            if (shouldShowDialogNumberOfCopies) BluetoothUtil.showDialogNumberOfCopies(activity);
            else if (listener != null) listener.print(activity, seikoDPUS445, 1);
          } catch (Exception e) {
            Logger.me(getClass(), "BluetoothUtil", e);
          }
          break;
        case 2:
          break;
        case 3:
          try {
            if (dialogNumeroCopias != null) dialogNumeroCopias.dismiss();
            UIUtil.dismiss(progressDialog);
          } catch (Exception e) {
            Logger.me(getClass(), "BluetoothUtil", e);
          }
          break;
        case 4:
          try {
            if (progressDialog != null) {
              // For example, current 2 and total 5 produce the connecting message with the printer
              // name, 2 and 5.
              int tentativa      = msg.getData().getInt("current");
              int maxTentativas  = msg.getData().getInt("total");
              progressDialog.setMessage(activity.getString(R.string.a_ligar_a_equipamento_tentativa, seikoDPUS445.toString(), tentativa, maxTentativas));
            }
          } catch (Exception e) {
            Logger.me(getClass(), "BluetoothUtil", e);
          }
          break;
      }
    }
  };

  static {
    seikoDPUS445 = new SeikoDPUS445();
  }

  public static boolean hasSupport() {
    // Only checks that an adapter exists, not whether it is switched on.
    return BluetoothAdapter.getDefaultAdapter() != null;
  }

  private static AlertsDialog showDialogNumberOfCopies(final Activity activity) {
    // Closes the previous dialog so that only one copy-count dialog is open at a time.
    if (dialogNumeroCopias != null) dialogNumeroCopias.dismiss();

    dialogNumeroCopias = new AlertsDialog(activity, R.string.numero_de_copias);
    dialogNumeroCopias.addPositiveButton(R.string.imprimir, new AlertsDialogInterface.OnClickListener() {
      public boolean onClick(View v, int which) {
        // Uses the static activity rather than the parameter, so the print happens only if both
        // the listener and the stored activity are set.
        if (listener != null && BluetoothUtil.activity != null)
          listener.print(BluetoothUtil.activity, seikoDPUS445, numberPicker!=null ? numberPicker.getValue() : 1);
        return false;
      }
    });

    dialogNumeroCopias.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener() {
      public boolean onClick(View v, int which) {
        return false;
      }
    });

    dialogNumeroCopias.addNeutralButton(R.string.proc_impressoras, new AlertsDialogInterface.OnClickListener() {
      public boolean onClick(View v, int which) {
        // Desligar das impressoras
        seikoDPUS445.disconnect();

        if (listener != null && BluetoothUtil.activity != null)
          listener.showPrinters(BluetoothUtil.activity);
        return false;
      }
    });

    LayoutInflater inflater = LayoutInflater.from(activity);
    View content = inflater.inflate(R.layout.ia_pre_impressao_n_copias, null);

    TextView textViewImpressora = (TextView) content.findViewById(R.id.impressora);
    textViewImpressora.setText(activity.getString(R.string.ligado_a_impressora_equipamento, seikoDPUS445.toString()));

    // Copies range from 1 to 10 and start at 2; with wrapping off, the wheel stops at the ends
    // instead of jumping from 10 back to 1.
    BluetoothUtil.numberPicker = (NumberPicker) content.findViewById(R.id.numero_copias);
    BluetoothUtil.numberPicker.setWrapSelectorWheel(false);
    BluetoothUtil.numberPicker.setMinValue(1);
    BluetoothUtil.numberPicker.setMaxValue(10);
    BluetoothUtil.numberPicker.setValue(2);

    dialogNumeroCopias.show(content);
    return dialogNumeroCopias;
  }
  
}
