package com.belreza.rcampo2.hardware.printers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.printers.util.Documents;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico.taloes.CUAServicosTalao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalao;
import com.belreza.rcampo2.lib.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The talões of one group of records (criador, exploração, tipo and data), listed for the user to
 * pick and printed one by one: InseminacaoArtificialTalao for the insemination types (730, 731,
 * 732) and CUAServicosTalao for CUA services (900).
 */
public class Taloes extends Documents {

    /**
     * numeroTalao, when given, keeps only the records with that talão number (campo100 for
     * inseminations, campo80 for services).
     */
    public static Documents instance(Activity activity, String criador, String expl, int tipo, String data, String numeroTalao) {
        return new Taloes(activity, criador, expl, tipo, data, numeroTalao);
    }

    /**
     * Resumes printing talões after PrinterJob asked to turn Bluetooth on (request 9000) or to
     * choose a printer (9001, whose address becomes the app's printer; printing resumes once it
     * connects). Returns false when the print is abandoned and the talões should be dropped.
     */
    public static boolean retomar(Activity activity, final Documents taloes, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || taloes == null) return false;
        if (requestCode == 9001) {
            if (data != null && data.hasExtra("address")) new Impressora(activity).setBluetoothDevice(data.getStringExtra("address"));
            new PrinterJob(activity).connect(new PrinterJob.OnConnectListener() {
                @Override
                public void connected(PrinterManager printerManager) {
                    taloes.resume();
                }

                @Override
                public void onError() {
                }
            });
        } else {
            taloes.resume();
        }
        return true;
    }

    private Taloes(Activity activity, String criador, String expl, int tipo, String data, String numeroTalao) {
        super(activity, criador, expl, tipo, data, numeroTalao, new Listener());
        setTitle(R.string.taloes);
    }

    /**
     * Rows of the group as list options: "id" is the dados _id, "text" the talão, "subtext" the
     * animal and "subtext2" the date of the record; doc_id is kept for the SellaVia check. The date
     * is left out when empty or 0000-00-00, as when the group is deleted; dadoIds, when set, keeps
     * only those records.
     */
    @Override
    public Records fetch() {
        List<String> args = new ArrayList<>();
        String sql = "SELECT d._id AS id, d.tipo, d.animal, d.doc_id, d.data,"
                + " CASE WHEN d.tipo = 900 THEN d.campo80 ELSE d.campo100 END AS talao,"
                + " MAX(tp.campo1) AS sia, MAX(tp.campo20) AS nick"
                + " FROM dados AS d"
                + " LEFT JOIN planos AS tp ON d.criador = tp.criador AND d.expl = tp.expl AND tp.tipo = 1000 AND d.animal = tp.animal"
                + " WHERE d.criador = ? AND d.expl = ? AND d.tipo = ?";
        args.add(criador);
        args.add(exploracao);
        args.add(String.valueOf(tipo));
        if (dataAcontecimento != null && !dataAcontecimento.isEmpty() && !dataAcontecimento.equalsIgnoreCase("0000-00-00")) {
            sql += " AND d.data_acont = ?";
            args.add(dataAcontecimento);
        }
        if (numeroTalao != null && !numeroTalao.isEmpty()) {
            sql += " AND (CASE WHEN d.tipo = 900 THEN d.campo80 ELSE d.campo100 END) = ?";
            args.add(numeroTalao);
        }
        if (dadoIds != null && !dadoIds.isEmpty()) {
            sql += " AND d._id IN (" + String.join(",", Collections.nCopies(dadoIds.size(), "?")) + ")";
            args.addAll(dadoIds);
        }
        sql += " GROUP BY d._id ORDER BY d.data, d._id";

        Records records = new Records();
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                Record record = Database.toRecord(cursor);

                String animal = record.hasValue("sia") ? record.getOpt("sia") : record.getOpt("animal");
                if (record.hasValue("nick")) {
                    animal += (animal.isEmpty() ? "" : " / ") + record.getOpt("nick");
                }
                record.set("text", (activity.getString(R.string.talao) + " " + record.getOpt("talao")).trim());
                record.set("subtext", animal);
                record.set("subtext2", record.getOpt("data"));
                records.add(record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * Builds the talão of each picked record. A talão with nothing to print (no semen and no
     * services) gives null, which ends the run with "could not get the document".
     */
    private static class Listener implements PrinterJobListener {

        @Override
        public PrinterJob onCreateDocument(Documents documents, Record document) {
            int tipo = document.getAsInt("tipo");
            if (ListUtil.in(tipo, Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS)) {
                InseminacaoArtificialTalao talao = new InseminacaoArtificialTalao(documents.activity, document.get("id"));
                return talao.hasArtigos() ? talao : null;
            } else if (tipo == 900) {
                CUAServicosTalao talao = new CUAServicosTalao(documents.activity, document.get("id"));
                return talao.hasServicos() ? talao : null;
            }
            return null;
        }

        @Override
        public String getTitle(Documents documents, Record selected, int index, int count) {
            return documents.activity.getString(R.string.talao);
        }

        @Override
        public String getMessage(Documents documents, Record selected, int index, int count) {
            return documents.activity.getString(R.string.imprimir_talao_de, selected.getOpt("text"), index, count);
        }
    }
}
