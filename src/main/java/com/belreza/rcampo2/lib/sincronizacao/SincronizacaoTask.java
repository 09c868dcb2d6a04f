/*
 * An AsyncTask front end in which each public action stores its inputs and then calls execute with
 * an integer code: 0 checks the service, 1 syncs, 2 logs in, 3 sends a backup, 4 checks a contrast
 * plan date, and 5 runs the callback. doInBackground runs the matching SincronizacaoFunctions
 * method on a worker thread. Results reach the caller through the Handler, not through the return
 * value. An AsyncTask can be executed only once, so each instance runs one action, and with and
 * requestPlano must come before it.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belreza.rcampo2.account.User;

import java.util.HashMap;

public class SincronizacaoTask extends AsyncTask<Integer, Integer, Boolean> {

  private Context context;
  private Handler handler;
  private SincronizacaoFunctions sincronizacaoFunctions;
  private boolean aApagarBaseDeDados;
  private String backupMessage;
  private String username;
  private String password;

  /**
   * Tarefa de sincronização.
   *
   * @param context                              Activity.
   * @param enviarFotografiasPorDadosMoveis      Se true, envia fotografias por dados móveis.
   * @param handler                              Handler que recebe o progresso.
   * @param user                                 Conta do utilizador iniciada.
   */
  public SincronizacaoTask(Context context, boolean enviarFotografiasPorDadosMoveis, Handler handler, User user) {
    this.context = context;
    this.handler = handler;
    // The same handler goes to SincronizacaoFunctions, so progress from the background work
    // reaches the caller.
    sincronizacaoFunctions = new SincronizacaoFunctions(context, user, handler);
    sincronizacaoFunctions.setEnviarFotografiasPorDadosMoveis(enviarFotografiasPorDadosMoveis);
  }

  /**
   * Se o plano da parametrização não estiver válido, não sincronizará os registos.
   *
   * @param sincronizacaoRequest SincronizacaoRequest.
   */
  public void with(SincronizacaoRequest sincronizacaoRequest) {
    sincronizacaoFunctions.setSincronizacaoRequest(sincronizacaoRequest);
  }

  public void requestPlano(HashMap<String, String> requestPlano) {
    sincronizacaoFunctions.requestPlano(requestPlano);
  }

  /**
   * Sets the plan and then runs code 4 in one step.
   */
  public void contrasteVerificarDataPlano(HashMap<String, String> requestPlano) {
    sincronizacaoFunctions.requestPlano(requestPlano);
    execute(4);
  }

  public void checkIfWebServiceIsAvailable() {
    execute(0);
  }

  public void login(String username, String password) {
    // The credentials are stored before execute so that doInBackground can read them on the worker
    // thread.
    this.username = username;
    this.password = password;
    execute(2);
  }

  public void sincronizar() {
    sincronizar(false);
  }

  public void sincronizar(boolean primeiraSincronizacao) {
    // The flag must be set before execute(1), because start reads it in the background.
    sincronizacaoFunctions.primeiraSincronizacao = primeiraSincronizacao;
    execute(1);
  }

  public void callback() {
    execute(5);
  }

  public void enviarBackup(String message, boolean aApagarBaseDeDados) {
    this.backupMessage = message;
    this.aApagarBaseDeDados = aApagarBaseDeDados;

    // The "preparar" message is sent from the calling thread before the background work begins.
    if (handler != null) {
      Message msg = handler.obtainMessage();
      Bundle data = msg.getData();
      data.putString("action", "preparar");
      handler.sendMessage(msg);
    }

    execute(3);
  }

  @Override
  protected Boolean doInBackground(Integer... params) {

    // A call with no code does nothing and still returns true.
    if (params == null || params.length <= 0 || params[0] == null) {
      return true;
    }

    switch (params[0]) {
      case 1: sincronizacaoFunctions.start(); break;
      case 2: SincronizacaoFunctions.login(context, username, password, handler); break;
      case 3: sincronizacaoFunctions.enviarBackup(backupMessage, aApagarBaseDeDados); break;
      case 4: sincronizacaoFunctions.verificarDataPlanoContraste(handler); break;
      case 5: sincronizacaoFunctions.callback(); break;
      // Code 0 is the last case, and a code not listed falls through every case and does nothing.
      case 0: sincronizacaoFunctions.isWebServiceAvailable(handler);
    }

    return true;

  }

}
