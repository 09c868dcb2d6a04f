/*
 * Holds one row of planos, the plan of the current animal for the form's holding, action type and
 * event date, and reads its fields. load(String) builds the lookup from the form's state and hands
 * the result to load(Record), which clears the object first and keeps only rows whose tipo is
 * positive and not 1000. initialize() separately reads the schedule data aggregated over all plan
 * rows with the same holding, type and date. getSQL() returns that same filter for other queries,
 * and apagar() deletes the loaded row only when it was added by the user.
 */
package com.belreza.rcampo2.lib.formulario;

import android.database.DatabaseUtils;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

public class FormularioPlano {


    private Formulario formulario;

    /**
     * The loaded row, or null after clear() or a rejected load; id and adicionadoPeloUtilizador
     * always come from this same row.
     */
    private Record plano;
    private long id;
    private boolean adicionadoPeloUtilizador;

    /**
     * Schedule values from initialize(); they stay null until it runs, and clear() does not reset
     * them.
     */
    private Integer idAgenda;
    private Record agenda;
    private Integer agendaIdUser;
    private Boolean agendaPropria;

    public FormularioPlano(Formulario formulario) {

        this.formulario = formulario;

    }

    public FormularioPlano load(Record plano) {

        clear();

        // tipo is only read from a non-empty record; otherwise 0, which load rejects.
        int tipoPlano = plano != null && plano.size() > 0 ? plano.getAsInt("tipo") : 0;

        // tipo 1000 is the kind of row transferir in FormularioFunctions writes for transfers, so
        // it is never treated as a plan; after a rejection the object stays cleared and hasId() is
        // false.
        if(plano == null || plano.size() == 0 || tipoPlano <= 0 || tipoPlano == 1000) {
            return this;
        }

        this.plano = plano;
        this.id = plano.getAsLong("_id");
        this.adicionadoPeloUtilizador = plano.getAsBoolean("adicionado_pelo_utilizador");

        return this;

    }

    public FormularioPlano load(String identificacaoAnimal) {

        // If any of these values, the action type or the animal is missing, or the type is 1000,
        // no query runs and load(null) leaves the object cleared.
        String nifExploracao = formulario.exploracao.getNif();
        String marcaExploracao = formulario.exploracao.getMarca();
        int actionId = formulario.tipo;
        String dataAcontecimento = formulario.dataAcontecimento;

        // Variáveis inicializadas
        boolean inicializado = (
            nifExploracao != null && marcaExploracao != null && actionId > 0 && actionId != 1000
            && dataAcontecimento != null && identificacaoAnimal != null && !identificacaoAnimal.isEmpty()
        );

        // Procura o plano correspondente
        Record p = !inicializado ? null
            : formulario.database.simple(
                "SELECT * FROM planos WHERE criador = " + literal(nifExploracao) + " "
                + "AND expl = " + literal(marcaExploracao) + " "
                + "AND tipo = " + actionId + " AND data_acont = " + literal(dataAcontecimento) + " "
                + "AND animal = " + literal(identificacaoAnimal) + " LIMIT 1"
            );

        return load(p);

    }

    public String getSQL() { return getSQL(null); }

    /**
     * With alias "p" and tipo 5 this gives "p.criador = '…' AND p.expl = '…' AND p.tipo = 5 AND
     * p.data_acont = '…'"; without an alias the columns are unprefixed.
     */
    public String getSQL(String alias) {

        String prefixo = alias != null && !alias.isEmpty() ? (alias + ".") : "";

        return prefixo + "criador = " + literal(formulario.exploracao.getNif()) + " AND "
            + prefixo + "expl = " + literal(formulario.exploracao.getMarca()) + " AND "
            + prefixo + "tipo = " + formulario.tipo + " AND "
            + prefixo + "data_acont = " + literal(formulario.dataAcontecimento);

    }

    /**
     * An aggregate without GROUP BY yields one row even when no plan matches, with NULL columns,
     * so the early return only covers a failed query.
     */
    public void initialize() {

        idAgenda = null;
        agenda = null;
        agendaIdUser = null;
        agendaPropria = null;

        Record agendaRegistos = formulario.database.simple(
                    "SELECT MAX(idagenda) AS idagenda, MAX(agenda_iduser) AS agenda_iduser, MAX(agenda_propria) AS agenda_propria FROM planos "
                    + "WHERE criador = " + literal(formulario.exploracao.getNif()) + " AND "
                    + "expl = " + literal(formulario.exploracao.getMarca()) + " AND "
                    + "tipo = " + formulario.tipo + " AND "
                    + "data_acont = " + literal(formulario.dataAcontecimento)
        );

        if(agendaRegistos == null || agendaRegistos.size() == 0) {
            return;
        }

        idAgenda = agendaRegistos.getAsInteger("idagenda");
        agendaIdUser = agendaRegistos.getAsInteger("agenda_iduser");
        agendaPropria = agendaRegistos.getAsBoolean("agenda_propria", true);

        // The agendamento row is only looked up for a positive schedule id.
        if(idAgenda != null && idAgenda.compareTo(0) > 0) {

            agenda = formulario.database.simple("SELECT * FROM agendamento WHERE servidor_id = " + idAgenda);

        }

    }

    public Integer getAgendaId() { return idAgenda; }

    public Integer getAgendaIdUser() { return agendaIdUser; }

    public Boolean getAgendaPropria() { return agendaPropria; }

    /**
     * id is only set by an accepted load, so false means no plan row is held.
     */
    public boolean hasId() { return id > 0; }

    public String get(String campo) { return get(campo, null); }

    public String getDataAcontecimento() { return get("data_acont"); }

    public String opt(String campo) { return get(campo, ""); }

    /**
     * The field name is normalised first; with no plan or no name the fallback is returned, which
     * is null for get(campo) and "" for opt(campo).
     */
    public String get(String campo, String valorOpcional) {

        campo = FormularioFunctionsUtil.parseCampoNome(campo);

        return plano != null && plano.size() > 0 && campo != null && !campo.isEmpty()
            ? plano.getOpt(campo) : valorOpcional;

    }

    /**
     * The identification comes from formularioTp1000 using the plan's animal column, so with no
     * plan it is looked up with null.
     */
    public String getIdentificacao() {

        String idAnimal = get("animal");

        return formulario.formularioTp1000.getIdentificacao(idAnimal);

    }

    public FormularioPlano clear() {

        plano = null;
        id = 0;
        adicionadoPeloUtilizador = false;

        return this;

    }

    public String getStrId() { return id > 0 ? String.valueOf(id) : null; }

    public long getId() { return id; }

    public boolean isAdicionadoPeloUtilizador() { return adicionadoPeloUtilizador; }

    public Record getPlano() { return plano; }

    /**
     * Only rows with an id that were added by the user can be deleted; on success the id is also
     * dropped from formularioGrupos, while this object keeps the row loaded.
     */
    public boolean apagar() {

        if(!hasId() || !isAdicionadoPeloUtilizador()) {
            return false;
        }

        if(formulario.database.delete("planos", "_id = " + id) > 0) {
            formulario.formularioGrupos.deletePlanoId(id);
            return true;
        }

        return false;

    }

    // Verifica se a string fornecida é um campo de um plano
    public static boolean isPlanoCampo(String campo) {

        if(campo == null || campo.isEmpty()) {
            return false;
        }

        campo = campo.trim();
        // A non-empty result for the start-anchored pattern counts as a match, e.g. "
        // plano.campo12 " after trimming or "planos.campo3" match, while "campo3" or
        // "dados.campo3" do not.
        campo = TextUtil.regex(campo, "^(planos|plano)\\.campo\\d+");

        return (campo != null && !campo.isEmpty());

    }

    /**
     * Same quoting as in FormularioFunctions: null becomes the quoted text "null" and inner single
     * quotes are doubled.
     */
    private static String literal(String valor) {

        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));

    }

}
