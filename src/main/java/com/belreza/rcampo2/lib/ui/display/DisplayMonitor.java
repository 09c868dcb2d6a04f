/*
 * Renders a set of records into an Android TableLayout as text cells, driven by the display
 * parameters inherited from DisplayParametro. getDisplay clears the table, returns on an empty
 * set, then picks a vertical label/value layout for a single record or a horizontal grid with a
 * header row, and finally asks Database to free memory. Both layouts fill in missing titles from
 * the title tables and map each parameter's campo to a record column by turning dots into
 * underscores. They also highlight the search text in value cells and tint rows whose colorify
 * column is true. Parameter records are edited in place while rendering.
 */
package com.belreza.rcampo2.lib.ui.display;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

public class DisplayMonitor extends DisplayParametro {

    private static String displayType = "monitor";
    /**
     * When true, getDisplay uses the vertical layout for a one-record set; otherwise every set
     * gets the horizontal grid.
     */
    private Boolean vertical = false;
    private Context context;

    public DisplayMonitor(Context context, int plano, String campotipo)
    {
        super(context, plano, campotipo, displayType);
        this.context = context;
        // Fallback size that both layout methods write into a parameter's tamanho when it has no
        // usable number.
        setTamanhoDefault(15f);
    }

    /**
     * Draws one row per parameter, holding a title cell and a value cell; the table is cleared
     * first and stays empty unless the set holds exactly one record.
     */
    public void getDisplayVertical (TableLayout table, Records registros, String texto)
    {
        if (table == null) return;
        table.removeAllViews();
        if (registros == null) return;
        if (registros.size() != 1) return;
        Record fila = registros.get(0);

        table.setStretchAllColumns(true);

        for (Record p : getParametros()) {
            TableRow tableRow = new TableRow(context);
            // The trimmed values are written back into the parameter record, so later passes see
            // them already trimmed.
            p.set("campo",p.getOpt("campo").trim());
            p.set("titulo",p.getOpt("titulo").trim());
            // tamanho is rewritten as the text of a float, with getTamanhoDefault() given to
            // StringUtil.toFloat as the fallback.
            String tamanho = ""+ StringUtil.toFloat(p.get("tamanho"), getTamanhoDefault());
            p.set("tamanho",tamanho);

            if (!StringUtil.have(p.get("titulo"))) {
                // For tp1000 fields the key in the 1000 title table is campo without its "tp1000."
                // prefix, so "tp1000.peso" looks up "peso"; other fields use campo as is. Either
                // lookup is skipped when its table is empty.
                if (p.get("campo").contains("tp1000"))
                    if (getParametro1000Titulos().size() > 0)
                        p.set("titulo",getParametro1000Titulos().get(p.get("campo").replace("tp1000.","")));
                if (!p.get("campo").contains("tp1000"))
                    if (getParametroTitulos().size() > 0)
                            p.set("titulo",getParametroTitulos().get(p.get("campo")));
            }

            TextView view = new TextView(context);
            view.setText(p.get("titulo"));
            view.setTypeface(UIUtil.getTypeface(p.get("titulo_estilo")));

            tableRow.addView(view);

            // Record columns use underscores where campo uses dots, so "tp1000.peso" reads column
            // "tp1000_peso"; the underscored form is stored back into the parameter.
            p.set("campo", p.get("campo").replace(".", "_"));

            view = new TextView(context);
            view.setText(fila.get(p.get("campo")));
            view.setTypeface(UIUtil.getTypeface(p.get("estilo")));
            tableRow.addView(view);

            // Only the value cell is highlighted, never the title.
            UIUtil.highlight(texto, view);

            // colorifyField names a boolean column of the record; since every row here reads the
            // same record, either all rows get the table_not_view background or none do.
            if (colorifyField != null)
            {
                if (fila.getAsBoolean(colorifyField))
                {
                    tableRow.setBackgroundColor(context.getResources().getColor(R.color.table_not_view));
                }
            }

            table.addView(tableRow);
        }
    }

    /**
     * Adds a title header row, then one row per record with a cell per parameter; it does nothing
     * when the table is null or the set is empty, and it does not clear the table, which
     * getDisplay does beforehand.
     */
    public void getDisplayHorizontal (TableLayout table, Records registros, String texto)
    {
        if (table != null && registros != null && registros.size() != 0)
        {
            Record valores1000Titulo = getParametro1000Titulos();
            Record valoresTitulo = getParametroTitulos();

            table.setStretchAllColumns(true);

            TableRow tableRow = new TableRow(context);
            boolean novoregisto = false;
            String campo , titulo;

            for (Record p : getParametros()) {
                // "tcampo" is rewritten to "campo" so both spellings resolve to the same column
                // and title key.
                campo = p.getOpt("campo").replace("tcampo","campo");
                titulo = p.getOpt("titulo");

                p.set("tamanho",String.valueOf(p.getAsFloat("tamanho",getTamanhoDefault())));

                if (titulo.isEmpty())
                {
                    String campoAux = campo;

                    // The title key runs from the first underscore on, keeping the underscore:
                    // "tp1000_peso" looks up "_peso". Without an underscore the whole campo is the
                    // key.
                    if (campo.contains("_"))
                        campoAux = campo.substring(campo.indexOf("_"));

                    if (campo.contains("tp1000") && valores1000Titulo != null && valores1000Titulo.size() > 0)
                    {
                        titulo = valores1000Titulo.getOpt(campoAux);
                    }
                    else if (!campo.contains("tp1000") && valoresTitulo != null && valoresTitulo.size() > 0)
                    {
                        titulo = valoresTitulo.getOpt(campoAux);
                    }

                    // Only a title that was found is saved into the parameter; an empty result
                    // leaves the stored titulo unchanged.
                    if (titulo != null && !titulo.isEmpty())
                    {
                        p.set("titulo",titulo);
                    }
                }

                TextView view = new TextView(context);
                view.setText(titulo);
                view.setTypeface(UIUtil.getTypeface(p.getOpt("titulo_estilo")));
                tableRow.addView(view);
            }

            table.addView(tableRow);

            for (Record fila : registros) {

                tableRow = new TableRow(context);

                novoregisto = true;
                String coluna;

                for (Record p : getParametros())
                {
                    // Same mapping as the header, plus dots to underscores, so "tcampo.x" reads
                    // column "campo_x".
                    coluna = fila.getOpt(p.getOpt("campo").replace("tcampo", "campo").replace(".", "_"));

                    // novoregisto stays true only if every cell of the row is empty; with no
                    // parameters it also stays true.
                    novoregisto = novoregisto & coluna.isEmpty();

                    TextView view = new TextView(context);
                    view.setText(coluna);
                    view.setTypeface(UIUtil.getTypeface(p.get("estilo")));
                    tableRow.addView(view);

                    UIUtil.highlight(texto, view);
                }

                // An all-empty row is replaced by a single placeholder cell naming the record's
                // _animal value.
                if (novoregisto) {
                    tableRow.removeAllViews();

                    TextView view = new TextView(context);
                    view.setText("(novo registo "+ fila.getOpt("_animal") +")");
                    tableRow.addView(view);

                    // the single cell spans all parameter columns
                    TableRow.LayoutParams params = (TableRow.LayoutParams) tableRow.getChildAt(0).getLayoutParams();
                    params.span = getParametros().size();
                    tableRow.getChildAt(0).setLayoutParams(params);
                }



                // Tinting is decided per record, so only rows whose colorify column is true get
                // the table_not_view background.
                if (colorifyField != null)
                {
                    if (fila.getAsBoolean(colorifyField))
                    {
                        tableRow.setBackgroundColor(context.getResources().getColor(R.color.table_not_view));
                    }
                }

                table.addView(tableRow);

            }
        }

    }

    public void getDisplay(TableLayout tableLayout, Records registros, String texto)
    {
        if (tableLayout == null) return;

        tableLayout.removeAllViews();

        // Clearing before this check leaves an empty table for an empty set instead of stale rows.
        if (registros == null || registros.size() <= 0) return;


        if (vertical && registros.size() == 1)
        {
            getDisplayVertical (tableLayout, registros, texto);
        }
        else // horizontal
        {
            getDisplayHorizontal (tableLayout, registros, texto);
        }

        // Runs after either layout, but not on the early returns above.
        Database.cleanGarbageInMemory();
    }


}
