/*
 * Keeps the time of the last sync per ref (a nif) in the sincronizacoes table of the user's
 * database. put inserts a row or updates an existing one, and only moves the data column forward.
 * get reads that column back. getJSONEfetivos builds a JSON object of each criador's efetivo_data,
 * keyed "nif-expl" and narrowed to the requested explorations. Each method does nothing, or
 * returns an empty value, when user is null.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.ContentValues;
import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class Sincronizacoes {

  private User user;

  public Sincronizacoes(User user) {
    this.user = user;
  }

  /**
   * Grava a data da última sincronização.
   *
   * @param nif  Nif da exploração respetivo à ref.
   * @param data DateTimeLisbon com o horário da atualização.
   */
  public void put(String nif, DateTimeLisbon data) {
    // Uses DateTimeLisbon.instance() as the verification time.
    put(nif, data, DateTimeLisbon.instance());
  }

  public void put(String nif, DateTimeLisbon data, DateTimeLisbon data_verificado) {

    // An empty or null nif, or a missing user, writes nothing.
    if (nif == null || nif.isEmpty() || user == null) {
      return;
    }

    Database database = user.getDatabase();

    Record registo = database.simple("SELECT * FROM sincronizacoes WHERE ref = " + literal(nif));
    if (registo != null && registo.size() > 0) {

      DateTimeLisbon dataCampo = registo.getAsDateTimeLisbon("data");
      ContentValues cv = new ContentValues();

      // The stored date only moves forward: stored 10:00 and given 09:00 keeps 10:00, while given
      // 11:00 writes 11:00.
      if (dataCampo.compareTo(data) < 0) {
        cv.put("data", data.str().dateTime());
      }

      // Unlike data, the verification time is overwritten whenever it holds a date-time, even if
      // it is older.
      if (data_verificado != null && data_verificado.hasDateTime()) {
        cv.put("data_verificado", data_verificado.str().dateTime());
      }

      // Skips the update when neither column changed.
      if (cv.size() > 0) {
        database.update("sincronizacoes", "ref = " + literal(nif), cv);
      }

    } else {

      // In the insert branch, null dates are replaced by DateTimeLisbon.instance(null), so the
      // str() calls below have an object to work on.
      data = data == null ? DateTimeLisbon.instance(null) : data;
      data_verificado = data_verificado == null ? DateTimeLisbon.instance(null) : data_verificado;

      ContentValues cv = new ContentValues();
      cv.put("ref", nif);
      cv.put("data", data.str().dateTime());
      cv.put("data_verificado", data_verificado.str().dateTime());
      database.insert("sincronizacoes", cv);

    }

  }

  /**
   * Obter a data da última sincronização.
   *
   * @param nif Nif da exploração respetiva à ref.
   * @return DateTimeLisbon com a data da última sincronização.
   */
  public DateTimeLisbon get(String nif) {

    if (nif == null || nif.isEmpty() || user == null) {
      // An invalid nif or a missing user gives DateTimeLisbon.instance(null) and no query.
      return DateTimeLisbon.instance(null);
    }

    Database database = user.getDatabase();
    // Reads the data column of the row that simple returns for this ref.
    return database.simple("SELECT * FROM sincronizacoes WHERE ref = " + literal(nif)).getAsDateTimeLisbon("data");

  }

  private static String literal(String value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  public JSONObject getJSONEfetivos(RequestExploracoes requestExploracoes) {

    JSONObject result = new JSONObject();

    if (user == null) {
      return result;
    }

    DatabaseCore database = user.getDatabase();

    // Exploração.
    String where_exploracao = "";
    if (requestExploracoes != null && requestExploracoes.size() > 0) {
      for(RequestExploracao requestExploracao : requestExploracoes.values()) {

        String nif = requestExploracao.getNif();
        String marca = requestExploracao.getMarca();
        // A pair with "todas" in the nif or the marca adds no filter. If every pair is skipped, or
        // none is given, the query reads all criadores.
        if (nif.equalsIgnoreCase("todas") || marca.equalsIgnoreCase("todas")) {
          continue;
        }

        // The marca is matched against the expl column, and the pairs are joined by OR.
        String nif_expl_where = "nif = " + literal(nif) + " AND expl = " + literal(marca);
        if (where_exploracao.isEmpty()) {
          where_exploracao += nif_expl_where;
        } else {
          where_exploracao += " OR " + nif_expl_where;
        }
      }
    }

    Cursor c = database.cursor((where_exploracao.isEmpty() ? "SELECT nif, expl, efetivo_data FROM criadores " : "SELECT nif, expl, efetivo_data FROM criadores WHERE " + where_exploracao + " "));

    if (c != null) {
      for (int i=0; i < c.getCount(); i++) {

        c.moveToPosition(i);

        String nif = c.getString(0);
        String expl = c.getString(1);
        String efetivo_data = c.getString(2);
        // A missing or empty efetivo_data becomes the all-zero date text, so each row carries a
        // value.
        if (efetivo_data == null || efetivo_data.isEmpty()) {
          efetivo_data = "0000-00-00 00:00:00";
        }

        if (nif != null && expl != null) {
          try {
            JSONObject row = new JSONObject();
            row.put("nif", nif);
            row.put("expl", expl);
            row.put("efetivo_data", efetivo_data);

            JSONObject explJSON = new JSONObject();
            explJSON.put(nif + "-" + expl, row);
            // Rows that share a nif and expl end up under one key, and the later row replaces the
            // earlier one.
            result.put(nif + "-" + expl, row);
          } catch (Exception e) {
            // Nothing happens.
          }
        }

      }
      c.close();
    }

    return result;

  }

}
