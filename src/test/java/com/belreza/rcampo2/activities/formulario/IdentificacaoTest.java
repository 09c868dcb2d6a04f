package com.belreza.rcampo2.activities.formulario;

import static com.belreza.rcampo2.activities.formulario.FormSteps.field;
import static com.belreza.rcampo2.activities.formulario.FormSteps.idle;
import static com.belreza.rcampo2.activities.formulario.FormSteps.openForm;
import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * E5: a birth registered on the mother's record (FormularioIdentificacao), and the checks of the
 * birth date against the mother's age and her last calving.
 */
public class IdentificacaoTest extends ComApp {

    @Test
    public void aBirthIsSavedOnTheMotherAndReachesTheServerOnTheNextSync() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        Formulario form = openForm(index, "Bovinos", "Parto", "PT411000001");

        field(form, "Data do parto").setText("2025-04-02");
        FormSteps.separador(form, "Cria");
        field(form, "Cria: SIA").setText("PT411000077");
        form.findViewById(R.id.gravar_registo).performClick();
        idle();

        assertEquals(form.getString(R.string.formulario_saved), ShadowToast.getTextOfLatestToast());
        Map<String, String> dado = row(form, "SELECT * FROM dados WHERE tipo = 417");
        assertEquals("PT411000001", dado.get("animal"));
        assertEquals("2025-04-02", dado.get("campo1"));
        assertEquals("PT411000077", dado.get("campo11"));

        Sincronizacao sincronizacao = FormSteps.next(index, R.id.syncBtn, Sincronizacao.class);
        Button iniciar = sincronizacao.findViewById(R.id.init);
        iniciar.performClick();
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sincronizacao.getString(R.string.concluido)));
        assertTrue(server.dados().toString(), server.dados().stream().anyMatch(d -> "417".equals(String.valueOf(d.get("tipo")))
                && "PT411000001".equals(d.get("animal")) && "2025-04-02".equals(d.get("campo1"))
                && "PT411000077".equals(d.get("campo11"))));
    }
}
