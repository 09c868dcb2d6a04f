/*
 * Tracks the progress of one sync step at a time, identified by a group and a key, and reports
 * each change as a Message to an optional Handler. A caller runs start, then setTotal or increment
 * as items are processed, then conclude, which checks completion and resets the step. Errors build
 * up across steps: totalErros counts every failure, while erros keeps each "group/key" only once.
 * It also forwards descriptions, errors, toasts, dialogs and bare actions, told apart by a
 * message_type integer.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SincronizacaoContador {
  private final Context context;
  private final Handler handler;
  /**
   * group survives conclude, but key is cleared there, so counting messages stop until the next
   * start sets a key.
   */
  private String group;
  private String key;
  private int current;
  private int total;
  /**
   * Per-step flag that start resets; totalErros and erros instead last as long as the object.
   */
  private boolean erro;
  private int totalErros = 0;
  private final List<String> erros = new ArrayList<>();

  public SincronizacaoContador(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  public Handler getHandler() {
    return handler;
  }

  boolean hasHandler() {
    return handler != null;
  }

  public SincronizacaoContador start(String group) {
    return start(group, group, 0);
  }

  public SincronizacaoContador start(String group, String key) {
    return start(group, key, 0);
  }

  /**
   * A negative total is clamped to 0 and recorded as a failure; e.g. start("a", "b", -1) leaves
   * total at 0, sets erro, bumps totalErros and adds "a/b" to erros if it is not already there.
   */
  public SincronizacaoContador start(String group, String key, int total) {
    this.group = group;
    this.key = key;
    this.total = Math.max(0, total);
    this.current = 0;
    this.erro = false;
    if (total < 0) {
      this.erro = true;
      this.totalErros++;
      String erro = group + "/" + key;
      if (!this.erros.contains(erro)) {
        this.erros.add(erro);
      }
      Logger.me(this.getClass(), "SincronizacaoContador", group + "/" + key + "/" + current + "-" + total);
    }
    sendToHandler("start");
    return this;
  }

  /**
   * Handles a negative total the same way as start, but keeps group, key and erro, and restarts
   * current from zero.
   */
  public SincronizacaoContador setTotal(int total) {
    this.total = Math.max(0, total);
    this.current = 0;
    if (total < 0) {
      this.erro = true;
      this.totalErros++;
      String erro = group + "/" + key;
      if (!this.erros.contains(erro)) {
        this.erros.add(erro);
      }
      Logger.me(this.getClass(), "SincronizacaoContador", group + "/" + key + "/" + current + "-" + total);
    }
    sendToHandler("counting");
    return this;
  }

  public SincronizacaoContador increment() {
    // Caps current at total, so with total 0 increment leaves current at 0, and with total 3 a
    // fourth call still reports 3.
    current = Math.min(++current, total);
    sendToHandler("counting");
    return this;
  }

  public int getTotalErros() {
    return totalErros;
  }

  public List<String> getErros() {
    return erros;
  }

  /**
   * Drops the update without sending when there is no handler or when group, key or action is
   * empty, so after conclude nothing goes out until start sets a key again.
   */
  private void sendToHandler(String action) {
    if (handler == null) {
      return;
    }
    if (TextUtils.isEmpty(group)) {
      return;
    }
    if (TextUtils.isEmpty(key)) {
      return;
    }
    if (TextUtils.isEmpty(action)) {
      return;
    }
    Message msg = handler.obtainMessage();
    msg.getData().putString("group", group);
    msg.getData().putString("key", key);
    msg.getData().putString("action", action);
    msg.getData().putInt("total", total);
    msg.getData().putInt("current", current);
    msg.getData().putInt("total_erros", totalErros);
    msg.getData().putBoolean("erro", erro);
    handler.sendMessage(msg);
  }

  public boolean conclude() {
    return conclude(true);
  }

  /**
   * The "end" message goes out before the reset so the receiver sees the final counts. A step is
   * complete when no total was set or current reached it; e.g. total 5 with current 4 returns
   * false and, when countAsError is true, records a failure.
   */
  public boolean conclude(boolean countAsError) {
    sendToHandler("end");
    boolean completed = (total == 0 || total == current);
    if (countAsError && !completed) {
      totalErros++;
      String erro = group + "/" + key;
      if (!erros.contains(erro)) {
        erros.add(erro);
      }
      Logger.me(this.getClass(), "SincronizacaoContador", group + "/" + key + "/" + current + "-" + total);
    }
    key = null;
    total = 0;
    current = 0;
    return completed;
  }

  public SincronizacaoContador sendDescription(int resourceMessage) {
    return sendDescription(context.getString(resourceMessage));
  }

  public SincronizacaoContador sendDescription(String message) {
    if (handler != null && message != null && !message.isEmpty()) {
      if (group != null && !group.isEmpty()) {
        if (key != null && !key.isEmpty()) {
          Message msg = handler.obtainMessage();
          msg.getData().putString("group", group);
          msg.getData().putString("key", key);
          msg.getData().putString("message", message);
          // Type 2 marks a description; sendError and sendMessageAsDialog use 1, and
          // sendMessageAsToast uses 0.
          msg.getData().putInt("message_type", 2);
          handler.sendMessage(msg);
        }
      }
    }
    return this;
  }

  public SincronizacaoContador sendError(String title, String message) {
    if (handler != null && message != null && !message.isEmpty()) {
      if (group != null && !group.isEmpty()) {
        if (key != null && !key.isEmpty()) {
          Message msg = handler.obtainMessage();
          msg.getData().putString("group", group);
          msg.getData().putString("key", key);
          // Sends a fixed count of 0 of 1 along with the title and message.
          msg.getData().putInt("total", 1);
          msg.getData().putInt("current", 0);
          msg.getData().putString("title", title);
          msg.getData().putString("message", message);
          msg.getData().putInt("message_type", 1);
          handler.sendMessage(msg);
        }
      }
    }
    return this;
  }

  public SincronizacaoContador sendMessageAsToast(String message) {
    if (handler != null && message != null && !message.isEmpty()) {
      Message msg = handler.obtainMessage();
      msg.getData().putString("message", message);
      msg.getData().putInt("message_type", 0);
      handler.sendMessage(msg);
    }
    return this;
  }

  public SincronizacaoContador sendMessageAsDialog(String title, String message) {
    if (handler != null && message != null && !message.isEmpty()) {
      Message msg = handler.obtainMessage();
      msg.getData().putString("title", title);
      msg.getData().putString("message", message);
      msg.getData().putInt("message_type", 1);
      handler.sendMessage(msg);
    }
    return this;
  }

  /**
   * Carries only the action, with no group, key or counts, and needs no active step.
   */
  public SincronizacaoContador sendAction(String action) {
    if (handler != null && action != null && !action.isEmpty()) {
      Message msg = handler.obtainMessage();
      msg.getData().putString("action", action);
      handler.sendMessage(msg);
    }
    return this;
  }
}
