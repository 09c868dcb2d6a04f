/*
 * Deletes, for each planned group that has enough local records, those records and the plan rows,
 * then reports the outcome as a localized message. One SQL query groups `planos` by date, creator,
 * `expl` and type, leaving out type 1000. For each group it counts plan rows, matching `dados`
 * rows with status_sync = 0, and `extra` unsynced rows that match no plan animal. The loop then
 * deletes qualifying groups and builds its counters and a warning flag from the query rows. Those
 * feed the message returned to the caller.
 */
package com.belreza.rcampo2.lib.manutencao;

import android.app.Activity;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.FormularioRegistoTemporario;

public class ManutencaoFunctions {

    private Activity activity;
    private Database database;

    public ManutencaoFunctions(Activity activity) {
        this.activity = activity;
        this.database = User.instance(activity).getDatabase();
    }

    public String eliminarSincronizados() {
        // `total_extra` is a correlated subquery: it counts unsynced `dados` rows of the same
        // group whose animal has no row in `planos`. The main LEFT JOIN only counts rows that do
        // match a planned animal.
        String sql = "SELECT p.data_acont, p.criador, p.expl, p.tipo, " +
                " count(distinct p._id) as total_plano, " +
                " count(distinct d._id) as tvTotalDados, " +
                " (SELECT count(distinct _d._id) FROM dados as _d " +
                " LEFT JOIN planos as _p on _p.data_acont = _d.data_acont and _p.tipo = _d.tipo and _p.criador = _d.criador and _p.expl = _d.expl and _p.animal = _d.animal " +
                " WHERE _p._id is null AND p.data_acont = _d.data_acont AND p.tipo = _d.tipo AND p.criador = _d.criador AND p.expl = _d.expl AND _d.status_sync = 0 ) as total_extra " +
                " FROM planos as p " +
                " LEFT JOIN dados AS d ON d.data_acont = p.data_acont AND p.tipo = d.tipo AND p.criador = d.criador AND p.expl = d.expl AND p.animal = d.animal AND d.status_sync = 0" +
                " WHERE p.tipo <> 1000" +
                " GROUP BY p.data_acont, p.criador, p.expl, p.tipo ORDER BY p.data_acont, p.criador, p.expl";
        Records records = database.query(sql);

        // `i` counts groups whose plan rows were deleted. `j` sums the record counts reported by
        // the query for those groups, not the rows the deletes actually removed.
        int i = 0;
        int j = 0;
        boolean b = false;
        boolean existe_dado_plano_incompleto = false;
        String msg = "";
        if (records != null && records.size() > 0) {
            for (Record record : records) {
                String criador = record.get("criador");
                String expl = record.get("expl");
                int tipo = record.getAsInt("tipo");
                String data_acont = record.get("data_acont");
                int tvTotalPlano = record.getAsInt("total_plano");
                int tvTotalDados = record.getAsInt("tvTotalDados");
                int tvTotalDadosExtra = record.getAsInt("total_extra");

                // Rows with a missing key field or type 0 are ignored entirely. They neither set
                // the warning flag nor get deleted.
                if (criador == null || criador.isEmpty() || expl == null || expl.isEmpty() || tipo == 0 || data_acont == null || data_acont.isEmpty()) {
                    continue;
                }

                // Once any group reports extra rows, the flag stays true. The check runs before
                // the count test below, so groups that are then skipped still raise the warning.
                if (!existe_dado_plano_incompleto) {
                    if (tvTotalDadosExtra > 0) {
                        existe_dado_plano_incompleto = true;
                    } else {
                        existe_dado_plano_incompleto = false;
                    }
                }

                // A group is deleted only when matched records are at least as many as plan rows.
                // With 5 plan rows and 3 matched records it is skipped; with 5 and 5 it goes
                // ahead.
                if (tvTotalPlano < 0 || tvTotalPlano > tvTotalDados) {
                    continue;
                }

                // Text values are quoted with sqlEscapeString. `tipo` is an int and goes in as a
                // number.
                String where = "criador = " + DatabaseUtils.sqlEscapeString(criador) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl) + " AND tipo = " + tipo + " AND data_acont = " + DatabaseUtils.sqlEscapeString(data_acont);
                // Any non-negative return lets the next steps run, including a delete that removed
                // zero rows.
                b = database.delete("dados", where + " AND status_sync = 0") >= 0;
                if (b) {
                    FormularioRegistoTemporario.apagar(database, criador, expl, tipo, data_acont);
                    j += tvTotalDados + tvTotalDadosExtra;
                    b = database.delete("planos", where) >= 0;
                    if (b) {
                        i++;
                    }
                }
            }

            if (j > 0) {
                // With i = 2 and j = 10, the formatted string receives 2 plans and 10 records.
                msg = activity.getString(R.string.foram_eliminados_total_plano_e_um_total_de_registos, i, j) + "\n";
            }
        }

        if (existe_dado_plano_incompleto) {
            msg += activity.getString(R.string.existem_registos_em_plano_que_nao_foram_planeados) + "\n";
        }

        // The not-found line is appended when nothing was counted, even if the incomplete-plan
        // warning was also added.
        if (i == 0 && j == 0) {
            msg += activity.getString(R.string.nao_foram_encontrados_plano_com_todos_os_registos);
        }

        return msg;
    }

}
