/*
 * Drives an autocomplete text field for picking an animal. populate wires an adapter whose filter
 * searches in the background once at least three characters are typed. The filter keeps the latest
 * results and query in fields that the adapter reads, and shows a spinning indicator in the field
 * while searching. Choosing a row, or calling load with a known animal, sets the field's value and
 * marks the choice as validated; clear removes that mark. The search settings (form type, field
 * name and sqlFilter) are read when populate runs, so setSqlFilter must be called before it.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.github.ybq.android.spinkit.style.Circle;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.formulario.sugerir.Sugerir;
import com.belreza.rcampo2.lib.util.UIUtil;

public class FormularioCampoSugerir {
    private final Formulario formulario;
    private final FormularioCampo formularioCampo;
    private final AutoCompleteTextView textView;
    private final FormatoIdentificacao formatoIdentificacao;

    /**
     * True after a row is picked or load finds the animal; false after clear.
     */
    private boolean valido;
    
    private Sugerir sugerir;
    private String pesquisa;
    /**
     * Last result list from the search, paired with pesquisa, the query that produced it; both are
     * written only in publishResults.
     */
    private Records tp1000s;
    private TipoAccaoParametroPesquisa tipoAccaoParametroPesquisa;
    private Circle circle;
    private String sqlFilter;
    private boolean isLoading;
    private Drawable[] drawables;

    /**
     * Filtering runs off the UI thread, so the indicator is toggled through this handler instead
     * of touching the view directly. The no-argument Handler binds to the looper of the thread
     * that creates this object.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().getBoolean("show_loading", false)) {
                showLoading();
            }
            else {
                hideLoading();
            }
        }
    };

    public FormularioCampoSugerir(FormularioCampo formularioCampo) {
        this.formulario = formularioCampo.formulario;
        this.formularioCampo = formularioCampo;
        this.textView = formularioCampo.textView;

        formatoIdentificacao = formularioCampo.getFormatoIdentificacao();
    }
    
    public void setSqlFilter(String sqlFilter) {
        this.sqlFilter = sqlFilter;
    }

    public FormularioCampoSugerir valido(boolean valido) {
        this.valido = valido;

        return this;
    }

    public boolean utilizadorValidou() {
        return this.valido;
    }

    public void clear() {
        this.valido(false);
        this.hideLoading();
    }

    /**
     * Clears the validated state first, so an unknown or empty code leaves the field marked as not
     * validated.
     */
    public void load(String campo) {
        clear();

        Record tp1000 = formulario.formularioTp1000.getTp1000(campo);
        if (campo == null || campo.isEmpty() || tp1000 == null || tp1000.size() <= 0) {
            return;
        }

        String valor = formatoIdentificacao.build(tp1000);
        this.formularioCampo.set(campo, valor);
        this.valido(true);
    }

    /**
     * The field's own compound drawables are captured once, before the spinner ever replaces the
     * end slot, so hideLoading can put them back. isLoading makes repeated calls harmless.
     */
    private void showLoading() {
        if (this.isLoading) return;

        if (drawables == null) {
            drawables = textView.getCompoundDrawables();
        }

        if (circle == null) {
            circle = new Circle();
            // setCompoundDrawables draws using the drawable's bounds, so the spinner is given a 50
            // by 50 area.
            circle.setBounds(0, 0,50, 50);
            circle.setColor(formulario.getResources().getColor(R.color.button_green_dark));
        }

        textView.setCompoundDrawables(drawables[0], drawables[1], circle, drawables[3]);

        circle.start();
        this.isLoading = true;
    }

    private void hideLoading() {
        if (!this.isLoading) return;

        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        this.isLoading = false;
    }

    public void populate() {
        if (textView == null) {
            return;
        }

        int tipo = formulario.tipo;
        String campo = formularioCampo.getCampoName();
        this.tipoAccaoParametroPesquisa = new TipoAccaoParametroPesquisa(formulario);
        tipoAccaoParametroPesquisa.withTipo(tipo, campo);

        sugerir = new Sugerir(formulario);
        sugerir.with(this.tipoAccaoParametroPesquisa);
        sugerir.with(this.sqlFilter);

        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(formulario, R.layout.formulario_animal_dropdown_item_1line) {
            @Override
            public int getCount() {
                if (tp1000s != null) {
                    return tp1000s.size();
                }

                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Out-of-range positions, or having no results, give an empty string instead of an
                // exception.
                if (position < 0 ||
                        tp1000s == null ||
                        (position >= tp1000s.size())) {
                    return "";
                }

                Record tp1000 = tp1000s.get(position);
                String identificacao = formatoIdentificacao.build(tp1000);
                // The built identification is stored in the row, so the click handler can read it
                // back as the text to display.
                tp1000.set("identificacao", identificacao);

                return UIUtil.highlight(identificacao, pesquisa);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();

                        // Searches only while the field is unlocked, focused and has text;
                        // otherwise the results stay empty with a count of 0.
                        if (!formularioCampo.isCampoLock() && constraint != null && constraint.length() > 0 && textView.hasFocus()) {
                            Message message = handler.obtainMessage();
                            message.getData().putBoolean("show_loading", true);
                            handler.sendMessage(message);

                            String pesquisa = constraint.toString();
                            Records tp1000s = sugerir.pesquisa(pesquisa);

                            results.count = tp1000s != null ? tp1000s.size() : 0;
                            results.values = tp1000s;
                        }

                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The same conditions are checked again on the UI thread, so results are
                        // kept only if they still apply; the indicator is hidden in every case.
                        if (!formularioCampo.isCampoLock() && constraint != null && constraint.length() > 0 && textView.hasFocus()) {
                            pesquisa = constraint.toString();
                            tp1000s = (Records) results.values;
                        }

                        if (results.count > 0) {
                            notifyDataSetChanged();
                        }
                        else {
                            notifyDataSetInvalidated();
                        }

                        Message message = handler.obtainMessage();
                        message.getData().putBoolean("show_loading", false);
                        handler.sendMessage(message);
                    }
                };
            }
        };

        int width = this.formularioCampo.formulario.formularioCampos.getWidth();
        int horizontalOffset = textView.getDropDownHorizontalOffset();
        // The offset is the negated gap between form width and current offset; for example, a
        // width of 600 and an offset of 20 give -580.
        int ajuste = (width - horizontalOffset) * -1;

        formularioCampo.setCampoHint(R.string.indique_o_animal);
        // The filter waits for three characters. A drop-down width of -1 is MATCH_PARENT.
        textView.setThreshold(3);
        textView.setDropDownWidth(-1);
        textView.setDropDownHorizontalOffset(ajuste);
        textView.setAdapter(adapter);
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || tp1000s == null || (position >= tp1000s.size())) {
                    return;
                }

                Record tp1000 = tp1000s.get(position);
                String animalId = tp1000.getOpt("animal");
                String identificacao = tp1000.getOpt("identificacao");

                // The animal id becomes the field's value and its identification the text shown.
                formularioCampo.set(animalId, identificacao);
                valido(true);
            }
        });
    }
}
