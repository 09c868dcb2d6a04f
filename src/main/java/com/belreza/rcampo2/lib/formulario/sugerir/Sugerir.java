/*
 * Looks up records matching a typed search and returns them as Records. The query shape depends on
 * the form. A services form searches dados. A form with no plan, or opened via a task, searches
 * planos rows of tipo 1000 directly. Any other form joins its own planos rows for the day to the
 * tipo 1000 row of the same animal. Callers configure it with the two with overloads, then call
 * pesquisa, which stores the trimmed text before any filter fragment reads it.
 */
package com.belreza.rcampo2.lib.formulario.sugerir;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.TextUtil;

public class Sugerir {
    private final Formulario formulario;
    private int max;
    private String pesquisa;
    private String sqlFilter;
    /**
     * Starts as the form's own search parameter and can be replaced through with; when it is null,
     * that filter fragment is left out entirely.
     */
    private TipoAccaoParametroPesquisa tipoAccaoParametroPesquisa;

    public Sugerir(Formulario formulario) {
        this.formulario = formulario;
        tipoAccaoParametroPesquisa = this.formulario.tipoAccaoParametroPesquisa;
    }

    public Sugerir with(TipoAccaoParametroPesquisa parametroPesquisa) {
        tipoAccaoParametroPesquisa = parametroPesquisa;
        return this;
    }

    /**
     * Hands the parameter the current text and table alias, so it only gives the right filter
     * after pesquisa has stored the trimmed text.
     */
    private String buildSqlFilterParametrosPesquisa(String tabela) {
        if (null == tipoAccaoParametroPesquisa) return "";
        return tipoAccaoParametroPesquisa
                .withPesquisa(pesquisa)
                .withPrefix(tabela)
                .comDataSaida(true).buildSqlFilter();
    }

    public Sugerir with(String filtro) {
        sqlFilter = TextUtil.trim(filtro);
        return this;
    }

    /**
     * Wraps the free filter in parentheses so OR clauses inside it stay bound to the AND; for
     * example "a = 1 OR b = 2" becomes " AND (a = 1 OR b = 2) ".
     */
    private String builSqlFilter() {
        if (null == sqlFilter || sqlFilter.isEmpty()) return "";
        return " AND (" + sqlFilter + ") ";
    }

    private String buildSqlFilterDados(String tabela) {
        return formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, tabela);
    }

    private String buildSqlFilterTp1000(String tabela) {
        return formulario.formularioTipoAccao.getTp1000FiltroPesquisa(tabela);
    }

    public Records pesquisa(String pesquisa) {
        this.pesquisa = TextUtil.trim(pesquisa);
        // Blank or whitespace-only input returns an empty Records without querying the database.
        if (this.pesquisa.isEmpty()) return new Records();
        // A max of 0 or below adds no LIMIT clause; with max 20 the query ends in " LIMIT 20".
        String sqlLimit = this.max > 0 ? " LIMIT " + this.max : "";
        String sqlFilter;
        if (this.formulario.formularioServicos.isTipoServicos()) {
            sqlFilter = builSqlFilter() + buildSqlFilterDados("d") + buildSqlFilterParametrosPesquisa("d");
            return formulario.database.query("" +
                    "SELECT 'dados' AS tabela, d.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome FROM dados AS d " +
                    "INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl " +
                    "WHERE " +
                    "d.criador = '" + formulario.exploracao.getNif() + "' AND " +
                    "d.expl = '" + formulario.exploracao.getMarca() + "' " +
                    "AND d.tipo = " + formulario.tipo + " " + sqlFilter + " " +
                    sqlLimit
            );
        } else if (formulario.semPlano || formulario.viaTarefa) {
            // The " 1 = 1 " seed gives the WHERE clause a first condition, so every following
            // fragment can begin with AND.
            String sqlSelectTable = " 1 = 1 " + formulario.buildSqlExploracao("tp1000");
            String sqlSelectTipo = "AND tp1000.tipo = 1000 ";
            sqlSelectTable += sqlSelectTipo;
            sqlFilter = sqlSelectTable + builSqlFilter() + buildSqlFilterParametrosPesquisa("tp1000") + buildSqlFilterTp1000("tp1000") + EscolherEspecies.buildSqlFilter("tp1000", "id_especie", formulario.especies, true);
            return formulario.database.query("" +
                    "SELECT 'tp1000' AS tabela, tp1000.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome FROM planos AS tp1000 " +
                    "INNER JOIN criadores AS c ON c.nif = tp1000.criador " +
                    "AND c.expl = tp1000.expl " +
                    "WHERE " + sqlFilter + " " +
                    sqlLimit
            );
        }
        // Here the tipo 1000 rows are reached through the join on animal, so the filters target
        // the tp1000 alias while the WHERE conditions pick the p rows of this form's tipo and
        // initial date.
        sqlFilter = builSqlFilter() + buildSqlFilterParametrosPesquisa("tp1000") + buildSqlFilterTp1000("tp1000") + EscolherEspecies.buildSqlFilter("tp1000", "id_especie", formulario.especies, true);
        return formulario.database.query("" +
                "SELECT 'tp1000' AS tabela, tp1000.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome FROM planos AS p " +
                "INNER JOIN planos AS tp1000 " +
                "ON p.criador = tp1000.criador AND p.expl = tp1000.expl AND tp1000.tipo = 1000 AND p.animal = tp1000.animal " +
                "INNER JOIN criadores AS c ON c.nif = p.criador " +
                "AND c.expl = p.expl " +
                "WHERE " +
                "p.criador = '" + formulario.exploracao.getNif() + "' AND " +
                "p.expl = '" + formulario.exploracao.getMarca() + "' " +
                "AND p.tipo = " + formulario.tipo + " " +
                "AND p.data_acont = '" + formulario.dataAcontecimentoInicial + "' " + sqlFilter + " " +
                sqlLimit
        );
    }
}
