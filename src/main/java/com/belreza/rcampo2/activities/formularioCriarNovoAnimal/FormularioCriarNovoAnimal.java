/*
 * Shows a form that creates a new animal, or edits one whose record id arrives in the extras, and
 * returns the outcome to the caller through setResult. restoreInstanceState fills an Animal and
 * the form settings from the saved state or the intent extras before any view exists. onCreate
 * then wires the fields, fills them, picks the field that gets focus and derives SIA from chip and
 * house number from SIA while the auto-fill flags allow it. The save menu item copies the fields
 * into the Animal, validates them and looks for matching animals. It then either lists the matches
 * or saves through gravarESair. The static listener can veto a save, and the breed comes back from
 * a pick list under request code 30.
 */
package com.belreza.rcampo2.activities.formularioCriarNovoAnimal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.lfrfid.RFID;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.animal.SpinnerSexos;
import com.belreza.rcampo2.lib.animal.info.AnimalInfoCampos;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttributes;
import com.belreza.rcampo2.lib.ui.picklist.PickListRacas;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TextViewUtil;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity holding the animal form. Most of its state lives in fields shared by the touch and
 * focus listeners, the menu handler and the validators.
 */
public class FormularioCriarNovoAnimal extends AppCompatActivity {

    /**
     * Value sent back in the "result" extra after a save. It is 2 when the animal already had a
     * record id on entry and 0 otherwise. Choosing an existing match sends 1 instead.
     */
    private int tipo = 0;
    private GestureDetectorCompat gestureDetectorCompat;
    private Keyboard keyboard;
    /**
     * Handles a confirmed single tap on whichever EditText has focus and decides which keyboard,
     * dialog or pick list it opens.
     */
    private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            View v = getCurrentFocus();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && v != null && v instanceof EditText) {
                EditText txt = ((EditText) v);
                // A touch on the clear area of the field empties it before the field-specific
                // handling below.
                if (TextViewUtil.isTouchToClearText(v, motionEvent)) {
                    txt.getText().clear();
                }
                // Identification codes use the custom keyboard and the name uses the normal one.
                // Birth date opens a date picker, breed opens a pick list, and any other field
                // hides the keyboard.
                switch (txt.getId()) {
                    case R.id.sia4_text:
                    case R.id.sia_text:
                    case R.id.chip_text:
                    case R.id.lg_text:
                    case R.id.numero_casa_text:
                        keyboard.showCustom(v);
                        break;
                    case R.id.data_nascimento_text:
                        keyboard.hideAll();
                        // The picker starts from the date already in the field. If the field is
                        // empty it starts from the last date chosen in a previous form, stored in
                        // the session.
                        dateTimeLocal = DateTimeLocal.instance(txtDataNascimento.getText().toString());
                        if (!dateTimeLocal.hasDateTime()) {
                            dateTimeLocal = user.getSessionManager().getDateTimeLocal("criar_novo_animal_ult_dt_nasc");
                        }
                        dateTimeLocal.onlyDate_2();
                        DateTimeLocal hoje = DateTimeLocal.instance();
                        hoje.onlyDate_2();
                        // A missing date, or one later than today, is replaced by today. For
                        // example, a stored date of tomorrow opens the picker on today.
                        if (dateTimeLocal == null || !dateTimeLocal.hasDateTime() || dateTimeLocal.compareTo(hoje) > 0) {
                            dateTimeLocal = DateTimeLocal.instance();
                            dateTimeLocal.onlyDate_2();
                        }
                        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                // The picker counts months from 0 while DateTimeLocal counts from
                                // 1, so March arrives as 2 and is stored as 3. The matching -1 is
                                // applied when the picker is built.
                                dateTimeLocal.setDate(year, monthOfYear + 1, dayOfMonth);
                                String data = dateTimeLocal.str().date();
                                animal.setDataNascimento(data);
                                txtDataNascimento.setText(animal.getDataNascimentoIdade());
                                // Remembers the chosen date so the next animal created opens the
                                // picker on the same day.
                                user.getSessionManager().put("criar_novo_animal_ult_dt_nasc", data);
                                datePickerDialog.dismiss();
                            }
                        }, dateTimeLocal.year(), dateTimeLocal.month() - 1, dateTimeLocal.day());
                        // The latest selectable date is dataNascimentoMaxima when one was given,
                        // otherwise today.
                        if (dataNascimentoMaxima != null && dataNascimentoMaxima.hasDateTime() == true) {
                            Calendar c = dataNascimentoMaxima.toCalendar();
                            datePickerDialog.setMaxDate(c);
                        } else {
                            Calendar c = DateTimeLocal.instance().toCalendar();
                            datePickerDialog.setMaxDate(c);
                        }
                        datePickerDialog.setTitle(getString(R.string.data_de_nascimento));
                        // Cancelling drops focus from the date field as well as closing the
                        // dialog.
                        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                View focusedView = getCurrentFocus();
                                if (focusedView != null) {
                                    focusedView.clearFocus();
                                }
                                dialog.dismiss();
                            }
                        });
                        datePickerDialog.showNow(getSupportFragmentManager(), "DatePickerDialog");
                        break;
                    case R.id.raca_text:
                        keyboard.hideAll();
                        // The pick list is limited to the allowed species and answers in
                        // onActivityResult with request code 30.
                        new PickListRacas(FormularioCriarNovoAnimal.this, idEspecies).show(30);
                        break;
                    case R.id.nome_text:
                        keyboard.show(v);
                        break;
                    default:
                        keyboard.hide();
                }
            }
            return true;
        }
    };

    /**
     * Shared by every EditText on the form. Returning true tells Android the touch is handled, so
     * each tap goes to the gesture detector and to TextViewUtil.consumeEvent instead of the view's
     * own touch handling.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            gestureDetectorCompat.onTouchEvent(motionEvent);
            TextViewUtil.consumeEvent((TextView) view, motionEvent);
            return true;
        }
    };
    /**
     * Static so the caller can set it before starting the activity. onDestroy clears it, and the
     * save path asks it before saving.
     */
    public static Listener listener;
    private SpinnerSexos spinnerSexos;
    private EditText txtSia;
    private EditText txtSia4;
    private EditText txtChip;
    private EditText txtLg;
    /**
     * Code passed in by the caller, trimmed. onCreate writes it into the field chosen by
     * getInputCampo.
     */
    private String inputValue;
    /**
     * Label colour captured before any label is recoloured, so labels of fields that are not
     * required can be set back to it.
     */
    private Integer defaultColor;
    /**
     * Action type from the extras. It selects rows of parametros_criar_animal_campos and is passed
     * to the permission lookup and the sex spinner.
     */
    private int tipoAccao;
    private Animal animal;
    private User user;

    /**
     * Field keys mapped to their views in insertion order. That order is the order used when
     * fields are hidden and labels coloured.
     */
    private LinkedHashMap<String, View> inputs = new LinkedHashMap<>();
    /**
     * Subset of inputs that must be filled before saving, rebuilt by inputCamposObrigatorios.
     */
    private LinkedHashMap<String, View> inputsObrigatorios = new LinkedHashMap<>();
    /**
     * Visibility per field key. The validators skip fields marked false here.
     */
    private LinkedHashMap<String, Boolean> inputsVisibles = new LinkedHashMap<>();
    private EditText txtDataNascimento;
    private EditText txtNome;
    private EditText txtNick;
    private EditText txtRaca;
    private EditText txtNumeroCasa;
    /**
     * Identification keys checked by validarCamposPreenchidos, in this order.
     */
    private String[] camposIdentificacao = {"campo30", "campo1", "campo2", "campo3", "campo13"};
    private TextView labelSia;
    /**
     * True while the house number may be filled from the SIA. This holds only while the house
     * number is empty or still matches the derived value, so a manual edit stops further
     * overwrites.
     */
    private boolean podeColocarNumeroCasaAutomaticamente;
    /**
     * True while the SIA may be filled from the chip, under the same empty-or-derived rule as the
     * house number.
     */
    private boolean podeColocarSiaAutomaticamente;
    private AlertsDialogList alertsDialogList;
    private Records animais;
    /**
     * Required field keys from the extras. onCreate appends "campo6", and the list is written back
     * into the saved state.
     */
    private ArrayList<String> bundleCamposObrigatorios = new ArrayList<>();
    private DatePickerDialog datePickerDialog;
    private DateTimeLocal dateTimeLocal;
    private LinearLayout sia4Group;
    private String tipoAccaoAnimalSexo;
    private String formatoIdentificacaoAnimal;
    private TextView txtExploracaoNifMarca;
    private TextView txtExploracaoNome;
    private TextView txtAnimalRC;
    private ArrayList<Integer> idEspecies;
    private String formatoIdentificacaoAnimalSubText;
    private LinearLayout nickGroup;
    private boolean tipoAccaoPermitePesquisaEmTodasAsExploracoes;
    /**
     * Upper bound for the birth date picker, read and written under the "data_nascimento_minima"
     * key.
     */
    private DateTimeLocal dataNascimentoMaxima;

    /**
     * Writes the same keys that restoreInstanceState reads, so a recreated activity rebuilds the
     * Animal and the field contents from them. Field values are taken from the views, while
     * species, breed and birth date come from the Animal.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("criador", animal.getExploracao().getNif());
        bundle.putString("expl", animal.getExploracao().getMarca());
        bundle.putInt("tipo", this.tipoAccao);
        bundle.putString("input", this.inputValue);
        bundle.putString("formato_identificacao_animal", formatoIdentificacaoAnimal);
        bundle.putString("formato_identificacao_animal_subtext", formatoIdentificacaoAnimalSubText);
        bundle.putString("animal_sexo", tipoAccaoAnimalSexo);
        bundle.putString("animal_id_campo", animal.getAnimalIdCampo());
        bundle.putStringArrayList("campos_obrigatorios", bundleCamposObrigatorios);
        if (dataNascimentoMaxima != null && dataNascimentoMaxima.hasDateTime()) {
            String dataMaxima = dataNascimentoMaxima.str().date();
            bundle.putString("data_nascimento_minima", dataMaxima);
        } else {
            bundle.putString("data_nascimento_minima", null);
        }
        bundle.putString("campo30", txtSia4.getText().toString());
        bundle.putString("campo1", txtSia.getText().toString());
        bundle.putString("campo2", txtChip.getText().toString());
        bundle.putString("campo3", txtLg.getText().toString());
        bundle.putString("campo13", txtNumeroCasa.getText().toString());
        bundle.putInt("sexo_id", spinnerSexos.selected());
        bundle.putString("campo21", animal.getEspecieId());
        bundle.putString("campo23", animal.getRacaId());
        bundle.putString("campo5", animal.getDataNascimento().str().date());
        bundle.putString("campo4", txtNome.getText().toString());
        bundle.putString("campo20", txtNick.getText().toString());
        bundle.putIntegerArrayList("especies", idEspecies);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Called from onCreate before setContentView, so it may only set fields and the Animal, never
     * views. A null bundle falls back to the intent extras. If both are null, an empty Animal is
     * created and defaults apply.
     */
    public void restoreInstanceState(Bundle b) {
        if (b == null) {
            b = getIntent().getExtras();
        }
        if (b == null) {
            animal = new Animal(this, null, null);
        } else {
            tipoAccaoAnimalSexo = b.getString("animal_sexo");
            formatoIdentificacaoAnimal = b.getString("formato_identificacao_animal", "");
            formatoIdentificacaoAnimalSubText = b.getString("formato_identificacao_animal_subtext", "");
            tipoAccao = b.getInt("tipo");
            // The default "" keeps trim() from being called on null when the key is absent.
            inputValue = b.getString("input", "").trim();
            bundleCamposObrigatorios = b.getStringArrayList("campos_obrigatorios");
            dataNascimentoMaxima = DateTimeLocal.instance(b.getString("data_nascimento_minima"));
            if (bundleCamposObrigatorios == null) {
                bundleCamposObrigatorios = new ArrayList<>();
            }

            // A positive "_id" loads an existing animal. Otherwise a new Animal is built from the
            // breeder, farm and animal identifiers.
            int _id = b.getInt("_id");
            if (_id > 0) {
                animal = new Animal(this, _id, null, null, null);
            } else {
                String criador = b.getString("criador");
                String expl = b.getString("expl");
                String animalId = b.getString("animal");
                animal = new Animal(this, 0L, criador, expl, animalId);
            }
            animal.setAnimalIdCampo(b.getString("animal_id_campo"));

            // Each value is applied only when it is not empty, so an empty string never replaces
            // what the Animal already holds.
            if (!b.getString("campo30", "").isEmpty()) {
                animal.setSia4(b.getString("campo30"));
            }
            if (!b.getString("campo1", "").isEmpty()) {
                animal.setSia(b.getString("campo1"));
            }
            if (!b.getString("campo2", "").isEmpty()) {
                animal.setChip(b.getString("campo2"));
            }
            if (!b.getString("campo3", "").isEmpty()) {
                animal.setLg(b.getString("campo3"));
            }
            if (!b.getString("campo13", "").isEmpty()) {
                animal.setNumeroCasa(b.getString("campo13"));
            }
            if (!b.getString("campo7", "").isEmpty()) {
                animal.setSexoId(b.getInt("campo7"));
            }
            // Species and breed are applied only as a pair.
            if (!b.getString("campo21", "").isEmpty() && !b.getString("campo23", "").isEmpty()) {
                animal.setEspecieRaca(b.getString("campo21"), b.getString("campo23"));
            }
            if (!b.getString("campo5", "").isEmpty()) {
                animal.setDataNascimento(b.getString("campo5"));
            }
            if (!b.getString("campo4", "").isEmpty()) {
                animal.setNome(b.getString("campo4"));
            }
            if (!b.getString("campo20", "").isEmpty()) {
                animal.setNick(b.getString("campo20"));
            }
        }

        // Local list of candidate keys for the list subtext. It hides the field of the same name.
        ArrayList<String> camposIdentificacao = new ArrayList<>();
        camposIdentificacao.add("campo1");
        camposIdentificacao.add("campo2");
        camposIdentificacao.add("campo3");
        camposIdentificacao.add("campo13");
        camposIdentificacao.add("campo30");
        camposIdentificacao.add("campo20");

        // Default list format when none was given. In that case "animal" also becomes a subtext
        // candidate.
        if (formatoIdentificacaoAnimal == null || formatoIdentificacaoAnimal.isEmpty()) {
            formatoIdentificacaoAnimal = "{campo1} {campo13} {campo3}";
            camposIdentificacao.add("animal");
        }

        // Builds the subtext from every candidate key the main format does not contain. With the
        // default format the result is "{campo2} {campo30} {campo20} {animal} {expl}
        // {criador_nome}".
        if (formatoIdentificacaoAnimalSubText == null || formatoIdentificacaoAnimalSubText.isEmpty()) {
            formatoIdentificacaoAnimalSubText = "";
            for (String campo : camposIdentificacao) {
                if (formatoIdentificacaoAnimal.contains(campo)) {
                    continue;
                }
                if (!formatoIdentificacaoAnimalSubText.isEmpty()) {
                    formatoIdentificacaoAnimalSubText += " ";
                }
                formatoIdentificacaoAnimalSubText += "{" + campo + "}";
            }
            formatoIdentificacaoAnimalSubText += " {expl} {criador_nome}";
        }

        // Whether this action type may look for matching animals in all farms. The value is used
        // when searching for matches and when returning a selected match.
        tipoAccaoPermitePesquisaEmTodasAsExploracoes = new TipoAccaoPermissoes(this, tipoAccao).initialize().get("pesquisa_em_todos_os_efetivos").permite();
        // A missing species filter becomes an empty list. isAves and isEquinos then depend only on
        // the Animal's own species.
        idEspecies = b != null ? b.getIntegerArrayList("especies") : null;
        if (idEspecies == null) {
            idEspecies = new ArrayList<>();
        }
        // Decides the result code reported after a save.
        if (animal.hasTp1000Id()) {
            tipo = 2;
        } else {
            tipo = 0;
        }
    }

    /**
     * The order matters. State is restored before the layout because the listeners use tipoAccao
     * and the Animal, and inputs must be filled before visibility and the focus field are worked
     * out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to this window.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        restoreInstanceState(savedInstanceState);
        setContentView(R.layout.formulario_criar_novo_animal);

        gestureDetectorCompat = new GestureDetectorCompat(this, simpleOnGestureListener);
        keyboard = new Keyboard(this).initialize();

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Shared shared = Shared.with(this);
        shared.getFormularioBluetooth().with(this);

        this.user = User.instance(this);
        txtSia4 = findViewById(R.id.sia4_text);
        txtSia4.setOnTouchListener(onTouchListener);
        labelSia = findViewById(R.id.sia_label);
        txtSia = findViewById(R.id.sia_text);
        // For species other than birds and equines, gaining focus decides whether the house number
        // may follow the SIA. Losing focus normalizes the SIA with user.toSIA and refreshes the
        // calculated id. Birds and equines never auto-fill the house number.
        txtSia.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!isEquinos() && !isAves()) {
                    if (hasFocus) {
                        podeColocarNumeroCasaAutomaticamente = txtNumeroCasa.getText().toString().isEmpty();
                    } else {
                        String sia = txtSia.getText().toString();
                        sia = user.toSIA(sia);
                        txtSia.setText(sia);
                        txtSia.setSelection(sia.length());
                        String animalId = animal.getAnimalIdCalculado();
                        txtAnimalRC.setText(animalId);
                    }
                } else {
                    podeColocarNumeroCasaAutomaticamente = false;
                }
            }
        });
        txtSia.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!podeColocarNumeroCasaAutomaticamente) {
                    return;
                }
                String sia = editable.toString();
                String numeroCasa = siaToNumeroCasa(sia);
                txtNumeroCasa.setText(numeroCasa);
            }
        });
        txtSia.setOnTouchListener(onTouchListener);

        txtChip = findViewById(R.id.chip_text);
        // Creates the RFID instance with the chip field; onDestroy stops it.
        RFID.Instance(txtChip);
        txtChip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus, SIA auto-fill is allowed only if the SIA is empty. The |= keeps house
                // number auto-fill on if the SIA focus handler had already allowed it.
                if (!isEquinos() && !isAves()) {
                    if (hasFocus) {
                        podeColocarSiaAutomaticamente = txtSia.getText().toString().isEmpty();
                        podeColocarNumeroCasaAutomaticamente |= txtNumeroCasa.getText().toString().isEmpty();
                    } else {
                        String animalId = animal.getAnimalIdCalculado();
                        txtAnimalRC.setText(animalId);
                    }
                } else {
                    podeColocarSiaAutomaticamente = false;
                    podeColocarNumeroCasaAutomaticamente = false;
                }
            }
        });
        txtChip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Over 15 characters, the text is cut to 15 with TextUtil.right and the cursor is
                // kept, or clamped to 15. The return matters because setText runs this watcher
                // again with the shortened text, and that second pass does the SIA derivation.
                int sel = txtChip.getSelectionStart();
                String chip = editable.toString();
                if (chip.length() > 15) {
                    chip = TextUtil.right(chip, 15);
                    txtChip.setText(chip);
                    if (sel < 0 || sel >= 15) {
                        txtChip.setSelection(15);
                    } else if (sel >= 0) {
                        txtChip.setSelection(sel);
                    }
                    return;
                }
                String sia = txtSia.getText().toString();
                // The SIA is written only while allowed. The house number follows only when both
                // flags allow it, and it uses the SIA just derived.
                if (podeColocarSiaAutomaticamente) {
                    sia = chipToSia(chip);
                    txtSia.setText(sia);
                }
                if (podeColocarSiaAutomaticamente && podeColocarNumeroCasaAutomaticamente) {
                    String numeroCasa = siaToNumeroCasa(sia);
                    txtNumeroCasa.setText(numeroCasa);
                }
            }
        });
        txtChip.setOnTouchListener(onTouchListener);

        txtLg = findViewById(R.id.lg_text);
        txtLg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String animalId = animal.getAnimalIdCalculado();
                    txtAnimalRC.setText(animalId);
                }
            }
        });
        txtLg.setOnTouchListener(onTouchListener);
        txtNumeroCasa = findViewById(R.id.numero_casa_text);
        txtNumeroCasa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String animalId = animal.getAnimalIdCalculado();
                    txtAnimalRC.setText(animalId);
                }
            }
        });
        txtNumeroCasa.setOnTouchListener(onTouchListener);

        Spinner txtSexo = findViewById(R.id.sexo_text);
        // Touching the sex spinner hides every keyboard. Returning false lets the spinner still
        // open normally.
        spinnerSexos = new SpinnerSexos(tipoAccao, tipoAccaoAnimalSexo, txtSexo, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                keyboard.hideAll();
                return false;
            }
        });

        txtRaca = findViewById(R.id.raca_text);
        txtRaca.setOnTouchListener(onTouchListener);

        txtDataNascimento = findViewById(R.id.data_nascimento_text);
        txtDataNascimento.setOnTouchListener(onTouchListener);

        txtNick = findViewById(R.id.nick_text);
        txtNick.setOnTouchListener(onTouchListener);

        txtNome = findViewById(R.id.nome_text);
        txtNome.setOnTouchListener(onTouchListener);

        txtExploracaoNifMarca = findViewById(R.id.exploracao_nif_marca);
        txtExploracaoNome = findViewById(R.id.exploracao_nome);
        txtAnimalRC = findViewById(R.id.animal_rc);
        sia4Group = (LinearLayout) findViewById(R.id.sia4_group);
        nickGroup = (LinearLayout) findViewById(R.id.nick_group);

        // Keys here are the field keys used by the database parameters, the extras and the result.
        inputs.put("campo30", txtSia4);
        inputs.put("campo1", txtSia);
        inputs.put("campo2", txtChip);
        inputs.put("campo3", txtLg);
        inputs.put("campo13", txtNumeroCasa);
        inputs.put("campo7", txtSexo);
        inputs.put("campo6", txtRaca);
        inputs.put("campo5", txtDataNascimento);
        inputs.put("campo4", txtNome);
        inputs.put("campo20", txtNick);
        // Must run after inputs is filled and before getInputCampo, which uses the visibility
        // flags.
        setInputsVisibles();
        EditText inputCampo = getInputCampo();
        // An existing animal fills every field from its record. A new one only places inputValue
        // in the chosen field.
        if (animal.hasTp1000Id()) {
            txtSia4.setText(animal.getSia4());
            txtSia.setText(animal.getSia());
            txtChip.setText(animal.getChip());
            txtLg.setText(animal.getLg());
            txtNumeroCasa.setText(animal.getNumeroCasa());
            spinnerSexos.select(animal.getSexoId());
            txtRaca.setText(animal.getEspecieRaca());
            txtDataNascimento.setText(animal.getDataNascimentoIdade());
            txtNome.setText(animal.getNome());
            txtNick.setText(animal.getNick());
        } else {
            if (inputValue != null && !inputValue.isEmpty()) {
                // For birds and equines the SIA field keeps the input as typed. Otherwise SIA
                // input goes through user.toSIA and chip input is cut to 15 characters.
                if (inputCampo.getId() == txtSia.getId() && (isAves() || isEquinos())) {
                    inputCampo.setText(inputValue);
                    inputCampo.setSelection(inputValue.length());
                } else if (inputCampo.getId() == txtSia.getId()) {
                    String sia = user.toSIA(inputValue);
                    inputCampo.setText(sia);
                    inputCampo.setSelection(sia.length());
                } else if (inputCampo.getId() == txtChip.getId()) {
                    String chip = TextUtil.right(inputValue, 15);
                    inputCampo.setText(chip);
                    inputCampo.setSelection(chip.length());
                } else {
                    inputCampo.setText(inputValue);
                    inputCampo.setSelection(inputValue.length());
                }
                // The sex from the extras is applied only when a code was passed in.
                animal.setSexo(tipoAccaoAnimalSexo);
                spinnerSexos.select(animal.getSexoId());
            }
        }
        // For a new animal with no species or breed, a breed is preset only when exactly one breed
        // row matches the allowed species and the user's default. Several or no matches leave the
        // breed empty. "1 = 1" lets each appended filter start with AND.
        if (!animal.hasTp1000Id() && !animal.hasEspecieRaca()) {
            String where = EscolherEspecies.buildSqlFilter(null, "id_especie", idEspecies, false);
            if (user.hasEspecieRacaDefault()) {
                where += " AND id_especie = '" + user.getIdEspecieDefault() + "' ";
                where += " AND n_raca = '" + user.getnRacaDefault() + "' ";
            }
            Records racas = user.getDatabase().query("SELECT * FROM racas WHERE 1 = 1 " + where + " ORDER BY id DESC");
            if (racas != null && racas.size() == 1) {
                Record primeiraRaca = racas.getFirst();
                animal.setEspecieRaca(primeiraRaca.get("id_especie"), primeiraRaca.get("n_raca"));
            }
        }
        // Breed is always required. Saved state may already hold "campo6", but inputsObrigatorios
        // is keyed by field, so a repeat has no effect.
        bundleCamposObrigatorios.add("campo6");

        if (animal.hasEspecieRaca()) {
            txtRaca.setText(animal.getEspecieRaca());
        }

        txtAnimalRC.setText(animal.getAnimalIdCalculado());
        txtExploracaoNifMarca.setText(animal.getExploracao().getNifMarcaExtras(this));
        txtExploracaoNome.setText(animal.getExploracao().getNome());
        // Required fields are worked out before the labels are coloured. The toggles run once
        // species and breed are known.
        inputCamposObrigatorios();
        mostrarCamposObrigatorios();
        toggleSiaNin();
        toggle4Sia();
        toggleNick();

        inputCampo.requestFocus();
        // Sets the starting auto-fill flags. For an existing animal a flag is on when the target
        // field is empty or equals the value that would be derived (ignoring case). For a new
        // animal an empty SIA is filled from the chip and an empty house number from the SIA, and
        // each flag is then on.
        if (!isEquinos() && !isAves()) {
            if (animal.hasTp1000Id()) {
                String chip = txtChip.getText().toString();
                String sia = txtSia.getText().toString();
                String siaAuto = chipToSia(chip);
                podeColocarSiaAutomaticamente = (sia == null || sia.isEmpty() || sia.equalsIgnoreCase(siaAuto));
                String numeroCasa = txtNumeroCasa.getText().toString();
                String numeroCasaAuto = siaToNumeroCasa(sia);
                podeColocarNumeroCasaAutomaticamente = (numeroCasa == null || numeroCasa.isEmpty() || numeroCasa.equalsIgnoreCase(numeroCasaAuto));
            } else {
                String chip = txtChip.getText().toString();
                String sia = txtSia.getText().toString();
                if (!chip.isEmpty() && sia.isEmpty()) {
                    sia = chipToSia(chip);
                    txtSia.setText(sia);
                    podeColocarSiaAutomaticamente = true;
                } else {
                    podeColocarSiaAutomaticamente = sia.equals(chipToSia(chip));
                }
                String numeroCasa = txtNumeroCasa.getText().toString();
                if (!sia.isEmpty() && numeroCasa.isEmpty()) {
                    numeroCasa = siaToNumeroCasa(sia);
                    txtNumeroCasa.setText(numeroCasa);
                    podeColocarNumeroCasaAutomaticamente = true;
                } else {
                    podeColocarNumeroCasaAutomaticamente = numeroCasa.equals(siaToNumeroCasa(sia));
                }
            }
        } else {
            podeColocarNumeroCasaAutomaticamente = false;
            podeColocarSiaAutomaticamente = false;
        }
        // Same keyboard choice as the tap handler, applied to the field that gets focus first.
        switch (inputCampo.getId()) {
            case R.id.sia4_text:
            case R.id.sia_text:
            case R.id.chip_text:
            case R.id.lg_text:
            case R.id.numero_casa_text:
                keyboard.showCustom(inputCampo);
                break;
            case R.id.nome_text:
                keyboard.show(inputCampo);
                break;
            default:
                keyboard.hideAll();
        }
    }

    /**
     * Records visibility for every field, then hides the parent layout of each hidden one. Each
     * input is assumed to sit directly in a LinearLayout.
     */
    private void setInputsVisibles() {
        inputsVisibles.put("campo30", podeMostrarSia4());
        inputsVisibles.put("campo1", podeMostrarSia());
        inputsVisibles.put("campo2", podeMostrarChip());
        inputsVisibles.put("campo3", podeMostrarLG());
        inputsVisibles.put("campo13", podeMostrarNumeroCasa());
        inputsVisibles.put("campo7", podeMostrarSexo());
        inputsVisibles.put("campo6", podeMostarRaca());
        inputsVisibles.put("campo5", podeMostrarDataNascimento());
        inputsVisibles.put("campo4", podeMostrarNome());
        inputsVisibles.put("campo20", podeMostrarNick());
        for (Map.Entry<String, View> input : inputs.entrySet()) {
            if (inputsVisibles.containsKey(input.getKey()) && inputsVisibles.get(input.getKey()) == false) {
                ((LinearLayout) input.getValue().getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * SIA4 needs the "eexpl" project and must not be excluded in the field configuration; it is
     * never shown for birds or equines. Most other fields are opt-in through inclui, while SIA4
     * and nick are shown unless excluded.
     */
    private boolean podeMostrarSia4() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return (user.isProject("eexpl") && !camposTp1000.exclui("campo30") && user.isProject("eexpl") && !isEquinos() && !isAves());
    }

    private boolean podeMostrarSia() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo1");
    }

    private boolean podeMostrarChip() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo2");
    }

    private boolean podeMostrarLG() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo3");
    }

    private boolean podeMostrarNumeroCasa() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo13");
    }

    private boolean podeMostrarSexo() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo7");
    }

    private boolean podeMostarRaca() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo6");
    }

    private boolean podeMostrarDataNascimento() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo5");
    }

    private boolean podeMostrarNome() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        return camposTp1000.inclui("campo4");
    }

    private boolean podeMostrarNick() {
        AnimalInfoCampos camposTp1000 = user.getAnimalInfoCampos();
        // Nick is offered only for entity "EABL", unless the field configuration excludes it.
        return user.isEntidade("EABL") && !camposTp1000.exclui("campo20");
    }

    // espécie 6: aves
    private boolean isAves() {
        // Also true when the species filter holds exactly one species, 6. A filter listing several
        // species counts as not birds even if 6 is among them.
        return animal.idEspecie() == 6 || idEspecies != null && idEspecies.size() == 1 && idEspecies.contains(6);
    }

    // espécie 4: equinos
    private boolean isEquinos() {
        // As for birds, a filter counts only when 4 is its sole species.
        return animal.idEspecie() == 4 || idEspecies != null && idEspecies.size() == 1 && idEspecies.contains(4);
    }

    /**
     * Equines label the field NIN. Only species other than birds and equines get the SIA hint from
     * the user settings.
     */
    private void toggleSiaNin() {
        if (isAves()) {
            labelSia.setText(R.string.sia);
            txtSia.setHint(null);
        } else if (isEquinos()) {
            labelSia.setText(R.string.nin);
            txtSia.setHint(null);
        } else {
            labelSia.setText(R.string.sia);
            txtSia.setHint(user.toHintSia());
        }
    }

    /**
     * Acts only when the current visibility disagrees with the rule. Hiding also empties the field
     * and the Animal's value, so a hidden code is never saved. It runs again after a breed change
     * because the species may change.
     */
    private void toggle4Sia() {
        if (sia4Group == null) return;

        boolean visible = sia4Group.getVisibility() == View.VISIBLE;
        boolean pode = podeMostrarSia4();
        if (visible == pode) return;

        if (pode) {
            sia4Group.setVisibility(View.VISIBLE);
        } else {
            animal.setSia4("");
            txtSia4.setText("");
            sia4Group.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as toggle4Sia for the nick field.
     */
    private void toggleNick() {
        if (nickGroup == null) return;

        boolean visible = nickGroup.getVisibility() == View.VISIBLE;
        boolean pode = podeMostrarNick();
        if (visible == pode) return;

        if (pode) {
            nickGroup.setVisibility(View.VISIBLE);
        } else {
            animal.setNick("");
            txtNick.setText("");
            nickGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Derives the house number from the SIA by passing the pattern \d{4}$, four digits at the end,
     * to TextUtil.regex.
     */
    private String siaToNumeroCasa(String sia) {
        return TextUtil.regex(sia, "\\d{4}$", "");
    }

    /**
     * Takes the trailing run of digits of the chip (\d+$) through TextUtil.regex and normalizes it
     * with user.toSIA.
     */
    private String chipToSia(String chip) {
        chip = TextUtil.regex(chip, "\\d+$", "");
        return user.toSIA(chip);
    }

    /**
     * Colours the label of each required field red and sets the others to the first label's
     * original colour. The label is assumed to be the first child of the input's parent layout.
     */
    private void mostrarCamposObrigatorios() {
        for (String field : inputs.keySet()) {
            View input = inputs.get(field);
            if (input == null) continue;
            TextView label = (TextView) ((LinearLayout) input.getParent()).getChildAt(0);
            if (defaultColor == null) {
                defaultColor = label.getCurrentTextColor();
            }
            if (inputsObrigatorios.containsKey(field)) {
                label.setTextColor(getResources().getColor(R.color.red));
            } else {
                label.setTextColor(defaultColor);
            }
        }
    }

    /**
     * A first back press only closes the custom keyboard. The next one cancels without the extras
     * that the home button returns.
     */
    @Override
    public void onBackPressed() {
        if (keyboard.isCustomVisible()) {
            keyboard.hideAll();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Clears the static listener so it does not outlive this screen, and stops the RFID reader.
     */
    @Override
    protected void onDestroy() {
        listener = null;
        RFID rfid = RFID.Instance(this);
        rfid.stop();
        super.onDestroy();
    }

    /**
     * Clearing focus first fires the focus listeners, so the SIA is normalized and the calculated
     * id refreshed before the fields are read.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        UIUtil.dismiss(alertsDialogList);
        keyboard.hideAll();

        if (item == null) {
            return super.onOptionsItemSelected(item);
        }

        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.criar_animal_cancelar:
                // Cancel still reports the record id and animal id, so the caller can tell which
                // animal was open.
                Intent data = new Intent();
                data.putExtra("_id", animal.getTp1000Id());
                data.putExtra("animal", animal.getAnimalId());
                setResult(RESULT_CANCELED, data);
                finish();
                return super.onOptionsItemSelected(item);
            case R.id.criar_animal_gravar:
                // Copies the typed values into the Animal. Breed and birth date are already set on
                // it by the pick list and the date picker.
                animal.setSia(txtSia.getText().toString());
                animal.setSia4(txtSia4.getText().toString());
                animal.setChip(txtChip.getText().toString());
                animal.setLg(txtLg.getText().toString());
                animal.setNumeroCasa(txtNumeroCasa.getText().toString());
                animal.setSexoId(spinnerSexos.selected());
                animal.setNome(txtNome.getText().toString());
                animal.setNick(txtNick.getText().toString());
                // Every check runs before any result is acted on, so error marks show on all bad
                // fields at once. The matches are fetched first so the listener can see them.
                boolean camposPreenchidos = validarCamposPreenchidos();
                boolean camposObrigatoriosPreenchidos = validarCamposObrigatorios();
                boolean existeIdentificacao = animal.valido();
                animais = animal.getPossiveisAnimaisCorrespondentes(tipoAccaoPermitePesquisaEmTodasAsExploracoes);

                // A veto from the listener aborts silently with no toast.
                if (listener != null) {
                    if (!listener.podeGravar(this, animal, animais)) {
                        return false;
                    }
                }

                // The order of messages is: identification insufficient, then invalid codes, then
                // missing required fields, then matching animals.
                if (!existeIdentificacao) {
                    Toast.makeText(this, R.string.codigos_de_identificacao_insuficientes, Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (!camposPreenchidos) {
                    Toast.makeText(this, R.string.verifique_os_codigos, Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (!camposObrigatoriosPreenchidos) {
                    Toast.makeText(this, R.string.verifique_os_campos_obrigatorios, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // When matches exist the user picks one of them instead of creating a duplicate.
                // Only the "genpro" project also gets a button that saves the new animal anyway.
                if (animais != null && animais.size() > 0) {
                    alertsDialogList = new AlertsDialogList(this, R.string.atencao_correspondentes);
                    alertsDialogList.setMessage(getString(R.string.exsitem_animais_correspondentes, animais.size()));
                    alertsDialogList.addIdFormat("{animal}");
                    // Adds every identification key except campo2 that the format lacks. The field
                    // itself is extended, and the contains test keeps later saves from adding a
                    // key twice.
                    for (String campo : Animal.camposIdentificacao) {
                        if (campo != "campo2" && !formatoIdentificacaoAnimal.contains(campo)) {
                            formatoIdentificacaoAnimal += " {" + campo + "}";
                        }
                    }
                    alertsDialogList.addTextFormat(formatoIdentificacaoAnimal);
                    alertsDialogList.addSubTextFormat(formatoIdentificacaoAnimalSubText);
                    alertsDialogList.fetch(animais);
                    // Marks the codes typed in the form within the listed matches.
                    alertsDialogList.highlight(new String[]{animal.getSia4(), animal.getSia(), animal.getChip(), animal.getLg(), animal.getNumeroCasa()});
                    alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                        @Override
                        public void onSelect(String codigo, String formatedOption, Record record, int position) {
                            UIUtil.dismiss(alertsDialogList);
                            Record correspondente = animais.get(position);
                            Intent data = new Intent();
                            data.putExtra("animal", correspondente.getOpt("animal"));
                            data.putExtra("campo1", correspondente.getOpt("campo1"));
                            data.putExtra("campo2", correspondente.getOpt("campo2"));
                            data.putExtra("campo3", correspondente.getOpt("campo3"));
                            data.putExtra("campo13", correspondente.getOpt("campo13"));
                            // True only when the action allows the all-farm search and the chosen
                            // match belongs to a different breeder or farm than the animal being
                            // created.
                            data.putExtra("pesquisa_em_todas_as_exploracoes", tipoAccaoPermitePesquisaEmTodasAsExploracoes && !animal.getExploracao().is(correspondente.getOpt("criador"), correspondente.getOpt("expl")));
                            data.putExtra("result", 1);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });
                    alertsDialogList.addNeutralButton(getResources().getString(R.string.cancelar), new AlertsDialogInterface.OnClickListener() {
                        @Override
                        public boolean onClick(View view, int which) {
                            UIUtil.dismiss(alertsDialogList);
                            return false;
                        }
                    });
                    User user = User.instance(this);
                    if (user != null && user.isProject("genpro")) {
                        alertsDialogList.addPositiveButton(getResources().getString(R.string.gravar_novo_animal), new AlertsDialogInterface.OnClickListener() {
                            @Override
                            public boolean onClick(View view, int which) {
                                UIUtil.dismiss(alertsDialogList);
                                gravarESair();
                                return false;
                            }
                        });
                    }
                    alertsDialogList.show();
                    return false;
                }
                // No matches, so the animal is saved straight away.
                gravarESair();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create menu from resource. See folder res/menu for xml files.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.formulario_criar_animal, menu);
        return true;
    }

    /**
     * Saves the Animal. On failure it shows a toast and the form stays open. On success it shows a
     * dialog that cannot be cancelled, and closing it returns the new ids and codes with result
     * code tipo.
     */
    private boolean gravarESair() {
        boolean sucesso = animal.gravar();
        if (!sucesso) {
            Toast.makeText(this, R.string.nao_foi_possivel_criar_o_animal, Toast.LENGTH_SHORT).show();
            return false;
        }
        AlertDialog.Builder dialogb = new AlertDialog.Builder(this);
        dialogb.setCancelable(false);
        dialogb.setTitle(R.string.animal_criado);
        dialogb.setMessage(R.string.o_animal_foi_criado_com_sucesso);
        dialogb.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent data = new Intent();
                data.putExtra("_id", animal.getTp1000Id());
                data.putExtra("animal", animal.getAnimalId());
                data.putExtra("campo1", animal.getSia());
                data.putExtra("campo2", animal.getChip());
                data.putExtra("campo3", animal.getLg());
                data.putExtra("campo13", animal.getNumeroCasa());
                data.putExtra("result", tipo);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        AlertDialog adialog = dialogb.create();
        adialog.show();
        return true;
    }

    /**
     * Request code 30 is the breed pick list. A cancel whose extras carry result RESULT_OK means
     * the list had nothing to show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 30) {
            keyboard.hideAll();
            if (resultCode != RESULT_OK) {
                if (resultCode == RESULT_CANCELED) {
                    Bundle extras = intent != null ? intent.getExtras() : null;
                    if (extras != null && extras.getInt("result") == RESULT_OK) {
                        Toast.makeText(this, R.string.nao_existem_registos_para_mostrar, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }

            // The selection is read from the static PickListAttributes state, not from the intent.
            // Species-dependent labels and fields are refreshed after it.
            HashMap<String, String> valoresEspecieRaca = PickListAttributes.getSelected();
            String id_especie = valoresEspecieRaca.get("id_especie");
            String n_raca = valoresEspecieRaca.get("n_raca");
            animal.setEspecieRaca(id_especie, n_raca);
            txtRaca.setText(animal.getEspecieRaca());
            toggleSiaNin();
            toggle4Sia();
            toggleNick();
        }
    }

    /**
     * Callback set by the caller. It receives the Animal holding the form values and the matching
     * records, which may be null; returning false blocks the save.
     */
    public interface Listener {
        boolean podeGravar(Context context, Animal animal, Records animaisAlertCount);
    }

    /**
     * Chooses the field that gets first focus and receives inputValue. The configured row comes
     * first; the CASE yields 0 for enti 't' and 1 otherwise, so DESC puts rows whose enti is not
     * 't' first.
     */
    private EditText getInputCampo() {
        User user = User.instance(this);
        String campo = user.getDatabase().single("SELECT campo FROM parametros_criar_animal_campos WHERE tipo = " + tipoAccao + " AND is_id = 1 ORDER BY CASE WHEN enti = 't' then 0 else 1 END DESC LIMIT 1");
        // With no configured field the choice follows the input length. Lengths 1 to 5 go to the
        // house number when the input equals the \d+ result of TextUtil.regex, otherwise to SIA.
        // Lengths of 15 or more go to the chip, and anything else, including an empty input, goes
        // to SIA.
        if (campo == null || campo.isEmpty()) {
            int numberLength = inputValue != null ? inputValue.length() : 0;
            if (numberLength > 0 && numberLength <= 5) {
                String numbers = TextUtil.regex(inputValue, "\\d+", "");
                if (inputValue.equals(numbers)) {
                    campo = "campo13";
                } else {
                    campo = "campo1";
                }
            } else if (numberLength >= 15) {
                campo = "campo2";
            } else {
                campo = "campo1";
            }
        }
        // A key unknown to the form falls back to campo30 for project "eexpl" with that entity
        // code, and to campo1 otherwise.
        if (campo.isEmpty() || !inputs.containsKey(campo)) {
            if (user.isProject("eexpl") && user.isEntidade("513074953")) {
                campo = "campo30";
            } else {
                campo = "campo1";
            }
        }
        // A hidden choice moves to the first visible code in this order. If none is visible the
        // hidden choice is kept.
        if (!inputsVisibles.containsKey(campo) || inputsVisibles.get(campo) == false) {
            String[] campos = {"campo30", "campo1", "campo2", "campo3", "campo13"};
            for (String cp : campos) {
                if (inputsVisibles.containsKey(cp) && inputsVisibles.get(cp) == true) {
                    campo = cp;
                    break;
                }
            }
        }
        // A key whose view is not an EditText, such as the sex spinner, falls back to the SIA
        // field.
        View input = inputs.get(campo);
        if (input != null && (input instanceof EditText)) {
            return (EditText) input;
        }
        return txtSia;
    }

    /**
     * Rebuilds the required map from the parameter rows of this action type, then adds the keys
     * from the extras. Rows are not read when tipoAccao is 0 or less, or 1000.
     */
    private void inputCamposObrigatorios() {
        Records list = null;
        DatabaseCore db = User.instance(this).getDatabase();
        if (tipoAccao > 0 && tipoAccao != 1000) {
            list = db.query("SELECT campo FROM parametros_criar_animal_campos WHERE tipo = " + tipoAccao + " AND is_obrigatorio = 1 ORDER BY CASE WHEN enti = 't' then 0 else 1 END DESC");
        }
        if (list == null) {
            list = new Records();
        }
        if (bundleCamposObrigatorios != null && bundleCamposObrigatorios.size() > 0) {
            for (String campo : bundleCamposObrigatorios) {
                Record item = new Record();
                item.add("campo", campo);
                list.add(item);
            }
        }
        inputsObrigatorios.clear();
        if (list.size() > 0) {
            for (Record obrigatorio : list) {
                adicionarInputObrigatorio(obrigatorio.get("campo"));
            }
        }
    }

    /**
     * Here tipo is a field key and hides the field of the same name. Empty keys and keys the form
     * lacks are ignored.
     */
    private void adicionarInputObrigatorio(String tipo) {
        if (tipo == null || tipo.isEmpty()) return;
        if (inputs.containsKey(tipo)) {
            View input = inputs.get(tipo);
            inputsObrigatorios.put(tipo, input);
        }
    }

    /**
     * Hidden required fields are skipped. An empty EditText gets an error mark, while a spinner
     * still at position 0 fails with no mark. The loop continues after a failure so every field is
     * marked.
     */
    private boolean validarCamposObrigatorios() {
        boolean gravar = true;
        if (inputsObrigatorios != null && inputsObrigatorios.size() > 0) {
            for (String campo : inputsObrigatorios.keySet()) {
                View input = inputsObrigatorios.get(campo);
                if (input == null || !inputsVisibles.containsKey(campo) || inputsVisibles.get(campo) == false) {
                    continue;
                }
                if (input instanceof EditText) {
                    EditText editText = (EditText) input;
                    String value = editText.getText().toString();
                    if (value == null || value.isEmpty()) {
                        editText.setError(getResources().getString(R.string.obrigatorio));
                        gravar = false;
                    }
                } else if (input instanceof Spinner) {
                    if (((Spinner) input).getSelectedItemPosition() == 0) {
                        gravar = false;
                    }
                }
            }
        }
        return gravar;
    }

    /**
     * The Animal validators use 1 for an invalid code and 2 for a code another animal already has.
     * Any other value passes. Setting a null error clears an earlier mark.
     */
    private boolean validarCamposPreenchidos() {
        boolean gravar = true;
        for (String campo : this.camposIdentificacao) {
            View input = inputs.get(campo);
            if (input == null || !inputsVisibles.containsKey(campo) || inputsVisibles.get(campo) == false) {
                continue;
            }
            String error = null;
            switch (input.getId()) {
                case R.id.sia4_text:
                    int camposRepetidos = animal.isSia4Valid();
                    if (camposRepetidos == 1) {
                        error = getResources().getString(R.string.este_codigo_deve_ter_pelo_menos_4_digitos);
                    } else if (camposRepetidos == 2) {
                        error = getResources().getString(R.string.ja_existe_um_animal_com_este_codigo);
                    }
                    break;
                case R.id.sia_text:
                    camposRepetidos = animal.isSiaValid();
                    if (camposRepetidos == 1) {
                        error = getString(R.string.invalido);
                    } else if (camposRepetidos == 2) {
                        error = getResources().getString(R.string.ja_existe_um_animal_com_este_codigo);
                    }
                    break;
                case R.id.chip_text:
                    camposRepetidos = animal.isChipValid();
                    if (camposRepetidos == 1) {
                        error = getResources().getString(R.string.o_codigo_do_chip_deve_ter_pelo_menos_15_digitos);
                    } else if (camposRepetidos == 2) {
                        error = getResources().getString(R.string.ja_existe_um_animal_com_este_codigo);
                    }
                    break;
                case R.id.lg_text:
                    camposRepetidos = animal.isLgValid();
                    if (camposRepetidos == 1) {
                        error = getString(R.string.invalido);
                    } else if (camposRepetidos == 2) {
                        error = getString(R.string.ja_existe_um_animal_com_este_codigo);
                    }
                    break;
                case R.id.numero_casa_text:
                    // The house number only has the invalid case, with a message asking for
                    // another identification field.
                    if (animal.isNumeroCasaValid() == 1) {
                        error = getResources().getString(R.string.complemente_a_identificacao_com_outro_campo);
                    }
                    break;
            }
            if (input instanceof EditText) {
                ((EditText) input).setError(error);
            }
            // Keeps checking after a failure so all fields are marked, but one failure fails the
            // whole check.
            gravar &= error == null;
        }
        if (!gravar) {
            return false;
        }
        // Past the code checks, at least one identification field must hold text. This loop does
        // not look at visibility.
        for (String campo : camposIdentificacao) {
            View input = inputs.get(campo);
            if (input != null) {
                if (input instanceof EditText) {
                    String val = ((EditText) input).getText().toString();
                    boolean valido = val != null && !val.isEmpty();
                    if (valido) {
                        return true;
                    }
                }
            }
        }

        // Reached only when every identification field is empty.
        return false;
    }
}
