/*
 * Holds a per-action-type set of named permission entries, each a TipoAccaoPermissao with an
 * allowed flag and an optional value. The no-argument constructor fills defaults, and the other
 * constructors also set the user, type id and database. initialize() then overrides the defaults
 * for that type. It first reads the type's own row in parametros, then each row in
 * parametros_permissoes for the type; a permission row for the same ref is applied after the
 * column value. Instance() builds and initializes in one call; get() is the lookup the rest of the
 * code uses.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;

import java.util.HashMap;

public class TipoAccaoPermissoes {

    /**
     * Keyed by the same ref string the entry carries; only keys put here can be changed by
     * initialize, because get() hands out a detached entry for any other key.
     */
    private final HashMap<String, TipoAccaoPermissao> permissoes = new HashMap<>();

    private User user;
    private int tipo;
    private Database database;
    /**
     * Set only by initialize() from the parametros row; stays null when the type is 0, 1000 or has
     * no row.
     */
    private String titulo;

    public static TipoAccaoPermissoes Instance(Context context, int tipo) {
        TipoAccaoPermissoes permissoes = new TipoAccaoPermissoes(context, tipo);
        permissoes.initialize();
        return permissoes;
    }

    /**
     * Entries given a third argument carry a default value, for example "Serviço" for servico_nome
     * and 0 for depois_de_gravar_servico. Used alone, user and database stay null; initialize() is
     * then harmless only because tipo is 0.
     */
    public TipoAccaoPermissoes() {
        permissoes.put("iniciar_tarefa", new TipoAccaoPermissao("iniciar_tarefa", true));
        permissoes.put("alterar_registo", new TipoAccaoPermissao("alterar_registo", true));
        permissoes.put("permitir_sincronizacao_automatica", new TipoAccaoPermissao("permitir_sincronizacao_automatica", false));
        permissoes.put("pesquisa_animal_no_proprio_criador", new TipoAccaoPermissao("pesquisa_animal_no_proprio_criador", true));
        permissoes.put("pesquisa_em_todos_os_efetivos", new TipoAccaoPermissao("pesquisa_em_todos_os_efetivos", false));

        permissoes.put("sem_mensagens", new TipoAccaoPermissao("sem_mensagens", false));
        permissoes.put("varios_registos_do_animal_no_mesmo_dia", new TipoAccaoPermissao("varios_registos_do_animal_no_mesmo_dia", false));

        permissoes.put("permite_agendar", new TipoAccaoPermissao("permite_agendar", false));
        permissoes.put("agenda_intervalo_minimo", new TipoAccaoPermissao("agenda_intervalo_minimo", false));
        permissoes.put("agenda_intervalo_maximo", new TipoAccaoPermissao("agenda_intervalo_maximo", false));

        permissoes.put("servico_nome", new TipoAccaoPermissao("servico_nome", true, "Serviço"));
        permissoes.put("mensagem_apos_gravar", new TipoAccaoPermissao("mensagem_apos_gravar", true));
        permissoes.put("intervalo_entre_partos", new TipoAccaoPermissao("intervalo_entre_partos", true));
        permissoes.put("data_parto_campo", new TipoAccaoPermissao("data_parto_campo", true));
        permissoes.put("minimo_dias_idade_para_partos", new TipoAccaoPermissao("minimo_dias_idade_para_partos", true));

        permissoes.put("tabs", new TipoAccaoPermissao("tabs", true, null));
        permissoes.put("tab_inicial", new TipoAccaoPermissao("tab_inicial", true, null));
        permissoes.put("pode_eliminar", new TipoAccaoPermissao("pode_eliminar", false));

        permissoes.put("animal_sexo", new TipoAccaoPermissao("animal_sexo", true, null));

        permissoes.put("intervalo_dias_antes", new TipoAccaoPermissao("intervalo_dias_antes", true, null));
        permissoes.put("intervalo_dias_depois", new TipoAccaoPermissao("intervalo_dias_depois", true, null));

        permissoes.put("idade_campo", new TipoAccaoPermissao("idade_campo", true, null));
        permissoes.put("idade_min", new TipoAccaoPermissao("idade_min", true, null));
        permissoes.put("idade_max", new TipoAccaoPermissao("idade_max", true, null));

        permissoes.put("registar_antes_de_identificar", new TipoAccaoPermissao("registar_antes_de_identificar", false));
        permissoes.put("abrir_lista", new TipoAccaoPermissao("abrir_lista", false));
        permissoes.put("registo_unico_diario_exploracao", new TipoAccaoPermissao("registo_unico_diario_exploracao", false));

        permissoes.put("utiliza_todos_os_animais", new TipoAccaoPermissao("utiliza_todos_os_animais", false));
        permissoes.put("agenda_intervalo_aviso", new TipoAccaoPermissao("agenda_intervalo_aviso", false));

        permissoes.put("depois_de_gravar_servico", new TipoAccaoPermissao("depois_de_gravar_servico", true, 0));
    }

    /**
     * A null form leaves tipo at 0, so a later initialize() skips all queries and the defaults
     * remain.
     */
    public TipoAccaoPermissoes(Formulario formulario) {
        this();
        if (null != formulario) {
            this.user = formulario.user;
            this.tipo = formulario.tipo;
            this.database = formulario.database;
        }
    }

    public TipoAccaoPermissoes(Context context, int tipo) {
        this();
        user = User.instance(context);
        this.tipo = tipo;
        this.database = user.getDatabase();
    }

    public TipoAccaoPermissoes(User user, int tipo) {
        this();
        this.user = user;
        this.database = this.user.getDatabase();
        this.tipo = tipo;
    }

    /**
     * Null, empty or unknown refs get a new entry with allowed false that is not stored in the
     * map. Any fetch on it is lost, so unknown refs from parametros_permissoes change nothing.
     */
    public TipoAccaoPermissao get(String s) {
        return  (null == s || s.isEmpty() || !permissoes.containsKey(s)) ? new TipoAccaoPermissao(s, false) : permissoes.get(s);
    }

    public String getTitulo() {
        return titulo;
    }

    /**
     * Returns this so it can be chained after a constructor. It only queries when tipo is positive
     * and not 1000; otherwise every entry keeps its constructor default.
     */
    public TipoAccaoPermissoes initialize() {
        if (tipo > 0) {
            // tipo 1000 is excluded from the action types
            if (tipo > 0 && tipo != 1000) {
                // Only the first row for this _id is read. If there is none, the column-driven
                // entries and titulo are left untouched.
                Cursor c = database.cursor("SELECT * FROM parametros WHERE _id = " + tipo);
                if (null != c && c.getCount() > 0) {
                    c.moveToFirst();
                    titulo = c.getString(c.getColumnIndex("titulo"));

                    String sTabs = c.getString(c.getColumnIndex("tabs"));
                    get("tabs").fetch("tabs", true, sTabs);

                    // Unlike the other columns, this one drives the allowed flag, with the value 1
                    // meaning allowed, and no value is passed; the others pass allowed true plus
                    // the column text as value.
                    boolean bPodeEliminar = c.getInt(c.getColumnIndex("pode_eliminar")) == 1;
                    get("pode_eliminar").fetch("pode_eliminar", bPodeEliminar, null);

                    String sTabInicial = c.getString(c.getColumnIndex("tab_inicial"));
                    get("tab_inicial").fetch("tab_inicial", true, sTabInicial);

                    String sSexo = c.getString(c.getColumnIndex("animal_sexo"));
                    get("animal_sexo").fetch("animal_sexo", true, sSexo);

                    String sIntervaloDiasAntes = c.getString(c.getColumnIndex("intervalo_dias_antes"));
                    get("intervalo_dias_antes").fetch("intervalo_dias_antes", true, sIntervaloDiasAntes);

                    String sIntervaloDiasDepois = c.getString(c.getColumnIndex("intervalo_dias_depois"));
                    get("intervalo_dias_depois").fetch("intervalo_dias_depois", true, sIntervaloDiasDepois);

                    String sIdadeCampo = c.getString(c.getColumnIndex("idade_campo"));
                    get("idade_campo").fetch("idade_campo", true, sIdadeCampo);
                    String sIdadeMin = c.getString(c.getColumnIndex("idade_min"));
                    get("idade_min").fetch("idade_min", true, sIdadeMin);
                    String sIdadeMax = c.getString(c.getColumnIndex("idade_max"));
                    get("idade_max").fetch("idade_max", true, sIdadeMax);
                }
                if (null != c) c.close();
                // Read after the parametros columns, so a row here for the same ref, such as tabs,
                // is applied last. Each row gives ref, permitir (1 means allowed) and valor.
                Cursor c2 = database.cursor("SELECT ref, permitir, valor FROM parametros_permissoes WHERE tipo = " + tipo);
                if (null != c2) {
                    for(int i = 0; i < c2.getCount(); i++) {
                        c2.moveToPosition(i);
                        String ref = c2.getString(0);
                        boolean bPermitir = c2.getInt(1) == 1;
                        String valor = c2.getString(2);

                        final TipoAccaoPermissao p = get(ref);
                        if (null != p) p.fetch(ref, bPermitir, valor);
                    }
                    c2.close();
                }
            }
        }
        return this;
    }
}
