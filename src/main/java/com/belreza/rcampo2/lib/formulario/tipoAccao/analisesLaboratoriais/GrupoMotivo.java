/*
 * Form group for one motivo id that also maps each animal id to its Sugerida entry. It keeps a
 * flag telling whether any added entry carried a non-empty amostra. clear and remove keep the map
 * in step with the base group's items, and the subtitle shows a lowercased description.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.analisesLaboratoriais;

import android.content.Context;

import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Item;

import java.util.HashMap;

public class GrupoMotivo extends Grupo {

  /**
   * Keyed by animalId; putting the same id again replaces the earlier entry.
   */
  public HashMap<String, Sugerida> vacas = new HashMap<>();

    public int id;
    public String descricao;
    public boolean comAmostras;

    /**
     * The group key becomes "motivo-" plus the id, for example "motivo-3". The description falls
     * back to nome, and stays null when both are empty.
     */
    public GrupoMotivo(int id, String nome, String descricao) {
        super("motivo-"+id, nome);
        this.id = id;
        if (descricao != null && !descricao.isEmpty()) {
            this.descricao = descricao.toLowerCase();
        } else if (nome != null && !nome.isEmpty()) {
            this.descricao = nome.toLowerCase();
        }
    }

    public void putSugerida(String animalId, Sugerida sugerida) {
      if ( animalId != null && sugerida != null) {
        vacas.put(animalId, sugerida);
        // The flag can only go from false to true here; remove leaves it as it is, and only clear
        // resets it.
        comAmostras |= ( sugerida.amostra != null && !sugerida.amostra.isEmpty() );
      }
    }

  @Override
  public Grupo clear() {
    vacas.clear();
    comAmostras = false;
    return super.clear();
  }

  @Override
  public Grupo remove(Item item) {
    // Items without an animalId are removed only from the base group.
    if ( item.animalId != null && !item.animalId.isEmpty() ) {
      vacas.remove(item.animalId);
    }
    return super.remove(item);
  }

  @Override
  public String getSubtitulo(Context context) {
        return descricao;
    }
}
