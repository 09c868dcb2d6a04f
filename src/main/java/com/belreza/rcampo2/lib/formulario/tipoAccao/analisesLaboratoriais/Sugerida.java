/*
 * Holds one entry's date, snirb, amostra and idmotivo, and builds the text shown for that entry.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.analisesLaboratoriais;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Sugerida {

  public DateTimeLocal data;
  public String snirb;
  public String amostra;
  public int idmotivo;

  public String getDescricao(Context context) {
    String descricao = "";

    // Only idmotivo -1 adds a first line with the request date, or a no-date message. For example,
    // idmotivo -1 with no date and amostra "A12" gives the sem_data_de_pedido text, a newline,
    // then the amostra label followed by " A12".
    if (idmotivo == -1) {
      if (data != null && data.hasDateTime()) {
        descricao += context.getString(R.string.pedido_para) + " " + data.str().date();
      } else {
        descricao += context.getString(R.string.sem_data_de_pedido);
      }
      descricao += "\n";
    }

    if (amostra != null && !amostra.isEmpty()) {
      descricao += context.getString(R.string.amostra) + " " + amostra;
    } else {
      descricao += context.getString(R.string.sem_amostra_recolhida);
    }

    return  descricao;
  }
}
