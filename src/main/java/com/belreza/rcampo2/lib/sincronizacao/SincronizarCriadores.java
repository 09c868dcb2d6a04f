/*
 * Shows a progress dialog that cannot be cancelled, and starts the background receive of
 * Exploracoes only once the dialog is on screen. Progress comes back as handler messages whose
 * action is "start", "counting" or "end". "end" dismisses the dialog, shows a toast for error, no
 * change or updated, and calls the listener. progressDialog and listener must be set, through
 * sincronizar, before the handler gets "counting" or "end".
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.models.Exploracoes;
import com.belreza.rcampo2.lib.util.UIUtil;

public class SincronizarCriadores extends AsyncTask {

  private final Context context;
  private final User user;

  private ProgressDialog progressDialog;
  /**
   * current and total are reset on "start" and only grow while counting.
   */
  private int current;
  private int total;

  public interface Listener {
    void onFinish(boolean sucesso);
  }
  private Listener listener;

  public SincronizarCriadores(Context context, User user) {
    this(context, user, null);
  }

  public SincronizarCriadores(Context context, User user, Listener listener) {
    this.context = context;
    this.user = user;
    this.listener = listener;
  }

  public void sincronizar(Listener listener) {

    this.listener = listener;

    // The dialog must exist before the task runs, because the handler updates its message. execute
    // is therefore called from onShow, not directly.
    progressDialog = new ProgressDialog(context);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setTitle(R.string.a_sincronizar_criadores);
    progressDialog.setMessage(context.getString(R.string.a_procurar));
    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        execute();
      }
    });
    progressDialog.show();

  }

  @Override
  protected Object doInBackground(Object[] params) {

    // Passing this class's handler makes SincronizacaoFunctions report back here; Exploracoes
    // receives its contador.
    SincronizacaoFunctions sincronizacaoFunctions = new SincronizacaoFunctions(context, this.user, this.handler);
    (new Exploracoes(context, this.user, sincronizacaoFunctions.contador)).receive();

    return null;
  }

  /**
   * A Handler built without a Looper binds to the looper of the thread that constructs this
   * object, which is where handleMessage runs.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      Bundle data = msg.getData();
      String action = data.getString("action", "");

      switch (action) {

        case "start":
          current = 0;
          total = 0;
          break;

        case "counting":
          // Math.max keeps the largest value seen, so an out-of-order message cannot lower the
          // counter. For example, current 5 and a message with 3 keeps 5. A missing value (-1)
          // never changes it.
          current = Math.max(current, data.getInt("current", -1));
          total = Math.max(total, data.getInt("total", -1));
          progressDialog.setMessage(context.getString(R.string.a_atualizar_a_de_b, current, total));
          break;

        case "end":

          UIUtil.dismiss(progressDialog);
          // The task is cancelled once "end" arrives.
          cancel(true);

          boolean erro = data.getBoolean("erro", false);

          // An error shows the failure toast. Otherwise a total of 0 shows "up to date" and a
          // positive total shows "updated".
          if (erro) {
            Toast.makeText(context, R.string.nao_foi_possivel_atualizar_os_criadores, Toast.LENGTH_LONG).show();
          } else if (total == 0) {
            Toast.makeText(context, R.string.os_criadores_estao_atualizados, Toast.LENGTH_LONG).show();
          } else if (total > 0) {
            Toast.makeText(context, R.string.os_criadores_foram_atualizados, Toast.LENGTH_LONG).show();
          }
          // Reports true only when there is no error and total > 0. The listener
          // must not be null here.
          listener.onFinish(!erro && total > 0);
          break;

      }
    }
  };

}
