/*
 * Runs a fight form that pairs two gallo slots, each bound to its own block of campos, against the
 * inscription records for the form's date. initialize creates both slots and then loads the
 * inscriptions. populate and each insert, update or delete refresh the list of animals already
 * used in saved records for that date. updateSelectBoxs combines those used animals with whatever
 * each slot currently holds, so the same animal is not offered twice. Select-box initialization
 * and change events are forwarded to the slot whose selector campo matches.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.combates;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

import java.util.ArrayList;
import java.util.List;

public class FormularioCombates extends FormularioTipoAccao {

    /**
     * Full, unfiltered option list; slots receive either this list or a filtered copy of it.
     */
    public Records inscricoes;
    public List<FormularioCombateGallo> gallos = new ArrayList();
    /**
     * Campos whose change is being handled right now, used as a re-entrance guard.
     */
    private List<FormularioCampo> onChanging = new ArrayList<>();
    /**
     * Distinct non-empty values found in the selector columns of saved rows for the same
     * exploracao, tipo and date.
     */
    public List<String> animaisCombatidos = new ArrayList();

    public FormularioCombates(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Slots must exist before any selector campo is initialized, since
        // onFormularioCampoInitialize searches this list.
        this.gallos.add(new FormularioCombateGallo(this, "campo11", "campo12", "campo13", "campo14", "campo15"));
        this.gallos.add(new FormularioCombateGallo(this, "campo21", "campo22", "campo23", "campo24", "campo25"));
        this.inscricoes = obterTodasAsInscricoes();
    }

    @Override
    public void populate() {
        super.populate();
        // Used animals are fetched before filtering because updateSelectBoxs reads them.
        obterAnimaisCombatidos();
        updateSelectBoxs();
    }

    @Override
    public void afterDelete(long id, long deleted) {
        super.afterDelete(id, deleted);
        obterAnimaisCombatidos();
    }

    @Override
    public void afterUpdate(long id, ContentValues valores) {
        super.afterUpdate(id, valores);
        obterAnimaisCombatidos();
    }

    @Override
    public void afterInsert(long id, ContentValues valores, long registoId) {
        super.afterInsert(id, valores, registoId);
        obterAnimaisCombatidos();
    }

    @Override
    public void load() {
        super.load();
        // Only a new record (no id yet) gets campo1 pre-filled with the exploracao's marca, and
        // only when a marca exists; saved records keep their stored value.
        String marca = this.formulario.exploracao.optMarca();
        if (!this.formulario.formularioRegisto.hasId() && marca != null && !marca.isEmpty()) {
            this.formulario.formularioCampos.getCampo("campo1").set(marca);
        }
        updateSelectBoxs();
    }

    @Override
    public void clear() {
        super.clear();
        // Puts every slot back on the full option list.
        for(FormularioCombateGallo gallo : this.gallos) {
            gallo.setSelectBoxOptions(inscricoes);
        }
    }

    /**
     * Builds a column list from the slots' selector names, e.g. campo11,campo21, and reads those
     * columns from matching rows. Each non-empty cell is kept once, in the order met. Returns the
     * shared list, which is cleared first and stays empty when no slot has a name.
     */
    public List<String> obterAnimaisCombatidos() {
        String campos = "";
        for(FormularioCombateGallo gallo : this.gallos) {
            String campo = gallo.formularioCampoGallo.getCampoName();
            if(campo != null && !campo.isEmpty()) {
                campos += campos.isEmpty() ? "" : ",";
                campos += campo;
            }
        }
        this.animaisCombatidos.clear();
        if(campos.isEmpty()) {
            return this.animaisCombatidos;
        }
        // Filtered by exploracao, form tipo and the form's date; the date is passed through
        // sqlEscapeString.
        Cursor resultado = this.database.cursor(
                "SELECT " + campos + " FROM dados WHERE  1 = 1 " + this.formulario.buildSqlExploracao() +
                        "AND tipo = " + this.formulario.tipo + " AND data_acont = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.formulario.dataAcontecimento))
        );
        for (int i = 0; i < ((resultado != null) ? resultado.getCount() : 0); i++) {
            resultado.moveToPosition(i);
            for (int c = 0; c < resultado.getColumnCount(); c++) {
                String valor = resultado.getString(c);
                if(valor != null && !valor.isEmpty() && !this.animaisCombatidos.contains(valor)) {
                    this.animaisCombatidos.add(valor);
                }
            }
        }
        if (resultado != null) resultado.close();
        return this.animaisCombatidos;
    }

    /**
     * Reads the tipo 443 rows on the form's date, oldest data first, and turns each into a select
     * option. The option id is its animal, text and identificacao hold the formatted label, and
     * subtext holds when it was registered. For example, campo6 4 and campo7 3 give a label ending
     * in 4lb/oz 3mm.
     */
    public Records obterTodasAsInscricoes() {
        Cursor resultado = this.database.cursor("SELECT * FROM dados WHERE tipo = 443 AND data_acont = " + DatabaseUtils.sqlEscapeString(String.valueOf(this.formulario.dataAcontecimento)) + " ORDER BY data ASC");
        Records inscricoes = new Records();
        for (int i = 0; i < ((resultado != null) ? resultado.getCount() : 0); i++) {
            resultado.moveToPosition(i);
            Record inscricao = Database.toRecord(resultado);
            Record animal = this.formulario.formularioTp1000.getTp1000(inscricao.getOpt("criador"), inscricao.getOpt("expl"), inscricao.getOpt("animal"));
            String subtexto = new FormatoIdentificacao(this.formulario).build(
                    animal,
                    "{animal} {campo30} " + inscricao.get("campo6", "-") + "lb/oz " + inscricao.get("campo7", "-") + "mm"
            );
            DateTimeBase dateTimeLocal = inscricao.getAsDateTimeLocal("data");
            inscricao.set("id", inscricao.getOpt("animal"));
            inscricao.set("text", subtexto);
            inscricao.set("subtext", this.formulario.getString(R.string.registado_momento, dateTimeLocal.str().moment(this.formulario)));
            inscricao.set("identificacao", subtexto);
            inscricoes.add(inscricao);
        }
        if (resultado != null) resultado.close();
        return inscricoes;
    }

    /**
     * Each slot excludes animals held by the other slot and animals in animaisCombatidos. It never
     * excludes its own value, nor its stored edit value when a saved record is being edited, so
     * reopening a record still offers that record's animals. Example: slot 1 holds A, slot 2 holds
     * B and animaisCombatidos is [B, C]; slot 1 excludes {B, C} and slot 2 excludes {A, C}.
     */
    public void updateSelectBoxs() {
        ArrayList campos = new ArrayList();
        for(FormularioCombateGallo gallo : this.gallos) {
            String campo = gallo.formularioCampoGallo.optValue();
            if(campo != null && !campo.isEmpty() && !campos.contains(campo)) {
                campos.add(campo);
            }
        }
        for(FormularioCombateGallo gallo : this.gallos) {
            ArrayList loops = (ArrayList)campos.clone();
            if(this.animaisCombatidos != null) {
                for(String campo : this.animaisCombatidos) {
                    if(!loops.contains(campo)) {
                        loops.add(campo);
                    }
                }
            }
            String campo = gallo.formularioCampoGallo.optValue();
            if(campo != null && !campo.isEmpty() && loops.contains(campo)) {
                loops.remove(campo);
            }
            if(this.formulario.formularioRegisto.hasId()) {
                campo = gallo.formularioCampoGallo.optEditValue();
                if (campo != null && !campo.isEmpty() && loops.contains(campo)) {
                    loops.remove(campo);
                }
            }
            // With nothing to exclude, the slot gets the full list. Otherwise it gets a filtered
            // copy, which also drops records with an empty animal.
            if(loops.size() <= 0) {
                gallo.setSelectBoxOptions(inscricoes);
            } else {
                Records inscricoes = new Records();
                for (Record inscricao : this.inscricoes) {
                    campo = inscricao.getOpt("animal");
                    if (campo != null && !campo.isEmpty() && !loops.contains(campo)) {
                        inscricoes.add(inscricao);
                    }
                }
                gallo.setSelectBoxOptions(inscricoes);
            }
        }
    }

    /**
     * Returns true only when the campo is a slot's selector, after making it a select box; false
     * means this form did not handle it.
     */
    @Override
    public boolean onFormularioCampoInitialize(FormularioCampo formularioCampo) {
        if(formularioCampo == null) {
            return false;
        }
        for(FormularioCombateGallo gallo : this.gallos) {
            if(gallo.is(formularioCampo)) {
                gallo.initialize();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCampoChanged(FormularioCampo formularioCampo, String novoValor, String label, String valorAnterior) {
        // If handling a change leads back here for the same campo, the nested call returns at
        // once. Only the first matching slot handles the change, and the guard is lifted once it
        // finishes.
        if(formularioCampo == null || onChanging.contains(formularioCampo)) {
            return;
        }
        onChanging.add(formularioCampo);
        for(FormularioCombateGallo gallo : this.gallos) {
            if(gallo.is(formularioCampo)) {
                gallo.onCampoChanged(novoValor, label);
                break;
            }
        }
        onChanging.remove(formularioCampo);
    }
}
