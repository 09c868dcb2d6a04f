package com.belreza.rcampo2.activities.formularioCriarNovoAnimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.devicesManager.LeitorDeChipsTest;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formularioCriarNovoSemen.FormularioCriarNovoSemenTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.ui.picklist.PickLists;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * A new animal created from the animal search, saved on the device and sent on the next sync;
 * an animal edited from its card.
 */
public class FormularioCriarNovoAnimalTest extends ComApp {

    @Test
    public void aNewAnimalIsSavedAndSentOnTheNextSync() throws Exception {
        server.adicionar("racas", Map.of("id", 6, "id_especie", 2, "especie", "Ovinos", "n_raca", "CHA", "raca", "Churra Algarvia", "entidade_default", 0));
        Index index = entrar();
        TarefaProcurar procurar = FormSteps.procurar(index, "Ovinos", "Observação");
        FormularioCriarNovoAnimal form = criar(procurar);

        escrever(form, R.id.chip_text, "940000333000009");
        // the SIA and the house number are taken from the chip
        assertEquals("PT333000009", texto(form, R.id.sia_text));
        escrever(form, R.id.lg_text, "0009");
        escrever(form, R.id.numero_casa_text, "109");
        ((Spinner) form.findViewById(R.id.sexo_text)).setSelection(1);
        tocar(form, form.findViewById(R.id.raca_text));
        PickLists racas = LeitorDeChipsTest.aberta(form, PickLists.class);
        FormularioCriarNovoSemenTest.escolher(racas, "Churra Algarvia");
        LeitorDeChipsTest.devolver(form, racas);
        tocar(form, form.findViewById(R.id.data_nascimento_text));
        DatePickerDialog data = (DatePickerDialog) form.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
        data.onDayOfMonthSelected(2025, 2, 10);
        data.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        escrever(form, R.id.nome_text, "Borrega");
        Dispositivo.tocar(form, R.id.criar_animal_gravar);
        Aparelho.dialogoCom(form.getString(R.string.o_animal_foi_criado_com_sucesso));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        LeitorDeChipsTest.devolver(procurar, form);
        assertEquals("PT333000009", texto(procurar, R.id.pesquisa));

        Map<String, String> novo = FormSteps.row(procurar, "SELECT * FROM planos WHERE tipo = 1000 AND campo1 = 'PT333000009'");
        assertEquals("503456789", novo.get("criador"));
        assertEquals("PT33CC", novo.get("expl"));
        assertEquals("940000333000009", novo.get("campo2"));
        assertEquals("0009", novo.get("campo3"));
        assertEquals("109", novo.get("campo13"));
        assertEquals("F", novo.get("campo7"));
        assertEquals("CHA", novo.get("campo23"));
        assertEquals("2025-03-10", novo.get("campo5"));
        assertEquals("Borrega", novo.get("campo4"));
        assertEquals("1", novo.get("created_on_app"));

        FormSteps.sincronizar(index);
        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/animal")
                && novo.get("animal").equals(r.fields().get("animal")) && "PT333000009".equals(r.fields().get("campo1"))));
        // sent: no longer waiting for the next sync
        assertNotEquals("1", FormSteps.row(index, "SELECT created_on_app FROM planos WHERE tipo = 1000 AND campo1 = 'PT333000009'").get("created_on_app"));
    }

    /** An animal registered on the device is edited from its card; its row is updated, its coat colour kept. */
    @Test
    public void anAnimalIsEditedFromItsCard() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // registered on the device, as this form saves a new animal
        Animal novo = new Animal(index, 0, "501234567", "PT11AA", null);
        novo.setNumeroCasa("777");
        novo.setNome("Novata");
        novo.setEspecieRaca("1", "ALT");
        assertTrue(novo.gravar());
        // in ia, campo30 holds the coat colour, which the form doesn't show
        ContentValues pelagem = new ContentValues();
        pelagem.put("campo30", "Malhado");
        User.instance(index).getDatabase().update("planos", "_id = " + novo.getTp1000Id(), pelagem);

        AnimalFragment cartao = IndexSteps.openAnimalCard(index, "Novata", 0);
        cartao.getView().findViewById(R.id.editar).performClick();
        FormularioCriarNovoAnimal form = LeitorDeChipsTest.aberta(index, FormularioCriarNovoAnimal.class);
        assertEquals("777", texto(form, R.id.numero_casa_text));
        assertEquals("Novata", texto(form, R.id.nome_text));
        assertEquals("Bovinos / Alentejana", texto(form, R.id.raca_text));
        escrever(form, R.id.lg_text, "0777");
        escrever(form, R.id.nome_text, "Estrelinha");
        Dispositivo.tocar(form, R.id.criar_animal_gravar);
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());

        Map<String, String> editado = FormSteps.row(index, "SELECT * FROM planos WHERE tipo = 1000 AND animal = ?", novo.getAnimalId());
        assertEquals(String.valueOf(novo.getTp1000Id()), editado.get("_id"));
        assertEquals("Estrelinha", editado.get("campo4"));
        assertEquals("0777", editado.get("campo3"));
        assertEquals("777", editado.get("campo13"));
        assertEquals("1", editado.get("created_on_app"));
        assertEquals("Malhado", editado.get("campo30"));
    }

    /**
     * An animal whose SIA or chip another animal of the holding has is refused on that field; one
     * that only resembles others (the same LG) is not saved before the user sees the matches.
     */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void anAnimalMatchingAnExistingOneIsReported() throws Exception {
        Map<String, Object> malhada = new HashMap<>(Map.of("criador", "503456789", "expl", "PT33CC", "tipo", 1000,
                "animal", "PT333000009", "campo1", "PT333000009", "campo2", "940000333000009", "campo3", "0009", "campo4", "Malhada"));
        malhada.put("campo21", "2");
        server.adicionar("planos_user", malhada);
        FormularioCriarNovoAnimal form = criar(FormSteps.procurar(entrar(), "Ovinos", "Observação"));
        String existe = form.getString(R.string.ja_existe_um_animal_com_este_codigo);
        String novos = "SELECT COUNT(*) AS n FROM planos WHERE created_on_app = 1";

        escrever(form, R.id.sia_text, "PT333000009");
        Dispositivo.tocar(form, R.id.criar_animal_gravar);
        assertEquals(existe, String.valueOf(((EditText) form.findViewById(R.id.sia_text)).getError()));
        assertEquals(form.getString(R.string.verifique_os_codigos), ShadowToast.getTextOfLatestToast());

        escrever(form, R.id.chip_text, "940000333000009");
        escrever(form, R.id.sia_text, "PT044000009");
        Dispositivo.tocar(form, R.id.criar_animal_gravar);
        assertEquals(null, ((EditText) form.findViewById(R.id.sia_text)).getError());
        assertEquals(existe, String.valueOf(((EditText) form.findViewById(R.id.chip_text)).getError()));
        assertEquals("0", FormSteps.row(form, novos).get("n"));

        // a tap on the chip puts the chip's SIA back in the SIA field: the user types the SIA again
        escrever(form, R.id.chip_text, "");
        escrever(form, R.id.sia_text, "PT044000009");
        escrever(form, R.id.lg_text, "0009");
        Dispositivo.tocar(form, R.id.criar_animal_gravar);
        Dialog correspondentes = FormSteps.dialog();
        assertEquals(form.getString(R.string.exsitem_animais_correspondentes, 1), ((TextView) correspondentes.findViewById(R.id.message)).getText().toString());
        // the dialog's list holds the existing animal (its row as the list binds it)
        RecyclerView lista = correspondentes.findViewById(R.id.list);
        RecyclerView.Adapter adaptador = lista.getAdapter();
        RecyclerView.ViewHolder linha = adaptador.createViewHolder(lista, adaptador.getItemViewType(0));
        adaptador.bindViewHolder(linha, 0);
        assertEquals(1, adaptador.getItemCount());
        assertTrue(Aparelho.textos(linha.itemView), Aparelho.textos(linha.itemView).contains("PT333000009"));
        assertEquals("0", FormSteps.row(form, novos).get("n"));
    }

    /**
     * A user with her herds whose holdings the server restricts to PT33CC (sheep): a new animal is
     * offered only for a single holding.
     */
    private Index entrar() throws Exception {
        server.adicionar("user_filtro_criadores", Map.of("id", 1, "criador", "503456789", "expl", "PT33CC"), "amartins");
        return App.loggedInWithHerds("amartins", "ovelha45");
    }

    /** The animal search's menu item that opens this form for a new animal. */
    private static FormularioCriarNovoAnimal criar(TarefaProcurar procurar) throws Exception {
        Dispositivo.tocar(procurar, R.id.criar_novo_animal);
        return LeitorDeChipsTest.aberta(procurar, FormularioCriarNovoAnimal.class);
    }

    /** Taps the field and types the text. */
    private static void escrever(FormularioCriarNovoAnimal form, int id, String texto) {
        EditText campo = form.findViewById(id);
        tocar(form, campo);
        campo.setText(texto);
    }

    /**
     * The form scrolled to the field and a tap on it, confirmed as a single tap once the double-tap
     * time has passed.
     */
    private static void tocar(FormularioCriarNovoAnimal form, View campo) {
        shadowOf(Looper.getMainLooper()).idle();
        campo.requestRectangleOnScreen(new Rect(0, 0, campo.getWidth(), campo.getHeight()), true);
        LeitorDeChipsTest.tocar(form, campo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    private static String texto(Activity ecra, int id) {
        return ((EditText) ecra.findViewById(id)).getText().toString();
    }
}
