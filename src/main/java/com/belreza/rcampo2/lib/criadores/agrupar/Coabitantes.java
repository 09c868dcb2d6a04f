/*
 * Creates one synthetic criadores entry for each coabitante value that is shared by two or more
 * ungrouped rows. The entry's nif and expl are both "COA-" plus the row's position in the sorted
 * result. The tipo 1000 planos rows of every member nif/expl pair are then copied under that pair
 * with todas = 1. The static helpers recognise such pairs and replace them with the criador and
 * expl of the latest ungrouped planos row for the same animal.
 */
package com.belreza.rcampo2.lib.criadores.agrupar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.List;

public class Coabitantes
{
    private final User user;
    private final Database database;
    private final List<String> tp1000Campos;

    public Coabitantes(Agrupar agrupar)
    {
        this.user = agrupar.user;
        this.database = this.user.getDatabase();
        this.tp1000Campos = agrupar.getTp1000Campos();
    }

    public boolean agrupar()
    {
        // HAVING total >= 2 skips a coabitante that has a single row. ORDER BY fixes the index i
        // used for numbering: the third coabitante alphabetically becomes COA-2.
        Records rows = database.query(
                "SELECT coabitante," +
                "COUNT(_id) as total," +
                "GROUP_CONCAT(DISTINCT IFNULL(ext_codigo,'')) AS coabitante_nome," +
                "SUM(total_animais) AS total_animais," +
                "MAX(efetivo_data) AS efetivo_data," +
                "MAX(efetivo_data_verificado) AS efetivo_data_verificado"+
                " FROM criadores" +
                " WHERE todas = 0 AND IFNULL(coabitante, '') <> ''" +
                " GROUP BY coabitante" +
                " HAVING total >= 2" +
                " ORDER BY coabitante"
        );
        // A null result reports failure. An empty result returns true with nothing inserted.
        if (rows == null) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            Record row = rows.get(i);
            ContentValues coabitantesRow = createCriador(i, row);
            createEfetivos(i, row, coabitantesRow);
        }
        return true;
    }

    public static boolean is(String criador, String expl)
    {
        // A pair counts as a group only when both values carry the prefix.
        return criador.startsWith("COA-") && expl.startsWith("COA-");
    }

    /**
     * Changes and returns the same Record. When no animal row is found, the COA- values stay as
     * they were.
     */
    public static Record fixCriadorExpl(User user, Record planosRow)
    {
        if (Coabitantes.is(planosRow.getOpt("criador"), planosRow.getOpt("expl"))) {
            Record animalRow = getAnimal(user, planosRow.getOpt("animal"));
            if (animalRow != null && animalRow.size() > 0) {
                planosRow.set("criador", animalRow.getOpt("criador"));
                planosRow.set("expl", animalRow.getOpt("expl"));
            }
        }
        return planosRow;
    }

    /**
     * Same as fixCriadorExpl for records keyed by nif, so the animal row's criador value is
     * written into nif.
     */
    public static Record fixNifExpl(User user, Record planosRow)
    {
        if (Coabitantes.is(planosRow.getOpt("nif"), planosRow.getOpt("expl"))) {
            Record animalRow = getAnimal(user, planosRow.getOpt("animal"));
            if (animalRow != null && animalRow.size() > 0) {
                planosRow.set("nif", animalRow.getOpt("criador"));
                planosRow.set("expl", animalRow.getOpt("expl"));
            }
        }
        return planosRow;
    }

    /**
     * Returns the ungrouped tipo 1000 planos row with the highest _id for the animal, or null when
     * there is none. String.valueOf turns a null animal into the text "null" before escaping.
     */
    public static Record getAnimal(User user, String animal)
    {
        Record animalRow = user.getDatabase().simple("SELECT * FROM planos WHERE tipo=1000 AND todas=0 AND animal=" + DatabaseUtils.sqlEscapeString(String.valueOf(animal)) + " ORDER BY _id DESC LIMIT 1");
        return (animalRow != null && animalRow.size() > 0) ? animalRow : null;
    }

    /**
     * Inserts the synthetic row and returns its values, so createEfetivos can reuse the COA- nif
     * and expl. The nome field keeps the raw coabitante text.
     */
    private ContentValues createCriador(int index, Record coabitantesRow)
    {
        String coabitante = coabitantesRow.getOpt("coabitante");
        String nomeOriginal = coabitante;
        String nomeNovo = TextUtil.normalize(nomeOriginal);
        DateTimeLocal dt = DateTimeLocal.instance();
        ContentValues criadoresRow = new ContentValues();
        criadoresRow.put("nif", "COA-" + index);
        criadoresRow.put("expl", "COA-" + index);
        criadoresRow.put("nome", nomeOriginal);
        criadoresRow.put("nome_normalizado", nomeNovo);
        criadoresRow.put("coabitante_nome", coabitantesRow.getOpt("coabitante_nome"));
        criadoresRow.put("todas", 1);
        criadoresRow.put("total_animais", coabitantesRow.getAsInt("total_animais"));
        criadoresRow.put("efetivo_data", coabitantesRow.getOpt("efetivo_data"));
        criadoresRow.put("efetivo_data_verificado", coabitantesRow.getOpt("efetivo_data_verificado"));
        criadoresRow.put("data", dt.str().dateTime());
        criadoresRow.put("timezone", dt.toString());
        database.insert("criadores", criadoresRow);
        return criadoresRow;
    }

    /**
     * Joins every distinct nif/expl pair into an OR condition, such as criador='1' AND expl='A' OR
     * criador='2' AND expl='B'. SQL binds each AND inside its OR term, and the outer parentheses
     * in the INSERT keep the whole condition apart from the tipo and todas filters.
     */
    private boolean createEfetivos(int index, Record coabitantesRow, ContentValues criadoresRow)
    {
        String coabitante = DatabaseUtils.sqlEscapeString(coabitantesRow.getOpt("coabitante"));
        Cursor cursor = database.cursor(
                "SELECT DISTINCT nif, expl FROM criadores WHERE coabitante=" + coabitante + " AND IFNULL(coabitante, '')<>'' ORDER BY nif, expl"
        );
        String colunas = "";
        String valores = "";
        String criadorNifExpls = "";
        for (int i = 0; i < (cursor != null ? cursor.getCount() : 0); i++) {
            cursor.moveToPosition(i);
            String nif = cursor.getString(cursor.getColumnIndexOrThrow("nif"));
            String expl = cursor.getString(cursor.getColumnIndexOrThrow("expl"));
            if (!criadorNifExpls.isEmpty()) {
                criadorNifExpls+= " OR ";
            }
            criadorNifExpls+= "criador=" + DatabaseUtils.sqlEscapeString(String.valueOf(nif)) + " AND expl=" + DatabaseUtils.sqlEscapeString(String.valueOf(expl));
        }
        if (cursor != null) {
            cursor.close();
        }
        // With no member pairs nothing is copied and false is returned; agrupar does not check
        // this result.
        if (criadorNifExpls == null || criadorNifExpls.isEmpty()) {
            return false;
        }
        // Builds the column and value lists in tp1000Campos order. The todas column gets the
        // literal 1, criador and expl get the quoted COA- values, and every other column selects
        // itself, so INSERT ... SELECT duplicates each member row under the group.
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
            } else if (campo.equalsIgnoreCase("criador")) {
                colunas+= campo;
                valores+= "'" + criadoresRow.getAsString("nif") + "'";
            } else if (campo.equalsIgnoreCase("expl")) {
                colunas+= campo;
                valores+= "'" + criadoresRow.getAsString("expl") + "'";
            } else {
                colunas+= campo;
                valores+= campo;
            }
        }
        String sql =
                "INSERT INTO planos" +
                " (" + colunas + ")" +
                " SELECT " + valores +
                " FROM planos" +
                " WHERE tipo = 1000 AND todas = 0 AND (" + criadorNifExpls + ")";
        database.query(sql);
        return true;
    }

}
