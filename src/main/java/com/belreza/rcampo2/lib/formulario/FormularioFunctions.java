/*
 * Loads the configuration of one action type (formulario.tipo) from the parametros, parametros_val
 * and parametros_select tables and serves it to the form. initialize() runs every query once and
 * fills the per-field maps, the searchable fields, the grouping field and the sequence fields; the
 * getters only read that state, so before initialize() they see null or empty values. Field names
 * are passed through FormularioFunctionsUtil.parseCampoNome both when they are stored and when
 * they are looked up, so callers may pass either form, and the "animal" field is always left out.
 * transferir() is separate: it moves or copies an animal's plan row from another holding into the
 * current one.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FormularioFunctions {
    private final Formulario formulario;
    /**
     * Row of parametros for the action type; the getters below treat null as "no configuration"
     * and return empty values.
     */
    private Record tipoAccao;
    /**
     * Rows of parametros_val grouped by normalised field name, each list kept in the query order
     * (campo, tipo_val, _id).
     */
    private final HashMap<String, Records> parametros = new HashMap<>();
    /**
     * Rows of parametros_select grouped the same way; each row exposes the option value as "id",
     * its label as "text", plus "campo", ordered by _id within a field.
     */
    private final HashMap<String, Records> opcoesDeSeleccao = new HashMap<>();
    private Records camposPesquisaveis;
    private String agruparCampo;
    /**
     * Distinct normalised field names whose 'conta' parameter value starts with "seq";
     * getSequenciaCampo only ever uses the first one.
     */
    private final ArrayList<String> sequenciaCampos = new ArrayList<>();

    public FormularioFunctions(Formulario f) {

        this.formulario = f;

    }

    /**
     * Meant to run once per form: the maps and the list are filled by appending and are not
     * cleared here, so a second call would add the same rows again.
     */
    public void initialize() {

        // Detalhes do tipo de acção (tabela parametros)
        tipoAccao = formulario.database.simple("SELECT * FROM parametros WHERE _id = " + formulario.tipo + " LIMIT 1");

        // Campos dos tipos de acção
        Records records = formulario.database.query(
            "SELECT * FROM parametros_val WHERE id_param = " + formulario.tipo + " ORDER BY campo ASC, tipo_val ASC, _id ASC"
        );

        // Agrupa os parâmetros por campo num HashMap
        String campo;
        Records campoList;
        // A null result means there is nothing to group, and parametros stays empty.
        if(records != null) {

            for(Record r : records) {

                // Rows whose field name does not normalise to a non-empty name, and rows for the
                // animal field, are not grouped.
                campo = FormularioFunctionsUtil.parseCampoNome(r.getOpt("campo"));

                if(campo == null || campo.isEmpty() || campo.equalsIgnoreCase("animal")) {
                    continue;
                }

                // The first row for a field creates its list; later rows for the same name are
                // appended, so names that differ only before normalisation share one list.
                if(parametros.containsKey(campo)) {

                    parametros.get(campo).add(r);

                } else {

                    campoList = new Records();
                    campoList.add(r);

                    parametros.put(campo, campoList);

                }

            }

        }

        // Campos pesquisáveis
        camposPesquisaveis = formulario.database.query(
            "SELECT DISTINCT REPLACE(campo, 'tcampo', 'campo') AS campo FROM parametros_val " +
            "WHERE id_param = " + formulario.tipo + " AND tipo_val = 'pesquisa' ORDER BY campo ASC, tipo_val ASC"
        );

        // Opções de seleção (val e label da tabela parametros_select)
        records = formulario.database.query(
            "SELECT val AS id, label AS text, campo FROM parametros_select " +
            "WHERE tipo = " + formulario.tipo + " ORDER BY campo, _id"
        );

        // Grouped exactly like parametros above, so getTipoAccaoCampoOpcoesDeSeleccao finds
        // options under the same normalised name.
        if(records != null && records.size() > 0) {

            for(Record r : records) {

                campo = FormularioFunctionsUtil.parseCampoNome(r.getOpt("campo"));

                if(campo == null || campo.isEmpty() || campo.equalsIgnoreCase("animal")) {
                    continue;
                }

                if(opcoesDeSeleccao.containsKey(campo)) {

                    opcoesDeSeleccao.get(campo).add(r);

                } else {

                    campoList = new Records();
                    campoList.add(r);

                    opcoesDeSeleccao.put(campo, campoList);

                }

            }

        }

        // Campo a usar como agrupar
        agruparCampo = FormularioFunctionsUtil.parseCampoNome(formulario.database.single(
            "SELECT campo FROM parametros_val " +
            "WHERE id_param = " + formulario.tipo + " AND tipo_val = 'agrupar' " +
            "ORDER BY " +
            "REPLACE(REPLACE(campo, 'tcampo', ''), 'campo', '')+0 ASC LIMIT 1"
        ));

        // Sequenciar
        records = formulario.database.query(
            "SELECT DISTINCT REPLACE(campo, 'tcampo', 'campo') AS campo FROM parametros_val " +
            "WHERE id_param = " + formulario.tipo + " AND tipo_val = 'conta' " +
            "AND val like 'seq%' ORDER BY replace(campo, 'tcampo', '')*1 ASC"
        );
        // Two SQL names can normalise to the same field, so the contains check below keeps each
        // name once and in first-seen order.
        for(Record r : records) {

            campo = FormularioFunctionsUtil.parseCampoNome(r.getOpt("campo"));

            if(campo == null || campo.isEmpty() || campo.equalsIgnoreCase("animal")
                    || sequenciaCampos.contains(campo)) {
                continue;
            }

            sequenciaCampos.add(campo);

        }

    }

    public Record getTipoAccao() { return tipoAccao; }

    public String getTipoAccaoConfiguracao() {

        // The 'tipo' column is upper-cased so callers can compare it without caring about case; no
        // row gives "".
        return tipoAccao != null ? tipoAccao.getOpt("tipo").toUpperCase() : "";

    }

    public String getTipoAccaoTitulo() {

        return tipoAccao != null ? tipoAccao.getOpt("titulo") : "";

    }

    public String[] getSeparadoresLabels() {

        // Tab labels are kept in one ';'-separated column, e.g. "Dados;Notas" gives two tabs; an
        // empty column still yields one empty label, because "".split(";") returns a one-element
        // array.
        return tipoAccao != null ? tipoAccao.getOpt("tabs").split(";") : new String[]{};

    }

    public String getCampoLabel(String campo) {

        if(tipoAccao == null || campo == null || campo.isEmpty()) {
            return "";
        }

        // The label is the value of the action-type column named after the field, e.g. "campo3"
        // reads column campo3 of parametros; unlike the lookups below, the name is not normalised
        // here.
        return tipoAccao.getOpt(campo);

    }

    public Records getCamposPesquisaveis() { return camposPesquisaveis; }

    public Records getCampoParametros(String campo) {

        // Always returns a list, empty when the field has no parameters, so callers can iterate
        // without a null check; the list returned is the one held in the map.
        campo = FormularioFunctionsUtil.parseCampoNome(campo);

        if(campo != null && !campo.isEmpty() && parametros != null && parametros.containsKey(campo)) {

            return parametros.get(campo);

        }

        return new Records();

    }

    /**
     * Unlike getCampoParametros, a field without options yields null, not an empty list.
     */
    public Records getTipoAccaoCampoOpcoesDeSeleccao(String campo) {

        campo = FormularioFunctionsUtil.parseCampoNome(campo);

        if(campo != null && !campo.isEmpty() && opcoesDeSeleccao != null
            && opcoesDeSeleccao.containsKey(campo)) {
            return opcoesDeSeleccao.get(campo);
        }

        return null;

    }

    public String getAgruparCampo() { return agruparCampo; }

    /**
     * Null when no field is configured for sequencing.
     */
    public String getSequenciaCampo() {

        if(sequenciaCampos != null && sequenciaCampos.size() > 0) {

            return sequenciaCampos.get(0);

        }

        return null;

    }

    /**
     * Returns true only when a plan row was actually written. The steps run in this order: the
     * record must name a source holding and an animal, must belong to another holding, and the
     * current holding must not already hold a tipo 1000 row for that animal.
     */
    public boolean transferir(Record datasCampos) {

        boolean transferido = false;

        // Database.have must accept the record before any of its fields are read.
        if(!Database.have(datasCampos)) {
            return false;
        }

        String id = datasCampos.getOpt("_id");
        String criador = datasCampos.getOpt("criador");
        String expl = datasCampos.getOpt("expl");
        String animal = datasCampos.getOpt("animal");

        // Without the source breeder, holding or animal there is nothing to move or copy.
        if(criador.isEmpty() || expl.isEmpty() || animal.isEmpty()) {
            return false;
        }

        // Verifica se a exploração actual difere da exploração definida no registo.
        if(formulario.exploracao.is(criador, expl)) {
            return false;
        }

        // Verifica se na exploração actual há um registo de transferência para o animal corrente
        Record transferencias = formulario.database.simple(
            "SELECT * FROM planos WHERE criador = " + literal(formulario.exploracao.optNif())
            + " AND expl = " + literal(formulario.exploracao.optMarca())
            + " AND tipo = 1000"
            + " AND animal = " + literal(animal) + " LIMIT 1"
        );

        // A failed lookup (null) also stops the transfer, as does an existing row, so an animal
        // gets at most one tipo 1000 row per current holding.
        if(transferencias == null || transferencias.size() > 0) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("criador", formulario.exploracao.getNif());
        values.put("expl", formulario.exploracao.getMarca());
        values.put("data_acont", formulario.dataAcontecimentoInicial);
        values.put("transferido", 1);
        values.put("criador_anterior", criador);
        values.put("expl_anterior", expl);

        // In the "ia" project the source row itself is moved by an update that keeps its _id;
        // otherwise the source stays and a new tipo 1000 row is inserted for the current holding.
        // Both paths record the origin in criador_anterior/expl_anterior.
        if(formulario.user.isProject("ia")) {

            if(formulario.database.update("planos", "_id = " + id, values) > 0) {
                transferido = true;
            }

        } else {

            // Novo registo para a exploração actual
            values.put("tipo", 1000);
            // The new row carries the animal and the tabs and user fields of the source row.
            values.put("animal", animal);
            values.put("tabs", datasCampos.get("tabs"));
            values.put("iduser", datasCampos.get("iduser"));
            values.put("user", datasCampos.get("user"));
            // data and timezone are written as all-zero timestamp strings.
            values.put("data", "0000-00-00 00:00:00");
            values.put("timezone", "0000-00-00 00:00:00");

            // Actualiza os campos com os respectivos valores
            for(int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
                // Copies campo1 through campoN, with N = Formulario.FORMULARIO_MAXIMO_CAMPOS,
                // keeping each field's value from the source row.
                String campo = "campo" + i;
                values.put(campo, datasCampos.getOpt(campo));
            }

            if(formulario.database.insert("planos", values) > 0) {
                transferido = true;
            }

        }

        // Only after a successful write are the animal totals recounted for both the origin and
        // destination holdings and the group list refreshed.
        if(transferido) {

            // Actualiza o total de animais nas explorações de origem e destino
            new Exploracao(formulario.user, criador, expl).updateTotalAnimais(null, null);
            new Exploracao(formulario.user, formulario.exploracao.getNif(), formulario.exploracao.getMarca())
                .updateTotalAnimais(null, null);

            formulario.formularioGrupos.refresh();

        }

        return transferido;

    }

    /**
     * String.valueOf turns null into the text "null", which is then quoted; sqlEscapeString wraps
     * the value in single quotes and doubles any inner quote, e.g. d'Ouro becomes 'd''Ouro'.
     */
    private static String literal(String valor) {

        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));

    }

}
