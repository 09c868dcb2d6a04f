/*
 * Holds the six widgets of one sync step row: success and error icons, a running indicator, a
 * title, a counter and a description, in public fields with no behaviour.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SincronizacaoView {

  public ImageView success;
  public View running;
  public ImageView error;
  public TextView title;
  public TextView contador;
  public TextView descricao;

  public SincronizacaoView(ImageView success, View running, ImageView error, TextView title, TextView contador, TextView descricao) {
    this.success = success;
    this.running = running;
    this.error = error;
    this.title = title;
    this.contador = contador;
    this.descricao = descricao;
  }

}
