/*
 * Marks planned animals as "not to be sampled" for a type 710 form, by updating or creating their
 * rows in the dados table. The method reads the form's breeder, exploitation, type and event date.
 * It loads the matching rows from planos and, for each planned animal with no type 1000 plan,
 * either updates that animal's existing dados rows or inserts a new row built from the plan. Both
 * paths write the same fixed flags, zeroed milking summaries, sync status and local timestamp. It
 * returns how many animals were written.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia;

import android.content.ContentValues;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

public class ContrasteFrisia {

    public static final Intervalo MINIMO_DIAS_APOS_NOVO_PARTO = new Intervalo("5D");
    public static final Intervalo MINIMO_DIAS_ULTIMO_PARTO_PARA_SECAR = new Intervalo("210D");

    // campos de ocorrência: 41 (seca), 42 (morte), 43 (venda), 44 (doente), 45 (novo parto), 46 (aborto), 50 (não contrastar)
    public final static String[] OCORRENCIAS = {"campo41","campo42","campo43","campo44","campo45","campo46","campo50"};

    // escapa as plicas para usar o valor dentro de um literal SQL
    private static String sqlTexto(String valor) {
        return valor == null ? null : valor.replace("'", "''");
    }

    /**
     * Returns 0 without touching the database when the form, its database or its exploitation is
     * missing, or when the exploitation has no id.
     */
    public static int naoContrastarAnimaisNaoPresentes(Formulario formulario) {
        if (formulario == null || formulario.database == null || formulario.exploracao == null || !formulario.exploracao.hasId()) {
            return 0;
        }
        final Database database = formulario.database;
        final String criador = formulario.exploracao.optNif();
        final String expl = formulario.exploracao.optMarca();
        final int tipo = formulario.tipo;
        final String data_acont = TextUtil.opt(formulario.dataAcontecimentoInicial);

        // se formulario fôr do tipo 710 fazer a validação
        if (tipo != 710) return 0;

        // verificar animais
        int result = 0;
        Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", "verificar plano " + criador + " " + expl + " " + tipo + " " + data_acont);
        Records records = database.query(
                "SELECT *" +
                " FROM planos" +
                " WHERE criador = '" + sqlTexto(criador) + "' AND expl = '" + sqlTexto(expl) + "'" +
                " AND tipo = " + tipo + " AND data_acont = '" + sqlTexto(data_acont) + "'");
        Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", records == null ? "planeados com erro" : records.size() + " planeados");
        // A null result means the query failed; both a failed and an empty query return 0.
        if (records == null || records.size() == 0) {
            return 0;
        }
        for (Record plano : records) {
            final String animal = plano.getOpt("animal");
            Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", "verificar planeado " + animal);
            // Plans without an animal cannot be matched to dados rows, so they are skipped.
            if (animal.isEmpty()) continue;
            // verificando se não existe tp1000 para este animal
            Record planoTodos = database.simple(
                    "SELECT animal" +
                    " FROM planos" +
                    " WHERE criador = '" + sqlTexto(criador) + "' AND expl = '" + sqlTexto(expl) + "'" +
                    " AND tipo = 1000 AND animal = '" + sqlTexto(animal) + "'");
            Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", planoTodos == null ? "tp1000 com erro" : "tp1000 " + planoTodos.size());
            // A type 1000 plan for the animal excludes it, and so does a failed lookup (null), so
            // the animal is never written on a query error.
            if (planoTodos == null || planoTodos.size() > 0) continue;

            // vamos verificar se existe registo
            Records registosCamposDados = database.query(
                    "SELECT _id" +
                    " FROM dados" +
                    " WHERE criador = '" + sqlTexto(criador) + "' AND expl = '" + sqlTexto(expl) + "'" +
                    " AND tipo = 710 AND data_acont = '" + sqlTexto(data_acont) + "' AND animal = '" + sqlTexto(animal) + "'" +
                    " ORDER BY data DESC");
            Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", registosCamposDados == null ? "dados com erro" : "dados " + registosCamposDados.size());
            String sql = "";
            // Existing rows for this animal on this form date are updated in place; only when none
            // exist (or the query failed) is a new row inserted.
            if (registosCamposDados != null && registosCamposDados.size() > 0) {
                // UPDATE, vamos atualizar o registo
                final DateTimeLocal date = DateTimeLocal.instance();
                // vamos atualizar  certos dados
                final ContentValues values = new ContentValues();
                values.put("campo50", 1);
                values.put("campo74", 1);
                values.put(FormularioSeparadorOrdenha.MANHA.campoSumario, 0);
                values.put(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario, 0);
                values.put(FormularioSeparadorOrdenha.TARDE.campoSumario, 0);
                values.put(FormularioSeparadorOrdenha.DIA.campoSumario, 0);
                values.put("status_sync", 1);
                values.put("rever_campos", "");
                values.put("data", date.str().dateTime());
                values.put("timezone", date.toString());
                // Builds a comma list of ids and skips non-positive ones; for ids 12, 0, 15 the
                // condition becomes "_id IN (12,15) ".
                for (Record registoCamposDados : registosCamposDados) {
                    int _id = registoCamposDados.getAsInt("_id");
                    if (_id <= 0) continue;
                    sql += (sql.isEmpty() ? "" : ",") + _id;
                }
                // If every id was non-positive the list stays empty and nothing is updated or
                // counted.
                if (!sql.isEmpty()) {
                    sql = "_id IN (" + sql + ") ";
                    // Any non-negative return counts as success, even zero rows changed, and
                    // result grows once per animal, not once per row.
                    if (database.update("dados", sql, values) >= 0) {
                        Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", "update dados " + animal + " " + sql);
                        Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", values.toString());
                        result++;
                    }
                }
            } else {
                // INSERT, vamos criar um registo
                final DateTimeLocal date = DateTimeLocal.instance();
                // guardando os dados
                final ContentValues data = new ContentValues();
                data.put("criador", criador);
                data.put("expl", expl);
                data.put("tipo", tipo);
                data.put("data_acont", data_acont);
                data.put("animal", animal);
                data.put("dia_sequencia", 0);
                data.put("dia_ultimo", 1);
                // formulário
                for (int c = 1; c <= Formulario.FORMULARIO_MAXIMO_CAMPOS; c++) {
                    final String nomeCampo = "campo" + c;
                    data.put(nomeCampo, plano.getOpt(nomeCampo));
                }
                data.put("campo50", 1);
                data.put("campo74", 1);
                data.put(FormularioSeparadorOrdenha.MANHA.campoSumario, 0);
                data.put(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario, 0);
                data.put(FormularioSeparadorOrdenha.TARDE.campoSumario, 0);
                data.put(FormularioSeparadorOrdenha.DIA.campoSumario, 0);
                data.put("status_sync", 1);
                data.put("rever_campos", "");
                data.put("data", date.str().dateTime());
                data.put("timezone", date.toString());
                // Only a positive insert result counts the animal.
                if (database.insert("dados", data) > 0) {
                    Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", "insert dados " + animal);
                    Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", data.toString());
                    result++;
                }
            }
        }
        // retornar
        Logger.me(ContrasteFrisia.class, "naoContrastarAnimaisNaoPresentes", result + " não contrastar");
        return result;
    }
}
