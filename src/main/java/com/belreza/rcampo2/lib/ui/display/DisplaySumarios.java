/*
 * Holds the summary rows configured for one display type and reference, loaded lazily from
 * parametros_display_sumario in ordem sequence, each given its fields from
 * parametros_display_sumario_campo. Callers feed each data record to load, which passes it to
 * every summary, and setMeasures copies layout geometry onto every summary field that matches a
 * reference. Every public method goes through getSumarios, so the first call to any of them runs
 * the queries.
 */
package com.belreza.rcampo2.lib.ui.display;

import android.content.Context;

import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;

import java.util.ArrayList;
import java.util.List;

public class DisplaySumarios {
    private Context context;
    private int tipo;
    private String reference;
    private List<DisplaySumario> sumarios;
    private Database database;
    private boolean terminado = false;

    public DisplaySumarios(Context context, int tipo, String reference) {
        this.context = context;
        this.tipo = tipo;
        this.reference = reference;

        this.database = Shared.with(context).getDatabase();
    }

    private List<DisplaySumario> getSumarios() {
        // The list is built once and cached, even when empty, so later calls do not query again.
        if (this.sumarios == null) {
            this.sumarios = new ArrayList<>();
            String query = "SELECT * FROM parametros_display_sumario WHERE id_param = " + this.tipo + " AND ref = '" + this.reference + "' ORDER BY ordem";

            Records records = this.database.query(query);
            if (records.have()) {
                for (Record rec: records) {
                    String titulo = rec.getOpt("titulo");
                    String funcao = rec.getOpt("funcao");
                    String condicao = rec.getOpt("condicao");

                    int id_sumario = rec.getAsInt("id");

                    DisplaySumario sumario = new DisplaySumario(titulo, funcao, condicao);


                    Records records_campos = this.database.query("SELECT * FROM parametros_display_sumario_campo WHERE id_sumario = " + id_sumario);
                    if (records_campos != null && records_campos.size() > 0) {
                        for (Record rec_campo : records_campos) {
                            String campo = rec_campo.getOpt("campo");
                            // Each configured field name is handed to the summary; the summary's
                            // own isValid then decides whether it is kept.
                            sumario.set(campo);
                        }
                    }

                    if (sumario.isValid())
                        this.sumarios.add(sumario);
                }
            }
        }

        return this.sumarios;
    }

    public boolean have() {
        return this.getSumarios().size() > 0;
    }

    public boolean isEmpty() {
        return this.getSumarios().size() == 0;
    }

    public int size() {
        return this.getSumarios().size();
    }

    public void load(Record record) {
        // Does nothing once terminado is set or when no summaries are configured.
        if (this.terminado || this.size() == 0) return;

        for (DisplaySumario sumario: this.getSumarios()) {
            sumario.load(record);
        }
    }

    public DisplaySumario get(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && this.size() > position ? this.getSumarios().get(position):null;
    }

    public void setMeasures(String campoReferencia, Float x, Float y, Float width, Float height, String fontStyle) {

        if (this.isEmpty()) return;

        for(DisplaySumario sumario: this.getSumarios()) {
            for(DisplaySumarioCampo campo: sumario.getCampos()) {
                // The same field reference can appear in several summaries, and every match
                // receives the same geometry and font style.
                if (campo.is(campoReferencia)) {
                    campo.setX(x);
                    campo.setY(y);
                    campo.setWidth(width);
                    campo.setHeight(height);
                    campo.setFontStyle(fontStyle);
                }
            }
        }
    }
}
