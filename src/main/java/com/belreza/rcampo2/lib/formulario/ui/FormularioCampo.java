/*
 * Drives one numbered field of a dynamic data-entry form. It reads the field's parameter records,
 * picks an input widget type from them, and turns the other parameters into event objects kept in
 * a map keyed by type. initialize must run before populate. populate binds the label, creates the
 * input and parameter events, and wires touch, focus and text listeners on the row's views. Values
 * enter through the set overloads, which normalise them per input type, update the text view and
 * fire onChange; lifecycle hooks then dispatch to the events in fixed per-hook orders. Lock flags
 * combine into the enabled state of the text view and buttons, and a static list stops a callback
 * chain across dependent fields from revisiting a field.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.github.ybq.android.spinkit.style.Circle;
import com.google.gson.JsonArray;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.formulario.eventos.Agrupar;
import com.belreza.rcampo2.lib.formulario.eventos.Alinhamento;
import com.belreza.rcampo2.lib.formulario.eventos.ComparacaoNumerica;
import com.belreza.rcampo2.lib.formulario.eventos.ComparacaoTexto;
import com.belreza.rcampo2.lib.formulario.eventos.CompararPeriodo;
import com.belreza.rcampo2.lib.formulario.eventos.Comprimento;
import com.belreza.rcampo2.lib.formulario.eventos.Conta;
import com.belreza.rcampo2.lib.formulario.eventos.ConverterParaDecimal;
import com.belreza.rcampo2.lib.formulario.eventos.ConverterParaNegativo;
import com.belreza.rcampo2.lib.formulario.eventos.ConverterUnidadeMedida;
import com.belreza.rcampo2.lib.formulario.eventos.Copiar;
import com.belreza.rcampo2.lib.formulario.eventos.DMA;
import com.belreza.rcampo2.lib.formulario.eventos.Default;
import com.belreza.rcampo2.lib.formulario.eventos.Escala;
import com.belreza.rcampo2.lib.formulario.eventos.GMD;
import com.belreza.rcampo2.lib.formulario.eventos.Hint;
import com.belreza.rcampo2.lib.formulario.eventos.Hipoteses;
import com.belreza.rcampo2.lib.formulario.eventos.HoraAoGravar;
import com.belreza.rcampo2.lib.formulario.eventos.InputAssinatura;
import com.belreza.rcampo2.lib.formulario.eventos.InputBalanca;
import com.belreza.rcampo2.lib.formulario.eventos.InputBarcode;
import com.belreza.rcampo2.lib.formulario.eventos.InputButtonSelectBox;
import com.belreza.rcampo2.lib.formulario.eventos.InputCheckBox;
import com.belreza.rcampo2.lib.formulario.eventos.InputChip;
import com.belreza.rcampo2.lib.formulario.eventos.InputCurrentDateTime;
import com.belreza.rcampo2.lib.formulario.eventos.InputDate;
import com.belreza.rcampo2.lib.formulario.eventos.InputDateTime;
import com.belreza.rcampo2.lib.formulario.eventos.InputGPS;
import com.belreza.rcampo2.lib.formulario.eventos.InputHidden;
import com.belreza.rcampo2.lib.formulario.eventos.InputNumber;
import com.belreza.rcampo2.lib.formulario.eventos.InputPhotography;
import com.belreza.rcampo2.lib.formulario.eventos.InputPickList;
import com.belreza.rcampo2.lib.formulario.eventos.InputSelectBox;
import com.belreza.rcampo2.lib.formulario.eventos.InputText;
import com.belreza.rcampo2.lib.formulario.eventos.InputTimer;
import com.belreza.rcampo2.lib.formulario.eventos.InputUltimasIAs;
import com.belreza.rcampo2.lib.formulario.eventos.InputWhiteboard;
import com.belreza.rcampo2.lib.formulario.eventos.Kit;
import com.belreza.rcampo2.lib.formulario.eventos.LabelInformation;
import com.belreza.rcampo2.lib.formulario.eventos.Lock;
import com.belreza.rcampo2.lib.formulario.eventos.LowerCase;
import com.belreza.rcampo2.lib.formulario.eventos.MascaraSia;
import com.belreza.rcampo2.lib.formulario.eventos.MostrarMensagem;
import com.belreza.rcampo2.lib.formulario.eventos.MostrarMensagemInicial;
import com.belreza.rcampo2.lib.formulario.eventos.NaoPreencher;
import com.belreza.rcampo2.lib.formulario.eventos.Next;
import com.belreza.rcampo2.lib.formulario.eventos.Obrigatorio;
import com.belreza.rcampo2.lib.formulario.eventos.Pesquisavel;
import com.belreza.rcampo2.lib.formulario.eventos.Repeat;
import com.belreza.rcampo2.lib.formulario.eventos.Replicar;
import com.belreza.rcampo2.lib.formulario.eventos.Rever;
import com.belreza.rcampo2.lib.formulario.eventos.SequenciaAoGravar;
import com.belreza.rcampo2.lib.formulario.eventos.SequenciaCampo;
import com.belreza.rcampo2.lib.formulario.eventos.SequenciaCondicional;
import com.belreza.rcampo2.lib.formulario.eventos.SequenciaLG;
import com.belreza.rcampo2.lib.formulario.eventos.SequenciaSimples;
import com.belreza.rcampo2.lib.formulario.eventos.ShowHide;
import com.belreza.rcampo2.lib.formulario.eventos.Softlock;
import com.belreza.rcampo2.lib.formulario.eventos.SugerirAnimais;
import com.belreza.rcampo2.lib.formulario.eventos.SugerirSias;
import com.belreza.rcampo2.lib.formulario.eventos.TecladoPersonalizado;
import com.belreza.rcampo2.lib.formulario.eventos.TecladoSistema;
import com.belreza.rcampo2.lib.formulario.eventos.TipoDeValor;
import com.belreza.rcampo2.lib.formulario.eventos.UpperCase;
import com.belreza.rcampo2.lib.formulario.eventos.ValidarDataHora;
import com.belreza.rcampo2.lib.formulario.eventos.ValidarSia;
import com.belreza.rcampo2.lib.formulario.eventos.ValorUnico;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.ParametroSubFormulario;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.ParametroSubFormularioCampo;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.ParametroSubFormularioTitulo;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.SubFormularios;
import com.belreza.rcampo2.lib.formulario.servico.Servicos;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TextViewUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FormularioCampo
{
    /**
     * Owning form; its helper objects supply parameters, options, labels, translations, strings,
     * the keyboard and the field registry used throughout this class.
     */
    public Formulario         formulario;

    /**
     * Parameter records loaded in initialize; each carries a tipo_val and a val column, which are
     * parsed either into the input type or into an event.
     */
    public Records            parametros;

    /**
     * Number taken from the digits in campoNome; it indexes maxlengths as campoNumero - 1, so it
     * must be at least 1 for a length limit to apply.
     */
    public int                campoNumero;

    public int                separador;

    /**
     * Position given by the constructor; reported to the field registry as the current field
     * whenever the text view gains focus.
     */
    public int                position;

    // 1 visível, 0 escondida; com 2 a visibilidade da linha não é alterada
    private int               viewRowVisibility = 1;

    /**
     * Row layout holding every view below; its visibility is what isViewRowVisible checks, and a
     * hidden row blocks both focus and keyboard.
     */
    private View viewRow;

    private Button buttonAnimalInfo;

    /**
     * When true, a click on the main button shows the lock message instead of calling
     * buttonClickListener; recomputed from the lock flags in lock().
     */
    private boolean buttonLock;
    /**
     * Listener supplied through setButtonClickListener, kept apart so the wrapping listener can
     * check buttonLock before delegating.
     */
    private View.OnClickListener buttonClickListener;

    private TextView          textViewLabel;

    /**
     * Row views looked up by id; any of them may be null when the layout lacks it, which is why
     * every view setter checks for null first.
     */
    private Button buttonMinus;
    public AutoCompleteTextView       textView;
    private Button button;
    private Button buttonPlus;

    public CheckBox     checkbox;

    /**
     * Turns raw touches on the text view into confirmed single taps; created in
     * initializeCampoListeners.
     */
    private GestureDetectorCompat gestureDetectorCompat;

    public String             campoNome;

    /**
     * Hint restored when the field unlocks; setCampoLock removes the visible hint while locked
     * unless a softlock parameter exists.
     */
    private String            campoHint;

    /**
     * Label shown on the row, taken from the service description or the field label and then
     * translated; an empty label hides the row in populate.
     */
    private String            labelText;

    /**
     * Trimmed text shown first in the label dialog, ahead of service and value details.
     */
    private String            labelInformation;

    /**
     * Input kind that selects the widget class in createInput; starts as textbox and may become
     * selectbox, a checklist variant or any type parsed from the parameters.
     */
    private String            inputType         = "textbox";

    /**
     * Options with id and text columns, used to turn selectbox and checklist values into display
     * text.
     */
    private Records inputSelectBoxOptions;

    /**
     * Non-empty when the field belongs to a sub-form, which turns validation off through
     * shouldValidate.
     */
    private String            subFormularioNome;

    /**
     * Parsed arguments and raw record of the parameter that defined the input; both are handed to
     * the input constructor.
     */
    private Record            inputArgumentos   = new Record();

    private Record            inputParametros   = new Record();

    /**
     * Value captured when the field gained focus or was last set by code; compared on focus loss
     * to decide whether the user edited it.
     */
    private String            manualInputOldValue = "";

    /**
     * Name of the most recent lifecycle hook called on this field.
     */
    private String            lastExecute;

    /**
     * Explicit lock from setLock; it is combined with the other flags in lock() and dropped by
     * onClear when no lock parameter exists.
     */
    private boolean           lock;

    /**
     * Lock coming from the containing separator; it always disables the text view, even with
     * softlock, and makes taps do nothing.
     */
    private boolean           separadorLock;

    /**
     * Soft lock keeps the text view enabled but hides cursor and selection; a tap on the clear
     * icon still empties the field. setSoftLock refuses it for manually entered conta fields.
     */
    private boolean           softLock;

    /**
     * Lock set through setCampoLock(boolean); it counts in isCampoLock like lock but leaves the
     * buttons and checkbox alone.
     */
    private boolean           textViewLock;

    /**
     * True when the current value was typed by the user rather than produced by a default or
     * count; read by setSoftLock and recomputed in checkManualInput and on focus loss.
     */
    private boolean           manualInput;

    /**
     * Result of the last onValidation run; starts true.
     */
    private boolean           valido            = true;

    /**
     * Stored value, kept apart from the displayed text; written only through setValue, which turns
     * null into an empty string.
     */
    private String            value;

    /**
     * Holder for picklist selections, created on first use and updated on later sets.
     */
    private PickResult        pickResult;

    /**
     * Last value that fired onChange; a set with an equal value fires nothing.
     */
    private String            oldValue          = "";

    /**
     * Background saved by setBackground(int) and restored by setBackground(); non-null means a
     * temporary background is active and a second override is ignored.
     */
    private Drawable          backgroundOld;

    /**
     * Compound drawables saved while the loading spinner replaces the end icon; non-null means
     * loading is being shown.
     */
    private Drawable[]        drawablesOld;

    /**
     * Spinner drawable for the loading indicator, created on show and dropped on hide.
     */
    private Circle            circle;

    /**
     * Events keyed by their type string; a second event with the same type replaces the first. The
     * input object is stored here as well, under its own type.
     */
    private final Map<String, FormularioCampoParametro> eventos        = new HashMap<>();

    /**
     * Per-hook event lists, each built by orderEvents on its first use and reused on later calls.
     */
    private List<FormularioCampoParametro> preValidationEvents;

    private List<FormularioCampoParametro> touchDownEvents;

    private List<FormularioCampoParametro> loseFocusEvents;

    private List<FormularioCampoParametro> textEvents;

    private List<FormularioCampoParametro> validationEvents;

    private List<FormularioCampoParametro> loadEvents;

    private List<FormularioCampoParametro> callbackEvents;

    /**
     * Built once by getFormatoIdentificacao for this form type and field name.
     */
    private FormatoIdentificacao formatoIdentificacao;

    /**
     * Widget strategy built by createInput; it is also registered in eventos.
     */
    private FormularioCampoParametro                   input;

    /**
     * Keyboard handler. The first keyboard event added wins, and createParametros falls back to a
     * plain TecladoPersonalizado; it is never stored in eventos.
     */
    private FormularioCampoParametro                   teclado;

    /**
     * Dependent fields whose callbacks run after this one's in internalCallback; filled through
     * addParcela without duplicates.
     */
    private final List<FormularioCampo>                parcelas          = new ArrayList<>();

    /**
     * When false, callbacks() on this field does nothing and other fields' chains mark it as
     * visited without calling it; clear turns it back on.
     */
    private boolean           callbackEnable    = true;

    public boolean            agrupar;

    public boolean            pesquisavel;

    /**
     * Raised only while getFocus fires onTouchDown on an empty field, so events can tell an
     * automatic focus apart from a tap.
     */
    public boolean            gettingFocus;

    /**
     * Re-entrancy flags raised around the matching operation; afterTextChanged checks several of
     * them so that text changes made by code are not handled as typing.
     */
    public boolean            onLoading;

    public boolean            onPopulate;

    public boolean            onSet;

    public boolean            onSetText;

    public boolean            onInitialize;

    public boolean            onClear;

    public boolean            onLoseFocus;

    public boolean            onSetValue;

    public boolean            onSetCampoTextSelectable;

    public boolean            onTexting;

    public boolean            onTouchToClearText;

    public boolean            onAlign;

    public FormularioCampoParametro getInput()
    {
        return input;
    }

    /**
     * Builds a field without views; every view reference stays null, so the view setters return
     * early.
     */
    public FormularioCampo(Formulario formulario)
    {
        this.formulario = formulario;
    }

    /**
     * Looks up the row's child views by id; any that the layout lacks stays null.
     */
    public FormularioCampo(Formulario formulario, View viewRow, int separador, int position)
    {
        this(formulario);
        this.separador = separador;
        this.position = position;

        this.viewRow = viewRow;
        buttonAnimalInfo = this.viewRow.findViewById(R.id.button_animal_info);
        textViewLabel = this.viewRow.findViewById(R.id.label);
        buttonMinus =  this.viewRow.findViewById(R.id.button_minus);
        textView =  this.viewRow.findViewById(R.id.campo);
        button =  this.viewRow.findViewById(R.id.button_campo_fotografia);
        buttonPlus =  this.viewRow.findViewById(R.id.button_plus);
        checkbox =  this.viewRow.findViewById(R.id.checkbox);
    }

    /**
     * Replaces the options and, when the current input is a select box, asks it to refresh with
     * the new list.
     */
    public void setInputSelectBoxOptions(Records selectBoxOptions) {
        inputSelectBoxOptions = selectBoxOptions;

        if (input != null) {
            if (input instanceof InputSelectBox) {
                InputSelectBox inputSelectBox = (InputSelectBox) input;
                inputSelectBox.update();
            }
        }
    }

    /**
     * Maximum text length per field number, with field 1 at index 0; a 0 entry means no limit.
     */
    public static int[] maxlengths = new int[Formulario.FORMULARIO_MAXIMO_CAMPOS];
    static {
        // Fields 34 and 35 get 200 characters, fields 90 to 99 get no limit and every other field
        // gets 60; for example index 33 is field 34 and holds 200.
        int i = 0;
        for (int campoNumero = 1; i < maxlengths.length; i++, campoNumero++) {
            if (campoNumero == 34 || campoNumero == 35) {
                maxlengths[i] = 200;
            }
            else if (campoNumero >= 90 && campoNumero <= 99) {
                maxlengths[i] = 0;
            }
            else {
                maxlengths[i] = 60;
            }
        }
    }

    private int maxlength;

    /**
     * Looks up the limit for campoNumero and falls back to 0, meaning no limit, when the number is
     * 0 or larger than the table; campo12 reads maxlengths[11], which is 60.
     */
    public void setMaxLength() {
        int maxlength = 0;

        if (campoNumero > 0) {
            if (maxlengths.length > 0) {
                if (campoNumero<= maxlengths.length) {
                    maxlength = maxlengths[campoNumero - 1];
                }
            }
        }

        setMaxLength(maxlength);
    }

    public void setMaxLength(int maxlength) {
        this.maxlength = maxlength;

        if (textView==null) {
            return;
        }

        // Zero or negative removes all input filters, so the length is unbounded; setText also
        // skips truncation in that case.
        if (this.maxlength<=0) {
            this.textView.setFilters(new InputFilter[]{});
            return;
        }

        if (this.maxlength > 0) {
            this.textView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(this.maxlength)});
        }
    }

    public Records getInputSelectBoxOptions() {
        return inputSelectBoxOptions;
    }

    /**
     * campoNumero comes from the digits in the name, e.g. campo7 gives 7.
     */
    private void setCampoNome(String campoNome)
    {
        this.campoNome = campoNome;
        this.campoNumero = TextUtil.toInt(TextUtil.regex(campoNome, "\\d+"));
    }

    /**
     * True when the trimmed name begins with campo followed by digits, e.g. " campo3" matches and
     * "xcampo3" does not; null is treated as empty.
     */
    public static boolean isCampo(String campoNome) {
        String match = campoNome != null ? campoNome.trim() : "";
        match = TextUtil.regex(match, "^campo\\d+");
        return match != null && !match.isEmpty();
    }

    /**
     * First setup step, required before populate. It loads parameters, options and label, applies
     * the length limit and decides inputType; onInitialize stays raised meanwhile so text changes
     * are ignored.
     */
    public void initialize(String campoNome) {
        this.onInitialize = true;

        setCampoNome(campoNome);
        parametros = formulario.formularioFunctions.getCampoParametros(campoNome);

        this.inputSelectBoxOptions = formulario.formularioFunctions.getTipoAccaoCampoOpcoesDeSeleccao(campoNome);

        // A service description takes precedence over the field's own label; either one is then
        // passed through the form's translations.
        labelText = formulario.formularioServicos.getServicoDescricao(campoNome);
        if (labelText==null || labelText.isEmpty()) {
            labelText = formulario.formularioFunctions.getCampoLabel(campoNome);
        }
        labelText = formulario.traducoes.get(labelText);

        setMaxLength();

        // Alguns tipos de ação tratam eles próprios da inicialização do campo
        if (formulario.formularioTipoAccao.onFormularioCampoInitialize(this)) {
            // The parameter scan below is skipped in this case, so the flag is lowered here as
            // well.
            this.onInitialize = false;
            return;
        }

        // Non-empty action-type options make the field a select box before any parameter is read.
        if (this.inputSelectBoxOptions != null) {
            if (this.inputSelectBoxOptions.size()>0) {
                inputType = "selectbox";
            }
        }

        String checklistInputType = null;
        Record uxInput = null;
        // Once inputType is selectbox, later UX parameters are ignored apart from remembering a
        // checklist. Otherwise each recognised UX parameter overwrites the previous one, so the
        // last wins: textbox then date gives date, while selectbox then date keeps selectbox.
        for (Record r : parametros) {
            String tipoParametro = r.getOpt("tipo_val");
            String argumentosParametro = r.getOpt("val");
            String uxValor = AccountGeneral.ParseInputType(tipoParametro, argumentosParametro);

            // Null or empty means the parameter is not an input type; it is left for
            // createParametros to turn into an event.
            if (uxValor==null || uxValor.isEmpty()) {
                continue;
            }

            // Guarda o parâmetro checklist, que no fim substitui o selectbox
            if (uxValor.equalsIgnoreCase("checklist") || uxValor.equalsIgnoreCase("checklist-multi"))
            {
                checklistInputType = uxValor;
                uxInput = r;
            }

            // Se for "select" selectbox
            if (uxValor.equalsIgnoreCase("selectbox")) {
                // A selectbox parameter whose val starts with select becomes the input definition
                // directly, with its own arguments.
                if (TextUtil.regex(argumentosParametro, "^select")!=null) {
                    inputType = "selectbox";
                    inputParametros = r;
                    inputArgumentos = AccountGeneral.ParseArgumentos(argumentosParametro);
                }
            }

            // Se o tipo de operação tiver opções de seleção então deverá ser do tipo de selectbox
            if (!inputType.equalsIgnoreCase("selectbox") && uxValor.equalsIgnoreCase("selectbox")) {
                // Otherwise the val is used as a key to fetch options, and only a non-empty result
                // switches the field to selectbox.
                Records opcoesDeSeleccao = formulario.formularioFunctions.getTipoAccaoCampoOpcoesDeSeleccao(argumentosParametro);
                if (opcoesDeSeleccao != null && opcoesDeSeleccao.size()>0) {
                    inputType = "selectbox";
                    inputSelectBoxOptions = opcoesDeSeleccao;
                }
            }

            if (inputType.equalsIgnoreCase("selectbox")) {
                continue;
            }

            inputType = uxValor;
            inputParametros = r;
            inputArgumentos = AccountGeneral.ParseArgumentos(argumentosParametro);
        }

        // A remembered checklist replaces a final selectbox and keeps the same options; e.g.
        // selectbox followed by checklist-multi yields checklist-multi with the checklist record
        // as parameters.
        if (inputType.equalsIgnoreCase("selectbox") && checklistInputType!=null) {
            inputType = checklistInputType;
            inputParametros = uxInput;
            inputArgumentos = AccountGeneral.ParseArgumentos(uxInput.getOpt("val"));
        }

        this.onInitialize = false;
    }

    public void setTextViewLabel(String text) {
        if (textViewLabel==null) {
            return;
        }

        textViewLabel.setText(text);
    }

    /**
     * Second setup step after initialize. It shows the label, hides the row when there is no label
     * or the field is a sub-form field, and creates the input before the other events. It then
     * wires the listeners, runs every event's onPopulate and applies the lock state last.
     */
    public void populate() {
        this.onPopulate = true;

        setTextViewLabel(labelText);
        setViewRowVisible(labelText!=null && !labelText.isEmpty() && !SubFormularios.has(this));

        input = createInput();
        addEvent(input);

        createParametros();

        // A label tap opens the animal fragment for an animal picklist. Otherwise it shows a
        // dialog built from label information, service text, picklist details or the current text,
        // event messages and, for privileged users, a debug dump.
        setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abre o fragmento do animal
                if (isInput("picklist") && pickResult!=null && pickResult.isTp1000()) {
                    formulario.fragmentsManager.show(pickResult.tp1000Id, new AnimalFragment.Listener() {
                        @Override
                        public void onDelete(Animal animal) {
                            // Clears this field when the animal it points to is deleted.
                            if (pickResult.tp1000Id==animal.getTp1000Id()) {
                                clear();
                            }
                        }

                        @Override
                        public void showAnimalInfo(int tp1000Id) {
                            formulario.fragmentsManager.show(tp1000Id, this);
                        }
                    });
                    return;
                }

                // Parts are joined with newlines here and converted to <br> before rendering,
                // because Html.fromHtml treats raw newlines as plain whitespace.
                String descricao = labelInformation !=null && !labelInformation.isEmpty() ? labelInformation : "";

                Servicos servicos = formulario.formularioServicos.getServicos();
                if (servicos.size()>0) {
                    String servicoDescricao = servicos.getDescricao(formulario, campoNome);
                    if (servicoDescricao!=null && !servicoDescricao.isEmpty()) {
                        if (!descricao.isEmpty()) {
                            descricao += "\n";
                        }
                        descricao += servicoDescricao;
                    }
                }

                // A picklist result that reports isSemen lists species, breed, identifier, name
                // and nick, and isEquinos labels the identifier with the nin string instead of
                // sia. isDistribuicaoSubCentro adds type, unit price in euros and the VAT
                // percentage.
                if (isInput("picklist") && pickResult!=null && pickResult.isSemen()) {
                    if (!descricao.isEmpty()) {
                        descricao += "\n";
                    }
                    descricao += formulario.getString(R.string.especie)+": "+ pickResult.getEspecie();
                    descricao += "\n"+formulario.getString(R.string.raca)+": "+ pickResult.getRaca();
                    if (pickResult.isEquinos()) {
                        descricao += "\n"+formulario.getString(R.string.nin)+": "+ pickResult.getSia();
                    }
                    else {
                        descricao += "\n"+formulario.getString(R.string.sia)+": "+ pickResult.getSia();
                    }
                    descricao += "\n"+formulario.getString(R.string.nome)+": "+ pickResult.getNome();
                    descricao += "\n"+formulario.getString(R.string.nick)+": "+ pickResult.getNick();
                    if (pickResult.isDistribuicaoSubCentro()) {
                        descricao += "\n"+formulario.getString(R.string.tipo)+": "+ pickResult.getSexadoNome();
                        descricao += "\n"+formulario.getString(R.string.preco_un)+": "+ TextUtil.toEuro(pickResult.getPrecoUnitario());
                        descricao += "\n"+formulario.getString(R.string.iva)+": "+ TextUtil.toPercentage(pickResult.getIva());
                    }
                }
                else {
                    if (!descricao.isEmpty()) {
                        descricao += "\n";
                    }

                    // Any other field shows its current displayed text.
                    descricao += optText();
                }

                // Mensagens dos eventos do campo e do tipo de ação
                String[] labelMessages = new String[] {
                    onLabelMessage(),
                    formulario.formularioTipoAccao.getLabelMessage(FormularioCampo.this)
                };

                // Empty messages are skipped, and non-empty ones are separated by a blank line.
                for (String labelMessage : labelMessages) {
                    if (labelMessage==null || labelMessage.isEmpty()) {
                        continue;
                    }

                    if (!descricao.isEmpty()) {
                        descricao += "\n\n";
                    }

                    descricao += labelMessage;
                }

                // Privileged users also see the field name, position, input type, lock flags, view
                // state, value, options, registered events with their parameter columns, and
                // dependent fields. Headings use <b> tags, which survive the HTML rendering below.
                if (formulario.user.comPrivilegios()) {
                    // Informação detalhada do campo para utilizadores com privilégios
                    descricao += "\n\n" + "Campo: "+getCampoName();
                    descricao += "\n" + "Position: "+ getPosition();
                    descricao += "\n" + "Input: "+inputType;
                    descricao += "\n" + "campo lock: "+isCampoLock();
                    descricao += "\n" + "separador lock: "+separadorLock;
                    descricao += "\n" + "isManualInput: "+ isManualInput();

                    if (textView!=null) {
                        descricao += "\n" + "isCursorVisible: "+ textView.isCursorVisible();
                        descricao += "\n" + "isTextSelectable: "+ textView.isTextSelectable();
                        descricao += "\n" + "isEnabled: "+ textView.isEnabled();
                        int gravity = textView.getGravity();
                        // Gravity is compared as a whole value, so only exactly CENTER or
                        // RIGHT|CENTER_VERTICAL get a name; any other combination reports left.
                        switch (gravity) {
                            case Gravity.CENTER:
                                descricao += "\n" + "alignment: center";
                                break;
                            case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
                                descricao += "\n" + "alignment: right";
                                break;
                            default:
                                descricao += "\n" + "alignment: left";
                                break;
                        }
                    }

                    if (checkbox!=null) {
                        descricao += "\n" + "checkbox isChecked: "+ checkbox.isChecked();
                        descricao += "\n" + "checkbox isEnabled: "+ checkbox.isEnabled();
                    }

                    descricao += "\n" + "text: "+optText();
                    descricao += "\n" + "value: "+optValue();
                    descricao += "\n";
                    if (inputSelectBoxOptions !=null && inputSelectBoxOptions.size()>0) {
                        descricao += "\n" + "<b>Opções de seleção:</b>";
                        for (Record r : inputSelectBoxOptions) {
                            descricao += "\n" + r.getOpt("id") + ": " + r.getOpt("text");
                        }
                    }

                    descricao += "\n\n" + "<b>"+eventos.size()+" eventos:</b>";
                    for (FormularioCampoParametro eventoCampo : eventos.values()) {
                        descricao += "\n" + eventoCampo.tipo;
                    }

                    descricao += "\n\n" + "<b>Parâmetros:</b>";
                    for (FormularioCampoParametro eventoCampo : eventos.values()) {
                        if (eventoCampo==null) {
                            continue;
                        }

                        if (eventoCampo.parametro==null || eventoCampo.parametro.size()<=0) {
                            continue;
                        }

                        descricao += "\n";

                        for (String k : eventoCampo.parametro.getColumns()) {
                            descricao += "\n" + k + ": " + eventoCampo.parametro.getOpt(k);
                        }
                    }

                    descricao += "\n\n" + "<b>"+parcelas.size()+" consequências:</b>";
                    for (FormularioCampo parcela : parcelas) {
                        descricao += "\n" + parcela.getCampoName();
                    }
                }

                // descricao cannot be null at this point; an empty result falls back to the
                // no-description string.
                if (descricao==null || descricao.isEmpty()) {
                    descricao = formulario.getString(R.string.sem_descricao);
                }
                else {
                    descricao = descricao.replaceAll("\\n", "<br>");
                }

                AlertDialog.Builder dialogCtrlAlert = new AlertDialog.Builder(formulario);
                dialogCtrlAlert.setTitle(labelText);
                dialogCtrlAlert.setMessage(Html.fromHtml(descricao));
                dialogCtrlAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogCtrlAlert.show();
            }
        });

        initializeCampoListeners();

        onPopulate();

        lock();

        this.onPopulate = false;
    }

    /**
     * Maps inputType to its widget strategy; an unknown type gets InputText, the same as textbox.
     */
    private FormularioCampoParametro createInput() {
        switch (inputType) {
            case "curdate":
            case "curstamp":
            case "curtime":
                return new InputCurrentDateTime(this, inputType, inputArgumentos, inputParametros);
            case "date":
                return new InputDate(this, inputType, inputArgumentos, inputParametros);
            case "date-time":
                return new InputDateTime(this, inputType, inputArgumentos, inputParametros);
            case "gps":
                return new InputGPS(this, inputType, inputArgumentos, inputArgumentos);
            case "picklist":
                return new InputPickList(this, inputType, inputArgumentos, inputParametros);
            case "hidden":
                return new InputHidden(this,inputType, inputArgumentos, inputParametros);
            case "assinar":
                return new InputAssinatura(this,inputType, inputArgumentos, inputParametros);
            case "timer":
                return new InputTimer(this,inputType, inputArgumentos, inputParametros);
            case "photography":
                return new InputPhotography(this,inputType, inputArgumentos, inputArgumentos);
            case "checkbox":
            case "checkbox-lock":
                return new InputCheckBox(this,inputType, inputArgumentos, inputParametros);
            case "show-button":
                return new InputButtonSelectBox(this,inputType, inputArgumentos, inputParametros);
            case "selectbox":
            case "checklist":
            case "checklist-multi":
                return new InputSelectBox(this,inputType, inputArgumentos, inputParametros);
            case "textbox":
                return new InputText(this,inputType, inputArgumentos, inputParametros);
            case "whiteboard":
                return new InputWhiteboard(this,inputType, inputArgumentos, inputParametros);
            case "input-barcode":
                return new InputBarcode(this,inputType, inputArgumentos, inputParametros);
            case "input-ultimas-ias":
                return new InputUltimasIAs(this,inputType, inputArgumentos, inputParametros);
            case "input-number":
                return new InputNumber(this,inputType, inputArgumentos, inputParametros);
            case "subformulario":
                return new ParametroSubFormulario(this,inputType, inputArgumentos, inputArgumentos);
            default:
                return new InputText(this,inputType, inputArgumentos, inputParametros);
        }
    }

    /**
     * color is a resource id, resolved through the form's resources.
     */
    public void setLabelColor(int color) {
        if (textViewLabel==null) {
            return;
        }
        textViewLabel.setTextColor(formulario.getResources().getColor(color));
    }

    /**
     * Maps a trimmed parameter name to its event class; several names share one class (obri and
     * fieldfilled, the three size_ rules, seq_lga and seq_adv). An unknown name returns null,
     * which addEvent ignores.
     */
    private FormularioCampoParametro createParametro(String tipo,Record args,Record parametro) {
        String nome = TextUtil.trim(tipo);

        switch (nome) {
            case "obri":
            case "fieldfilled":
                return new Obrigatorio(this, nome, args, parametro);
            case "softlock":
                return new Softlock(this, nome, args, parametro);
            case "nao-preencher":
                return new NaoPreencher(this, nome, args, parametro);
            case "lock":
                return new Lock(this, nome, args, parametro);
            case "replicate":
                return new Replicar(this, nome, args, parametro);
            case "escala":
                return new Escala(this, nome, args, parametro);
            case "lower":
                return new LowerCase(this, nome, args, parametro);
            case "upper":
                return new UpperCase(this, nome, args, parametro);
            case "unique":
                return new ValorUnico(this, nome, args, parametro);
            case "compare_value":
                return new ComparacaoTexto(this, nome, args, parametro);
            case "compare_period":
                return new CompararPeriodo(this, nome, args, parametro);
            case "next":
                return new Next(this, nome, args, parametro);
            case "seq":
                return new SequenciaSimples(this, nome, args, parametro);
            case "seq_gravar":
                return new SequenciaAoGravar(this, nome, args, parametro);
            case "seq-cond":
                return new SequenciaCondicional(this, nome, args, parametro);
            case "val_data":
                return new ValidarDataHora(this, nome, args, parametro);
            case "tipo":
                return new TipoDeValor(this, nome, args, parametro);
            case "size_min":
            case "size_exact":
            case "size_max":
                return new Comprimento(this, nome, args, parametro);
            case "hint":
                return new Hint(this, nome, args, parametro);
            case "gmds":
                return new GMD(this, nome, args, parametro);
            case "copy":
                return new Copiar(this, nome, args, parametro);
            case "seq_lga":
            case "seq_adv":
                return new SequenciaLG(this, nome, args, parametro);
            case "mask":
                 return new MascaraSia(this, nome, args, parametro);
            case "defaul":
                return new Default(this, nome, args, parametro);
            case "leitura_chip":
                return new InputChip(this, nome, args, parametro);
            case "keyboard":
                return new TecladoPersonalizado(this, nome, args, parametro);
            case "softkeyboard":
                return new TecladoSistema(this, nome, args, parametro);
            case "conv-negativo":
                return new ConverterParaNegativo(this, nome, args, parametro);
            case "hidden":
                return new InputHidden(this, nome, args, parametro);
            case "text_align":
                return new Alinhamento(this, nome, args, parametro);
            case "balanca":
                return new InputBalanca(this, nome, args, parametro);
            case "curtime_gravar":
                return new HoraAoGravar(this, nome, args, parametro);
            case "conta":
                return new Conta(this, nome, args, parametro);
            case "msg":
                return new MostrarMensagem(this, nome, args, parametro);
            case "msg-inicial":
                return new MostrarMensagemInicial(this, nome, args, parametro);
            case "repeat":
                return new Repeat(this, nome, args, parametro);
            case "show-hide":
                return new ShowHide(this, nome, args, parametro);
            case "kit":
                return new Kit(this, nome, args, parametro);
            case "seq_campo":
                return new SequenciaCampo(this, nome, args, parametro);
            case "oper":
                return new ComparacaoNumerica(this, nome, args, parametro);
            case "dma":
                return new DMA(this, nome, args, parametro);
            case "pesquisa":
                return new Pesquisavel(this, nome, args, parametro);
            case "decimal":
                return new ConverterParaDecimal(this, nome, args, parametro);
            case "label_info":
                return new LabelInformation(this, nome, args, parametro);
            case "hipo":
                return new Hipoteses(this, nome, args, parametro);
            case "val_sia":
                return new ValidarSia(this, nome, args, parametro);
            case "sugere_animal":
                return new SugerirAnimais(this, nome, args, parametro);
            case "rever":
                return new Rever(this, nome, args, parametro);
            case "agrupar":
                return new Agrupar(this, nome, args, parametro);
            case "cum":
                return new ConverterUnidadeMedida(this, nome, args, parametro);
            case "sugerir_sias":
                return new SugerirSias(this, nome, args, parametro);
            case "subformulario_titulo":
                return new ParametroSubFormularioTitulo(this, nome, args, parametro);
            case "subformulario_campo":
                return new ParametroSubFormularioCampo(this, nome, args, parametro);
        }

        return null;
    }

    /**
     * Every parameter record goes through createParametro, including those that already defined
     * the input; names with no event class yield null and are dropped by addEvent.
     */
    private void createParametros() {
        // instancia a classe de parâmetros
        if (parametros!=null && parametros.size()>=0) {
            for (Record rcParametro : parametros) {
                String tipoParametro = rcParametro.getOpt("tipo_val");
                String argumentosString = rcParametro.getOpt("val");
                String parametroNome = AccountGeneral.ParseTipoParametro(tipoParametro, argumentosString);
                Record argumentos = AccountGeneral.ParseArgumentos(argumentosString);
                addEvent(createParametro(parametroNome,argumentos,rcParametro));
            }
        }

        // Se não existir nenhum teclado "especial" será criado um do tipo normal
        if (teclado==null) {
            teclado = new TecladoPersonalizado(this,"keyboard",new Record(),new Record());
        }
    }

    /**
     * Requires the row to exist and be VISIBLE; a field built without views counts as hidden, so
     * it can neither take focus nor open a keyboard.
     */
    public boolean isViewRowVisible() {
        return viewRow!=null && viewRow.getVisibility()==View.VISIBLE;
    }

    public void setSubFormularioNome(String subFormularioNome) {
        this.subFormularioNome = subFormularioNome;
    }

    /**
     * Sub-form fields skip validation entirely, so onValidation returns true for them.
     */
    public boolean shouldValidate() {
        return subFormularioNome==null || subFormularioNome.isEmpty();
    }

    /**
     * Does nothing while the visibility is pinned at 2.
     */
    public void setViewRowVisible(final boolean visible) {
        if (viewRowVisibility == 2) {
            return;
        }

        setViewRowVisibility(visible ? 1 : 0);
    }

    /**
     * Any value other than 1 hides the row with GONE. Passing 2 also pins the stored state, so
     * setViewRowVisible stops changing it.
     */
    public void setViewRowVisibility(final int visibility) {
        this.viewRowVisibility = visibility;
        if (viewRow==null) {
            return;
        }
        viewRow.setVisibility(viewRowVisibility == 1 ? View.VISIBLE : View.GONE);
    }

    public Button getButtonAnimalInfo() {
        return buttonAnimalInfo;
    }

    /**
     * Only touches the view when the visibility actually changes.
     */
    public void setButtonVisible(boolean visible) {
        if (button==null) {
            return;
        }

        if (visible!=(button.getVisibility() == View.VISIBLE)) {
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Wraps the listener so buttonLock is checked at click time; the lock message only appears
     * when lock itself is set and a message exists.
     */
    public void setButtonClickListener(View.OnClickListener clickListener) {
        if (button == null) {
            return;
        }
        this.buttonClickListener = clickListener;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonLock) {
                    showLockMessage();
                    return;
                }

                if (FormularioCampo.this.buttonClickListener!=null) {
                    buttonClickListener.onClick(v);
                }
            }
        });
    }

    public boolean isButtonLock() {
        return buttonLock;
    }

    /**
     * Buttons follow lock, separadorLock and softLock but not textViewLock.
     */
    public void setButtonLock() {
        setButtonLock(lock || separadorLock || softLock);
    }

    public void setButtonLock(boolean locked) {
        this.buttonLock = locked;
    }

    public void setButtonText(String text) {
        if (button==null) {
            return;
        }

        button.setText(text);
    }

    public void setButtonText(int resId) {
        if (button==null) {
            return;
        }

        button.setText(resId);
    }

    public void setButtonDrawables(int startDrawable, int topDrawable, int endDrawable, int bottomDrawable) {
        if (button==null || formulario==null) {
            return;
        }

        button.setCompoundDrawablesRelativeWithIntrinsicBounds(startDrawable, topDrawable, endDrawable, bottomDrawable);
    }

    public Button getButton() {
        return button;
    }

    public void setCampoVisible(boolean visible) {
        if (textView==null) {
            return;
        }

        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the lock that affects only the text view and reapplies every lock state.
     */
    public void setCampoLock(boolean locked) {
        this.textViewLock = locked;
        lock();
    }

    /**
     * Applies the lock flags to the text view. Any flag hides cursor and selection. The view stays
     * enabled unless separadorLock is set, or lock/textViewLock is set without a softlock
     * parameter. For example, lock with a softlock parameter keeps the view enabled but locked and
     * keeps its hint, while separadorLock always disables it.
     */
    public void setCampoLock() {
        if (textView==null) {
            return;
        }

        boolean locked = separadorLock || lock || softLock || textViewLock ? true : false;
        boolean hasSoftLock = hasParametro("softlock");
        boolean enabled = !separadorLock && (!(lock || textViewLock) || hasSoftLock);

        if (enabled!=textView.isEnabled()) {
            textView.setEnabled(enabled);
        }

        setCampoCursorVisible(!locked);
        setCampoTextSelectable(!locked);

        if (locked) {
            if (!hasSoftLock) {
                textView.setHint(null);
            }
            textView.setBackgroundResource(R.drawable.formulario_campo_lock);
        }
        else {
            textView.setHint(campoHint);
            textView.setBackgroundResource(R.drawable.formulario_campo_unlock);
        }

        // The clear icon depends on the enabled state set above, so drawables are applied last.
        setCampoDrawables();
    }

    public void setCampoFocus() {
        if (textView==null) {
            return;
        }

        if (textView.hasFocus()) {
            return;
        }

        textView.requestFocus();
    }

    /**
     * The cursor only shows when the input also allows a keyboard; a missing input does not block
     * it.
     */
    public void setCampoCursorVisible(boolean enabled) {
        if (textView==null) {
            return;
        }

        FormularioCampoParametro campoInput = input;
        enabled &= (campoInput==null || campoInput.podeMostrarTeclado());
        if (enabled==textView.isCursorVisible()) {
            return;
        }

        textView.setCursorVisible(enabled);
    }

    /**
     * Follows the same keyboard rule as the cursor. onSetCampoTextSelectable is raised so the
     * focus and text listeners ignore what setTextIsSelectable triggers.
     */
    public void setCampoTextSelectable(boolean enabled) {
        FormularioCampoParametro campoInput = input;
        enabled &= (campoInput==null || campoInput.podeMostrarTeclado());

        if (textView==null || enabled==textView.isTextSelectable()) {
            return;
        }

        onSetCampoTextSelectable = true;
        textView.setTextIsSelectable(enabled);
        onSetCampoTextSelectable = false;
    }

    public void setCampoGravity(int alignment) {
        if (textView==null) {
            return;
        }

        textView.setGravity(alignment);
    }

    public void setCampoInputType(int inputType) {
        if (textView==null) {
            return;
        }
        textView.setInputType(inputType);
    }

    public void setButtonMinusVisible(boolean visible) {
        if (buttonMinus==null) {
            return;
        }

        buttonMinus.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonMinusClickListener(View.OnClickListener clickListener) {
        if (buttonMinus==null) {
            return;
        }
        buttonMinus.setOnClickListener(clickListener);
    }

    public void setButtonPlusVisible(boolean visible) {
        if (buttonPlus ==null) {
            return;
        }

        if ((buttonPlus.getVisibility() == View.VISIBLE) != visible) {
            buttonPlus.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setButtonPlusLock() {
        setButtonPlusLock(lock || separadorLock || softLock);
    }

    public void setButtonPlusLock(boolean locked) {
        if (buttonPlus==null) {
            return;
        }

        // Equal values mean the enabled state must flip; otherwise the button already matches, and
        // it is left alone.
        if (locked==buttonPlus.isEnabled()) {
            buttonPlus.setEnabled(!locked);
        }
    }

    public void setButtonPlusClickListener(View.OnClickListener clickListener) {
        if (buttonPlus==null) {
            return;
        }
        buttonPlus.setOnClickListener(clickListener);
    }

    public void setCheckBoxVisible(boolean visible) {
        if (checkbox==null) {
            return;
        }
        if ((checkbox.getVisibility() == View.VISIBLE) != visible) {
            checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The checkbox also locks for checkbox-lock inputs, which leaves it display-only.
     */
    public void setCheckBoxLock() {
        boolean locked = lock || separadorLock || softLock || (input != null && input.isTipo("checkbox-lock"));
        setCheckBoxLock(locked);
    }

    public void setCheckBoxLock(boolean locked) {
        if (checkbox==null) {
            return;
        }

        if (locked==checkbox.isEnabled()) {
            checkbox.setEnabled(!locked);
        }
    }

    public void setcheckBoxChangeListener(CompoundButton.OnCheckedChangeListener changeListener) {
        if (checkbox==null) {
            return;
        }
        this.checkbox.setOnCheckedChangeListener(changeListener);
    }

    /**
     * Passing null tells the registry that no field is current; the focus listener does this on
     * focus loss.
     */
    public void setCurrentPosition(Integer position) {
        formulario.formularioCampos.setCurrentCampo(position);
    }

    /**
     * Wires touch, focus and text listeners on the text view; a field without one gets none.
     */
    private void initializeCampoListeners() {
        if (textView==null) {
            return;
        }

        // Order of tap handling: separadorLock ignores the tap. Under softlock, a tap on the clear
        // icon clears, refocuses and runs callbacks. A hard lock stops there. Otherwise a
        // clear-icon tap clears, the keyboard opens when allowed, and then either callbacks run
        // (after a clear) or the touch-down events run.
        gestureDetectorCompat = new GestureDetectorCompat(formulario, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (separadorLock) {
                        return true;
                    }

                    onTouchToClearText = TextViewUtil.isTouchToClearText(textView, e) ? true : false;
                    if (onTouchToClearText && softLock) {
                        clear();
                        setCampoFocus();
                        callbacks();
                        onTouchToClearText = false;
                        return true;
                    }

                    if (lock) {
                        onTouchToClearText = false;
                        return true;
                    }

                    if (onTouchToClearText) {
                        clear();
                    }

                    if (podeMostrarTeclado()) {
                        setCampoFocus();
                        mostrarTeclado();
                    }

                    if (onTouchToClearText) {
                        callbacks();
                    }
                    else {
                        onTouchDown();
                    }

                    onTouchToClearText = false;
                }
                return true;
            }
        });


        // Every touch is consumed here and passed to the gesture detector and
        // TextViewUtil.consumeEvent; returning true stops other touch handling, so taps act only
        // through onSingleTapConfirmed.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetectorCompat.onTouchEvent(event);
                TextViewUtil.consumeEvent(textView, event);
                return true;
            }
        });

        // Ignores focus changes caused while selectability is being toggled. Gaining focus records
        // the value as the manual-input baseline, opens or hides the keyboard and runs onFocus;
        // losing focus updates the manual-input flag and runs onLoseFocus.
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (onSetCampoTextSelectable) {
                    return;
                }

                String oldValue = optValue();

                if(v==null) {
                    onLoseFocusToSibling();
                }
                else if(hasFocus) {
                    setCurrentPosition(position);
                    setManualInputOldValue(oldValue);

                    if (podeMostrarTeclado()) {
                        mostrarTeclado();
                    }
                    else {
                        esconderTeclado();
                    }

                    onFocus();
                }
                else {
                    onLoseFocus = true;
                    setCurrentPosition(null);

                    // A non-empty value that differs from the baseline marks manual input, and an
                    // emptied field unmarks it. For example, focus with 10, type 12 and leave, and
                    // manualInput becomes true; clear it to empty and leave, and it becomes false.
                    if (!oldValue.isEmpty() && !equalManualInputOldValue(oldValue) && !isManualInput()) {
                        setManualInput(true);
                    }
                    else if (oldValue.isEmpty() && isManualInput()) {
                        setManualInput(false);
                    }

                    onLoseFocus();

                    onLoseFocus = false;
                }
            }
        });



        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While alignment is applied, the text is written back to itself once under
                // onSetText, and the nested change returns at the guard below.
                if (onAlign && !onSetText && textView!=null) {
                    onSetText = true;
                    textView.setText(s.toString());
                    onSetText = false;
                    return;
                }

                // Changes made by code during these operations are not handled as typing.
                if (onInitialize || onPopulate || onClear || onLoading || onSet || onSetText || onSetCampoTextSelectable || onAlign) {
                    return;
                }

                // Typed text becomes both value and text through set, then text events and
                // dependent callbacks run; onTexting keeps set from moving the manual-input
                // baseline.
                onTexting = true;
                set(s.toString());

                String value = optValue();
                String text = optText();

                onTexting(value,text);
                callbacks();

                onTexting = false;
            }
        });
    }

    public void setLabelInformation(final String descricao) {
        this.labelInformation = descricao!=null ? descricao.trim() : "";
    }

    public void setLabelFlags(int flags) {
        if (textViewLabel==null) {
            return;
        }
        textViewLabel.setPaintFlags(flags);
    }

    public void setLabelClickListener(View.OnClickListener clickListener) {
        if (textViewLabel==null) {
            return;
        }

        textViewLabel.setOnClickListener(clickListener);
    }

    @Override
    public String toString()
    {
        return TextUtil.trim(campoNome)+"/"+getLabelText()+" value: "+optValue();
    }

    public void esconderTeclado() {
        formulario.keyboard.hideAll();
    }

    /**
     * Requires a visible row, a keyboard handler, an input and no hard lock (softlock does not
     * count), then defers to the input.
     */
    public boolean podeMostrarTeclado() {
        if (!isViewRowVisible() || teclado==null || input==null) {
            return false;
        }
        if (isCampoLock()) {
            return false;
        }
        return input.podeMostrarTeclado();
    }

    /**
     * Joins every event's label message with blank lines, in the map's iteration order.
     */
    public String onLabelMessage() {
        String mensagem = "";

        for (FormularioCampoParametro evento : eventos.values()) {
            String s = evento.onLabelMessage();
            if (s==null || s.isEmpty()) {
                continue;
            }

            if (!mensagem.isEmpty()) {
                mensagem += "\n\n";
            }

            mensagem += s;
        }

        return mensagem;
    }

    public void setManualInputOldValue(String oldValue) {
        manualInputOldValue = oldValue==null ? "" : oldValue;
    }

    public boolean equalManualInputOldValue(String newValue) {
        newValue = newValue==null ? "" : newValue;
        manualInputOldValue = manualInputOldValue==null ? "" : manualInputOldValue;
        return manualInputOldValue.equals(newValue);
    }

    public boolean isManualInput() {
        return manualInput;
    }

    private void mostrarTeclado() {
        if (!podeMostrarTeclado()) {
            return;
        }
        teclado.onTouchDown();
    }

    public FormularioCampoParametro getParametro(String parametroNome) {
        if (parametroNome==null || parametroNome.isEmpty()) {
            return null;
        }
        else if (eventos==null || eventos.size()==0) {
            return null;
        }
        else if (eventos.containsKey(parametroNome)) {
            return eventos.get(parametroNome);
        }

        return null;
    }

    /**
     * True when any of the names is a registered event type; keyboard names never match, because
     * addEvent keeps keyboard events out of the map.
     */
    public boolean hasParametro(String... parametrosNomes) {
        if (parametrosNomes==null || parametrosNomes.length==0) {
            return false;
        }
        else if (eventos==null || eventos.size()==0) {
            return false;
        }

        for (String parametroNome : parametrosNomes) {
            if (eventos.containsKey(parametroNome)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The checkbox serves as a review marker only when a rever parameter exists and the input is
     * not itself a checkbox or photography input.
     */
    public boolean rever() {
        if (!permiteRever() || checkbox==null || !checkbox.isChecked()) {
            return false;
        }
        return true;
    }

    public void rever(boolean rever) {
        if (!permiteRever() || checkbox==null || rever==checkbox.isChecked()) {
            return;
        }

        checkbox.setChecked(rever);
    }

    public boolean permiteRever() {
        if (isInput("checkbox", "checkbox-lock", "photography")) {
            return false;
        }
        return hasParametro("rever");
    }

    public FormatoIdentificacao getFormatoIdentificacao() {
        if (formatoIdentificacao==null) {
            formatoIdentificacao = new FormatoIdentificacao(formulario);
            formatoIdentificacao.with(formulario.tipo, campoNome);
        }

        return formatoIdentificacao;
    }

    public void setError(final int resId) {
        setError(formulario.getString(resId));
    }

    public void clearError() {
        if (textView!=null) {
            textView.setError(null);
        }

        if (textViewLabel !=null) {
            textViewLabel.setError(null);
        }
    }

    /**
     * Text that is empty after trimming clears both errors. Otherwise the error goes on the text
     * view, and also on the label when the text view is missing or not visible, so it stays on
     * screen.
     */
    public void setError(String str) {

        str = TextUtil.trim(str);

        if (str.isEmpty()) {
            clearError();
            return;
        }

        if (textView!=null) {
            textView.setError(str);
        }

        if (textViewLabel ==null) {
            return;
        }

        if (textView==null || textView.getVisibility() != View.VISIBLE) {
            textViewLabel.setError(str);
        }
    }

    /**
     * Case-insensitive match against inputType; null or empty candidates are skipped.
     */
    public boolean isInput(String ... inputs) {
        if (inputs==null || inputs.length==0) {
            return false;
        }
        else if (inputType==null || inputType.isEmpty()) {
            return false;
        }

        for (String s : inputs) {
            if (s==null || s.isEmpty()) {
                continue;
            }
            if (s.equalsIgnoreCase(inputType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the label prefixed by the count, e.g. 3 and Fotos gives "3 Fotos"; an empty label is
     * replaced by the open string.
     */
    public void setOnButton(int contador) {
        if (button==null) {
            return;
        }

        String s = getLabelText();

        if (!s.isEmpty() && contador>0) {
            s = contador+" "+s;
        }

        if (s.isEmpty()) {
            s = formulario.getString(R.string.abrir);
        }

        if (!s.isEmpty()) {
            button.setText(s);
        }
    }

    public void setCampoHint(final int resId) {
        setCampoHint(formulario.getResources().getString(resId));
    }

    /**
     * Stored so that setCampoLock can restore it after unlocking.
     */
    public void setCampoHint(final String hint) {
        this.campoHint = hint;

        if (textView==null) {
            return;
        }
        textView.setHint(hint);
    }

    public void setSeparadorLock(boolean separadorLock) {
        this.separadorLock = separadorLock;
        lock();
    }

    private int lockMessageType;

    private String lockMessage;

    /**
     * Shows a message only when the hard lock is on and a message exists; type 0 is a long centred
     * toast, type 1 an OK dialog, and other types show nothing.
     */
    public void showLockMessage() {
        if (!lock) {
            return;
        }

        if (lockMessage==null || lockMessage.isEmpty()) {
            return;
        }

        switch (this.lockMessageType) {
            case 0:
                formulario.toastCenterLong(this.lockMessage);
                break;
            case 1:
                FormularioAlert.Ok(formulario, getLabelText(), this.lockMessage);
                break;
        }
    }

    public void setLockMessage(final String lockMessage) {
        setLockMessage(lockMessage, 0);
    }

    public void setLockMessage(final String lockMessage, final int lockMessageType) {
        this.lockMessage = lockMessage;
        this.lockMessageType = lockMessageType;
    }

    public void setLock(boolean lock, String message) {
        setLock(lock, message, 0);
    }

    public void setLock(boolean lock, String message, int lockMessageType) {
        setLock(lock);
        setLockMessage(message, lockMessageType);
    }

    /**
     * This overload clears any previous message; the three-argument overload sets its message
     * afterwards, so that message survives.
     */
    public void setLock(boolean lock) {
        this.lock = lock;
        lock();
        setLockMessage(null);
    }

    /**
     * softLock is refused for a field with a conta parameter whose value was typed manually; with
     * conta present and manualInput true the result is false whatever is requested.
     */
    public void setSoftLock(boolean softLock) {
        boolean hasParametroConta = hasParametro("conta");
        this.softLock = softLock && (!hasParametroConta || !isManualInput());
        lock();
    }

    /**
     * Reapplies every flag to the minus button, text view, main button, plus button and checkbox.
     */
    private void lock() {
        setButtonMinusLock();
        setCampoLock();
        setButtonLock();
        setButtonPlusLock();
        setCheckBoxLock();
    }

    public void setButtonMinusLock() {
        setButtonMinusLock(lock || separadorLock || softLock);
    }

    public void setButtonMinusLock(boolean locked) {
        if (buttonMinus==null) {
            return;
        }

        if (locked==buttonMinus.isEnabled()) {
            buttonMinus.setEnabled(!locked);
        }
    }

    /**
     * Date-like inputs get a calendar icon and barcode input a scanner icon at the start side; the
     * clear icon sits at the end.
     */
    private void setCampoDrawables() {
        if (textView==null) {
            return;
        }

        int iconDrawable;
        switch (inputType) {
            case "date-time":
            case "date":
            case "curstamp":
            case "curdate":
            case "curtime":
                iconDrawable = R.drawable.icons8_calendar_filled_16;
                break;
            case "input-barcode":
                iconDrawable = R.drawable.icons8_barcode_scanner_16;
                break;
            default:
                iconDrawable = 0;
                break;
        }

        // O ícone de limpar aparece se o campo estiver ativo ou tiver softlock
        int clearDrawable = !textView.isEnabled() && (separadorLock || !hasParametro("softlock")) ? 0 : R.drawable.places_ic_clear;
        TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, iconDrawable, 0, clearDrawable, 0);
        textView.setCompoundDrawablePadding(iconDrawable==0 ? 0 : 5);
    }

    /**
     * Ignored while another override is active or for resource 0, so only the first original
     * background is saved.
     */
    public void setBackground(int resId) {
        if (textView==null || backgroundOld!=null || resId==0) {
            return;
        }

        backgroundOld = textView.getBackground();
        textView.setBackgroundResource(resId);
    }

    public void setBackground() {
        if (textView==null || backgroundOld==null) {
            return;
        }

        textView.setBackgroundDrawable(backgroundOld);
        backgroundOld = null;
    }

    public void showCampoLoading() {
        showCampoLoading(true);
    }

    public void hideCampoLoading() {
        showCampoLoading(false);
    }

    /**
     * Repeated show calls do nothing while loading is shown, and hide restores the four saved
     * drawables and discards the spinner. The spinner copies the bounds of the existing end icon,
     * or uses a 5 by 5 box when there is none.
     */
    public void showCampoLoading(boolean show) {
        if (textView==null) {
            return;
        }

        if (show && drawablesOld==null) {
            Drawable[] drawables = textView.getCompoundDrawables();
            drawablesOld = drawables;

            if (circle==null) {
                circle = new Circle();
                if (drawables[2]!=null) {
                    circle.setBounds(drawables[2].copyBounds());
                }
                else {
                    circle.setBounds(0, 0, 5, 5);
                }
                circle.setColor(formulario.getResources().getColor(R.color.button_green_dark));
            }

            // Substitui o ícone da direita pelo indicador de carregamento
            textView.setCompoundDrawables(drawables[0], drawables[1], circle, drawables[3]);
            circle.start();
            return;
        }

        if (!show && drawablesOld!=null) {
            textView.setCompoundDrawables(drawablesOld[0], drawablesOld[1], drawablesOld[2], drawablesOld[3]);
            drawablesOld = null;
            circle.stop();
            circle = null;
        }
    }

    /**
     * Run order per hook: listed types go first in the given order, and orderEvents appends any
     * remaining events in map order.
     */
    private static final String[] touchDownOrder = new String[] {"selectbox", "date", "date-time", "curdate", "curtime", "curstamp", "conta", "kit", "repeat", "copy", "seq_adv", "seq_lga", "seq", "seq_campo", "gmds", "picklist", "input-barcode", "keyboard", "softkeyboard"};

    private static final String[] loseFocusOrder = new String[] {"decimal", "mask", "replicate", "conv-negativo", "cum", "msg"};

    private static final String[] textOrder = new String[] {"lower", "upper", "next", "replicate", "cum"};

    private static final String[] validationOrder = new String[] {"fieldfilled", "obri", "hipo", "oper", "size_exact", "size_max", "size_min", "tipo", "unique", "val_data", "val_sia", "compare_value", "compare_period", "msg"};

    private static final String[] loadEventsOrder = new String[] {"dma", "repeat", "defaul", "softlock"};

    private static final String[] preValidationOrder = new String[] {"conv-negativo", "conta", "gmds", "seq_gravar", "curtime_gravar", "decimal", "seq-cond"};

    private static final String[] callbackOrder = {"conta", "defaul", "gmds", "show-hide"};

    /**
     * Builds a hook's list only once; a non-null list passed in is returned unchanged. With tipo,
     * obri and rever registered, validation gets [obri, tipo, rever], with rever appended as an
     * unlisted event.
     */
    private List<FormularioCampoParametro> orderEvents(List<FormularioCampoParametro> events, String[] order) {
        if (events!=null) {
            return events;
        }

        events = new ArrayList<>();

        FormularioCampoParametro eventoCampo;

        if (order!=null) {
            for (String s : order) {
                eventoCampo = s!=null ? eventos.get(s) : null;
                if (eventoCampo==null) {
                    continue;
                }
                events.add(eventoCampo);
            }
        }

        // Appends unlisted events so that every registered event takes part in each ordered hook.
        if (events.size()<eventos.size()) {
            for (FormularioCampoParametro eventoCampo2 : eventos.values()) {
                if (events.contains(eventoCampo2)) {
                    continue;
                }
                events.add(eventoCampo2);
            }
        }

        return events;
    }

    /**
     * Hard-lock check; softLock is not included here.
     */
    public boolean isCampoLock() {
        return separadorLock || lock || textViewLock;
    }

    public boolean isSeparadorLock() {
        return separadorLock;
    }

    public FormularioCampoParametro getEvent(String key) {
        if (key==null || key.isEmpty()) {
            return null;
        }

        if (eventos.containsKey(key)) {
            return eventos.get(key);
        }

        return null;
    }

    public boolean hasEvent(String... tipo) {
        if (tipo == null || tipo.length<=0) {
            return false;
        }

        for (String s : tipo) {
            if (s==null || s.isEmpty()) {
                continue;
            }

            if (getEvent(s)!=null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Swaps the input: it removes the old input's map entry, falls back to textbox for null or
     * empty, and registers the new input.
     */
    public void setInputType(final String inputType) {
        if (input!=null) {
            eventos.remove(input.getTipo());
        }

        this.inputType = inputType==null || inputType.isEmpty() ? "textbox" : inputType;
        input = createInput();
        addEvent(input);
    }

    /**
     * Keyboard events only fill the teclado slot when it is empty and never enter the map; any
     * other event is stored under its type, replacing an event of that type.
     */
    public void addEvent(FormularioCampoParametro evento) {
        if (evento==null) {
            return;
        }

        if (evento instanceof TecladoSistema) {
            if (teclado==null) {
                teclado = evento;
            }
            return;
        }
        else if (evento instanceof TecladoPersonalizado) {
            if (teclado==null) {
                teclado = evento;
            }
            return;
        }

        eventos.put(evento.getTipo(), evento);
    }

    public void setLastExecute(String lastExecute) {
        this.lastExecute = lastExecute;
    }
    
    public boolean isValido() {
        return valido;
    }

    public String getLabelText() {
        return TextUtil.trim(labelText);
    }

    public TextView getTextViewLabel() {
        return textViewLabel;
    }

    /**
     * Recomputes manualInput. A non-empty value counts as manual when it differs, ignoring case,
     * from the conta result or from a computed default (an argument containing if or an expression
     * such as a*b). An empty value instead asks conta or default to refill it, and the softlock
     * callback runs either way. Example: conta gives 7 and the value is 5, so manualInput becomes
     * true.
     */
    public void checkManualInput() {
        setManualInput(false);

        String value = optValue();

        FormularioCampoParametro contarParametro = getParametro("conta");
        FormularioCampoParametro defaultParametro = getParametro("defaul");

        if (!value.isEmpty()) {
            String defaultValue = null;

            if (contarParametro!=null) {
                defaultValue = contarParametro.getResult();
            } else if (defaultParametro!=null) {
                String defaulArgumento = defaultParametro.getArgumento();
                StringUtil.Matcher matcher = new StringUtil.Matcher(defaulArgumento, "if|\\w+[\\*\\+\\-\\\\]\\w+");
                if (matcher.have()) {
                    defaultValue = defaultParametro.getResult();
                }
            }

            if (defaultValue!=null && !defaultValue.isEmpty() && !value.equalsIgnoreCase(defaultValue)) {
                setManualInput(true);
            }
        }
        else {
            if (contarParametro!=null) {
                contarParametro.onCallback(true);
            }
            else if (defaultParametro!=null) {
                defaultParametro.onCallback(true);
            }
        }

        callback("softlock");
    }

    public void setManualInput(boolean manualInput) {
        this.manualInput = manualInput;
    }

    public boolean isOnLoading() {
        return onLoading;
    }

    /**
     * onLoading is raised around set so afterTextChanged ignores the update, and the load events
     * run afterwards.
     */
    public void load(String value) {
        this.onLoading = true;
        set(value);
        onLoad();
        this.onLoading = false;
    }

    public Record getSelectedOption() {
        return getSelectedOption(optValue());
    }

    /**
     * Finds the option whose id column equals the value; returns null when there are no options.
     */
    public Record getSelectedOption(String selectedValue) {
        if (inputSelectBoxOptions==null) {
            return null;
        }

        Record opcao = inputSelectBoxOptions.find("id",selectedValue);
        return opcao;
    }

    public void set(int intValue) {
        set(String.valueOf(intValue));
    }

    /**
     * true becomes "1"; false or null becomes an empty string.
     */
    public void set(Boolean boolValue) {
        if (boolValue != null && boolValue) {
            set("1");
        }
        else {
            set("");
        }
    }

    public void set(Integer intValue) {
        if (intValue == null) {
            set("");
        }
        else {
            set(intValue.toString());
        }
    }

    public void set(Float floatValue) {
        set(floatValue, false);
    }

    /**
     * With parseIntObject, a whole float is stored without decimals: 2.0 becomes "2", while 2.5
     * stays "2.5".
     */
    public void set(Float floatValue, boolean parseIntObject) {
        if (floatValue==null) {
            set("");
        }
        else {
            if (parseIntObject) {
                if (floatValue.floatValue() == floatValue.intValue()) {
                    set(floatValue.intValue());
                    return;
                }
            }

            set(floatValue.toString());
        }
    }

    /**
     * Value and text are the same string.
     */
    public void set(String value) {
        set(value, value);
    }

    public void set(DateTimeLocal dt) {
        String value = dt!=null ? dt.toString() : "";
        set(value);
    }

    /**
     * Stores the array's JSON as the value and shows a count: three elements give "3 " plus the
     * lower-cased plural registos string, one element uses the singular, and null or empty stores
     * "" with a 0 count.
     */
    public void set(JSONArray jarray) {
        String value;
        String text;
        if (jarray==null || jarray.length()==0) {
            text = "0 "+formulario.getString(R.string.registos).toLowerCase();
            value = "";
        }
        else if (jarray.length()==1) {
            value = jarray.toString();
            text = jarray.length()+" "+formulario.getString(R.string.registo).toLowerCase();
        }
        else {
            value = jarray.toString();
            text = jarray.length()+" "+formulario.getString(R.string.registos).toLowerCase();
        }

        set(value,text);
    }

    /**
     * Same handling as the JSONArray overload, for Gson arrays.
     */
    public void set(JsonArray jarray) {
        String value;
        String text;
        if (jarray==null || jarray.size()==0) {
            text = "0 "+formulario.getString(R.string.registos).toLowerCase();
            value = "";
        }
        else if (jarray.size()==1) {
            value = jarray.toString();
            text = jarray.size()+" "+formulario.getString(R.string.registo).toLowerCase();
        }
        else {
            value = jarray.toString();
            text = jarray.size()+" "+formulario.getString(R.string.registos).toLowerCase();
        }

        set(value,text);
    }

    /**
     * Central setter behind every overload. It raises onSet so the text watcher ignores the
     * change, clears errors, normalises value and text per input type, and then re-reads the
     * stored value and the displayed, possibly truncated, text. When the value differs from
     * oldValue it stores it and fires onChange with the previous value.
     */
    public void set(String value, String text) {
        onSet = true;

        value = value!=null ? value : "";
        text = text!=null ? text : "";

        clearError();

        // Checkbox inputs expect the checkbox view to exist; the value is normalised to "1" or "".
        switch (inputType) {
            case "checkbox":
            case "checkbox-lock":
                boolean checked = TextUtil.toBoolean(value);
                if (checked) {
                    checkbox.setChecked(true);
                    value = "1";
                    text = "1";
                }
                else {
                    checkbox.setChecked(false);
                    value = "";
                    text = "";
                }
                setValue(value);
                setText(text);
                break;
            // Date inputs parse the value and store its canonical string; curtime stores the full
            // date-time but displays only the time part.
            case "date-time":
            case "curstamp":
                DateTimeBase dtb = DateTimeLocal.instance(value);
                value = dtb.str().dateTime();
                setValue(value);
                text = dtb.str().dateTime();
                setText(text);
                break;
            case "curtime":
                DateTimeBase dtcur = DateTimeLocal.instance(value);
                value = dtcur.str().dateTime();
                setValue(value);
                text = dtcur.str().time(true, true, false);
                setText(text);
                break;
            case "date":
            case "curdate":
                DateTimeBase dtcurdate = DateTimeLocal.instance(value);
                value = dtcurdate.str().date();
                setValue(value);
                text = dtcurdate.str().date();
                setText(text);
                break;
            // An id found in the options stores that id and shows its text; an unknown or empty id
            // clears both.
            case "selectbox":
            case "checklist": {
                Record opcao = !value.isEmpty() ? getSelectedOption(value) : null;
                if (opcao!=null && opcao.size()>0) {
                    setValue(opcao.getOpt("id"));
                    setText(opcao.getOpt("text"));
                }
                else {
                    setValue(null);
                    setText(null);
                }
                break;
            }
            // The value keeps every id as given, while the text lists only the options found; e.g.
            // "2;5" with only id 2 present shows that one option's text.
            case "checklist-multi":
                String[] ids = value.split(";");
                String textos = "";
                for (String id : ids) {
                    Record opcao2 = getSelectedOption(id);
                    if (opcao2==null || opcao2.size()==0) {
                        continue;
                    }

                    if (!textos.isEmpty()) {
                        textos += ";";
                    }
                    textos += opcao2.getOpt("text");
                }
                setValue(value);
                setText(textos);
                break;
            // Negative or unparsable counts clamp to 0 and are stored as ""; the count text is
            // shown on the button as well.
            case "input-ultimas-ias":
                int ias = Math.max(0, TextUtil.toInt(value, 0));
                value = ias<=0 ? "" : String.valueOf(ias);
                text = formulario.getString(R.string.total_ias, ias);
                setValue(value);
                setText(text);
                setButtonText(text);
                break;
            // Zero photos shows the take-photo caption; otherwise the value is the count and the
            // text states it.
            case "photography":
                int fotografias = Math.max(0, TextUtil.toInt(value));
                if (fotografias<=0) {
                    text = formulario.getString(R.string.formulario_button_fotografar);
                    value = "";
                }
                else {
                    value = String.valueOf(fotografias);
                    text = formulario.getString(R.string.total_fotografias, fotografias);
                }
                setValue(value);
                setText(text);
                setButtonText(text);
                break;
            // The picklist result parses the value and supplies both the stored value and the
            // display text.
            case "picklist":
                final PickResult pr = setPickResult(value);
                value = pr.getValue();
                text = pr.getText();
                setValue(value);
                setText(text);
                break;
            case "subformulario":
                setValue(value);
                setText(text);
                setButtonText(text);
                break;
            default:
                setValue(value);
                setText(text);
                break;
        }


        value = optValue();
        text = optText();

        // While typing, the baseline taken at focus is kept, so focus loss can still detect the
        // edit.
        if (!onTexting) {
            setManualInputOldValue(value);
        }

        if (!equalOldValue(value)) {
            String oldValue = this.oldValue!=null ? this.oldValue : "";
            setOldValue(value);
            onChange(value, text, oldValue);
        }

        onSet = false;
    }

    public void setValue(String value) {
        onSetValue = true;
        this.value = value!=null ? value : "";
        onSetValue = false;
    }

    /**
     * Writes text to the view under onSetText, truncating it to maxlength and keeping the caret in
     * range. With maxlength 60, a 70-character text is cut to 60: a caret at 10 stays at 10, a
     * caret at 0 moves to the end, and a caret at 65 moves to 60. Unchanged text is not rewritten.
     */
    public void setText(String text) {
        if (textView==null) {
            return;
        }

        onSetText = true;

        text = text!=null ? text : "";
        String controlText = textView.getText().toString();

        int selStartTemp = textView.getSelectionStart();

        if (maxlength>0 && maxlength<text.length()) {
            text = text.substring(0, maxlength);
        }

        int counterTemp = text.length();

        if (maxlength>0) {
            counterTemp = Math.min(counterTemp, maxlength);
            selStartTemp = Math.min(selStartTemp, maxlength);
        }

        if (!controlText.equals(text)) {
            textView.setText(text);

            if (counterTemp==0) {
                textView.setSelection(0);
            }
            else if (selStartTemp==0) {
                textView.setSelection(counterTemp);
            }
            else if (counterTemp<=selStartTemp) {
                textView.setSelection(counterTemp);
            }
            else {
                textView.setSelection(selStartTemp);
            }
        }

        onSetText = false;
    }

    /**
     * Null on either side counts as an empty string.
     */
    private boolean equalOldValue(String newValue) {
        newValue = newValue==null ? "" : newValue;
        oldValue = oldValue==null ? "" : oldValue;
        return oldValue.equals(newValue);
    }

    public void setOldValue(String value) {
        this.oldValue = value!=null ? value : "";
    }

    public String getValue() {
        return value;
    }

    public String optValue() {
        String value = getValue();
        return value==null ? "" : value;
    }

    public String optEditValue() {
        return optEditValue("");
    }

    public String optEditValue(String defValue) {
        return getEditValue(defValue);
    }

    /**
     * Reads this field's saved entry from the form record by field name, or returns defValue when
     * there is no record.
     */
    public String getEditValue(String defValue) {
        if (formulario!=null && formulario.formularioRegisto!=null) {
            String key = getCampoName();
            return formulario.formularioRegisto.opt(key,defValue);
        }
        return defValue;
    }

    /**
     * Unparsable or empty values give an empty array rather than null.
     */
    public JSONArray optJSONArray() {
        String value = optValue();
        JSONArray v = null;
        try {
            v = new JSONArray(value);
        }
        catch (Exception e) {
        }
        v = v == null ? new JSONArray() : v;
        return v;
    }

    /**
     * Creates the holder bound to the field name on first use, and afterwards only updates its
     * value.
     */
    public PickResult setPickResult(String picklistValue) {
        if (pickResult==null) {
            pickResult = new PickResult(formulario);
            pickResult.set(campoNome, picklistValue);
        }
        else {
            pickResult.set(picklistValue);
        }

        return pickResult;
    }

    public PickResult getPickResult() {
        return pickResult==null ? setPickResult(optValue()) : pickResult;
    }

    public int getAsInt() {
        return TextUtil.toInt(getValue());
    }

    public Integer getAsInteger() {
        return TextUtil.toInteger(optValue());
    }

    public boolean getAsBoolean() {
        return TextUtil.toBoolean(getValue());
    }

    public Float getAsFloat() {
        return getAsFloat(null);
    }

    public Float getAsFloat(Float defVal) {
        return TextUtil.toFloat(getValue(), defVal);
    }

    public boolean textEquals(String text) {
        text = text==null ? "" : text;
        return optText().equals(text);
    }

    public boolean valueEquals(String value) {
        value = value==null ? "" : value;
        return optValue().equals(value);
    }

    public boolean equals(String value) {
        return valueEquals(value);
    }

    public DateTimeLocal getDateTimeLocal() {
        return DateTimeLocal.instance(getValue());
    }

    public void setSelectionAtTheEnd() {
        if (textView==null) {
            return;
        }
        int length = optText().length();
        textView.setSelection(length);
    }

    /**
     * Displayed text, or null without a text view; optText turns that into "".
     */
    public String getText() {
        return textView==null ? null : textView.getText().toString();
    }

    public String optText() {
        String s = getText();
        return s==null ? "" : s;
    }

    /**
     * Re-enables callbacks, empties value and text with onClear raised, then runs the clear hooks.
     */
    public void clear() {
        this.onClear = true;
        callbackEnable = true;
        set("", "");
        onClear();
        this.onClear = false;
    }

    public int getPosition() {
        return position;
    }

    public FormularioCampo getCampo(String campoNome) {
        return formulario.formularioCampos.getCampo(campoNome);
    }

    public String getReferencia() {
        return getCampoName();
    }

    /**
     * When campoNome is unset, the name is looked up by this field's index in the form's field
     * order; without that order it is "".
     */
    public String getCampoName() {
        if (campoNome!=null && !campoNome.isEmpty()) {
            return campoNome;
        }

        if (formulario.formularioCampos==null || formulario.formularioCampos.formularioCamposOrdem==null) {
            return "";
        }

        int position = formulario.formularioCampos.index(this);
        String campoNome = formulario.formularioCampos.formularioCamposOrdem.getCampoNome(position);

        return campoNome!=null ? campoNome : "";
    }

    public boolean isCampoNome(String ... camponomes) {
        if (camponomes==null || camponomes.length<=0 || campoNome==null) {
            return false;
        }

        for (String cn : camponomes) {
            if (cn==null) {
                continue;
            }
            if (cn.equalsIgnoreCase(this.campoNome)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stricter than podeMostrarTeclado, because softlock also blocks focus.
     */
    public boolean canGetFocus() {
        if (!isViewRowVisible() || textView==null || isCampoLock() || softLock) {
            return false;
        }
        else if (input==null || !input.podeMostrarTeclado()) {
            return false;
        }
        return true;
    }

    public boolean isGettingFocus() {
        return gettingFocus;
    }

    /**
     * Moves focus here and shows or hides the keyboard; for an empty field it also fires the
     * touch-down events with gettingFocus raised.
     */
    public boolean getFocus() {
        if (!canGetFocus()) {
            return false;
        }

        setCampoFocus();
        if (podeMostrarTeclado()) {
            mostrarTeclado();
        }
        else {
            esconderTeclado();
        }

        if (isEmpty()) {
            gettingFocus = true;
            onTouchDown();
            gettingFocus = false;
        }

        return true;
    }

    public boolean isDateTime() {
        String value = optValue();
        if (value.isEmpty()) {
            return false;
        }

        return DatetimeUtil.haveDateTime(value);
    }

    public boolean isEmpty() {
        return optValue().isEmpty();
    }

    public boolean hasValue() {
        return !optValue().isEmpty();
    }

    /**
     * Registers a field to be called back after this one changes; this field itself and duplicates
     * are ignored.
     */
    public void addParcela(FormularioCampo campoParcela) {
        if (campoParcela==null || campoParcela==this) {
            return;
        }

        if (parcelas.contains(campoParcela)) {
            return;
        }

        parcelas.add(campoParcela);
    }

    /**
     * Does nothing under a hard lock. Otherwise it runs the touch-down events in touchDownOrder
     * with toasts enabled and ORs their results; when none of them reports handling the touch, the
     * dependent callbacks run instead.
     */
    public boolean onTouchDown()
    {
        boolean executado = false;

        if (isCampoLock()) {
            return false;
        }

        this.setLastExecute("onTouchDown");

        touchDownEvents = orderEvents(touchDownEvents, touchDownOrder);

        if(touchDownEvents != null)
        {
            for (FormularioCampoParametro p : touchDownEvents)
            {
                p.setShowToast(true);
                executado |= p.onTouchDown();
            }
        }

        if (!executado) {
            this.callbacks();
        }

        return executado;
    }

    /**
     * Every event sees the change of focus to a sibling, followed by the action type.
     */
    public void onLoseFocusToSibling()
    {
        if(eventos != null)
        {
            for (FormularioCampoParametro p : eventos.values())
                p.onLoseFocusToSibling();
        }

        formulario.formularioTipoAccao.onLoseFocusToSibling(this);
    }

    /**
     * Runs every event's onFocus in map order, then the action type's hook.
     */
    public void onFocus()
    {
        if(eventos != null)
        {
            for (FormularioCampoParametro p : eventos.values())
                p.onFocus();
        }

        formulario.formularioTipoAccao.onFocus(this);
    }

    /**
     * Runs the lose-focus events in order, then takes the resulting value as the new manual-input
     * baseline before notifying the action type.
     */
    public void onLoseFocus()
    {
        onLoseFocus = true;
        this.setLastExecute("onLoseFocus");

        this.loseFocusEvents = this.orderEvents(this.loseFocusEvents, loseFocusOrder);

        if(this.loseFocusEvents != null)
            for (FormularioCampoParametro p : this.loseFocusEvents)
                p.onLoseFocus();

        setManualInputOldValue(value);

        formulario.formularioTipoAccao.onLoseFocus(this);

        onLoseFocus = false;
    }

    public void onTexting(String value, String text)
    {
        this.setLastExecute("onTexting");

        this.textEvents = this.orderEvents(this.textEvents, FormularioCampo.textOrder);
        if(this.textEvents != null)
        {
            for (FormularioCampoParametro p : this.textEvents)
                p.onTexting(value,text);
        }
    }

    /**
     * Every registered event receives the change, not only a fixed list; the action type is
     * notified last.
     */
    public void onChange(String newValue, String newText, String oldValue)
    {
        this.setLastExecute("onChange");

        if (eventos!=null) {
            for (FormularioCampoParametro p : eventos.values()) {
                p.onChange(newValue, newText, oldValue);
            }
        }

        formulario.formularioTipoAccao.onCampoChanged(this, newValue, newText, oldValue);
    }

    /**
     * Resets valido and errors, skips sub-form fields and runs the validation events in order.
     * Obrigatorio events are skipped unless the action type asks for every mandatory field. &=
     * keeps calling later events after a failure, so each event can report its own error.
     */
    public boolean onValidation()
    {
        this.setLastExecute("onValidation");

        this.valido = true;

        clearError();

        if (!shouldValidate()) {
            return this.valido;
        }

        boolean deveValidarTodosOsCamposObrigatorios = formulario.formularioTipoAccao.deveValidarTodosOsCamposObrigatorios();

        this.validationEvents = this.orderEvents(this.validationEvents, validationOrder);
        if(this.validationEvents == null) {
            return this.valido;
        }

        for (FormularioCampoParametro p : this.validationEvents) {
            if (!deveValidarTodosOsCamposObrigatorios && (p instanceof Obrigatorio)) {
                continue;
            }
            this.valido &= p.onValidation();
        }

        return this.valido;
    }

    /**
     * Runs the load events in loadEventsOrder with onLoading raised, so text changes they cause
     * are not treated as typing.
     */
    public void onLoad()
    {
        this.onLoading = true;
        this.setLastExecute("onLoad");

        this.loadEvents = this.orderEvents(this.loadEvents, loadEventsOrder);

        if(this.loadEvents != null)
            for (FormularioCampoParametro p : this.loadEvents)
                p.onLoad();

        this.onLoading = false;
    }

    public void afterLoad() {
        if(eventos != null) {
            for (FormularioCampoParametro p : eventos.values()) {
                p.afterLoad();
            }
        }
    }

    /**
     * Runs the events that prepare the value before validation, in preValidationOrder.
     */
    public void onPreValidation()
    {
        this.setLastExecute("onPreValidation");

        this.preValidationEvents = this.orderEvents(this.preValidationEvents, preValidationOrder);
        if(this.preValidationEvents != null)
        {
            for (FormularioCampoParametro p : this.preValidationEvents)
                p.onPreValidation();
        }
    }

    /**
     * Runs the callback events in callbackOrder and passes force to each.
     */
    public void onCallback(boolean force)
    {
        this.setLastExecute("onCallback");

        this.callbackEvents = this.orderEvents(this.callbackEvents, callbackOrder);
        if(this.callbackEvents != null)
        {
            for (FormularioCampoParametro p : this.callbackEvents)
                p.onCallback(force);
        }
    }

    public void onPopulate()
    {
        this.setLastExecute("onPopulate");

        if(eventos != null)
        {
            for (FormularioCampoParametro p : eventos.values())
                p.onPopulate();
        }
    }

    /**
     * Resets manual-input tracking, drops a runtime lock when no lock parameter exists, then runs
     * each event's onClear.
     */
    public void onClear()
    {
        this.setLastExecute("onClear");
        setManualInput(false);
        setManualInputOldValue("");

        if (lock && !hasParametro("lock")) {
            setLock(false);
        }

        if(eventos != null)
        {
            for (FormularioCampoParametro p : eventos.values())
                p.onClear();
        }
    }

    public void setCallbackEnable(boolean enable) {
        callbackEnable = enable;
    }

    /**
     * Calls back a single event by type without forcing; an unknown type does nothing.
     */
    public void callback(String tipoParametro) {
        FormularioCampoParametro p = getEvent(tipoParametro);
        if (p==null) {
            return;
        }
        p.onCallback(false);
    }

    /**
     * Entry point for passing a change on to dependent fields. The static ExecutedCallbacks list
     * exists only while a chain runs; a call made while it is set returns immediately, so nested
     * changes do not start a second chain.
     */
    public void callbacks()
    {
        if (!callbackEnable) {
            return;
        }
        // Evita reentrada enquanto uma cadeia de callbacks está em execução
        if (ExecutedCallbacks != null) {
            return;
        }

        ExecutedCallbacks = new ArrayList<>();
        internalCallback(false);
        ExecutedCallbacks = null;
    }

    /**
     * Depth-first walk over parcelas. Each field is recorded once and skipped on later visits,
     * which stops cycles such as A to B to A, and fields with callbacks disabled are marked but
     * not called. Example: if A has parcelas B and C and B has C, B and then C are called back,
     * and C is skipped when A reaches it.
     */
    private void internalCallback(final boolean force) {
        if (ExecutedCallbacks == null) {
            return;
        }

        if (ExecutedCallback(this)) {
            return;
        }

        ExecutedCallbacks.add(this);

        for(FormularioCampo c : parcelas) {
            if (ExecutedCallback(c)) {
                continue;
            }

            c.clearError();

            if (!c.callbackEnable) {
                ExecutedCallbacks.add(c);
                continue;
            }

            c.onCallback(force);
            c.internalCallback(force);
        }
    }

    public boolean ExecutedCallback(FormularioCampo c) {
        return ExecutedCallbacks!=null && c!=null && ExecutedCallbacks.contains(c);
    }

    /**
     * Shared by every field; non-null only while a callbacks() chain is running.
     */
    public static List<FormularioCampo> ExecutedCallbacks;
}
