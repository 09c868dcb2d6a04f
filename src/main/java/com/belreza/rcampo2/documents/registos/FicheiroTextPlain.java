/*
 * Exports the dados rows of one tipo to a semicolon-separated text file in the user's temp
 * directory, filtered by criador, exploracao and either explicit ids or the event date. build
 * derives the file name, recreates the file and assembles the column titles with their row keys in
 * a fixed order. It then queries the rows and writes a header line followed by one line per row.
 * An unusable name yields null, and any failure while writing logs the error, deletes the partial
 * file and also yields null.
 */
package com.belreza.rcampo2.documents.registos;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TiposAccaoManager;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class FicheiroTextPlain {
    private final Context context;
    private final User user;
    private final String criador, exploracao, dataAcontecimento;
    private final int tipo;
    private final List<Integer> dadoIds;

    private final Database database;
    private final boolean comDataAcontecimento;

    public FicheiroTextPlain(Context context, String criador, String exploracao, int tipo, String dataAcontecimento, List<Integer> dadoIds) {
        this.context = context;
        this.criador = criador;
        this.exploracao = exploracao;
        this.tipo = tipo;
        this.dataAcontecimento = dataAcontecimento;
        this.user = User.instance(context);
        // Decided once, this flag controls whether the event date appears in the file name, the
        // column list and the query filter.
        this.comDataAcontecimento = DatetimeUtil.have(dataAcontecimento);
        this.dadoIds = dadoIds;

        this.database = user.getDatabase();
    }

    private String getFilename() {
        // No file is produced without criador and exploracao, or when tipo is zero or below or
        // exactly 1000.
        if (criador == null || exploracao == null || tipo <= 0 || tipo == 1000)
            return null;

        String filename = "";
        // Runs of non-word characters are removed so the parts fit a file name; e.g. criador "A
        // B", exploracao "X-1" and tipo 7 give "AB_X1_7", with "_" and the stripped date appended
        // when a date is present.
        String criador = TextUtil.regexReplaceAll(this.criador, "[^\\w]+", "", "");
        String expl = TextUtil.regexReplaceAll(this.exploracao, "[^\\w]+", "", "");
        String data = TextUtil.regexReplaceAll(this.dataAcontecimento, "[^\\w]+", "", "");

        if (criador != null && !criador.isEmpty()) {
            filename = criador;
        }

        if (expl != null && !expl.isEmpty()) {
            if (!filename.isEmpty())
                filename += "_";

            filename += expl;
        }

        if (!filename.isEmpty())
            filename += "_";

        // tipo is appended unconditionally, so a non-null name is never empty.
        filename += tipo;

        if (comDataAcontecimento) {
            if (!filename.isEmpty())
                filename += "_";

            filename += data;
        }

        return filename;
    }

    /**
     * Builds the row filter as plain SQL text and doubles single quotes in string values; explicit
     * ids take precedence, and the event date is used only when no ids are given.
     */
    private String buildSqlQuery() {
        String where = " tipo = " + tipo + " ";

        if (criador != null && !criador.isEmpty()) {
            where += " AND criador = '" + this.criador.replace("'", "''") + "' ";
        }

        if (exploracao != null && !exploracao.isEmpty()) {
            where += " AND expl = '" + this.exploracao.replace("'", "''") + "' ";
        }

        if (dadoIds != null && dadoIds.size() > 0) {
            where += " AND _id IN (" + ListUtil.implode(",", dadoIds) + ") ";
        } else if (comDataAcontecimento) {
            where += " AND data_acont = '" + String.valueOf(dataAcontecimento).replace("'", "''") + "' ";
        }

        // Rows come out in ascending order of the registration date column.
        return "SELECT * FROM dados WHERE " + where + " ORDER BY data ASC";
    }

    public File build() {
        String filename = getFilename();

        if (filename == null)
            return null;

        FileSystemUtil fileSystemUtil = user.getFileSystemUtil();
        // Called with "txt" on the temp directory before the output file is recreated there.
        fileSystemUtil.deleteFilesOnTempDir("txt");

        File file = FileUtil.deleteAndCreate(fileSystemUtil.getTempDir() + filename + ".txt");

        if (file == null)
            return null;

        BufferedWriter writer = null;

        try {
            if (!file.exists() || !file.isFile())
                return null;

            // When parametros has no title for this tipo, the numeric tipo is used instead; this
            // text fills the tipo column of every row.
            String tipoPT = database.single("SELECT titulo FROM parametros WHERE _id = " + tipo);

            if (tipoPT == null || tipoPT.isEmpty()) {
                tipoPT = String.valueOf(tipo);
            }

            // titulos maps each row key to its column heading, and referencias fixes the column
            // order: criador, expl, tipo, optional data_acont, animal, the action-specific columns
            // added by TiposAccaoManager, then data.
            List<String> referencias = new ArrayList<>();
            Record titulos = new Record();
            titulos.add("criador", context.getString(R.string.criador));
            referencias.add("criador");
            titulos.add("expl", context.getString(R.string.exploracao));
            referencias.add("expl");
            titulos.add("tipo", context.getString(R.string.tipo));
            referencias.add("tipo");

            if (comDataAcontecimento) {
                titulos.add("data_acont", context.getString(R.string.data_acontecimento));
                referencias.add("data_acont");
            }

            titulos.add("animal", context.getString(R.string.animal));
            referencias.add("animal");

            TiposAccaoManager tiposAccaoManager = new TiposAccaoManager(user);
            tiposAccaoManager.getTitulosEReferencias(tipo, titulos, referencias);

            titulos.add("data", context.getString(R.string.data_registo));
            referencias.add("data");

            String sql = buildSqlQuery();
            Records records = user.getDatabase().query(sql);
            String header = "";

            for (String referencia : referencias) {
                // Semicolons inside headings and values become backslashes so they cannot split a
                // column.
                String titulo = titulos.getOpt(referencia).replace(";", "\\");

                if (!header.isEmpty())
                    header += ";";

                header += titulo;
            }

            // The file is opened in append mode just after being recreated, and the header is
            // flushed before any row is written.
            writer = new BufferedWriter(new FileWriter(file, true));

            writer.write(header);
            writer.newLine();
            writer.flush();

            // With no rows, the file still holds the header line.
            if (records != null && records.size() > 0 && referencias.size() > 0) {
                for (Record record : records) {
                    String linha = "";

                    for (String referencia : referencias) {
                        String value;

                        // The tipo column shows the resolved title rather than the stored value.
                        if (referencia.equalsIgnoreCase("tipo"))
                            value = tipoPT;
                        else
                            value = record.getOpt(referencia);

                        String valor = value.replace(";", "\\");

                        if (!linha.isEmpty())
                            linha += ";";

                        linha += valor;
                    }

                    writer.write(linha);
                    writer.newLine();
                    writer.flush();
                }
            }

            writer.close();

        } catch (Exception e) {
            // The writer is closed and the file deleted, so a failed build leaves no partial
            // export and returns null.
            Logger.me(getClass(), "build", e);
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
            FileUtil.delete(file);
            return null;
        }

        return file;
    }
}
