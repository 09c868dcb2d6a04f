/*
 * Builds the column layout for a list screen identified by display type, numeric id and reference.
 * Column settings are read once from parametros_display_user, or taken from built-in defaults for
 * the "planos" and "efetivo" references, and cached in parametrosDisplay. setDimensions measures
 * text to give each cached column a pixel width and row height, getOrdemHorizontal and
 * getOrdemVertical return the columns sorted by position, and buildQuery fills the {SQL_FIELDS}
 * and {SQL_ORDER} placeholders of a caller's SQL template from those orders. The sizing, ordering
 * and query methods share that one cached list, so widths set by setDimensions show up on the
 * objects the ordering methods return.
 */
package com.belreza.rcampo2.lib.ui.display2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class ParametrosDisplay {
    private String query;
    private final String displayTipo;
    private final String referencia;
    private final int tipo;
    private final Context context;
    private final Database database;
    /**
     * Lazily filled cache shared by the methods below; null until the first getParametrosDisplay
     * call.
     */
    public List<ParametroDisplay> parametrosDisplay;
    /**
     * Sum of the measured column widths before any leftover space is handed out.
     */
    private float totalWidth;

    public ParametrosDisplay(Context context, String tipoDisplay, String referencia, int tipo) {
        this.context = context;
        this.displayTipo = tipoDisplay;
        this.referencia = referencia;
        this.tipo = tipo;
        this.database = User.instance(context).getDatabase();
    }

    public float displayMaxWidth() {
        // Full screen width in pixels, used as the default space to fill.
        return this.context.getResources().getDisplayMetrics().widthPixels;
    }

    public ParametrosDisplay setDimensions(Records records) {
        return setDimensions(records, this.displayMaxWidth(),
                android.R.style.TextAppearance_DeviceDefault_Medium
        );
    }

    public ParametrosDisplay setDimensions(Records records, int textAppearance) {
        return setDimensions(records, this.displayMaxWidth(), textAppearance);
    }

    public ParametrosDisplay setDimensions(Records records, float dispW, int textAppearance) {
        this.parametrosDisplay = getParametrosDisplay();
        // With no columns there is nothing to measure, and the widths stay untouched.
        if (this.parametrosDisplay == null || this.parametrosDisplay.size() <= 0) return this;

        float width = 0;
        TextView textView = new TextView(this.context);
        textView.setTextAppearance(this.context, textAppearance);

        Paint p = new Paint();
        // The Paint takes the TextView's resolved text size, so measureText below returns pixel
        // widths for this text appearance.
        p.setTextSize(textView.getTextSize());

        int[] attrs = new int[]{android.R.attr.textSize};
        TypedArray a = this.context.obtainStyledAttributes(textAppearance, attrs);
        String textSizeAttr = a.getString(0);
        a.recycle();

        // The raw attribute text is parsed only for the row height: a value such as "18sp" gives
        // 18, and the height becomes 20 sp converted to pixels, adding a 2 sp margin.
        float textSize = TextUtil.toFloat(textSizeAttr!=null ? textSizeAttr.replace("sp",""):null );
        float height = UIUtil.convertSpToPixels(this.context, (textSize + 2));

        // Each column is as wide as its longest text (title or value), capped at 290
        for (int i = 0; i < this.parametrosDisplay.size(); i++) {
            ParametroDisplay parametroDisplay = this.parametrosDisplay.get(i);
            String str = parametroDisplay.getTitulo();

            if (records != null && records.size() > 0) {
                for (Record record : records) {
                    String invoice = record.getOpt(parametroDisplay.getAlias()).trim();
                    // Ties go to the later string, so a value exactly as long as the title
                    // replaces it. Example: title "Nome" with values "Ana" and "Maria" measures
                    // "Maria".
                    if (str.length() <= invoice.length()) str = invoice;
                }
            }

            float iWidth = p.measureText(str, 0, str.length());
            // The cap is in pixels, the unit that measureText returns.
            iWidth = Math.min(iWidth, 290);

            width += iWidth;

            parametroDisplay.setWidth(iWidth);
            parametroDisplay.setHeight(height);
        }

        // Leftover screen width goes to the first column alone, or is split among all columns after the first
        if (width < dispW && !this.referencia.equalsIgnoreCase("monitor")) {
            float widthNormal = dispW - width;
            if (this.parametrosDisplay.size() == 1) {
                this.parametrosDisplay.get(0).setWidth(
                        this.parametrosDisplay.get(0).getWidth() + widthNormal
                );
            } else {
                for (int i = 1; i < this.parametrosDisplay.size() ; i++) {
                    this.parametrosDisplay.get(i).setWidth(
                            this.parametrosDisplay.get(i).getWidth() + (widthNormal / (this.parametrosDisplay.size() - 1))
                    );
                }
            }
        }

        // Stores the measured sum (780 in the example above), not the widened total.
        this.totalWidth = width;
        return this;
    }

    public List<ParametroDisplay> getParametrosDisplay() {
        // Returns the cached list even when it is empty, so only the first call runs the query.
        if (this.parametrosDisplay != null) {
            return this.parametrosDisplay;
        }

        this.parametrosDisplay = new ArrayList<>();
        // n_campo strips the "tcampo" or "tp1000.campo" prefix and adds 0 to get a number, so
        // "tp1000.campo13" sorts as 13 after ordem, which puts campo2 before campo13 where text
        // order would not.
        Records paramRecord = this.database.query(
            "SELECT *, REPLACE(REPLACE(campo, 'tcampo', ''), 'tp1000.campo', '')+0 AS n_campo FROM parametros_display_user " +
            "WHERE tipo_val = '" + this.displayTipo + "' AND " +
            "id_param = '" + this.tipo + "' AND " +
            "ref = '" + this.referencia + "' " +
            "ORDER BY id_param, tipo_val, ref, ordem, n_campo"
        );

        if (paramRecord != null && paramRecord.size()> 0 ) {
            for (Record record : paramRecord) {
                String campo = record.getOpt("campo");
                // Rows without a field name are skipped, since such a column cannot form a select
                // item.
                if (campo == null || campo.isEmpty()) continue;

                ParametroDisplay param = new ParametroDisplay(record);
                this.parametrosDisplay.add(param);
            }
        }

        // Default columns when nothing is configured for this reference
        if (this.parametrosDisplay.size() == 0) {
            // Any other reference ends up with no columns.
            switch (this.referencia) {
                case "planos":
                    ParametroDisplay alojamento = new ParametroDisplay("tp1000.campo13");
                    // Only these defaults set vertical orders, so buildQuery sorts "planos" by the
                    // numeric value of tp1000.campo13 and then by animal.
                    alojamento.setWidth(22F)
                            .setTipoDado("int")
                            .setTitulo(this.context.getString(R.string.n_casa))
                            .setTituloEstilo("B")
                            .setOrdemHorizontal(0)
                            .setOrdemVertical(0);
                    this.parametrosDisplay.add(alojamento);

                    ParametroDisplay animal = new ParametroDisplay("tp1000.animal");
                    animal.setWidth(55F)
                        .setTitulo(this.context.getString(R.string.animal))
                        .setTituloEstilo("B")
                        .setOrdemHorizontal(1)
                        .setOrdemVertical(1);
                    this.parametrosDisplay.add(animal);

                    break;

                case "efetivo":
                    // The "efetivo" columns set no orders: all share horizontal order 0, which
                    // keeps this listing sequence, none adds an ORDER BY term, and their widths
                    // stay 0 until setDimensions runs.
                    ParametroDisplay SIA = new ParametroDisplay("tp1000.campo1");
                    SIA.setTitulo(User.instance(this.context).getString(this.context, R.string.sia))
                            .setTipoDado("text");
                    this.parametrosDisplay.add(SIA);

                    ParametroDisplay sexo = new ParametroDisplay("tp1000.campo7");
                    sexo.setTitulo(this.context.getString(R.string.sexo))
                            .setTipoDado("text");
                    this.parametrosDisplay.add(sexo);

                    ParametroDisplay dtNasc = new ParametroDisplay("tp1000.campo5");
                    dtNasc.setTitulo(this.context.getString(R.string.dt_nasc))
                            .setTipoDado("date");
                    this.parametrosDisplay.add(dtNasc);

                    ParametroDisplay LG = new ParametroDisplay("tp1000.campo3");
                    LG.setTitulo(this.context.getString(R.string.lg))
                            .setTipoDado("text");
                    this.parametrosDisplay.add(LG);

                    ParametroDisplay nNascNaCasa = new ParametroDisplay("tp1000.campo13");
                    nNascNaCasa.setTitulo(this.context.getString(R.string.n_nasc_casa))
                            .setTipoDado("int");
                    this.parametrosDisplay.add(nNascNaCasa);

                    ParametroDisplay nome = new ParametroDisplay("tp1000.campo4");
                    nome.setTitulo(this.context.getString(R.string.nome))
                            .setTipoDado("text");
                    this.parametrosDisplay.add(nome);

                    ParametroDisplay chip = new ParametroDisplay("tp1000.campo2");
                    chip.setTitulo(this.context.getString(R.string.chip))
                            .setTipoDado("text");
                    this.parametrosDisplay.add(chip);

                    break;
            }
        }

        return this.parametrosDisplay;
    }

    /**
     * Each column is inserted right before the first entry whose order is greater than its own. If
     * no entry qualifies, the column is appended at the end. For example
     * orders 0 and 1 give [0, 1].
     */
    public List<ParametroDisplay> getOrdemHorizontal() {
        this.parametrosDisplay = this.getParametrosDisplay();
        List<ParametroDisplay> ordemHorizontal = new ArrayList<>();

        // Columns with equal orders keep their loading sequence, because a column is only placed
        // before a strictly greater order. Example: orders 2, 0, 2, 1 build [2], then [0, 2], then
        // [0, 2, 2], then [0, 1, 2, 2].
        if (ListUtil.have(this.parametrosDisplay)) {
            for (ParametroDisplay parametroDisplay : this.parametrosDisplay) {
                boolean placed = false;
                if (!ordemHorizontal.isEmpty()) {
                    for (int i = 0; i < ordemHorizontal.size() ; i++) {
                        if (ordemHorizontal.get(i).getOrdemHorizontal() > parametroDisplay.getOrdemHorizontal()) {
                            ordemHorizontal.add(i, parametroDisplay);
                            placed = true;
                            break;
                        }
                    }
                }

                if (!placed) {
                    ordemHorizontal.add(parametroDisplay);
                }
            }
        }

        return ordemHorizontal;
    }

    public List<ParametroDisplay> getOrdemVertical() {
        this.parametrosDisplay = this.getParametrosDisplay();
        List<ParametroDisplay> ordemVertical = new ArrayList<>();

        if (ListUtil.have(this.parametrosDisplay)) {
            for (ParametroDisplay param: this.parametrosDisplay) {
                // Columns without a vertical order are left out entirely, so this list can be
                // shorter than the column list.
                if (!param.hasOrdemVertical()) continue;

                boolean placed = false;
                if (!ordemVertical.isEmpty()) {
                    for (int i = 0; i < ordemVertical.size() ; i++) {
                        // The same insertion as in getOrdemHorizontal, using the boxed vertical
                        // order, which is non-null here because of the check above.
                        if (ordemVertical.get(i).getOrdemVertical() > (param.getOrdemVertical())) {
                            ordemVertical.add(i, param);
                            placed = true;
                            break;
                        }
                    }
                }

                if (!placed) {
                    ordemVertical.add(param);
                }
            }
        }

        return ordemVertical;
    }

    public String buildQuery(String query) {
        return this.buildQuery(query, null);
    }

    public String buildQuery(String query, String ordemVertical) {
        // Both lists are computed first, so even an empty template triggers loading the columns.
        List<ParametroDisplay> ordemHorizontal = this.getOrdemHorizontal();
        List<ParametroDisplay> ordemVerticalParametrosDisplay = this.getOrdemVertical();

        if (query == null || query.isEmpty()) {
            // A null or empty template is stored and returned unchanged.
            this.query = query;
            return query;
        }

        if (query.contains("{SQL_FIELDS}") && ListUtil.have(ordemHorizontal)) {
            String campos = "";

            for (ParametroDisplay param : ordemHorizontal) {
                // The "__position" pseudo-column, in any case, and columns without a field never
                // reach the select list.
                if (!param.isValid() || param.isCampo("__position")) continue;

                if (TextUtil.have(campos)) campos += ", ";
                campos += param.getCampoWithAlias();
            }

            // String.replace substitutes every occurrence; if no column qualifies, the placeholder
            // becomes empty.
            query = query.replace("{SQL_FIELDS}", campos);
        }

        if (query.contains("{SQL_ORDER}")) {
            String ordem = "";

            if (TextUtil.have(ordemVertical)) {
                // The caller's own ORDER BY terms come first, ahead of the configured column
                // terms.
                ordem += ordemVertical;
            }

            if (ListUtil.have(ordemVerticalParametrosDisplay)) {
                for (ParametroDisplay param: ordemVerticalParametrosDisplay) {
                    if (!param.isValid() || param.isCampo("__position")) continue;

                    String sqlOrder = param.getSqlOrder();
                    if (sqlOrder == null || sqlOrder.isEmpty()) continue;

                    if (!ordem.isEmpty()) ordem += ", ";
                    ordem += sqlOrder;
                }
            }

            // Example: with the planos defaults, "SELECT {SQL_FIELDS} FROM tp1000{SQL_ORDER}"
            // becomes "SELECT tp1000.campo13 AS tp1000_campo13, tp1000.animal AS tp1000_animal
            // FROM tp1000 ORDER BY CAST(tp1000.campo13 AS INTEGER) ASC, tp1000.animal ASC "; with
            // no terms at all, the placeholder is simply removed.
            ordem = ordem.isEmpty() ? ordem : (" ORDER BY " + ordem + " ");
            query = query.replace("{SQL_ORDER}", ordem);
        }

        // The final SQL is also kept in the query field.
        this.query = query;
        return query;
    }
}
