/*
 * Shows, as a button-only field, the count of entries from InseminacoesArtificiaisAnteriores.
 * onInitialize sets up the button. onLoad picks a reference date from the form's record, builds
 * the list for that date and stores its count as the field value. Clicking the button shows the
 * list, or a toast when the list is missing or empty.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.InseminacoesArtificiaisAnteriores;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

public class InputUltimasIAs extends FormularioCampoParametro {

    private InseminacoesArtificiaisAnteriores inseminacoesArtificiaisAnteriores;
    private DateTimeLocal dataIA;

    public InputUltimasIAs(FormularioCampo formularioCampo,
                           String param,
                           Record records,
                           Record argumentos) {
        super(formularioCampo, param, records, argumentos);
    }

    @Override
    public void onInitialize() {
        // The text box is hidden, and the button starts with the total_ias text for 0 before
        // onLoad has run.
        formularioCampo.setCampoVisible(false);
        formularioCampo.setButtonVisible(true);
        formularioCampo.setButtonDrawables(0, 0, 0, 0);
        formularioCampo.setButtonText(formulario.getString(R.string.total_ias, 0));
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before onLoad has built the list, or when the list has no entries, only
                // shows a toast.
                if (inseminacoesArtificiaisAnteriores == null || inseminacoesArtificiaisAnteriores.count() <= 0) {
                    formulario.toastLong(R.string.nao_existem_inseminacoes_para_mostrar);
                    return;
                }
                inseminacoesArtificiaisAnteriores.show();
            }
        });
    }

    @Override
    public boolean podeMostrarTeclado() {
        return false;
    }

    /**
     * Returns the first date field of the record that holds a date-time, trying campo44 first for
     * action types 731 and 732, then timezone, then data. Returns null when the record is missing
     * or empty, or when none of these fields has a date-time.
     */
    private DateTimeLocal getDataIA() {
        Record record = formulario.formularioRegisto.getDado();
        if (record != null && record.size() > 0) {
            List<String> fields = new ArrayList<>();
            if (FormularioTipoAccao.isTipo(731, 732)) {
                //Pede o numero de inseminações a uma determinada data (campo 44 - data anterior), se a data for inserida
            	fields.add("campo44");
            }
            fields.add("timezone");
            fields.add("data");
            for (String field: fields) {
                DateTimeLocal r = record.getAsDateTimeLocal(field);
                if (r != null && r.hasDateTime()) {
                    return r;
                }
            }
        }
        return null;
    }

    @Override
    public void onLoad() {
        dataIA = getDataIA();
        // The list is rebuilt on every load, so the count follows the date of the record now in
        // the form.
        inseminacoesArtificiaisAnteriores = new InseminacoesArtificiaisAnteriores(formulario, dataIA);
        int totalIAs = inseminacoesArtificiaisAnteriores.count();
        formularioCampo.set(totalIAs);
    }
}
