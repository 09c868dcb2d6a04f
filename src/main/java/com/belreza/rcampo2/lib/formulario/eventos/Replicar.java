/*
 * Copies this field's value and text to the fields named in its arguments, and onward through any
 * of those fields that have their own replicate event. Focus loss, typing, callbacks and manual
 * changes all call start. start seeds the static replicated list with this field, walks the
 * targets through proximos and then clears the list. While the list is non-null a replication is
 * running, so onChange and onCallback do not start another one while field values are being set.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;

import java.util.ArrayList;
import java.util.List;

public class Replicar extends FormularioCampoParametro{

    /**
     * Target fields, built once by getCampos and reused afterwards.
     */
    private List<FormularioCampo> campos;

    /**
     * Shared by every instance. It holds the fields already written in the current replication and
     * is null when none is running. Because chained events share this list, cycles stop: if A
     * replicates to B and B back to A, A is already in the list.
     */
    public static List<FormularioCampo> replicated;

    public Replicar(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onLoseFocus() {
        start(formularioCampo.optValue(), formularioCampo.optText());
    }

    @Override
    public void onTexting(String value, String text) {
        start(value, text);
    }

    @Override
    public void onCallback(boolean changed) {
        if (replicated != null && replicated.contains(formularioCampo)) {
            //se é um campo da replicaçao entao aguarda
            return ;
        }
        start(formularioCampo.optValue(), formularioCampo.optText());
    }

    @Override
    public void onChange(String value, String text, String oldValue) {
        super.onChange(value, text, oldValue);

        // Each flag marks a programmatic change. A non-null replicated means this change came from
        // campo.set inside proximos, so replication must not start again.
        if (!formularioCampo.onAlign && !formularioCampo.onClear && !formularioCampo.onTexting && !formularioCampo.onLoading && replicated == null) {
            //se esta alterado a mao, realizamos a replicaçao
            start(value, text);
            return ;
        }

    }

    private void start(String value, String text) {
        campos = getCampos();
        if (campos == null || campos.size() == 0) {
            return ;
        }
        replicated = new ArrayList<>();
        replicated.add(formularioCampo);

        proximos(value, text);
        // Reset so that a later manual edit on any field can start a new replication.
        replicated = null;
    }

    private List<FormularioCampo> getCampos() {
        if (campos != null) {
            return campos;
        }
        this.campos = new ArrayList<FormularioCampo>();
        // Index 0 is skipped. Names from index 1 onward are resolved, and unknown names, this
        // field itself and repeats are dropped.
        for (int i = 1 ; i < argumentos.size() ; ++i) {
            String opt = argumentos.getOpt(i);
            FormularioCampo campo = formularioCampo.getCampo(opt);
            if (campo != null && formularioCampo != campo && !this.campos.contains(campo)) {
                this.campos.add(campo);
            }
        }
        return this.campos;
    }

    private void proximos(String value, String text) {
        this.campos = getCampos();
        if (replicated == null || this.campos == null || this.campos.size() == 0) {
            return ;
        }

        for (FormularioCampo campo: this.campos) {
            if (replicated.contains(campo)) {
                continue;
            }
            replicated.add(campo);
            //aplicamos os valores ao campo
            campo.set(value, text);

            // Chains onward: the target's own Replicar continues with the same value and the same
            // shared list, so fields already written are not visited again.
            FormularioCampoParametro newEvent = campo.getEvent("replicate");
            if (newEvent != null && newEvent instanceof Replicar) {
                ((Replicar) newEvent).proximos(value, text);
            }
        }
    }

}
