/*
 * Base for a form field's pick dialog. show hides the form's keyboards, empties the shared
 * PickLists registry, lets preLoad fill it, and opens the PickLists activity for the field. The
 * activity opens only when preLoad registered something. Subclasses supply the lists by overriding
 * preLoad. The constructor copies the form and its user from the field for them to use.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Intent;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;

public class Pick {
    protected FormularioCampo formularioCampo;
    protected Formulario formulario;
    protected User user;
    private boolean mostrarTecladoCustomizado;

    public Pick(FormularioCampo formularioCampo) {
        this.formularioCampo = formularioCampo;
        this.formulario = formularioCampo.formulario;
        this.user = this.formulario.user;
    }

    public void show() {
        this.formulario.keyboard.hideAll();
        PickLists.clear();
        preLoad();
        // A preLoadSize of zero means preLoad registered nothing, so a toast is shown instead of
        // an empty screen.
        if (PickLists.preLoadSize() > 0) {
            Intent pickListsActivity = new Intent(this.formulario, PickLists.class);
            pickListsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pickListsActivity.putExtra("campo", formularioCampo.getCampoName());
            pickListsActivity.putExtra("mostrar_teclado_customizado", this.mostrarTecladoCustomizado);
            // The result comes back to the form under request code 10, together with the field
            // name and the keyboard flag passed as extras.
            formulario.startActivityForResult(pickListsActivity, 10);
        } else {
            formulario.toast(R.string.nao_foi_possivel_abrir_listagem, Toast.LENGTH_SHORT);
        }
    }

    public Pick mostrarTecladoCustomizado(boolean mostrarTecladoCustomizado) {
        this.mostrarTecladoCustomizado = mostrarTecladoCustomizado;
        return this;
    }

    /**
     * Subclasses override this to register their lists in PickLists before show checks the count.
     */
    public void preLoad() {
        // Override pela classe filha para queries
        throw null;
    }
}
