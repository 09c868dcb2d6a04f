package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.registos.Aparelho.premir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularioFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A field whose parameter is a sub-form opens the rows of its child fields over the form;
 * rows are added, deleted and saved back into the field as a JSON array.
 */
public class SubFormularioTest extends ComApp {

    @Before
    public void setUp() {
        // An action type whose first field keeps rows of medicine and dose, two at most.
        server.adicionar("parametros_user", Map.of("id", 503, "titulo", "Tratamentos", "tipo", "", "tabs", "Tratamentos",
                "tab_inicial", 0, "pode_eliminar", 1, "especies", "", "tcampo1", "Tratamentos",
                "tcampo2", "Medicamento", "tcampo3", "Dose"));
        server.adicionar("parametros_val_user", Map.of("id", 903, "id_param", 503, "campo", "tcampo1",
                "tipo_val", "subformulario", "val", "campo2,campo3;Tratamento;2", "nivel", 0));
    }

    @Test
    public void theTreatmentsTypedInTheSubFormAreSavedAsTheFieldsRows() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Tratamentos", "PT411000001");

        SubFormularioFragment sub = abrir(form);
        assertEquals(1, sub.listView.getChildCount());
        preencher(sub, 0, "Ivermectina", "5");
        menu(form, R.id.adicionar);
        preencher(sub, 1, "Oxitetraciclina", "10");
        // Two rows at most.
        menu(form, R.id.adicionar);
        assertEquals(form.getString(R.string.nao_pode_abrir_mais_do_que_registos, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, sub.listView.getChildCount());

        menu(form, R.id.gravar);
        assertEquals("2 registos", botao(form).getText().toString());
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals("[{\"index\":0,\"campo2\":\"Ivermectina\",\"campo3\":\"5\"},"
                + "{\"index\":1,\"campo2\":\"Oxitetraciclina\",\"campo3\":\"10\"}]",
                row(form, "SELECT campo1 FROM dados WHERE tipo = 503").get("campo1"));
    }

    @Test
    public void aRowMissingARequiredValueKeepsTheSubFormOpenAndRowsAreDeleted() throws Exception {
        server.adicionar("parametros_val_user", Map.of("id", 904, "id_param", 503, "campo", "tcampo3",
                "tipo_val", "obri", "val", "", "nivel", 0));
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Tratamentos", "PT411000001");

        SubFormularioFragment sub = abrir(form);
        preencher(sub, 0, "Ivermectina", "");
        menu(form, R.id.gravar);
        assertSame(sub, form.fragmentsManager.getLast());
        preencher(sub, 0, "Ivermectina", "5");
        menu(form, R.id.adicionar);
        preencher(sub, 1, "Oxitetraciclina", "10");
        menu(form, R.id.gravar);
        assertEquals(null, form.fragmentsManager.getLast());

        // Opened again, it shows the rows kept; one is deleted, then all.
        sub = abrir(form);
        assertEquals(2, sub.listView.getChildCount());
        sub.listView.getChildAt(0).findViewById(R.id.eliminar).performClick();
        idle();
        premir(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Oxitetraciclina", "10"), valores(sub, 0));
        menu(form, R.id.gravar);
        assertEquals("1 registo", botao(form).getText().toString());
        sub = abrir(form);
        menu(form, R.id.eliminar_tudo);
        assertEquals(0, sub.listView.getChildCount());
        menu(form, R.id.gravar);
        assertEquals("0 registos", botao(form).getText().toString());
    }

    /** Taps the button that stands in the sub-form field's row, and returns the sub-form shown. */
    private static SubFormularioFragment abrir(Formulario form) {
        botao(form).performClick();
        idle();
        return (SubFormularioFragment) form.fragmentsManager.getLast();
    }

    private static TextView botao(Formulario form) {
        return ((View) field(form, "Tratamentos").getParent()).findViewById(R.id.button_campo_fotografia);
    }

    /** The values of a row of the sub-form. */
    private static List<String> valores(SubFormularioFragment sub, int linha) {
        ViewGroup campos = sub.listView.getChildAt(linha).findViewById(R.id.campos);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < campos.getChildCount(); i++) {
            out.add(((EditText) campos.getChildAt(i).findViewById(R.id.campo)).getText().toString());
        }
        return out;
    }

    /** Types the values into the fields of a row of the sub-form, in their order. */
    private static void preencher(SubFormularioFragment sub, int linha, String... valores) {
        ViewGroup campos = sub.listView.getChildAt(linha).findViewById(R.id.campos);
        for (int i = 0; i < valores.length; i++) {
            ((EditText) campos.getChildAt(i).findViewById(R.id.campo)).setText(valores[i]);
        }
        idle();
    }

    /** Taps an item of the form's action bar menu, where the sub-form puts its own. */
    static void menu(Formulario form, int item) {
        idle();
        Dispositivo.tocar(form, item);
        idle();
    }
}
