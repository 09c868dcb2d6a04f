/*
 * Sizes and formats table columns for PDF output from the inherited display parameters.
 * setTamanhoDefault takes the total available width, restores each parameter's saved tamanho and
 * spreads that width over fixed and variable columns, keeping the pre-scaled size under
 * tamanho_original. setTableCellWidths separately derives per-column widths from the measured text
 * of a record set, and getTableCellWidth serves them. Text is measured with the Paint of a freshly
 * created TextView. getDisplay turns one record into parameter copies carrying the cell value,
 * while getStyle and drawBorders read the first and second ';' segments of a style string.
 */
package com.belreza.rcampo2.lib.ui.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.StringUtil;

import java.util.ArrayList;

public class DisplayPDF extends DisplayParametro {

    private static String displayType = "pdf";
    /**
     * Total width from the last accepted setTamanhoDefault call.
     */
    private float maxWidth;
    /**
     * Per-column widths from setTableCellWidths; while null, getTableCellWidth returns the default
     * size.
     */
    private float[] tableCellWidth = null;
    private Context context;

    /**
     * setTamanhoDefault runs last because it reads and rewrites the sizes in the parameter
     * records; here its argument is the total width.
     */
    public DisplayPDF(Context context, int plano, String campotipo, float tamanhoDefault)
    {
        super(context, plano, campotipo, displayType);
        this.context = context;
        getParametros();
        setTamanhoDefault(tamanhoDefault);
    }

    /**
     * Same as the other constructor, except that setMaxColumns is called before the parameters are
     * read and resized.
     */
    public DisplayPDF(Context context, int plano, String campotipo, float tamanhoDefault, Integer maxColumns) {
        super(context, plano, campotipo, displayType);
        this.context = context;
        setMaxColumns(maxColumns);
        getParametros();
        setTamanhoDefault(tamanhoDefault);
    }

    /**
     * Takes each column's widest measured value over all rows, then shares the gap to maxWidth
     * equally among the columns, so the widths add up to maxWidth. Titles are not measured here.
     */
    public void setTableCellWidths(Records records, int defaultSizeText, float maxWidth)
    {
        Records parameters = getParametros();
        float[] tableCellMaxWidth = new float[parameters!=null ? parameters.size() : 0];
        tableCellWidth = new float[parameters!=null ? parameters.size() : 0];
        // With no records every maximum stays 0, so each column ends up with maxWidth divided by
        // the column count.
        for(int rowIndex = 0; rowIndex < (records!=null ? records.size() : 0); rowIndex++)
        {
            Record row = records.get(rowIndex);
            for (int cellIndex = 0 ; cellIndex < parameters.size(); cellIndex++)
            {
                Record parametro = parameters.get(cellIndex);
                String valorCelula = row.getOpt(parametro.getOpt("campo").replace(".","_"));
                float celWidth = getStringWidth(valorCelula, defaultSizeText);
                if(cellIndex < tableCellMaxWidth.length && celWidth > 0)
                    tableCellMaxWidth[cellIndex] = Math.max(tableCellMaxWidth[cellIndex], celWidth);
            }
        }
        float totalWidthCell = 0f;
        int colCount = 0;
        for (Float width : tableCellMaxWidth)
        {
            totalWidthCell+=width;
            colCount++;
        }
        float difWidth = 0f;
        // Example: maxima 20 and 30 with maxWidth 70 give 10 extra each, making 30 and 40; with
        // maxWidth 40 each loses 5, making 15 and 25.
        if(totalWidthCell < maxWidth)
        {
            difWidth = (maxWidth - totalWidthCell) / colCount;
        }else if(totalWidthCell - maxWidth > 0)
        {
            difWidth = ((totalWidthCell - maxWidth) / colCount)*-1;
        }
        for(int cellIndex = 0 ; cellIndex < tableCellMaxWidth.length; cellIndex++)
        {
            tableCellWidth[cellIndex] = tableCellMaxWidth[cellIndex] + difWidth;
        }
    }

    public Float getTableCellWidth(int index)
    {
        // Falls back to the default size when widths were never computed or the index is past the
        // last column.
        if(tableCellWidth != null && tableCellWidth.length > index)
            return tableCellWidth[index];
        return getTamanhoDefault();
    }

    @Override
    public void setTamanhoDefault(float tamanhoDefault) {
        if(tamanhoDefault <= 0) return;

        maxWidth = tamanhoDefault;
        parametrosDisplay = getParametros();

        //resetar o tamanho original
        for(Record parametro: parametrosDisplay)
        {
            // Restoring stops at the first parameter without tamanho_original, which on the first
            // call is the first parameter; every pass through the sizing code below sets that key
            // on each parameter.
            if(!parametro.hasKey("tamanho_original")) break;
            parametro.set("tamanho", parametro.get("tamanho_original"));
        }

        int totalSize = parametrosDisplay.size();
        float sizeReferencia = 0f;
        float sizeFixo = 0f;

        int countVariavel = 0;
        int countFixo = 0;

        // A tamanho above zero marks a fixed column; a missing or non-positive one marks a
        // variable column.
        for (Record parametro : parametrosDisplay) {
            Float sizeParametro = parametro.getAsFloat("tamanho");
            if (sizeParametro == null || sizeParametro.compareTo(0f) <= 0) {
                countVariavel++;
                continue;
            }

            countFixo++;
            sizeFixo += sizeParametro;
        }


        // Each variable column's equal share of the width left after the fixed ones (totalSize -
        // countFixo is countVariavel); it stays 0 with no variable columns or no width left.
        if (countVariavel > 0 && maxWidth - sizeFixo > 0) {
            sizeReferencia = (maxWidth - sizeFixo) / (totalSize - countFixo);
        }

        // Example: width 100, fixed 30 and 50, one variable column, default 25: the share is 20,
        // so the variable column gets 25 and the fixed ones scale by 75/80 to 28.125 and 46.875,
        // summing to 100.
        if (this.tamanhoDefault > sizeReferencia) {
            float sobra = (maxWidth - (this.tamanhoDefault * countVariavel));
            for (Record parametro : parametrosDisplay) {
                Float sizeParametro = parametro.getAsFloat("tamanho");
                if (sizeParametro == null || sizeParametro.compareTo(0f) <= 0) {
                    parametro.set("tamanho", String.valueOf(this.tamanhoDefault));
                    parametro.set("tamanho_original", "");
                } else {
                    Float newSize = (sizeParametro * sobra) / sizeFixo;
                    parametro.set("tamanho_original", String.valueOf(sizeParametro));
                    parametro.set("tamanho", String.valueOf(newSize));
                }
            }
        }else
        {
            // Example: width 100, fixed 30, two variable columns, default 10: the share is 35, so
            // the default becomes 35, the variable columns get 35 and the fixed one keeps 30.
            this.tamanhoDefault = sizeReferencia;
            for (Record parametro : parametrosDisplay)
            {
                Float sizeParametro = parametro.getAsFloat("tamanho");
                if (sizeParametro == null || sizeParametro.compareTo(0f) <= 0) {
                    parametro.set("tamanho", String.valueOf(sizeReferencia));
                    parametro.set("tamanho_original", "");
                } else {
                    parametro.set("tamanho_original", String.valueOf(sizeParametro));
                }

            }
        }

    }

    /**
     * Returns an empty set when Database.have rejects the record; otherwise it returns one copy of
     * each parameter with an added "valor" key.
     */
    public Records getDisplay (Record registro)
    {
        Records registros = new Records();

        if (!Database.have(registro))
            return registros;

        Record linha;

        for (Record p : getParametros()) {
            linha = new Record(); //clonando p
            for (String key : p.getColumns())
                linha.add(key, p.get(key));
                // Despite its indentation this runs once per parameter, after the key-copy loop,
                // reading the column named by campo with dots turned into underscores.
                linha.add("valor", StringUtil.trim(registro.get(p.get("campo").replace(".", "_")), "--"));
            registros.add(linha);
        }

        return registros;
    }

    /**
     * Returns {height, width} of the text's bounding box at the given text size, both scaled by
     * the same factor; null is measured as an empty string.
     */
    public float[] getStringMeasures(String string, float defaultSize)
    {
        if(string == null)
            string = "";

        TextView textView = new TextView(context);
        Paint paint = textView.getPaint();

        paint.setTextSize(defaultSize);
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length() , bounds);

        float height = (float)bounds.height() * 0.9895833f;
        float width= (float)bounds.width() * 0.9895833f;
        float[] sizes = new float[2];
        sizes[0] = height;
        sizes[1] = width;
        return  sizes;
    }

    public float getStringHeight(String string, int defaultSize)
    {
        float[] measures = getStringMeasures(string, defaultSize);
        return measures[0];
    }

    public float getStringWidth(String string, int defaultSize)
    {
        float[] measures = getStringMeasures(string, defaultSize);
        return measures[1];
    }

    /**
     * Widest measured title among the parameters, or 0 for an empty list.
     */
    public float getHeadersMaxWidth(Records parameters, int defaultSize)
    {
        float maxWidth = 0f;
        for(Record param : parameters)
        {
            float paramSize = getStringWidth(param.getOpt("titulo"), defaultSize);
            maxWidth = Math.max(maxWidth, paramSize);
        }

        return  maxWidth;
    }

    public Typeface getTypeface(Record registro, String estilo)
    {
        return getTypeface(registro.get(estilo));
    }

    public Typeface getTypeface(String estilo)
    {
        // getStyle yields only "B" or "N", so "B" selects bold and everything else the default
        // face.
        estilo = getStyle(estilo);
        switch (estilo)
        {
            case "B": return Typeface.DEFAULT_BOLD;
            default: return Typeface.DEFAULT;
        }
    }

    public String getStyle(String estilo)
    {
        // Example: "b;2T" becomes "B;2T", then "B", which is returned; null or any other first
        // segment gives "N".
        if(estilo != null)
        {
            estilo = estilo.toUpperCase();
            if(estilo.contains(";"))
            {
                estilo = StringUtil.split(estilo, ";").get(0);
            }
            switch (estilo)
            {
                case "B":  case "N": return estilo;
            }
        }

        return "N";
    }

    /**
     * Desenha bordas em algum objeto surfaceDesenho
     */
    public void drawBorders(Canvas surfaceDesenho, float x1, float y1, float x2, float y2, String borderConfig)
    {
        // Only the second ';' segment is read; tokens like "2T" or "L" each draw one side, so
        // "B;2T1L" draws the top with width 2 and the left with width 1.
        if(surfaceDesenho == null || TextUtils.isEmpty(borderConfig)) return;

        StringUtil.Splitter split = new StringUtil.Splitter(borderConfig, ";");
        if(split.size() < 2)
            return;

        ArrayList<String> definitions = StringUtil.stringMatcher(split.get(1), "\\d+[TRBL]|[TRBL]");
        if(definitions.isEmpty())
            return;

        Paint paint = new Paint();
        for (String definition : definitions)
        {
            Float size = StringUtil.getNumbersAsFloat(definition);
            String pos = StringUtil.getLetters(definition);
            // A token without digits draws with stroke width 0.
            paint.setStrokeWidth(size!=null ? size : 0f );
            switch (pos)
            {
                // T draws along y2 and B along y1, so the caller's y2 marks the edge treated as
                // the top.
                case "T": surfaceDesenho.drawLine(x1, y2, x2, y2, paint); break;
                case "R": surfaceDesenho.drawLine(x2, y1, x2, y2, paint); break;
                case "B": surfaceDesenho.drawLine(x1, y1, x2, y1, paint); break;
                case "L": surfaceDesenho.drawLine(x1, y1, x1, y2, paint); break;
            }
        }
    }

}
