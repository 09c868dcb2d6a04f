/*
 * Sorts the locally pending records (status_sync = 1) into public lists: complete, incomplete, to
 * be reviewed, incomplete contrast and contrast without pregnancy test. Each list holds one row
 * per group of criador, expl, tipo and data_acont. The constructor fills the lists at once through
 * fetchRegistos, and each later call rebuilds them. Types 710 and 750 are decided against the
 * planos table and Sala.momentosFechados, and every other type counts as complete.
 * getSQLRegistosCompletos turns the complete list into a WHERE fragment, and the two description
 * methods render lists as text.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;

import java.util.HashMap;

/**
 * Valida o plano de uma parametrização mediante os registos.
 */
public class SincronizacaoRequest {

  public HashMap<String, String> requestPlano = new HashMap<>();
  public Records registosCompletos = new Records();
  public Records registosIncompletos = new Records();
  public Records registosPorRever = new Records();
  public Records contrastesIncompletos = new Records();

  /**
   * Holds type 710 groups whose momentos are closed and whose plan asks for a pregnancy test, but
   * which have no type 750 row in dados for the same criador, expl and date.
   */
  public Records contrasteSemTestePrenhez = new Records();
  private Database database;

  /**
   * The database must be set before fetchRegistos runs, because that method queries it, so a new
   * instance already has its lists filled.
   */
  public SincronizacaoRequest(Object context) {
    database = Database.instance(context);
    this.fetchRegistos();
  }

  /**
   * Returns true only for a type 710 record with criador, expl and data_acont present, and only
   * when MAX(campo95) over the matching planos rows reads as true. A null or empty record, or any
   * other tipo, gives false.
   */
  public boolean incluirTestePrenhez(Record record) {

    if (record == null || record.size() == 0) {
      return false;
    }

    final String criador = record.getOpt("criador");
    final String expl = record.getOpt("expl");
    final int tipo = record.getAsInt("tipo");
    final String data_acont = record.getOpt("data_acont");

    if (database != null && criador != null && expl != null && tipo == 710 && data_acont != null) {
      return database.optBoolean("SELECT MAX(campo95) FROM planos WHERE criador = " + literal(criador) +
        " AND expl = " + literal(expl) +
        " AND tipo = " + tipo +
          " AND data_acont = " + literal(data_acont));
    }

    return false;
  }

  /**
   * Ignores the record's own tipo and counts type 750 rows in dados with the same criador, expl
   * and data_acont; a count of 1 or more gives true.
   */
  public boolean comTestePrenhez(Record record) {

    if (record == null || record.size() == 0) {
      return false;
    }

    final String criador = record.getOpt("criador");
    final String expl = record.getOpt("expl");
    final String data_acont = record.getOpt("data_acont");

    if (database != null && criador != null && expl != null && data_acont != null) {
      final String preg = "750";
      return database.getInt("SELECT COUNT(*) FROM dados WHERE criador = " + literal(criador) +
        " AND expl = " + literal(expl) + " AND tipo = " + preg + " AND data_acont = " + literal(data_acont)) > 0;
    }

    return false;

  }

  public void fetchRegistos() {
    // All five lists are cleared first, so calling this again does not add duplicates.
    registosCompletos.clear();
    registosIncompletos.clear();
    registosPorRever.clear();
    contrastesIncompletos.clear();
    contrasteSemTestePrenhez.clear();

    // MAX over each group merges its rows, so the group counts as to be reviewed if any of its
    // rows has rever_campos set. Type 710 rows dated after the SQLite DATE() are left out. The
    // LEFT JOIN keeps rows with no parametros entry, and their titulo is null.
    Records registos = database.query("SELECT d.criador, d.expl, d.tipo, d.data_acont, p.titulo, MAX(d.campo95) AS campo95, MAX(d.rever_campos) AS rever_campos " +
      "FROM dados AS d " +
      "LEFT JOIN parametros AS p ON d.tipo = p._id " +
      "WHERE d.status_sync = 1 AND (d.tipo <> 710 OR d.data_acont <= DATE()) GROUP BY d.criador, d.expl, d.tipo, d.data_acont");

    if (registos.size() <= 0) {
      return;
    }

    for (Record registo : registos) {
      final int tipo = registo.getAsInt("tipo");
      // rever_campos is checked before tipo, so a flagged 710 or 750 goes only to registosPorRever
      // and skips the checks below.
      if (registo.getAsBoolean("rever_campos")) {
        registosPorRever.add(registo);
      } else if (tipo == 710) {
        // For 710 with closed momentos, it is complete unless the plan requires a pregnancy test
        // that is absent. For example, if campo95 is true and there are no 750 rows, the record
        // goes to contrasteSemTestePrenhez.
        if (Sala.momentosFechados(database, registo)) {
          if (incluirTestePrenhez(registo)) {
            if (comTestePrenhez(registo)) {
              registosCompletos.add(registo);
            } else {
              contrasteSemTestePrenhez.add(registo);
            }
          } else {
            registosCompletos.add(registo);
          }
        } else {
          // Open momentos put the record in both lists; only contrastesIncompletos feeds
          // getDescricaoContrasteIncompleto.
          registosIncompletos.add(registo);
          contrastesIncompletos.add(registo);
        }
      } else if (tipo == 750) {
        // A 750 record waits on its contrast: if at least one 710 plan exists for the same keys
        // and its momentos are still open, the record is incomplete. With no such plan (count 0),
        // it is complete.
        int totalContrasteFrisia = database.getInt("SELECT COUNT(*) AS total FROM planos WHERE criador = " + literal(registo.getOpt("criador")) + " AND expl = " + literal(registo.getOpt("expl")) + " AND tipo = 710 AND data_acont = " + literal(registo.getOpt("data_acont")));
        if (totalContrasteFrisia > 0 && !Sala.momentosFechados(database, registo.getOpt("criador"), registo.getOpt("expl"), 710, registo.getOpt("data_acont"))) {
          registosIncompletos.add(registo);
        } else {
          registosCompletos.add(registo);
        }
      } else {
        registosCompletos.add(registo);
      }
    }

  }

  /**
   * Returns a fragment that starts with " AND ", to append to an existing WHERE. An empty list
   * gives " AND 1 = 0", which matches no row. A non-empty table name prefixes each column, as in
   * "d.criador".
   */
  public String getSQLRegistosCompletos(String table) {

    if (registosCompletos.size() == 0) {
      return " AND 1 = 0";
    }

    String opt = "";
    String t = table != null && !table.isEmpty() ? table + "." : "";
    for (Record r : registosCompletos) {
      if (!opt.isEmpty()) opt += " OR ";
      // SQL binds AND tighter than OR, so each record's four tests stay together. Two records give
      // " AND (criador = 'a' AND … OR criador = 'b' AND …)".
      opt += t + "criador = " + literal(r.getOpt("criador")) + " AND " + t + "expl = " + literal(r.getOpt("expl")) + " AND " +
        t + "tipo = " + r.getAsInt("tipo") + " AND " + t + "data_acont = " + literal(r.getOpt("data_acont"));
    }
    return " AND (" + opt + ")";
  }

  /**
   * Doubles single quotes inside a quoted SQL literal. String.valueOf turns null into the text
   * null, so a null value becomes 'null'.
   */
  private static String literal(String value) {
    return "'" + String.valueOf(value).replace("'", "''") + "'";
  }

  /**
   * One block per record, made of titulo and date, then criador and expl on a second line, with
   * blocks separated by a blank line. String concatenation renders a null titulo as "null".
   */
  public String getDescricaoRegistosPorRever() {
    int length = registosPorRever.size();
    if (length == 0) {
      return "";
    }
    String descricao = "";
    for (Record registo : registosPorRever) {
      if (!descricao.isEmpty()) descricao += "\n\n";
      descricao += registo.getOpt("titulo") + " " + registo.getOpt("data_acont") + "\n" + registo.getOpt("criador") + " " + registo.getOpt("expl");
    }
    return descricao;
  }

  public String getDescricaoContrasteIncompleto() {
    int length = contrastesIncompletos.size();
    if (length == 0) {
      return "";
    }
    String descricao = "";
    for (Record registo : contrastesIncompletos) {
      if (!descricao.isEmpty()) descricao += "\n\n";
      descricao += registo.getOpt("data_acont") + " " + registo.getOpt("expl");
    }
    return descricao;
  }

}
