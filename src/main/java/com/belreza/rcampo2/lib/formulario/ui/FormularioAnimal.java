/*
 * Runs the animal search field of a Formulario screen: an AutoCompleteTextView plus a search
 * button, whose end-side compound drawable acts as a barcode-scan button, a clear button or a
 * loading spinner. The constructor looks up the views. initialize() wires the listeners and the
 * suggestion adapter and sets the locked or unlocked state. load() fills the field from the action
 * type and locks it. From three typed characters, the adapter's Filter runs Sugerir.pesquisa off
 * the UI thread and publishes the records into tp1000s and pesquisa, which the dropdown rows and
 * the item-click search both read by position. Loading on/off requests pass through a Handler, so
 * the filter thread never touches the drawables directly.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.ybq.android.spinkit.style.Circle;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.pesquisa.Argumentos;
import com.belreza.rcampo2.lib.formulario.sugerir.Sugerir;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.barcode.BarcodeHelper;

import java.util.ArrayList;

public class FormularioAnimal {
    /**
     * Records last published by the filter; dropdown position N is index N here, for the adapter
     * and for the item-click listener alike.
     */
    private Records tp1000s;
    public AutoCompleteTextView textViewPesquisa;
    public View viewPesquisaRow;
    public Button buttonPesquisa;
    /**
     * Compound drawables from the layout, captured once in the constructor and restored by
     * drawableRightUpdate whenever the field is unlocked and not loading.
     */
    private final Drawable[] drawables;
    private Sugerir sugerir;
    private boolean comLeituraCodigoBarras;
    private boolean comOpcaoLimpar;
    /**
     * Set before programmatic text changes so the TextWatcher and the Filter ignore them; it is
     * cleared only at the end of publishResults.
     */
    public boolean isSettingText;
    private boolean isLoading;
    private boolean locked;
    /**
     * Constraint of the last published results, used to highlight the matching part of each
     * dropdown row.
     */
    private String pesquisa;
    /**
     * Computed once, on the first global layout; a result count above dropDownMaxItens makes the
     * dropdown as tall as the fields container.
     */
    private boolean dropDownMaxItensDefined;
    private int dropDownMaxItens = 3;

    /**
     * Receives messages carrying "show_loading"; the filter sends them from its worker thread, and
     * the drawable swap runs on the looper this handler was created on.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            boolean showLoading = msg.getData().getBoolean("show_loading", false);
            if (showLoading) {
                showLoading();
            } else {
                hideLoading();
            }
        }
    };

    /**
     * The guard avoids rebuilding the drawables when several filter passes send the same request.
     */
    private void showLoading() {
        if (!isLoading) {
            isLoading = true;
            drawableRightUpdate();
        }
    }

    private void hideLoading() {
        if (isLoading) {
            isLoading = false;
            drawableRightUpdate();
        }
    }

    /**
     * Rebuilds the four relative drawables (start, top, end, bottom). Locked gives none at all.
     * Not loading restores the layout drawables and then picks the end slot from the text: empty
     * text with barcode reading enabled shows the scanner icon, other empty text shows nothing,
     * and non-empty text shows the clear icon when comOpcaoLimpar is set, otherwise the original
     * end drawable. Loading shows only the spinner.
     */
    public void drawableRightUpdate() {
        // Reset first so the flag is true only while the scanner icon is actually shown; the touch
        // handler relies on this to choose between scanning and clearing.
        comLeituraCodigoBarras = false;
        Drawable[] drawables = new Drawable[4];
        if (locked) {
            // locked: no compound drawables
        } else if (!isLoading) {
            for (int i = 0; i < drawables.length; i++) {
                Drawable drawable = null;
                if (i < this.drawables.length) {
                    drawable = this.drawables[i];
                }
                drawables[i] = drawable;
            }
            String text = getText();
            if (text.isEmpty() && formulario.user.leituraCodigoBarras()) {
                drawables[2] = formulario.getResources().getDrawable(R.drawable.icons8_barcode_scanner);
                comLeituraCodigoBarras = true;
            } else if (text.isEmpty()) {
                drawables[2] = null;
            } else if (comOpcaoLimpar) {
                drawables[2] = formulario.getResources().getDrawable(R.drawable.places_ic_clear);
            }
        } else {
            // The spinner is created once with 50x50 bounds and the app's dark green, then reused
            // and restarted on each loading period.
            if (circle == null) {
                circle = new Circle();
                circle.setBounds(0, 0, 50, 50);
                circle.setColor(formulario.getResources().getColor((R.color.button_green_dark)));
            }
            drawables[2] = circle;
            circle.start();
        }

        this.textViewPesquisa.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    private Circle circle;

    /**
     * Must run after the constructor and before any typing. Service-type forms get no hint and
     * start locked; every other form starts unlocked and focused.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initialize() {
        sugerir = new Sugerir(formulario);

        if (formulario.formularioServicos.isTipoServicos()) {
            textViewPesquisa.setHint(null);
            lock();
        } else {
            unlock();
        }

        textViewPesquisa.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Skipped while locked, during programmatic text changes, and while loading, so
                // the spinner stays until publishResults hides it.
                if (!locked && !isSettingText) {
                    if (!isLoading) {
                        drawableRightUpdate();
                    }
                }
            }
        });

        // Suggestions start at three characters; a width of -1 is MATCH_PARENT.
        textViewPesquisa.setThreshold(3);
        textViewPesquisa.setDropDownWidth(-1);
        textViewPesquisa.setDropDownHorizontalOffset(0);
        textViewPesquisa.setAdapter(new Adapter(formulario));
        textViewPesquisa.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes tp1000s. The search arguments come from the current
                // exploration, action type and initial event date. tp1000Id is set only when the
                // record's "tabela" is "tp1000". The selected group is cleared before the search
                // starts.
                int size = tp1000s != null ? tp1000s.size() : 0;
                if (position >= 0 && tp1000s != null && position < size) {
                    Record row = tp1000s.get(position);

                    Argumentos argumentos = new Argumentos(formulario);
                    argumentos.nif = formulario.exploracao.getNif();
                    argumentos.marca = formulario.exploracao.getMarca();
                    argumentos.tipoAccaoId = formulario.tipo;
                    argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                    argumentos.animalId = row.getOpt("animal");
                    if (row.getOpt("tabela").equalsIgnoreCase("tp1000")) {
                        argumentos.tp1000Id = row.getAsLong("_id");
                    }

                    formulario.formularioGrupos.setGrupoSelecionado(null);
                    formulario.formularioPesquisa.pesquisar(argumentos);
                }
            }
        });

        int px = viewPesquisaRow.getPaddingTop();
        // The dropdown opens one pixel below the row's top padding; the horizontal offset of -5
        // replaces the 0 set above.
        textViewPesquisa.setDropDownVerticalOffset(px + 1);
        textViewPesquisa.setDropDownHorizontalOffset(-5);
        textViewPesquisa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus opens the app's custom keyboard instead of the system one.
                    formulario.keyboard.showCustom(v);
                }
            }
        });

        textViewPesquisa.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handled only on ACTION_DOWN while the field is focusable in touch mode. A
                // locked, non-focusable field just forwards the event below.
                if (textViewPesquisa.isFocusableInTouchMode() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    Drawable drawableRight = textViewPesquisa.getCompoundDrawables()[2];
                    // touch on the right drawable
                    if (drawableRight != null && event.getX() >= (textViewPesquisa.getWidth() - drawableRight.getBounds().width())) {
                        // Temporary records clear the animal through the temporary-record logic.
                        // Otherwise the shown icon decides: the scanner starts the barcode reader
                        // for the current view, and the clear icon empties the field.
                        if (formulario.formularioRegistoTemporario.isTemporario()) {
                            formulario.formularioRegistoTemporario.limparAnimal();
                            textViewPesquisa.clearFocus();
                        } else {
                            if (comLeituraCodigoBarras) {
                                BarcodeHelper.start(formulario, "barcode_current_view", false);
                            } else {
                                clearText();
                            }
                        }
                        // The event is still delivered to the field, but with input disabled so
                        // the system keyboard stays hidden; the original input type is restored
                        // afterwards.
                        int inputType = textViewPesquisa.getInputType();
                        textViewPesquisa.setInputType(InputType.TYPE_NULL);
                        textViewPesquisa.onTouchEvent(event);
                        textViewPesquisa.setInputType(inputType);
                        return true;
                    } else {
                        requestFocus();
                    }
                }
                // forward the touch with input disabled so the system keyboard stays hidden
                int inputType = textViewPesquisa.getInputType();
                textViewPesquisa.setInputType(InputType.TYPE_NULL);
                textViewPesquisa.onTouchEvent(event);
                textViewPesquisa.setInputType(inputType);
                // Every path consumes the event, so the field's default touch handling never runs
                // on its own.
                return true;
            }
        });

        buttonPesquisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the fields hidden, the button searches the typed text, or shows a toast
                // when it is empty or only whitespace. With the fields shown, temporary records
                // list candidate animals, and other forms ask whether to leave for another animal,
                // keep the current one or save.
                if (formulario.formularioCampos.isHidden()) {
                    String termo = getText();
                    if (termo == null || termo.isEmpty()) {
                        formulario.toast(R.string.escreva_algo_para_pesquisar, Toast.LENGTH_SHORT);
                    } else {
                        formulario.formularioGrupos.setGrupoSelecionado(null);
                        formulario.formularioPesquisa.pesquisar(termo);
                    }
                } else {
                    if (formulario.formularioRegistoTemporario.isTemporario()) {
                        formulario.formularioRegistoTemporario.mostrarPossiveisAnimais();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(formulario);
                        alert.setCancelable(false);
                        alert.setTitle(R.string.pesquisar);
                        alert.setMessage(R.string.formulario_sair_para_pesquisar_outro_animal);
                        alert.setPositiveButton(R.string.formulario_pesquisa_outro_animal, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Operation 1 is handled by Formulario's own handler; this class
                                // only sends it.
                                Message msg = formulario.handler.obtainMessage();
                                msg.getData().putInt("operacao", 1);
                                formulario.handler.sendMessage(msg);
                                dialog.dismiss();
                            }
                        });
                        alert.setNegativeButton(R.string.formulario_manter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        alert.setNeutralButton(R.string.gravar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                formulario.formularioNavegacao.gravar();
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
            }
        });
        formulario.keyboard.mKeyboardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout of the keyboard view but computes only once. Example: a
                // 900px fields container and a text size of 42.0 give floor(900/42) = 21 items. It
                // falls back to 3 when any size is still zero or an exception occurs, and either
                // way it is never recomputed.
                if (!dropDownMaxItensDefined) {
                    try {
                        float dropDownTextHeight = (int) Math.floor(textViewPesquisa.getTextSize());
                        int fieldsContainerHeight = formulario.formularioCampos.getHeight();
                        if (dropDownTextHeight > 0 && formulario.keyboard.mKeyboardView.getHeight() > 0 && fieldsContainerHeight > 0) {
                            dropDownMaxItens = (int) Math.floor(fieldsContainerHeight / dropDownTextHeight) ;
                            dropDownMaxItensDefined = true;
                            return;
                        }
                    } catch (Exception e) {
                    }
                    dropDownMaxItens = 3;
                    dropDownMaxItensDefined = true;
                }
            }
        });
        RFID.Instance(textViewPesquisa);
    }

    /**
     * Service-type forms keep the field unfocused and clear the screen's focus instead. Returns
     * this for chaining.
     */
    public FormularioAnimal requestFocus() {
        if (formulario.formularioServicos.isTipoServicos()) {
            formulario.clearFocus();
        } else {
            textViewPesquisa.requestFocus();
            formulario.keyboard.showCustom(textViewPesquisa);
        }
        return this;
    }

    /**
     * Views must exist in the activity layout already. The drawables are read here, before any
     * drawableRightUpdate replaces them.
     */
    public FormularioAnimal(Formulario formulario) {
        this.formulario = formulario;
        viewPesquisaRow = formulario.findViewById(R.id.animal_background);
        textViewPesquisa = (AutoCompleteTextView) formulario.findViewById(R.id.animal);
        buttonPesquisa = (Button) formulario.findViewById(R.id.pesquisa);
        drawables = textViewPesquisa.getCompoundDrawables();
    }

    protected Formulario formulario;

    /**
     * Trimmed, so text made only of whitespace counts as empty for the icon choice and for the
     * search button.
     */
    public String getText() {
        return textViewPesquisa.getText().toString().trim();
    }

    /**
     * Marks the change as programmatic so neither the TextWatcher nor the Filter reacts to it.
     */
    private FormularioAnimal setText(String text) {
        isSettingText = true;
        textViewPesquisa.setText(text);
        return this;
    }

    /**
     * setText(null) leaves the field empty. The watcher skips programmatic changes, so the icons
     * are refreshed explicitly here.
     */
    private FormularioAnimal clearText() {
        isSettingText = true;
        setText(null);
        drawableRightUpdate();
        return this;
    }

    /**
     * Empties the field and returns it to editable, focused search mode.
     */
    public FormularioAnimal clear() {
        clearText();
        unlock();
        return this;
    }

    /**
     * In temporary-record mode, an animal that is already set leaves the field focusable with the
     * clear option, and the button reads "alterar". With no animal the field is not focusable and
     * the button reads "definir". Other forms hide the button and make the field not focusable.
     * locked is set before drawableRightUpdate, so every drawable is removed.
     */
    public FormularioAnimal lock() {
        viewPesquisaRow.setBackgroundColor(formulario.getResources().getColor(R.color.main_background));
        textViewPesquisa.setBackgroundColor(formulario.getResources().getColor(R.color.main_background));
        if (formulario.formularioRegistoTemporario.isTemporario()) {
            if (formulario.formularioTp1000.hasAnimalId()) {
                buttonPesquisa.setText(R.string.alterar);
                textViewPesquisa.setFocusableInTouchMode(true);
                textViewPesquisa.setFocusable(true);
                comOpcaoLimpar = true;
            } else {
                buttonPesquisa.setText(R.string.definir);
                textViewPesquisa.setFocusableInTouchMode(false);
                textViewPesquisa.setFocusable(false);
                comOpcaoLimpar = false;
            }
            buttonPesquisa.setVisibility(View.VISIBLE);
        } else {
            buttonPesquisa.setText(R.string.pesquisa);
            buttonPesquisa.setVisibility(View.GONE);
            textViewPesquisa.setFocusableInTouchMode(false);
            textViewPesquisa.setFocusable(false);
            comOpcaoLimpar = false;
        }
        textViewPesquisa.clearFocus();
        textViewPesquisa.setCursorVisible(false);
        locked = true;
        drawableRightUpdate();
        return this;
    }

    /**
     * Restores editing: white row, secondary background, cursor, focus, the visible search button
     * and the clear option, then recomputes the icons.
     */
    public FormularioAnimal unlock() {
        viewPesquisaRow.setBackgroundColor(formulario.getResources().getColor(R.color.white));
        textViewPesquisa.setTextIsSelectable(true);
        textViewPesquisa.setCursorVisible(true);
        textViewPesquisa.setFocusableInTouchMode(true);
        textViewPesquisa.setFocusable(true);
        textViewPesquisa.requestFocus();
        textViewPesquisa.setBackgroundColor(formulario.getResources().getColor(R.color.background_secundario));
        buttonPesquisa.setText(R.string.pesquisa);
        buttonPesquisa.setVisibility(View.VISIBLE);
        comOpcaoLimpar = true;
        locked = false;
        drawableRightUpdate();
        return this;
    }

    /**
     * When the action type yields an identification, it is shown locked. The photo count is
     * updated in every case, using the animal id rather than this text.
     */
    public FormularioAnimal load() {
        String animal = formulario.formularioTipoAccao.onLoadAnimalIdentificacao();
        if (animal != null && !animal.isEmpty()) {
            setText(animal);
            lock();
        }
        int fotografias = contarFotografias();
        formulario.formularioCampos.setButtonFotografiaText(fotografias);
        return this;
    }

    /**
     * The ArrayList passed to the superclass stays empty; count, items and rows all come from
     * tp1000s through the overrides below.
     */
    class Adapter extends ArrayAdapter<String> {
        private final LayoutInflater layoutInflater;

        public Adapter(Context context) {
            super(context, 0, new ArrayList<String>());
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return tp1000s != null ? tp1000s.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Inflated without a parent, so the row uses the dropdown's default layout
                // parameters.
                view = layoutInflater.inflate(R.layout.formulario_animal_dropdown_two_views, null);
            }
            Record record = tp1000s.get(position);
            String identificacao = getIdentificacao(record);

            TextView textView1 = view.findViewById(R.id.text1);
            textView1.setText(UIUtil.highlight(identificacao, pesquisa));
            TextView textView2 = view.findViewById(R.id.text2);

            // Forms that use every animal show a medium first line and an owner line. The owner
            // line is either "criador_socio" or one built from the breeder, exploration ("campo92"
            // for the genpro project, otherwise "expl"), cohabitant name and breeder name, and it
            // is hidden when empty. Other forms show one large line.
            if (formulario.utilizaTodosOsAnimais()) {
                textView1.setTextAppearance(formulario, android.R.style.TextAppearance_DeviceDefault_Medium);
                String nifMarca;
                if (formulario.user.apenasMostrarSocio()) {
                    nifMarca = record.getOpt("criador_socio");
                } else {
                    nifMarca = Exploracao.getNifMarcaExtras(
                            formulario,
                            record.getOpt("criador"),
                            record.getOpt(formulario.user.isProject("genpro") ? "campo92" : "expl"),
                            record.getOpt("coabitante_nome"),
                            record.getOpt("criador_nome"));
                }
                textView2.setText(nifMarca);
                textView2.setVisibility((nifMarca == null || nifMarca.isEmpty()) ? View.GONE : View.VISIBLE);
            } else {
                textView1.setTextAppearance(formulario, android.R.style.TextAppearance_DeviceDefault_Large);
                textView2.setVisibility(View.GONE);
            }
            // The identification is struck through when the record reports comDataSaida().
            UIUtil.strikeThruText(record.comDataSaida(), textView1);
            return view;
        }

        /**
         * Fallback chain: the "identificacao" column; then, for records whose "tabela" is "dados",
         * the "animal" column; then the identification format's build of the record. A null record
         * gives "".
         */
        private String getIdentificacao(Record record) {
            if (record == null) {
                return "";
            }
            String identificacao = record.getOpt("identificacao");
            if (identificacao == null || identificacao.isEmpty()) {
                if (record.getOpt("tabela").equalsIgnoreCase("dados")) {
                    identificacao = record.getOpt("animal");
                }
                if (identificacao == null || identificacao.isEmpty()) {
                    identificacao = formulario.formularioTp1000.formatoIdentificacao.build(record);
                }
            }
            return identificacao;
        }

        /**
         * The filter converts this string into the text placed in the field when a suggestion is
         * picked. Positions outside tp1000s give "".
         */
        @Override
        public String getItem(int position) {
            int size = tp1000s != null ? tp1000s.size() : 0;
            if (tp1000s != null && position >= 0 && position < size) {
                Record row = tp1000s.get(position);
                return getIdentificacao(row);
            }
            return "";
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    if (!isSettingText && constraint != null && constraint.length() > 0 && !formulario.formularioCampos.isVisible()) {
                        Message msg = handler.obtainMessage();
                        msg.getData().putBoolean("show_loading", true);
                        handler.sendMessage(msg);
                        String identificacao = constraint.toString();
                        Records tp1000s = sugerir.pesquisa(identificacao);
                        if (tp1000s != null) {
                            filterResults.values = tp1000s;
                            filterResults.count = tp1000s.size();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, final Filter.FilterResults filterResults) {
                    if (!isSettingText && constraint != null && constraint.length() > 0 && !formulario.formularioCampos.isVisible()) {
                        pesquisa = constraint.toString();
                        tp1000s = (Records) filterResults.values;
                        int count = filterResults.count;
                        if (count > 0 && count > dropDownMaxItens) {
                            int dropDownHeight = formulario.formularioCampos.getHeight();
                            textViewPesquisa.setDropDownHeight(dropDownHeight);
                        } else {
                            textViewPesquisa.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                    // Zero results invalidate the adapter, so the dropdown closes instead of
                    // showing stale rows.
                    if (filterResults.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                    // The spinner is hidden and isSettingText cleared after every pass, including
                    // the ones that skipped the query.
                    Message msg = handler.obtainMessage();
                    msg.getData().putBoolean("show_loading", false);
                    handler.sendMessage(msg);
                    isSettingText = false;
                }
            };
        }
    }

    /**
     * Hooks with no work here; afterInsertOrUpdate reports true in every case.
     */
    public void afterDelete() {
    }

    public boolean afterInsertOrUpdate() {
        return true;
    }

    /**
     * Photos exist only once an animal id is set. They are looked up by the exploration's NIF and
     * brand, the animal id, the event date and the temporary-record sequence. Having no animal, or
     * a null result, gives an empty Records, so callers can call size() directly.
     */
    public Records getFotografias() {
        if (formulario.formularioTp1000.hasAnimalId()) {
            String nif = formulario.exploracao.getNif();
            String marca = formulario.exploracao.getMarca();
            String identificacao = formulario.getAnimalId();
            String data = formulario.dataAcontecimento;
            int seq = formulario.formularioRegistoTemporario.getDadoTempSequencia();
            Records fotografias = Galeria.getAnimalFotografias(formulario, nif, marca, identificacao, data, seq);
            if (fotografias != null) {
                return fotografias;
            }
        }
        return new Records();
    }

    /**
     * Runs the full photo query just to count the results; load() uses this count for the photo
     * button's text.
     */
    public int contarFotografias() {
        return getFotografias().size();
    }
}
