/*
 * Groups ungrouped criadores rows that have no coabitante by a user-chosen column (agrupar). It
 * creates one criadores entry for each value shared by two or more rows and sets the user's second
 * column (campo) to 'todas' in it. It then copies the matching tipo 1000 planos rows with todas =
 * 1. When the user hides individuals, the member rows get todas = 2, which drops them from todas =
 * 0 filters until Agrupar resets them.
 */
package com.belreza.rcampo2.lib.criadores.agrupar;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.List;

public class Parametrizado
{
    private final Agrupar parent;
    private final User user;
    private final Database database;
    private final List<String> tp1000Campos;
    private final String agrupar;
    private final String campo;
    private final boolean ocultarIndividuais;

    public Parametrizado(Agrupar parent)
    {
        this.parent = parent;
        this.user = parent.user;
        this.database = parent.database;
        this.tp1000Campos = parent.getTp1000Campos();
        this.agrupar = this.user.getCriadoresAgruparCampo();
        this.campo = this.user.getCriadoresAgruparCampoDiff();
        this.ocultarIndividuais = this.user.criadoresOcultarIndividuais();
    }

    public boolean agrupar()
    {
        // Both column names must be non-empty. Otherwise this returns false, which also makes
        // Agrupar.agrupar return false.
        if (this.agrupar == null || this.agrupar.isEmpty() || this.campo == null || this.campo.isEmpty()) {
            return false;
        }
        // The column names go into the SQL as written, so they must be valid criadores columns.
        // The second GROUP_CONCAT returns the group's distinct campo values under the campo name,
        // and createCriador may use them as nome.
        String sql =
                "SELECT " + this.agrupar + "," +
                        "COUNT(_id) AS total," +
                        "GROUP_CONCAT(DISTINCT IFNULL(" + this.campo + ",'')) AS " + this.campo + "," +
                        "GROUP_CONCAT(DISTINCT IFNULL(ext_codigo,'')) AS ext_codigo," +
                        "SUM(total_animais) AS total_animais," +
                        "MAX(efetivo_data) AS efetivo_data," +
                        "MAX(efetivo_data_verificado) AS efetivo_data_verificado" +
                        " FROM criadores" +
                        " WHERE todas = 0 AND IFNULL(coabitante, '') = ''" +
                        " GROUP BY " + this.agrupar +
                        " HAVING total >= 2" +
                        " ORDER BY " + this.agrupar + ", " + this.campo;
        Records rows = database.query(sql);
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            Record row = rows.get(i);
            ContentValues criadoresRow = createCriador(i, row);
            // Only member rows still at todas = 0 are hidden. The group row just inserted has
            // todas = 1 and stays visible.
            if (this.ocultarIndividuais) {
                database.query(
                        "UPDATE criadores SET todas = 2" +
                                " WHERE " + this.agrupar + " = " + DatabaseUtils.sqlEscapeString(row.getOpt(this.agrupar)) +
                                " AND todas = 0"
                );
            }
            createEfetivos(i, row, criadoresRow);
        }
        return true;
    }

    public boolean createEfetivos(int index, Record criadoresRow, ContentValues criadoresContentValues)
    {
        String colunas = "";
        String valores = "";
        // The todas column gets 1 and the column named by campo gets 'todas'. The copied column
        // list has criador rather than nif, so when campo is nif it is criador that gets 'todas'.
        // Other columns copy themselves. With agrupar = expl and campo = nif, each copy has
        // criador 'todas' and keeps its own expl.
        for (String campo: tp1000Campos) {
            if (!colunas.isEmpty()) {
                colunas+= ",";
            }
            if (!valores.isEmpty()) {
                valores+= ",";
            }
            if (campo.equalsIgnoreCase("todas")) {
                colunas+= campo;
                valores+= "1";
            } else if (campo.equalsIgnoreCase("criador") && this.campo.equalsIgnoreCase("nif")) {
                colunas+= campo;
                valores+= "'todas'";
            } else if (campo.equalsIgnoreCase(this.campo)) {
                colunas+= campo;
                valores+= "'todas'";
            } else {
                colunas+= campo;
                valores+= campo;
            }
        }
        // planos stores the nif value in its criador column, so agrupar = nif filters on criador.
        // Any other agrupar column is matched by the same name in planos.
        String sql =
                "INSERT INTO planos" +
                        " (" + colunas + ")" +
                        " SELECT " + valores +
                        " FROM planos" +
                        " WHERE " + (
                                this.agrupar.equalsIgnoreCase("nif")
                                ?   "criador=" + DatabaseUtils.sqlEscapeString(criadoresRow.getOpt("nif")) + " "
                                :   this.agrupar + "=" + DatabaseUtils.sqlEscapeString(criadoresRow.getOpt(this.agrupar)) + " "
                        ) +
                        " AND tipo = 1000 AND todas = 0";
        database.query(sql);
        return true;
    }

    public ContentValues createCriador(int index, Record criadoresRow)
    {
        // For the genpro project the name comes from the group's ext_codigo list, otherwise from
        // the distinct campo values. Any sexpl- or snif- prefix at a word boundary is then
        // removed.
        String nomeOriginal = this.user.isProject("genpro") ? criadoresRow.getOpt("ext_codigo") : criadoresRow.getOpt(this.campo);
            nomeOriginal = TextUtil.regexReplaceAll(nomeOriginal, "\\bsexpl-|\\bsnif-", "");
        String nomeNovo = TextUtil.normalize(nomeOriginal);
        ContentValues row = new ContentValues();
        row.put(this.agrupar, criadoresRow.getOpt(this.agrupar));
        row.put(this.campo, "todas");
        row.put("nome", nomeOriginal);
        row.put("nome_normalizado", nomeNovo);
        row.put("todas", 1);
        row.put("total_animais", criadoresRow.getAsInt("total_animais"));
        row.put("efetivo_data", criadoresRow.getOpt("efetivo_data"));
        row.put("efetivo_data_verificado", criadoresRow.getOpt("efetivo_data_verificado"));
        row.put("data", DateTimeLocal.instance().str().dateTime());
        row.put("timezone", DateTimeLocal.instance().toString());
        database.insert("criadores", row);
        return row;
    }
}
