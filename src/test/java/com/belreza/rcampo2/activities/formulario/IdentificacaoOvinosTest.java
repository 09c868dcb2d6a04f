package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;

import java.util.Map;

/**
 * A lamb or kid identified on the ewe's record (FormularioIdentificacaoOvinos) by its collar
 * and birth date, and the form's "Pesquisar" menu, which empties it for another search.
 */
public class IdentificacaoOvinosTest extends ComApp {

    @Test
    public void aLambIsIdentifiedByItsCollarAndPesquisarEmptiesTheForm() throws Exception {
        Formulario form = FormSteps.openForm(App.loggedInWithHerds("amartins", "ovelha45"), "Ovinos",
                "Identificação de ovinos", "PT533000001");

        // The collar is required.
        field(form, "Data de nascimento").setText("2025-03-04");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(form.getString(R.string.obrigatorio), field(form, "Coleira").getError().toString());
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows(form, "SELECT _id FROM dados").size());

        field(form, "Coleira").setText("C-12");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 416");
        assertEquals("PT33CC", dado.get("expl"));
        assertEquals("C-12", dado.get("campo1"));
        assertEquals("2025-03-04", dado.get("campo3"));
        assertEquals("2025-03-04 C-12", dado.get("identificacao"));

        // "Pesquisar" empties the form and goes back to the search for the next animal.
        pesquisar(form);
        assertEquals(View.GONE, form.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.information).getVisibility());
    }

    /** Taps the form's "Pesquisar" menu item as Android does: its listener, then the activity. */
    private static void pesquisar(Formulario form) {
        Dispositivo.tocar(form, R.id.formularioMenuItemPesquisar);
        idle();
    }
}
