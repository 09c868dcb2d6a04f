/*
 * A form field that opens the photo gallery for its record. The static list gathers every photo
 * field created; duplicates are skipped using contains (equals), and the list is kept until
 * clear() is called. On each click, the record's save and sync state decides whether capture,
 * capture without confirmation, and import are allowed.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.View;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

import java.util.ArrayList;
import java.util.List;

public class InputPhotography extends FormularioCampoParametro {
    /**
     * The list is shared by all instances and is filled by the constructor.
     */
    public static List<FormularioCampo> formularioCampoList = new ArrayList<>();
    public static void add(FormularioCampo formularioCampo) {
        if (formularioCampo != null && !formularioCampoList.contains(formularioCampo)) {
            formularioCampoList.add(formularioCampo);
        }
    }
    public static void clear() {
        formularioCampoList.clear();
    }
    public static List<FormularioCampo> all() {
        return formularioCampoList;
    }

    private boolean permitirImportar;

    public InputPhotography(FormularioCampo formularioCampo, String tabela, Record argumentos, Record dados) {
        super(formularioCampo, tabela, argumentos, dados);
        add(formularioCampo);
    }

    @Override
    public void onInitialize() {
        // With no arguments, importing is allowed. Otherwise argument 1 decides, with a default of
        // true.
        permitirImportar = argumentos == null || argumentos.getAsBoolean(1, true);
        formularioCampo.setCampoVisible(false);
        formularioCampo.setButtonVisible(true);
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permitirCaptura;
                boolean permitirSemConfirmar;
                boolean permitirImportacao;
                long idFormularioRegisto = formulario.formularioRegisto.getId();
                boolean sincronizado = formulario.formularioRegisto.isSincronizado();
                int total = formularioCampo.getAsInt();
                // A saved record (non-zero id) that is synced, under an action type that does not
                // allow changing synced records, opens the gallery with all three options off.
                if (idFormularioRegisto != 0 && sincronizado && !formulario.formularioTipoAccao.permiteAlterarSincronizado) {
                    permitirCaptura =  permitirSemConfirmar = permitirImportacao = false;
                }
                else {
                    permitirCaptura = !formularioCampo.isButtonLock();
                    // Capturing without confirmation is allowed only when the field's count is
                    // still 0, for example on the first photo.
                    permitirSemConfirmar = permitirCaptura && total == 0;
                    permitirImportacao = permitirImportar;
                }
                // If the gallery cannot open, the user is asked to check the animal or the record.
                if (!Galeria.open(formularioCampo, permitirCaptura, permitirSemConfirmar, permitirImportacao)) {
                    formulario.toast(R.string.por_favor_verifique_o_animal_ou_o_registo, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public boolean podeMostrarTeclado() {
        return false;
    }
}
