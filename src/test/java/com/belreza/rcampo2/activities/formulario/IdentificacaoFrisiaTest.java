/*
 * Saves Holstein birth records and follows how the sire is chosen. Typing the birth date opens a
 * list of the cow's services. Tapping one sets the service kind in campo16 and the sire reference
 * in campo12. The calf's tag is then typed on the "Vitelo 1" tab before saving. One test follows a
 * natural service, the photo warning and the menu of records without photos. The other follows an
 * insemination, where a calf tagged like the semen is refused until its tag is changed.
 */
package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.separador;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * A Holstein birth (FormularioIdentificacaoFrisia). The birth date offers the cow's services
 * 265 to 295 days earlier to take the sire from (a bull of the herds for a natural service, the
 * semen for an insemination); a calf without photos flags the record, which the "Identificações
 * sem fotografias" menu then lists.
 */
public class IdentificacaoFrisiaTest extends ComApp {

    @Test
    public void theSireIsTakenFromTheNaturalServiceAndACalfWithoutPhotosIsListed() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Parto Frísia", "PT411000003");

        // 280 days after the bull Trovão served her: that service is offered and chosen.
        field(form, "Data do parto").setText("2025-10-17");
        // Setting the date is enough to open the service picker once the looper is drained, and
        // its list is read from the latest dialog.
        idle();
        RecyclerView servicos = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Services are picked by text they contain: the bull's tag here, and the semen's name in
        // the insemination test.
        Aparelho.filhoCom(servicos, "PT411000004").findViewById(R.id.row).performClick();
        idle();
        // campo16 is read from the form's model before saving, to show that the choice applies at
        // once.
        assertEquals("CN", form.formularioCampos.getCampo("campo16").getValue());
        // The calf's fields are on another tab, and field() only returns rows that are shown, so
        // the tab must be opened first.
        separador(form, "Vitelo 1");
        field(form, "Vitelo 1: SIA").setText("PT411000099");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        // Saved, with the warning that the calf's photos are due within 48 hours.
        Dialog aviso = FormSteps.showing(form.getString(R.string.devera_tirar_as_fotos_num_prazo, 48) + "\n\n"
                + form.getString(R.string.pode_utilizar_o_filtro_idt_sem_fotos));
        // showing() matches the exact joined text: the warning for 48 hours, two newlines, then
        // the hint about the no-photo filter. It also searches dialogs shown underneath others.
        assertNotNull(aviso);
        aviso.dismiss();
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 712");
        assertEquals("2025-10-17", dado.get("campo11"));
        // Only containment is checked on campo12: the bull's tag must appear between semicolons.
        assertTrue(dado.get("campo12"), dado.get("campo12").contains(";PT411000004;"));
        assertEquals("CN", dado.get("campo16"));
        assertEquals("PT411000099", dado.get("campo21"));
        assertEquals("1", dado.get("campo98"));
        assertEquals("0", dado.get("campo99"));

        Dispositivo.tocar(form, R.id.formularioMenuItemIdentificacaoSemFotografias);
        idle();
        RecyclerView lista = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The record is found in the menu's list by its data column, which ties the listed entry
        // to the saved row.
        assertNotNull(Aparelho.filhoCom(lista, dado.get("data")));
    }

    @Test
    public void theSireFromAnInseminationIsItsSemenAndNoCalfMayBearItsTag() throws Exception {
        Formulario form = openForm(App.loggedInWithHerds("jsilva", "campo123"), "Bovinos", "Parto Frísia", "PT411000002");
        field(form, "Data do parto").setText("2025-10-27");
        idle();
        RecyclerView servicos = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        Aparelho.filhoCom(servicos, "ATLAS").findViewById(R.id.row).performClick();
        idle();
        separador(form, "Vitelo 1");
        field(form, "Vitelo 1: SIA").setText("PT 301000201");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        assertEquals(form.getString(R.string.auricular_igual_ao_do_pai), FormSteps.dialogMessage());
        // The refusal leaves dados empty, so no part of the birth is stored while the calf carries
        // the semen's tag.
        assertEquals(0, FormSteps.rows(form, "SELECT _id FROM dados").size());
        FormSteps.dialog().dismiss();

        field(form, "Vitelo 1: SIA").setText("PT411000098");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 712");
        assertEquals("IA", dado.get("campo16"));
        // do_inseminador = 0 narrows ia_stock to the semen row with that tag. row() fails if more
        // than one row matches.
        String semen = FormSteps.row(form, "SELECT _id FROM ia_stock WHERE sia = 'PT 301000201' AND do_inseminador = 0").get("_id");
        // campo12 starts with the semen's own _id, then its tag between semicolons. For an _id of
        // 7 it would begin "7;PT 301000201;".
        assertTrue(dado.get("campo12"), dado.get("campo12").startsWith(semen + ";PT 301000201;"));
    }
}
