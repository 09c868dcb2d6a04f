/*
 * Drives a row of sync status views for one group: a running indicator, success and error icons, a
 * count label, and a description prefixed with the elapsed time. A Timer ticks every second on its
 * own thread and posts the count to handler, which rewrites the description on the handler's
 * thread. progress applies start, counting and end actions to the counter and the error flag.
 * conclude hides the running indicator and shows one final icon, set moves to another group's
 * views after concluding the current one, and end stops the timer.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.rcampo2.R;

import java.util.Timer;
import java.util.TimerTask;

public class SincronizacaoProgress {
  private String group;
  private ImageView success;
  private ImageView error;
  private View running;
  private TextView contador;
  private TextView descricao;
  /**
   * Only the constructor and set clear this flag; progress and withError can only set it.
   */
  private boolean hasError;
  private Timer timer;
  private int seconds;
  private Context context;
  private String message;

  /**
   * Bound to the looper of the constructing thread, so view updates from the timer happen there
   * rather than on the Timer thread.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      Bundle bundle = msg.getData();
      setTime(bundle.getInt("seconds"));
    }
  };

  public SincronizacaoProgress(String group,
                               ImageView success,
                               ImageView error,
                               View running,
                               TextView contador,
                               TextView descricao) {

    this.context = success.getContext();
    this.group = group;
    this.success = success;
    this.success.setVisibility(View.INVISIBLE);
    this.error = error;
    this.error.setVisibility(View.INVISIBLE);
    this.running = running;
    this.running.setVisibility(View.INVISIBLE);
    this.running.clearAnimation();
    this.contador = contador;
    this.descricao = descricao;
    hasError = false;
    timer = new Timer();
    timer.schedule(new TimerTask() {
      // Counter local to this task, reaching 1 on the first tick, separate from the outer seconds
      // field.
      int seconds = 0;

      @Override
      public void run() {
        seconds++;
        Message message = handler.obtainMessage();
        message.getData().putInt("seconds", seconds);
        handler.sendMessage(message);
      }
    }, 0, 1000);
  }

  public SincronizacaoProgress(String group, SincronizacaoView view) {
    this(group, view.success, view.error, view.running, view.contador, view.descricao);
  }

  /**
   * Redraws the last description with the new elapsed time.
   */
  public SincronizacaoProgress setTime(int seconds) {
    return setDescricao(seconds, message);
  }

  public SincronizacaoProgress set(String group, SincronizacaoView view) {
    return set(group, view.success, view.error, view.running, view.contador, view.descricao);
  }

  public SincronizacaoProgress set(String group,
                                   ImageView success,
                                   ImageView error,
                                   View running,
                                   TextView contador,
                                   TextView descricao) {
    // Nothing changes unless the current and new groups are both non-empty and differ. Switching
    // concludes the old views first and restarts the clock from zero.
    if (TextUtils.isEmpty(group)) {
      return this;
    }
    if (TextUtils.isEmpty(this.group)) {
      return this;
    }
    if (this.group.equals(group)) {
      return this;
    }
    conclude();
    timer.cancel();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      int seconds = 0;

      @Override
      public void run() {
        seconds++;
        Message message = handler.obtainMessage();
        message.getData().putInt("seconds", seconds);
        handler.sendMessage(message);
      }
    }, 0, 1000);

    this.group = group;
    this.success = success;
    this.success.setVisibility(View.INVISIBLE);
    this.error = error;
    this.error.setVisibility(View.INVISIBLE);
    this.running = running;
    this.running.setVisibility(View.INVISIBLE);
    this.running.clearAnimation();
    this.contador = contador;
    this.descricao = descricao;
    hasError = false;

    return this;
  }

  public SincronizacaoProgress setDescricao(String message) {
    return setDescricao(seconds, message);
  }

  /**
   * Formats minutes and seconds with two digits each; e.g. 75 seconds with "A enviar" gives "01:15
   * A enviar", and an empty message shows just "01:15". The raw message is stored before the
   * prefix is added, so later ticks do not stack times.
   */
  public SincronizacaoProgress setDescricao(int seconds, String message) {
    this.seconds = seconds;
    this.message = message;
    if (descricao != null) {
      String time = String.format("%02d:%02d", seconds / 60, seconds % 60);
      if (message == null || message.isEmpty()) {
        message = time;
      } else {
        message = time + " " + message;
      }

      descricao.setText(message.trim());
    }
    return this;
  }

  public SincronizacaoProgress progress(String action, int total, int current, boolean erro) {
    if (action == null || action.isEmpty()) {
      return this;
    }
    switch (action) {
      case "start":
      case "counting":
        startRunning();
        displayContador(total, current);
        break;
      case "end":
        // An end whose current differs from total, or whose erro is set, marks the group as
        // failed; e.g. an end at 4 of 5.
        if (!hasError && (current != total || erro)) {
          hasError = true;
        }
        displayContador(total, current);
        break;
    }
    return this;
  }

  public void withError(boolean erro) {
    // false never clears an error that was already recorded.
    hasError = erro | hasError;
  }

  private SincronizacaoProgress startRunning() {
    // Mantem estado final
    if (!hasErrorVisible() && !hasSuccessVisible() && !hasRunningVisible()) {
      this.running.setVisibility(View.VISIBLE);
      this.running.animate();
    }
    return this;
  }

  private SincronizacaoProgress stopRunning() {
    if (hasRunningVisible()) {
      running.setVisibility(View.INVISIBLE);
      running.clearAnimation();
    }
    return this;
  }

  private SincronizacaoProgress displayError() {
    if (hasErrorVisible()) {
      return this;  // Mantem primeiro ERRO
    }
    error.setVisibility(View.VISIBLE);
    return this;
  }

  private SincronizacaoProgress displaySuccess() {
    if (hasErrorVisible() || hasSuccessVisible()) {
      return this;  // Mantem primeiro seja ERRO ou SUCCESS
    }
    success.setVisibility(View.VISIBLE);
    return this;
  }

  private SincronizacaoProgress displayContador(int total, int current) {
    if (contador != null) {
      String message = context.getString(R.string.contagem_de, current, total);
      contador.setText(message);
    }
    return this;
  }

  private boolean hasSuccessVisible() {
    return (success != null && success.getVisibility() == View.VISIBLE);
  }

  private boolean hasErrorVisible() {
    return (error != null && error.getVisibility() == View.VISIBLE);
  }

  private boolean hasRunningVisible() {
    return (running != null && running.getVisibility() == View.VISIBLE);
  }

  /**
   * Returns true when no error was recorded, and replaces the description with the concluded
   * string under the time prefix.
   */
  public boolean conclude() {
    stopRunning();
    if (hasError) {
      displayError();
    } else {
      displaySuccess();
    }
    setDescricao(context.getString(R.string.concluido));
    return !hasError;
  }

  /**
   * Only stops the timer; the views keep their last state.
   */
  public void end() {
    timer.cancel();
  }
}
