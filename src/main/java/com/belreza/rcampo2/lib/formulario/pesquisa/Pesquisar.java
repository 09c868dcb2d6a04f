/*
 * Looks up the record a form entry refers to by running a chain of SQL queries over the `dados`,
 * `planos` and `criadores` tables, chosen by which search arguments are filled in. `pesquisa()`
 * picks the path, and each private step builds a WHERE clause by string concatenation, runs it
 * through `database` and stores the rows in the shared `Resultados`. When a step finds exactly one
 * row, it copies that row's keys (`nif`, `marca`, animal, ids) back into `argumentos`, so the next
 * step narrows to that record. `setArgumentos` must be called before `pesquisa()`, and `comPlanos`
 * and `setCamposPesquisaveis` should be set first, because every step reads them.
 */
package com.belreza.rcampo2.lib.formulario.pesquisa;

import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class Pesquisar {

    private final Database database;

    /**
     * Column names are pasted directly after `d.` in the field searches, so each entry must be a
     * real column of `dados`.
     */
    public ArrayList<String> camposPesquisaveis;
    /**
     * True only when the list is non-null and has at least one entry; it is recomputed on every
     * call to the setter.
     */
    public boolean podePesquisarEmCamposPesquisaveis;
    /**
     * Starts as an empty instance, so `getResultados` has an object to return even before any
     * arguments are set.
     */
    public Resultados resultados = new Resultados();
    public boolean isServico;
    /**
     * Shared with `resultados` and rewritten by the search steps whenever they narrow to a single
     * row.
     */
    public Argumentos argumentos;
    /**
     * Not set by the constructor, so it is false until assigned; while false, every step that
     * searches planned rows returns 0 at once.
     */
    public boolean comPlanos;

    /**
     * Reads the form's database and whether the form is of the service type; `isServico` decides
     * the main branch in `pesquisa()`.
     */
    public Pesquisar(Formulario formulario) {
        database = formulario.database;
        isServico = formulario.formularioServicos.isTipoServicos();
    }

    public void setCamposPesquisaveis(ArrayList<String> camposPesquisaveis) {
        this.camposPesquisaveis = camposPesquisaveis;
        this.podePesquisarEmCamposPesquisaveis = camposPesquisaveis != null && camposPesquisaveis.size() > 0;
    }

    /**
     * The new `Resultados` references this same `argumentos` object, so values the steps write
     * into it are visible through `resultados.argumentos`.
     */
    public void setArgumentos(Argumentos argumentos) {
        this.argumentos = argumentos;
        //recria os resultados sempre que há novos argumentos
        resultados = new Resultados();
        resultados.argumentos = argumentos;
    }

    public Resultados getResultados() {
        return resultados;
    }

    //duplica as plicas para o texto poder ir dentro de um literal SQL
    private static String escapaSql(String texto) {
        // Null passes through unchanged; for example `O'Neil` becomes `O''Neil`.
        if (texto == null) return texto;
        return texto.replace("'", "''");
    }

    /**
     * Returns the match count of the step that decided the outcome: 0 means nothing was found, 1
     * means `argumentos` now points at one record, and more than 1 means the user must choose from
     * the stored rows.
     */
    public int pesquisa() {

        // Services try the searchable-field match first and fall back to the general service
        // search only when it returned 0, which includes the case where that search is not
        // permitted.
        if (isServico) {
            int qtd_resultados = pesquisaServicosComCamposPesquisaveis();
            if (qtd_resultados > 0) return qtd_resultados;
            return pesquisaPeloServico();
        }

        int qtd_resultados = 0;

        // With a `dado` id, the `dados` row is loaded first; a single hit fills `nif`, `marca`,
        // type, date and animal, which the animal steps below require.
        if (argumentos.comDadoId()) {

            if (pesquisaNosDados() >= 1) {

                if (comPlanos) {
                    qtd_resultados = pesquisaAnimalNosPlanos();
                }

                // Falls back to the animal's own `tipo` 1000 row when no planned row matched or
                // `comPlanos` is off.
                if (qtd_resultados == 0)
                    qtd_resultados = pesquisaAnimalNoEfetivo();


                // The plan row is only stored here, so the count returned stays the animal count.
                if (qtd_resultados == 1 && comPlanos) {
                    pesquisaPeloPlano();
                }
            }
        } else {
            if (argumentos.comNifMarcaTipoAccaoDataAcontecimento() && argumentos.comAnimalId()) {

                // Its count is ignored, but it fills `resultados.dados` and, on a single hit,
                // `tp1000Id` for the steps that follow.
                pesquisaNosDados();
                if (comPlanos) {
                    qtd_resultados = pesquisaAnimalNosPlanos();
                }

                if (qtd_resultados == 0)
                    qtd_resultados = pesquisaAnimalNoEfetivo();

                // Unlike the branch above, the result becomes the plan search's 0 or 1.
                if (qtd_resultados == 1 && comPlanos)
                    qtd_resultados = pesquisaPeloPlano();

            } else if (argumentos.comNifMarca() && argumentos.comTexto()) {

                // A free-text search first tries an exact match on the searchable `dados` fields.
                int qtd_dados_resultados = pesquisaAnimaisComDadosCamposPesquisaveis();

                // Several field matches are returned for the user to choose from. With 0 or 1 the
                // animal searches run; after a single field match, `argumentos` already carries
                // that animal and `tp1000Id`.
                if (qtd_dados_resultados > 1) {
                    qtd_resultados = qtd_dados_resultados;
                } else {
                    if (comPlanos) {
                        qtd_resultados = pesquisaAnimalNosPlanos();
                    }

                    if (qtd_resultados == 0)
                        qtd_resultados = pesquisaAnimalNoEfetivo();


                    // `pesquisaNosDados` needs an animal, which only exists once exactly one
                    // animal was found.
                    if (qtd_resultados == 1) {
                        pesquisaNosDados();
                    }

                    if (qtd_resultados == 1 && comPlanos) {
                        qtd_resultados = pesquisaPeloPlano();
                    }

                }
            }
        }

        return qtd_resultados;
    }

    /**
     * Finds `tipo` 1000 rows in `planos`, matched in this order of precedence: by `tp1000Id`, then
     * by `animalId` within the form's exploration, otherwise by free text under the action type,
     * species and search-parameter filters.
     */
    private int pesquisaAnimalNoEfetivo() {
        if (argumentos.comNifMarca() && (argumentos.comAnimal() || argumentos.comTexto())) {

            // selecionar planos do efetivo proprio, se nao seleccionar os outros recolhidos
            String filtro_base = " 1 = 1 ";
            String filtro_escolha;

            if (argumentos.comTp1000Id()) {
                filtro_base += " AND a._id = " + argumentos.tp1000Id + " ";
            } else if (argumentos.comAnimalId()) {
                filtro_base += argumentos.formulario.buildSqlExploracao("a") + "AND a.tipo = 1000 AND a.animal = '" + escapaSql(argumentos.animalId) + "' ";
            } else {
                // The text search stays inside the current `nif`/`marca` unless the form uses all
                // animals, or both the action type and the user allow searching every exploration.
                if (!argumentos.formulario.utilizaTodosOsAnimais() &&
                        (!argumentos.formulario.formularioTipoAccao.podePesquisarAnimalEmTodasAsExploracoes
                                || !argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes))
                    filtro_base += "AND a.criador = '" + escapaSql(argumentos.nif) + "' AND a.expl = '" + escapaSql(argumentos.marca) + "' ";

                filtro_escolha = argumentos.formulario.formularioTipoAccao.getTp1000FiltroPesquisa("a") +
                        EscolherEspecies.buildSqlFilter("a", "id_especie", argumentos.formulario.especies, true) +
                        argumentos.formulario.tipoAccaoParametroPesquisa.withPesquisa(argumentos.texto).withPrefix("a").buildSqlFilter(" AND 1 = 0 ");

                filtro_escolha = "AND a.tipo = 1000 " + filtro_escolha;

                filtro_base += filtro_escolha;
            }

            // The comparisons in ORDER BY give 1 or 0, so DESC lists rows of the form's own
            // exploration first, then rows with the same `marca`, then the rest by `expl`,
            // `campo5`, `campo1` and `campo13`.
            String sql_select = "SELECT 'tp1000' AS tabela, a.*, c.nome AS criador_nome," +
                    " c.socio AS criador_socio, c.coabitante_nome FROM criadores AS c" +

                    " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000" +

                    " WHERE " + filtro_base +

                    " ORDER BY a.criador = '" + argumentos.formulario.exploracao.getNif() + "' AND a.expl = '" + argumentos.formulario.exploracao.getMarca() + "' DESC" +
                    ", a.expl = '" + argumentos.formulario.exploracao.getMarca() + "' DESC" +
                    ", a.expl, a.campo5, a.campo1, a.campo13";

            Records tp1000s = database.query(sql_select);

            // Stored even when null or empty, and the flag is reset, so results from an earlier
            // run never leak into this one.
            resultados.tp1000s = tp1000s;
            resultados.comAnimaisDeOutrasExploracoes = false;
            if (tp1000s != null && tp1000s.size() != 0) {

                if(argumentos.formulario.formularioTipoAccao.podePesquisarAnimalEmTodasAsExploracoes
                    && argumentos.permitiuPesquisarAnimalEmTodasAsExploracoes) {
                    // Under that ordering, rows of the form's own exploration come first, so the
                    // last row is the one checked for coming from another exploration.
                    Record tp1000 = tp1000s.getLast();
                    String nif_encontrado = tp1000.getOpt("criador");
                    String marca_encontrado = tp1000.getOpt("expl");
                    resultados.comAnimaisDeOutrasExploracoes = !argumentos.formulario.exploracao.is(nif_encontrado, marca_encontrado);
                }

                // A single match becomes the current animal: its keys overwrite `argumentos` so
                // `pesquisaNosDados` and `pesquisaPeloPlano` filter on exactly this animal.
                if (tp1000s.size() == 1) {
                    Record tp1000 = tp1000s.get(0);
                    resultados.tp1000 = tp1000;
                    argumentos.nif = tp1000.getOpt("criador");
                    argumentos.marca = tp1000.getOpt("expl");
                    argumentos.animalId = tp1000.getOpt("animal");
                    argumentos.tp1000Id = tp1000.getAsLong("_id");
                }

                return tp1000s.size();
            }
        }
        return 0;
    }

    /**
     * Finds animals that have a planned row `p` of the current action type and event date by
     * joining `planos` to itself: `p` is the planned row and `a` is the animal's `tipo` 1000 row,
     * which is the row returned.
     */
    private int pesquisaAnimalNosPlanos() {
        if (comPlanos && argumentos.comNifMarcaTipoAccaoDataAcontecimento() && (argumentos.comTexto() || argumentos.comAnimal())) {

            // selecionar planos do efetivo proprio, se nao seleccionar os outros recolhidos
            String filtro_base = (argumentos.comAnimal() || !argumentos.formulario.formularioTipoAccao.podePesquisarPlaneadoEmTodasAsExploracores ?
                    " 1 = 1 AND p.criador = '" + escapaSql(argumentos.nif) + "' AND p.expl = '" + escapaSql(argumentos.marca) + "' " : " 1 = 1 ") +
                    "AND p.tipo = " + argumentos.tipoAccaoId +
                    " AND p.data_acont = '" + escapaSql(argumentos.dataAcontecimento) + "' ";

            if (argumentos.comTp1000Id()) {
                filtro_base += " AND a._id = " + argumentos.tp1000Id + " ";
            } else if (argumentos.comAnimalId()) {
                filtro_base += " AND p.animal = '" + escapaSql(argumentos.animalId) + "' ";
            }

            filtro_base += EscolherEspecies.buildSqlFilter("a", "id_especie", argumentos.formulario.especies, true);

            // Free text matches the last 15 characters of `campo2` against the space-stripped
            // text, and matches `campo1` as a LIKE suffix (leading `%` only). It matches `campo3`
            // as a LIKE with no added `%` at either end, so only the wildcards put in by
            // `regexReplaceAll` loosen that match.
            if (!argumentos.comAnimal()) {
                String texto = argumentos.texto.trim();
                filtro_base += "AND (" +
                        "SUBSTR(a.campo2, -15) = '" + escapaSql(TextUtil.right(texto.replace(" ", ""), 15)) + "'" +
                        " OR a.campo1 LIKE '%" + escapaSql(TextUtil.regexReplaceAll(texto, "\\s+", "%")) + "'" +
                        " OR a.campo3 LIKE '" + escapaSql(TextUtil.regexReplaceAll(texto, "\\s+", "%")) + "'" +
                        ") ";
            }


            // Same ordering as the own-herd search, but anchored to `argumentos.nif`/`marca`
            // instead of the form's exploration.
            String sql_select =
                    "SELECT 'tp1000' AS tabela, a.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome" +
                            " FROM planos AS p" +
                            " INNER JOIN planos AS a ON a.criador = p.criador AND a.expl = p.expl AND a.tipo = 1000" +
                            " AND a.animal = p.animal" +
                            " INNER JOIN criadores AS c ON c.nif = p.criador AND c.expl = p.expl" +

                            " WHERE " + filtro_base +

                            " ORDER BY a.criador = '" + escapaSql(argumentos.nif) + "' AND a.expl = '" + escapaSql(argumentos.marca) + "' DESC" +
                            ", a.expl = '" + escapaSql(argumentos.marca) + "' DESC" +
                            ", a.expl, a.campo5, a.campo1, a.campo13";

            Records planeados = database.query(sql_select);

            resultados.planeados = planeados;
            resultados.comPlaneadosDeOutrasExploracoes = false;
            if (planeados != null && planeados.size() != 0) {
                // The other-exploration flag is only computed when the action type allows planned
                // searches across explorations; otherwise it stays false.
                if(argumentos.formulario.formularioTipoAccao
                        .podePesquisarPlaneadoEmTodasAsExploracores) {
                    Record tp1000 = planeados.getLast();
                    String nif_encontrado = tp1000.getOpt("criador");
                    String marca_encontrado = tp1000.getOpt("expl");
                    resultados.comPlaneadosDeOutrasExploracoes = !argumentos.formulario.exploracao.is(nif_encontrado, marca_encontrado);
                }

                if (planeados.size() == 1) {
                    Record tp1000 = planeados.get(0);
                    resultados.tp1000 = tp1000;
                    argumentos.nif = tp1000.getOpt("criador");
                    argumentos.marca = tp1000.getOpt("expl");
                    argumentos.animalId = tp1000.getOpt("animal");
                    argumentos.tp1000Id = tp1000.getAsLong("_id");
                }

                return planeados.size();
            }
        }
        return 0;
    }

    /**
     * Fetches the single newest planned row (by `p.data`) for the known animal in the current
     * action and date context, and returns 1 if found, else 0.
     */
    private int pesquisaPeloPlano() {
        if (comPlanos && argumentos.comNifMarcaTipoAccaoDataAcontecimento() && argumentos.comAnimal()) {

            String filtro_base = "p.criador = '" + escapaSql(argumentos.nif) + "' AND p.expl = '" + escapaSql(argumentos.marca) + "' " +
                    "AND p.tipo = " + argumentos.tipoAccaoId +
                    " AND p.data_acont = '" + escapaSql(argumentos.dataAcontecimento) + "' ";

            if (argumentos.comTp1000Id()) {
                filtro_base += " AND a._id = " + argumentos.tp1000Id + " ";
            } else if (argumentos.comAnimalId()) {
                filtro_base += " AND p.animal = '" + escapaSql(argumentos.animalId) + "' ";
            }

            filtro_base += EscolherEspecies.buildSqlFilter("a", "id_especie", argumentos.formulario.especies, true);

            String sql_select = "SELECT 'planos' AS tabela, p.*, c.nome AS criador_nome" +
                    " FROM planos AS p" +
                    " INNER JOIN planos AS a ON p.criador = a.criador AND p.expl = a.expl AND a.tipo = 1000" +
                    " AND p.animal = a.animal" +
                    " INNER JOIN criadores AS c ON c.nif = p.criador AND c.expl = p.expl" +

                    " WHERE " + filtro_base +

                    " ORDER BY p.data DESC" +
                    " LIMIT 1";


            // A null or empty record counts as no plan; `resultados.plano` is overwritten either
            // way.
            Record plano = database.simple(sql_select);
            resultados.plano = plano;

            return (plano != null && plano.size() > 0) ? 1 : 0;
        }
        return 0;
    }

    /**
     * Finds service `dados` rows where any searchable column equals the text exactly, and reports
     * which field matched as `campo_titulo`.
     */
    private int pesquisaServicosComCamposPesquisaveis() {

        if (isServico) {

            if (argumentos.comNifMarcaTipoAccaoDataAcontecimento() && !argumentos.comAnimal() && argumentos.comTexto()) {

                if (camposPesquisaveis != null && camposPesquisaveis.size() > 0) {

                    // Without user permission it returns 0, which sends `pesquisa()` to
                    // `pesquisaPeloServico`.
                    if (!argumentos.permitiuPesquisarNosCamposPesquisaveis)
                        return 0;

                    String filtro_base = "";

                    // With fields [campo7, campo9] and text AB1, this builds `CASE 'AB1' WHEN
                    // d.campo7 THEN label7 WHEN d.campo9 THEN label9 ELSE '' END`, and the filter
                    // becomes `d.campo7 = 'AB1' OR d.campo9 = 'AB1'`; the first matching WHEN
                    // gives the title.
                    String campo_titulo = "CASE '" + escapaSql(argumentos.texto) + "'";
                    String campo_valor = "'" + escapaSql(argumentos.texto) + "' AS campo_valor";

                    for (String campo : camposPesquisaveis) {
                        if (!filtro_base.isEmpty()) filtro_base += " OR ";
                        filtro_base += "d." + campo + " = '" + escapaSql(argumentos.texto) + "'";
                        campo_titulo += " WHEN d." + campo + " THEN '" + argumentos.formulario.formularioFunctions.getCampoLabel(campo) + "' ";
                    }

                    campo_titulo += " ELSE '' END AS campo_titulo";

                    // The LEFT JOIN keeps service rows with no matching `tipo` 1000 animal; their
                    // `tp1000_id` is then null.
                    String sql_select = "SELECT 'dados' AS tabela, d.*, c.nome AS criador_nome, c.socio AS criador_socio, a._id AS tp1000_id, " +
                            campo_titulo + ", " + campo_valor +
                            " FROM dados AS d" +
                            " INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl" +
                            " LEFT JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 AND a.animal = d.animal" +

                            " WHERE d.criador = '" + escapaSql(argumentos.nif) + "' AND d.expl = '" + escapaSql(argumentos.marca) + "'" +
                            " AND d.tipo = " + argumentos.tipoAccaoId +
                            " AND d.data_acont = '" + escapaSql(argumentos.dataAcontecimento) + "'" +
                            " AND (" + filtro_base + ")" +
                            " ORDER BY d.data DESC";

                    Records dados_com_campos_pesquisaveis = database.query(sql_select);

                    resultados.servicosComCamposPesquisaveis = dados_com_campos_pesquisaveis;

                    if (dados_com_campos_pesquisaveis != null && dados_com_campos_pesquisaveis.size() != 0) {
                        // A single hit fixes every key, including `dadoId`, so later lookups can
                        // address this exact row.
                        if (dados_com_campos_pesquisaveis.size() == 1) {
                            Record dado = dados_com_campos_pesquisaveis.get(0);
                            resultados.dado = dado;
                            argumentos.nif = dado.getOpt("criador");
                            argumentos.marca = dado.getOpt("expl");
                            argumentos.tipoAccaoId = dado.getAsInt("tipo");
                            argumentos.dataAcontecimento = dado.getOpt("data_acont");
                            argumentos.animalId = dado.getOpt("animal");
                            argumentos.tp1000Id = dado.getAsLong("tp1000_id");
                            argumentos.dadoId = dado.getAsLong("_id");
                        }

                        return dados_com_campos_pesquisaveis.size();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * The animal-form counterpart of the field search: it returns the matched animals' `tipo` 1000
     * rows, each carrying the id and date of the `dados` row that matched.
     */
    private int pesquisaAnimaisComDadosCamposPesquisaveis() {

        if (!isServico) {

            if (argumentos.comNifMarcaTipoAccaoDataAcontecimento() && !argumentos.comAnimal() && argumentos.comTexto()) {

                if (camposPesquisaveis != null && camposPesquisaveis.size() > 0) {

                    if (!argumentos.permitiuPesquisarNosCamposPesquisaveis)
                        return 0;

                    String filtro_base = "";

                    String campo_titulo = "CASE '" + escapaSql(argumentos.texto) + "'";

                    for (String campo : camposPesquisaveis) {
                        if (!filtro_base.isEmpty()) filtro_base += " OR ";
                        filtro_base += "d." + campo + " = '" + escapaSql(argumentos.texto) + "'";
                        campo_titulo += " WHEN d." + campo + " THEN '" + argumentos.formulario.formularioFunctions.getCampoLabel(campo) + "' ";
                    }

                    campo_titulo += " ELSE '' END";

                    // The species filter is appended right after `a.animal = d.animal`, so it
                    // becomes part of that join's ON condition.
                    String sql_select = "SELECT 'tp1000' AS tabela, a.*, d._id AS dado_id, d.data AS dado_data" +
                            ", c.nome AS criador_nome, c.socio AS criador_socio" +
                            ", c.coabitante_nome" +
                            ", " + campo_titulo + " AS campo_titulo, '" + escapaSql(argumentos.texto) + "' AS campo_valor" +
                            " FROM dados AS d" +

                            " INNER JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000" +

                            " AND a.animal = d.animal " +
                            EscolherEspecies.buildSqlFilter("a", "id_especie", argumentos.formulario.especies, true) +
                            "INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl" +

                            " WHERE d.criador = '" + escapaSql(argumentos.nif) + "' AND d.expl = '" + escapaSql(argumentos.marca) + "'" +
                            " AND d.tipo = " + argumentos.tipoAccaoId +
                            " AND d.data_acont = '" + escapaSql(argumentos.dataAcontecimento) + "'" +
                            " AND (" + filtro_base + ")" +
                            " ORDER BY d.data DESC";

                    Records dados_com_campos_pesquisaveis = database.query(sql_select);

                    resultados.animaisComDadosCamposPesquisaveis = dados_com_campos_pesquisaveis;

                    if (dados_com_campos_pesquisaveis != null && dados_com_campos_pesquisaveis.size() != 0) {
                        if (dados_com_campos_pesquisaveis.size() == 1) {
                            Record dado = dados_com_campos_pesquisaveis.get(0);
                            // The animal row, not the `dados` row, is stored as `tp1000`; the
                            // `dados` row is reachable only through `dadoId`.
                            resultados.tp1000 = dado;
                            argumentos.nif = dado.getOpt("criador");
                            argumentos.marca = dado.getOpt("expl");
                            argumentos.animalId = dado.getOpt("animal");
                            argumentos.dadoId = dado.getAsLong("dado_id");
                            argumentos.tp1000Id = dado.getAsLong("_id");
                        }

                        return dados_com_campos_pesquisaveis.size();
                    }

                }
            }

        }

        return 0;

    }

    /**
     * Returns 0 at once when the own-herd search already flagged animals from other explorations;
     * this only matters where `pesquisa()` runs this step after `pesquisaAnimalNoEfetivo`.
     */
    private int pesquisaNosDados() {
        if (resultados.comAnimaisDeOutrasExploracoes) return 0;

        if (argumentos.comDadoId() || (argumentos.comNifMarcaTipoAccaoDataAcontecimento() && argumentos.comAnimal())) {

            String filtro_base;
            // A known `dado` id overrides every other criterion.
            if (argumentos.comDadoId()) {
                filtro_base = " d._id = " + argumentos.dadoId + " ";
            } else {
                filtro_base = " 1 = 1 " + argumentos.formulario.buildSqlExploracao("d") + "AND d.tipo = " + argumentos.tipoAccaoId + " " +
                        argumentos.formulario.formularioTipoAccao.getSQLJoinDados(argumentos.formulario.dataAcontecimentoInicial, "d");

                // The `tp1000` id, when present, takes precedence over the animal code.
                if (argumentos.comTp1000Id()) filtro_base += " AND a._id = " + argumentos.tp1000Id + " ";
                else filtro_base += " AND d.animal = '" + escapaSql(argumentos.animalId) + "' ";

                // The `talao` goes into a different column by action type: `campo100` for the
                // artificial-insemination types and `campo80` for type 900; any other type gets no
                // `talao` filter.
                if (argumentos.comTalao() && ArrayUtils.indexOf(Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS, argumentos.tipoAccaoId) >= 0)
                    filtro_base += " AND d.campo100 = '" + escapaSql(String.valueOf(argumentos.talao)) + "' ";
                else if (argumentos.comTalao() && argumentos.tipoAccaoId == 900)
                    filtro_base += " AND d.campo80 = '" + escapaSql(String.valueOf(argumentos.talao)) + "' ";
            }

            String sql_select = "SELECT 'dados' AS tabela, d.*, c.nome AS criador_nome, c.socio AS criador_socio, a._id AS tp1000_id" +
                    " FROM dados AS d" +
                    " INNER JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 AND a.animal = d.animal " +

                    EscolherEspecies.buildSqlFilter("a", "id_especie", argumentos.formulario.especies, true) +

                    "INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl" +

                    " WHERE " + filtro_base +

                    " ORDER BY d.data DESC";

            Records dados = database.query(sql_select);

            resultados.dados = dados;
            if (dados != null && dados.size() != 0) {
                if (dados.size() == 1) {
                    Record dado = dados.get(0); //se existir mais de um deve intervir o utilizador
                    resultados.dado = dado;
                    argumentos.nif = dado.getOpt("criador");
                    argumentos.marca = dado.getOpt("expl");
                    argumentos.tipoAccaoId = dado.getAsInt("tipo");
                    argumentos.dataAcontecimento = dado.getOpt("data_acont");
                    argumentos.animalId = dado.getOpt("animal");
                    argumentos.tp1000Id = dado.getAsLong("tp1000_id");
                    // `dadoId` is only set from the row when a `talao` was given.
                    if (argumentos.comTalao())
                        argumentos.dadoId = dado.getAsLong("_id");
                }

                return dados.size();
            }

        }
        return 0;
    }

    /**
     * Searches service `dados` rows without joining `planos`, using a `dado` id, an exact animal,
     * or free text matched through the action's search parameters.
     */
    private int pesquisaPeloServico() {

        if (argumentos.comNifMarcaTipoAccaoDataAcontecimento() &&
                (argumentos.comDadoId() || argumentos.comTexto() || argumentos.comAnimalId())) {

            String filtro_base;

            if (argumentos.comDadoId()) {

                filtro_base = " d._id = " + argumentos.dadoId + " ";

            } else if (argumentos.comAnimalId()) {
                filtro_base = "d.criador = '" + escapaSql(argumentos.nif) + "' AND d.expl = '" + escapaSql(argumentos.marca) + "' " +
                        "AND d.tipo = " + argumentos.tipoAccaoId + " " +
                        "AND d.data_acont = '" + escapaSql(argumentos.dataAcontecimento) + "' " +
                        "AND d.animal = '" + escapaSql(argumentos.animalId) + "' ";
            } else {
                filtro_base = "d.criador = '" + escapaSql(argumentos.nif) + "' AND d.expl = '" + escapaSql(argumentos.marca) + "' " +
                        "AND d.tipo = " + argumentos.tipoAccaoId + " " +
                        argumentos.formulario.formularioTipoAccao.getSQLJoinDados(argumentos.formulario.dataAcontecimentoInicial, "d");

                String filtro_tipo_pesquisavel = argumentos.formulario.tipoAccaoParametroPesquisa
                        .withPrefix("d")
                        .withPesquisa(argumentos.texto)
                        .buildSqlFilter();

                // When the parameter builder yields no filter, the text is matched anywhere in
                // `d.animal`, with `%` on both sides.
                if (filtro_tipo_pesquisavel == null || filtro_tipo_pesquisavel.isEmpty())
                    filtro_base += " AND d.animal LIKE '%" + escapaSql(TextUtil.regexReplaceAll(argumentos.texto, "\\s+", "%")) + "%' ";
                else
                    filtro_base += filtro_tipo_pesquisavel;
            }

            String sql_select = "SELECT 'dados' AS tabela, d.*, c.nome AS criador_nome, c.socio AS criador_socio" +
                    " FROM dados AS d" +

                    " INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl" +

                    " WHERE " + filtro_base +

                    " ORDER BY d.data DESC";

            Records dados = database.query(sql_select);

            resultados.dados = dados;
            if (dados != null && dados.size() != 0) {
                // A single hit updates the context keys but leaves `dadoId` and `tp1000Id` as they
                // were.
                if (dados.size() == 1) {
                    Record dado = dados.get(0);
                    resultados.dado = dado;
                    argumentos.nif = dado.getOpt("criador");
                    argumentos.marca = dado.getOpt("expl");
                    argumentos.tipoAccaoId = dado.getAsInt("tipo");
                    argumentos.dataAcontecimento = dado.getOpt("data_acont");
                    argumentos.animalId = dado.getOpt("animal");
                }

                return dados.size();
            }

        }
        return 0;
    }

}
