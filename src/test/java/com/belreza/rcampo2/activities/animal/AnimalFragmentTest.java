package com.belreza.rcampo2.activities.animal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** The animal card, opened from the home screen's search as the app opens it. */
public class AnimalFragmentTest extends ComApp {

    @Before
    public void setUp() throws Exception {
        // a calf of the herd of holding PT11AA: its dam is in the herd, its sire is not
        Map<String, Object> vitela = new LinkedHashMap<>();
        vitela.put("criador", "501234567");
        vitela.put("expl", "PT11AA");
        vitela.put("tipo", 1000);
        vitela.put("animal", "PT411000009");
        vitela.put("data_acont", "2024-06-01");
        vitela.put("campo1", "PT411000009");
        vitela.put("campo2", "940000000009009");
        vitela.put("campo3", "0009");
        vitela.put("campo4", "Vitela");
        vitela.put("campo5", "2024-06-01");
        vitela.put("campo6", "HF");
        vitela.put("campo7", "F");
        vitela.put("campo13", "55");
        vitela.put("campo21", "1");
        vitela.put("campo63", "PT411000001");
        vitela.put("campo25", "Estrela");
        vitela.put("campo64", "PT999000001");
        vitela.put("campo26", "Touro Bravo");
        server.adicionar("planos_user", vitela);
    }

    /** The card shows the animal, opens its dam's card, its gallery and a new record for it. */
    @Test
    public void cardShowsTheAnimalAndOpensItsDamGalleryAndANewRecord() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        AnimalFragment card = IndexSteps.openAnimalCard(index, "Vitela", 0);

        assertEquals("PT411000009 55", text(card.getView(), R.id.identificacao));
        assertEquals("501234567 PT11AA", text(card.getView(), R.id.exploracao));
        Map<String, String> info = info(card);
        assertEquals("0009", info.get("LG"));
        assertEquals("940000000009009", info.get("Chip"));
        assertEquals("Vitela", info.get("Nome"));
        assertEquals("HF", info.get("Raça"));
        assertEquals("2024-06-01", info.get("Data de nascimento"));
        // its main photo is asked of the server
        assertTrue(IndexSteps.poll(() -> server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/fotos")
                && "PT411000009".equals(r.fields().get("animal"))), 5000));
        // an animal that came from the server can be neither edited nor deleted here
        assertEquals(View.GONE, card.getView().findViewById(R.id.editar).getVisibility());
        assertEquals(View.GONE, card.getView().findViewById(R.id.eliminar).getVisibility());

        // the dam is in the herd: tapping her opens her card on top; Back returns to the calf
        valueRow(card, "PT411000001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AnimalFragment mae = top(index);
        assertEquals("PT411000001 22", text(mae.getView(), R.id.identificacao));
        index.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(card, top(index));

        // the photo opens the animal's gallery
        card.getView().findViewById(R.id.fotograficaPrincipal).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(index).getNextStartedActivityForResult();
        Intent galeria = forResult.intent;
        assertEquals(Galeria.class.getName(), galeria.getComponent().getClassName());
        assertEquals(22, forResult.requestCode);
        assertEquals(galeria, shadowOf(index).getNextStartedActivity());
        assertEquals("PT411000009", galeria.getStringExtra("animal"));
        assertEquals("501234567", galeria.getStringExtra("criador"));
        assertEquals("PT11AA", galeria.getStringExtra("expl"));
        assertEquals(1000, galeria.getIntExtra("tipo", 0));

        // the toolbar's "new record" lists the action types; Observação opens its form for today
        newRecord(index, "Observação");
        Intent form = shadowOf(index).getNextStartedActivity();
        assertEquals(Formulario.class.getName(), form.getComponent().getClassName());
        assertEquals("501234567", form.getStringExtra("criador"));
        assertEquals("PT11AA", form.getStringExtra("expl"));
        assertEquals(500, form.getIntExtra("tipo", 0));
        assertEquals("PT411000009", form.getStringExtra("animal"));
        assertEquals(DateTimeLocal.instance().str().date(), form.getStringExtra("data_acont"));
        assertTrue(form.getBooleanExtra("via_tarefa_manual", false));
        assertTrue(index.isFinishing());
    }

    /**
     * An animal registered on the device and not yet sent can be edited and deleted from
     * its card, with its records.
     */
    @Test
    public void anAnimalNotYetSentCanBeEditedAndDeleted() throws Exception {
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        // registered on the device, as the new-animal form saves it
        Animal novo = new Animal(index, 0, "501234567", "PT11AA", null);
        novo.setNumeroCasa("777");
        novo.setNome("Novata");
        assertTrue(novo.gravar());
        String animalId = novo.getAnimalId();
        // and a record of it, as the form saves one
        Aparelho.registo(index, 500, "501234567", "PT11AA", animalId, DateTimeLocal.instance().str().date(), "campo1", "Bem");

        // it has no SIA: the search lists it by its id on the device and its house number
        android.widget.AutoCompleteTextView field = IndexSteps.search(index, "Novata", 5000);
        View row = field.getAdapter().getView(0, null, null);
        assertEquals(animalId + " 777", text(row, R.id.text1));
        AnimalFragment card = IndexSteps.openAnimalCard(index, "Novata", 0);
        card.getView().findViewById(R.id.editar).performClick();
        Intent edit = shadowOf(index).getNextStartedActivity();
        assertEquals(FormularioCriarNovoAnimal.class.getName(), edit.getComponent().getClassName());
        assertEquals(animalId, edit.getStringExtra("animal"));
        assertEquals("501234567", edit.getStringExtra("criador"));
        assertEquals("PT11AA", edit.getStringExtra("expl"));

        // deleting it warns of its records and deletes them with it
        card.getView().findViewById(R.id.eliminar).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String aviso = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        assertTrue(aviso, aviso.startsWith(index.getString(R.string.existem_registos_sobre_este_animal)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, User.instance(index).getDatabase().getInt(
                "SELECT COUNT(*) FROM planos WHERE tipo = 1000 AND animal = '" + animalId + "'"));
        assertEquals(0, User.instance(index).getDatabase().getInt("SELECT COUNT(*) FROM dados WHERE animal = '" + animalId + "'"));
        assertNull(top(index));
    }

    /** A sire not in the herd cannot be opened, and a type's minimum age blocks its form. */
    @Test
    public void parentsOutsideTheHerdAndAgeLimitsAreRefused() throws Exception {
        Map<String, Object> adultas = new LinkedHashMap<>();
        adultas.put("id", 501);
        adultas.put("titulo", "Avaliação de adultas");
        adultas.put("tipo", "");
        adultas.put("tabs", "Avaliação");
        adultas.put("tab_inicial", 0);
        adultas.put("pode_eliminar", 1);
        adultas.put("animal_sexo", "");
        adultas.put("intervalo_dias_antes", 0);
        adultas.put("intervalo_dias_depois", 1);
        adultas.put("idade_min", 60);
        adultas.put("especies", "");
        adultas.put("tcampo1", "Nota");
        server.adicionar("parametros_user", adultas);
        Index index = App.loggedInWithHerds("jsilva", "campo123");
        AnimalFragment card = IndexSteps.openAnimalCard(index, "Vitela", 0);

        valueRow(card, "PT999000001").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index.getString(R.string.animal_nao_presente_no_efetivo_rcampo), ShadowToast.getTextOfLatestToast());
        assertEquals(card, top(index));

        newRecord(index, "Avaliação de adultas");
        assertNull(shadowOf(index).getNextStartedActivity());
        assertFalse(index.isFinishing());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        String message = ((TextView) refused.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("60"));
    }

    /** Opens the toolbar's "new record" item and picks the action type with the title given. */
    private static void newRecord(Index index, String titulo) {
        // the toolbar rebuilds its menu on the next animation frame
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // the item's own listener opens the list and leaves the click unconsumed
        Dispositivo.tocar(index, R.id.novoRegisto);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog list = ShadowDialog.getLatestDialog();
        RecyclerView rows = list.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (contains(row, titulo)) {
                row.findViewById(R.id.row).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no action type " + titulo);
    }

    private static AnimalFragment top(Index index) {
        AnimalFragment top = null;
        for (androidx.fragment.app.Fragment f : index.getSupportFragmentManager().getFragments())
            if (f instanceof AnimalFragment) top = (AnimalFragment) f;
        return top;
    }

    /** The card's info lines, title to value, as the user scrolls through them. */
    private static Map<String, String> info(AnimalFragment card) {
        Map<String, String> info = new LinkedHashMap<>();
        RecyclerView rv = card.getView().findViewById(R.id.informacoes);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            collect(holder.itemView, info);
        }
        return info;
    }

    private static void collect(View view, Map<String, String> info) {
        if (view.getId() == R.id.row && view.getVisibility() == View.VISIBLE) {
            String titulo = ((TextView) view.findViewById(R.id.titulo)).getText().toString();
            String valor = ((TextView) view.findViewById(R.id.valor)).getText().toString();
            info.putIfAbsent(titulo, valor);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), info);
        }
    }

    /** The info cell showing the value given, scrolled into view. */
    private static View valueRow(AnimalFragment card, String valor) {
        RecyclerView rv = card.getView().findViewById(R.id.informacoes);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View found = find(rv.findViewHolderForAdapterPosition(i).itemView, valor);
            if (found != null) return found;
        }
        throw new AssertionError("no line shows " + valor);
    }

    private static View find(View view, String valor) {
        if (view.getId() == R.id.row && valor.equals(((TextView) view.findViewById(R.id.valor)).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), valor);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
