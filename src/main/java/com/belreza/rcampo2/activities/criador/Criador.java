/*
 * Shows, edits and creates one producer record (an Exploracao keyed by a NIF and a mark) in a
 * single activity. The modo field drives its behaviour: 0 is view, 1 is edit and 2 is new.
 * onCreate restores the key and mode from the saved state or the launch extras, binds the form and
 * wires its click, touch and focus handlers. It then calls onView, onEdit or onNew, each of which
 * reconfigures the shared editTexts array and refreshes the options menu. Saving goes through
 * gravar, which validates the key fields with valid and writes the form into the Exploracao before
 * insert or update. GPS capture runs as a permission check, two confirmation dialogs and a
 * progress dialog driving GPSUtil, and coordinates reach the record only when the user confirms a
 * result.
 */
package com.belreza.rcampo2.activities.criador;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.gps.GPSUtil;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivo;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivoListener.OnUpdating;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TextViewUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Criador extends AppCompatActivity {
    /**
     * Current screen mode: 0 is view, 1 is edit, 2 is new. Any other value reaches the default
     * branch in onCreate, whose onView call resets it to 0. It is saved and restored under the
     * "modo" key, so recreation keeps the mode.
     */
    private int modo;
    /**
     * When true, the action bar shows an up arrow instead of the side menu even outside new mode.
     * It is read from the "show_back_home" key.
     */
    private boolean showBackHome;
    /**
     * Options menu items stay null until onCreateOptionsMenu runs, which is why updateOptionsMenu
     * checks each one before touching it.
     */
    private MenuItem menuItemEliminar, menuItemEditar, menuItemGravar, menuItemCancelar, menuItemVerEfetivo, menuItemNovoRegisto;

    /**
     * Read from the user at restore time. Together with apenasMostrarSocio it decides whether the
     * herd menu item can be shown.
     */
    private boolean projectoComAnimais;

    private View viewInfo, viewInfoSocio;
    private EditText editTextNif, editTextExpl, editTextExtCodigo, editTextNome, editTextMorada, editTextCodPostal, editTextTelm, editTextEmail, editTextGPS, editTextSocio, editTextAutorizados, editTextObs, editTextSellaViaCondicaoComercial;
    /**
     * The eleven form fields whose enabled, focusable and background state the mode methods
     * rewrite. The socio and authorised-persons fields are not in it; only onView writes them.
     */
    private EditText[] editTexts;
    private TextView textViewAviso;
    /**
     * Created with this activity while the instance is being constructed. Both the phone-call and
     * the location permission requests go through it.
     */
    public Permissions permissions = Permissions.Instance(this);
    private MenuSideBar menuSideBar;

    private User user;
    private Exploracao exploracao;

    /**
     * The location request currently running, if any. It is kept so that a new request, or
     * cancelling the progress dialog, can cancel it.
     */
    private GPSUtil gpsUtil;
    /**
     * Progress dialog shown while GPSUtil runs. Every ending callback of the request dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Last location delivered to onFinish. The save buttons of the result dialog read it from here
     * and check hasLocation again before writing.
     */
    private GPSUtil.GpsLocation gpsLocation;

    /**
     * Stores the record key and screen state under the same keys restoreInstanceState reads. These
     * are also the launch extras, so a recreated activity reopens the same record in the same
     * mode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("nif", exploracao.getNif());
        outState.putString("expl", exploracao.getMarca());
        outState.putInt("modo", modo);
        outState.putBoolean("show_back_home", showBackHome);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads nif, expl, modo and show_back_home from either the saved bundle or the launch extras.
     * A null bundle gives view mode, no up arrow and a record built with null keys. It also loads
     * the user, which onCreate needs right away for the title and the visibility rules, so it must
     * run before any view setup.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        String nif = savedInstanceState != null ? savedInstanceState.getString("nif") : null;
        String expl = savedInstanceState != null ? savedInstanceState.getString("expl") : null;
        modo = savedInstanceState != null ? savedInstanceState.getInt("modo", 0) : 0;
        showBackHome = savedInstanceState != null && savedInstanceState.getBoolean("show_back_home", false);

        user = User.instance(this);

        projectoComAnimais = user.projectoComAnimais();

        exploracao = new Exploracao(user, nif, expl);
    }

    /**
     * Mode predicates over modo. A value outside 0 to 2 makes all three false until onView sets it
     * to 0.
     */
    public boolean isEdit(){
        return modo == 1;
    }

    public boolean isView(){
        return modo == 0;
    }

    public boolean isNew(){
        return modo == 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(R.style.RCampo_SplashWithActionBar);

        super.onCreate(savedInstanceState);

        // Saved state takes priority over the launch extras. On a first start, the extras supply
        // the record key and the mode.
        restoreInstanceState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        setContentView(R.layout.criador);

        getSupportActionBar().setTitle(user.getString(this,R.string.criador));

        // The side menu is set up only for an existing record opened without show_back_home. In
        // new mode, or when show_back_home is set, the action bar gets an up arrow instead.
        // menuSideBar then stays null, which is what onOptionsItemSelected tests before finishing
        // on home.
        if(!isNew() && showBackHome == false) {
            menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            menuSideBar.initialize(this);
        }else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        viewInfo = findViewById(R.id.info);
        // Exactly one of the two info panels is visible, chosen by apenasMostrarSocio.
        viewInfo.setVisibility(user.apenasMostrarSocio() ? View.GONE : View.VISIBLE);

        viewInfoSocio = findViewById(R.id.info2);
        viewInfoSocio.setVisibility(user.apenasMostrarSocio() ? View.VISIBLE : View.GONE);

        // The commercial-condition row shows only for the entity checked through isEntidade. Its
        // field is disabled in all three mode methods, so it is never editable.
        findViewById(R.id.row_condicao_comercial).setVisibility(user.isEntidade("LUSOGENES",false) ? View.VISIBLE : View.GONE);

        textViewAviso = (TextView) findViewById(R.id.aviso);

        editTextNif = (EditText) findViewById(R.id.nif);
        editTextExpl = (EditText) findViewById(R.id.expl);
        editTextExtCodigo = (EditText) findViewById(R.id.ext_codigo);
        editTextNome = (EditText) findViewById(R.id.nome);
        editTextSellaViaCondicaoComercial = (EditText) findViewById(R.id.sellavia_condicao_comercial);
        editTextMorada = (EditText) findViewById(R.id.morada);
        editTextCodPostal = (EditText) findViewById(R.id.cod_postal);
        editTextGPS = (EditText) findViewById(R.id.gps);
        editTextTelm = (EditText) findViewById(R.id.telm);
        editTextEmail = (EditText) findViewById(R.id.email);
        TextView textViewObsTitle = (TextView) findViewById(R.id.obs_title);
        editTextObs = (EditText) findViewById(R.id.obs);
        // Notes are hidden when the project check passes and the CriadoresManager filtered total
        // is not zero. The title copies the resulting visibility, so both hide or show together.
        editTextObs.setVisibility(user.isProject("genpro") && new CriadoresManager(this).getTotalFiltrado() != 0 ? View.GONE : View.VISIBLE);
        textViewObsTitle.setVisibility(editTextObs.getVisibility());
        editTextSocio = (EditText) findViewById(R.id.socio);
        editTextAutorizados = (EditText) findViewById(R.id.autorizados);

        // The mode loops visit the fields in this order and test identity with ==, so each field
        // must appear here exactly once.
        editTexts = new EditText[]{editTextNif, editTextExpl, editTextExtCodigo, editTextNome, editTextSellaViaCondicaoComercial, editTextMorada, editTextCodPostal,editTextGPS, editTextTelm, editTextEmail, editTextObs};

        // Losing focus runs valid on the field. This trims and normalises its text and sets or
        // clears its error at once, rather than waiting for gravar.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;

                        valid(editText);

                    }
                }
            }
        };

        // Only the NIF, mark and extra-code fields get this listener, matching the three fields
        // that valid() checks.
        editTextNif.setOnFocusChangeListener(onFocusChangeListener);
        editTextExpl.setOnFocusChangeListener(onFocusChangeListener);
        editTextExtCodigo.setOnFocusChangeListener(onFocusChangeListener);

        // The GPS field acts as a button in every mode. It is never focusable, so touches are
        // handled here instead of opening a keyboard.
        editTextGPS.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the press is handled. Move and release events go on to the default
                // handling, so one tap opens at most one dialog.
                if(event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                // Touch on the clear icon asks to delete the stored location
                if(TextViewUtil.isTouchToClearText(editTextGPS,event)){
                    // Without a stored location, updateDrawableGPS shows no clear icon. A touch in
                    // that area is still consumed and does nothing.
                    if(exploracao.hasLocalizacaoGPS() == false){
                        return true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                    builder.setTitle(R.string.apagar_localizacao_gps);
                    builder.setMessage(R.string.tem_certeza_que_pretende_apagar_a_lozalizacao_gps);
                    builder.setPositiveButton(R.string.apagar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing sets both coordinates to null on the in-memory record. The
                            // text and icons are then refreshed, so the clear icon disappears.
                            exploracao.setGPS(null,null);
                            editTextGPS.setText(exploracao.getDescricaoGPS(Criador.this));
                            updateDrawableGPS();
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();

                    return true;
                }

                // With no location yet, the touch goes straight to the permission and capture
                // flow.
                if(exploracao.hasLocalizacaoGPS() == false){
                    requestGPSLocation();
                    return true;
                }

                // A stored location offers three choices: open it in a map app, capture a new one,
                // or cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                builder.setTitle(R.string.localizacao);
                builder.setMessage(R.string.pretende_ver_a_localizacao_gps_no_mapa_ou_redefinir_uma_nova);
                builder.setPositiveButton(R.string.ver_no_mapa, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // intentGPS checks again that a location exists before building the map
                        // intent.
                        intentGPS();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.redefinir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestGPSLocation();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();

                return false;
            }
        });

        // Phone and email act as shortcuts only in view mode. In new and edit mode the click
        // returns, so the field behaves as normal input.
        editTextTelm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNew() || isEdit()){
                    return;
                }

                // A SIM that is not ready is reported here, before any permission request is made.
                if(isTelephonyEnabled() == false){
                    Toast.makeText(Criador.this, R.string.erro_chamadas, Toast.LENGTH_LONG).show();
                    return;
                }

                if(editTextTelm.getText().toString().isEmpty()){
                    Toast.makeText(Criador.this, R.string.criador_sem_telefone, Toast.LENGTH_LONG).show();
                    return;
                }

                // The dial intent starts only after CALL_PHONE is granted. ACTION_DIAL opens the
                // dialer with the number filled in rather than placing the call. A denied request
                // and a cancelled one show the same message.
                permissions.check(Manifest.permission.CALL_PHONE, new Permissions.Listener() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // The tel: URI uses the trimmed field text; for example, " 912 " becomes
                        // tel:912.
                        intent.setData(Uri.parse("tel:" + editTextTelm.getText().toString().trim()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(Criador.this, R.string.permission_call_denied, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(Criador.this, R.string.permission_call_denied, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public boolean shouldRecheck(String permission) {
                        return true;
                    }
                });
            }
        });

        editTextEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNew() || isEdit()){
                    return;
                }


                // An empty or blank address is reported instead of opening a mail with no
                // recipient.
                if(editTextEmail.getText().toString().trim().isEmpty()) {
                    Toast.makeText(Criador.this, R.string.criador_sem_email, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type keeps the chooser to email-capable apps, and the chooser
                // asks each time which one to use.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{editTextEmail.getText().toString().trim()});

                Intent mailer = Intent.createChooser(intent, getString(R.string.send_mail));
                startActivity(mailer);
            }
        });

        // Each mode method also sets modo, so an unknown value falls back to view and is stored as
        // 0.
        switch (modo) {
            case 0:
                onView();
                break;
            case 1:
                onEdit();
                break;
            case 2:
                onNew();
                break;
            default:
                onView();
                break;
        }
    }

    /**
     * Telephony counts as available only when the service exists and the SIM reports
     * SIM_STATE_READY. A device with no SIM, or with a PIN-locked one, returns false.
     */
    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * First step of the capture chain. The three location permissions are requested together, and
     * only a grant continues to prompRequestGps; denial or cancel just shows a message.
     */
    private void requestGPSLocation(){
        permissions.check(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
        }, new Permissions.Listener() {
            @Override
            public void onGranted() {
                prompRequestGps();
            }

            @Override
            public void onDenied() {
                Toast.makeText(Criador.this, R.string.permission_gps_denied, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(Criador.this, R.string.permission_gps_denied, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldRecheck(String permission) {
                return true;
            }
        });
    }

    /**
     * Two dialogs guard the capture. The first explains the lookup and suggests enabling internet
     * for the address. The second shows GPS advice and offers only a start button, which leads to
     * gpsUtilRequestLocation.
     */
    private void prompRequestGps(){

        AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
        builder.setTitle(R.string.gps_localizar_titulo);
        builder.setMessage(getString(R.string.gps_localizar2)+"\n\n"+getString(R.string.se_sim_ative_o_acesso_internet_morada));
        builder.setPositiveButton(R.string.localizar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                builder.setTitle(R.string.gps_informacao_titulo);
                builder.setMessage(R.string.gps_informacao);
                builder.setPositiveButton(R.string.comecar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        gpsUtilRequestLocation();
                    }
                });
                builder.show();
            }
        });
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Runs one location request behind a cancellable progress dialog. Any earlier request is
     * cancelled first, so two never run at the same time. The GPSUtil is created in onShow, so its
     * callbacks find the dialog already on screen.
     */
    private void gpsUtilRequestLocation(){
        if(gpsUtil != null){
            gpsUtil.cancel();
        }

        progressDialog = new ProgressDialog(Criador.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.localizacao);
        progressDialog.setMessage(getString(R.string.gps_a_localizar));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Back, or a touch outside the dialog, cancels the GPS request as well. The dialog
                // is then dismissed both through UIUtil and directly.
                if(gpsUtil != null) {
                    gpsUtil.cancel();
                }
                UIUtil.dismiss(progressDialog);
                dialogInterface.dismiss();
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                gpsUtil = new GPSUtil(Criador.this, true, false, false, new GPSUtil.Listener() {
                    @Override
                    public void onFail() {
                        // A failed attempt closes the progress dialog and shows a toast. The
                        // stored location is left unchanged.
                        UIUtil.dismiss(progressDialog);

                        Toast.makeText(Criador.this, R.string.nao_foi_possivel_obter_localizacao, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancel() {
                        UIUtil.dismiss(progressDialog);
                    }

                    @Override
                    public void onStart() {


                    }

                    @Override
                    public void onFinish(GPSUtil.GpsLocation gpsLocation) {
                        // A result without coordinates only closes the progress dialog.
                        if (gpsLocation == null || !gpsLocation.hasLocation()) {
                            UIUtil.dismiss(progressDialog);
                            return;
                        }

                        // The result is kept in the field, so the button handlers below read the
                        // same result after this callback has returned.
                        Criador.this.gpsLocation  = gpsLocation;

                        // A negative satellite count is shown as 0.
                        int totalStls = Math.max(gpsLocation.totalSatelites, 0);

                        // The address block has three lines: street, then locality followed by
                        // postal code, then country. Each part passes through TextUtil.opt.
                        String address = TextUtil.opt(gpsLocation.morada)+"\n"+
                                TextUtil.opt(gpsLocation.localidade)+" " + TextUtil.opt(gpsLocation.codigoPostal)+"\n"+
                                TextUtil.opt(gpsLocation.pais);


                        String strMessage = getString(R.string.pretende_guardar_a_localizacao) +"\n\n"+
                                getString(R.string.total_satelites_encontrados,totalStls)+"\n\n"+
                                getString(R.string.latitude) + " "+gpsLocation.strLatitude() + "\n"+
                                getString(R.string.longitude)+ " "+gpsLocation.strLongitude()+"\n\n"+
                                address;

                        AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                        builder.setTitle(R.string.gps_localizacao_encontrada);
                        builder.setMessage(strMessage);

                        // The address can be offered only when one was found and the screen is in
                        // edit mode. In view or new mode, or without an address, only the
                        // coordinates can be kept.
                        if(gpsLocation.hasAddress() && isEdit()){
                            builder.setPositiveButton(R.string.apenas_gps, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Criador.this.gpsLocation != null && Criador.this.gpsLocation.hasLocation()) {
                                        exploracao.setGPS(Criador.this.gpsLocation.latitude,Criador.this.gpsLocation.longitude);
                                        editTextGPS.setText(exploracao.getDescricaoGPS(Criador.this));
                                        updateDrawableGPS();
                                    }
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.gps_e_morada, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // This handler reads the callback's own gpsLocation parameter,
                                    // not the field. It sets latitude and longitude separately.
                                    // The text from getMoradaLocalidade goes only into the address
                                    // field, and it reaches the record when gravar copies that
                                    // field.
                                    if (gpsLocation != null) {
                                        if (gpsLocation.hasLocation()) {
                                            exploracao.setLatitude(gpsLocation.latitude);
                                            exploracao.setLongitude(gpsLocation.longitude);
                                            editTextGPS.setText(exploracao.getDescricaoGPS(Criador.this));
                                            updateDrawableGPS();
                                        }
                                        if (gpsLocation.hasAddress()) {
                                            String morada = gpsLocation.getMoradaLocalidade();
                                            editTextMorada.setText(morada);
                                        }
                                    }
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }else {
                            builder.setPositiveButton(R.string.gravar_gps, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (Criador.this.gpsLocation != null && Criador.this.gpsLocation.hasLocation()) {
                                        exploracao.setGPS(Criador.this.gpsLocation.latitude,Criador.this.gpsLocation.longitude);
                                        editTextGPS.setText(exploracao.getDescricaoGPS(Criador.this));
                                        updateDrawableGPS();
                                    }
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }

                        builder.show();

                        UIUtil.dismiss(progressDialog);
                    }

                    @Override
                    public void onTick(GPSUtil.GpsLocation gpsLocation) {
                        // Ticks without a location, or with no progress dialog, are ignored.
                        if(gpsLocation == null || progressDialog == null){
                            return;
                        }

                        // The elapsed-time text drops the minutes while they are zero. For
                        // example, minutes 2 and seconds 5 give "2 m. 5 s.", while minutes 0 and
                        // seconds 40 give "40 s.".
                        String strSeconds = (gpsLocation.minutes > 0 ? (gpsLocation.minutes + " m. "):"")+ gpsLocation.seconds + " s.";
                        int totalStls = Math.max(gpsLocation.totalSatelites, 0);

                        String strMessage = getString(R.string.a_tentar_obter_sinal_gps)+"\n"+
                                getString(R.string.total_satelites_encontrados,totalStls)+"\n"+
                                getString(R.string.por_favor_aguarde_tempo, strSeconds);

                        progressDialog.setMessage(strMessage);
                    }

                    @Override
                    public void onTimeout(GPSUtil.GpsLocation gpsLocation) {
                        // A timeout closes the progress dialog and reports it. The partial
                        // location passed in is not used.
                        UIUtil.dismiss(progressDialog);

                        Toast.makeText(Criador.this, R.string.gps_timeout, Toast.LENGTH_LONG).show();
                    }
                });

                // With the GPS provider off, the request is never started. The user is offered the
                // location settings screen and the progress dialog closes, so after enabling GPS
                // the flow has to be started again from the field.
                if(gpsUtil.isGPSEnabled() == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                    builder.setTitle(R.string.gps_settings);
                    builder.setMessage(R.string.gps_desativado);
                    builder.setPositiveButton(R.string.definicoes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            Criador.this.startActivity(settingsIntent);
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();

                    UIUtil.dismiss(progressDialog);
                    return;
                }

                gpsUtil.start();
            }
        });
        // Showing the dialog triggers the onShow listener above, which is what actually starts the
        // request.
        progressDialog.show();
    }

    /**
     * Opens the stored coordinates as a geo: URI in an app picked from a chooser. For example,
     * latitude 10.5 and longitude -20.25 give geo:10.5,-20.25.
     */
    private void intentGPS(){
        if(exploracao.hasLocalizacaoGPS() == false){
            Toast.makeText(this, R.string.criador_sem_gps, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("geo:"+exploracao.getLatitude()+","+exploracao.getLongitude()));
        startActivity(Intent.createChooser(intent,getString(R.string.localizacao_gps)));
    }

    /**
     * New mode: every field except the commercial condition becomes editable with the white
     * rounded background, and GPS stays click-only. Field contents are left as they are, and
     * errors are cleared.
     */
    private void onNew() {
        modo = 2;
        for (EditText editText : editTexts) {
            if(editText == editTextSellaViaCondicaoComercial){
                editText.setEnabled(false);
                editText.setBackground(null);
                editText.setClickable(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
                editText.setError(null);
                continue;
            }

            if(editText == editTextGPS){
                editText.setEnabled(true);
                editText.setBackground(null);
                editText.setClickable(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
                editText.setError(null);
                continue;
            }

            editText.setEnabled(true);
            editText.setBackground(getResources().getDrawable(R.drawable.background_white_corner4dp_padding0dp));
            editText.setClickable(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setCursorVisible(true);
            editText.setError(null);
        }

        updateOptionsMenu();
    }

    /**
     * View mode shows a sync warning based on exploracao.estado(). It makes the GPS, phone and
     * email fields click-only and disables the rest. It then fills every field from the record and
     * refreshes the three status icons.
     */
    private void onView() {
        modo = 0;

        // The warning follows estado: 0 hides it, 1 shows the modified-and-unsynchronised text, 2
        // shows the new-and-unsynchronised text, and any other value hides it.
        switch (exploracao.estado()) {
            case 0:
                textViewAviso.setVisibility(View.GONE);
                textViewAviso.setText(null);
                break;
            case 1:
                textViewAviso.setText(R.string.modificado_e_por_sincronizar);
                textViewAviso.setVisibility(View.VISIBLE);
                break;
            case 2:
                textViewAviso.setText(R.string.novo_por_sincronizar);
                textViewAviso.setVisibility(View.VISIBLE);

                break;
            default:
                textViewAviso.setVisibility(View.GONE);
                textViewAviso.setText(null);
                break;
        }

        for (EditText editText : editTexts) {
            // These three stay enabled and clickable but not focusable. A tap therefore reaches
            // their click or touch handler without opening the keyboard.
            if(editText == editTextGPS || editText == editTextTelm || editText == editTextEmail){
                editText.setEnabled(true);
                editText.setBackground(null);
                editText.setClickable(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
            }else {
                editText.setEnabled(false);
                editText.setBackground(null);
                editText.setClickable(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
                editText.setError(null);
            }

            // Fields are matched by view id to pick the record value. Setting the GPS, phone and
            // email text also refreshes the matching icon.
            switch (editText.getId()) {
                case R.id.nif:
                    editText.setText(exploracao.optNif());
                    break;
                case R.id.expl:
                    editText.setText(exploracao.optMarca());
                    break;
                case R.id.ext_codigo:
                    editText.setText(exploracao.getCodigoExtra());
                    break;
                case R.id.nome:
                    editText.setText(exploracao.getNome());
                    break;
                case R.id.sellavia_condicao_comercial:
                    editText.setText(exploracao.getCondicaoComercial(this,null));
                    break;
                case R.id.morada:
                    editText.setText(exploracao.getMorada());
                    break;
                case R.id.cod_postal:
                    editText.setText(exploracao.getCodigoPostal());
                    break;
                case R.id.gps:
                    editText.setText(exploracao.getDescricaoGPS(this));
                    updateDrawableGPS();
                    break;
                case R.id.telm:
                    editText.setText(exploracao.getTelefone());
                    updateDrawableTelefone();
                    break;
                case R.id.email:
                    editText.setText(exploracao.getEmail());
                    updateDrawableEmail();
                    break;
                case R.id.obs:
                    editText.setText(exploracao.getObservacoes());
                    break;
            }
        }

        editTextSocio.setText(exploracao.getSocio());
        // Each semicolon and the whitespace after it become a semicolon and a line break, so "A;
        // B;C" shows as "A;\nB;\nC".
        editTextAutorizados.setText(exploracao.getAutorizados().replaceAll(";\\s*", ";\n"));

        updateOptionsMenu();
    }

    /**
     * Edit mode mirrors new mode, except that NIF, mark and extra code stay locked once the record
     * is no longer new and unsynchronised. The GPS icon is refreshed so the clear icon matches the
     * current location.
     */
    private void onEdit() {
        modo = 1;

        for (EditText editText : editTexts) {
            if(editText == editTextSellaViaCondicaoComercial){
                editText.setEnabled(false);
                editText.setBackground(null);
                editText.setClickable(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
                editText.setError(null);
                continue;
            }

            if(editText == editTextGPS){
                editText.setEnabled(true);
                editText.setBackground(null);
                editText.setClickable(true);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.setCursorVisible(false);
                editText.setError(null);
                continue;
            }

            // Key fields can only be edited while the record has not been synchronized yet
            if(editText == editTextNif || editText == editTextExpl || editText == editTextExtCodigo){
                if(!exploracao.novoPorSincronizar()) {
                    editText.setEnabled(false);
                    editText.setBackground(null);
                    editText.setClickable(false);
                    editText.setFocusable(false);
                    editText.setFocusableInTouchMode(false);
                    editText.setCursorVisible(false);
                    editText.setError(null);
                    continue;
                }
            }

            editText.setEnabled(true);
            editText.setBackground(getResources().getDrawable(R.drawable.background_white_corner4dp_padding0dp));
            editText.setClickable(true);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setCursorVisible(true);
            editText.setError(null);
        }

        updateOptionsMenu();
        updateDrawableGPS();
    }

    /**
     * With a stored location, the filled marker shows at the start and the clear icon at the end;
     * the GPS touch handler hit-tests that icon through TextViewUtil.isTouchToClearText. Without a
     * location, only the crossed-out marker shows.
     */
    private void updateDrawableGPS() {
        if(exploracao.hasLocalizacaoGPS()){
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextGPS,
                    getResources().getDrawable(R.drawable.icons8_marker_filled_24),
                    null,
                    getResources().getDrawable(R.drawable.places_ic_clear),
                    null
            );
        }else{
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextGPS,
                    getResources().getDrawable(R.drawable.icons8_marker_off_filled_off_24),
                    null,
                    null,
                    null
            );
        }

    }

    /**
     * The icon follows hasTelefone on the record, not the field text. In this class it is only
     * refreshed from onView.
     */
    private void updateDrawableTelefone() {
        if(exploracao.hasTelefone()){
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextTelm,
                    getResources().getDrawable(R.drawable.icons8_phone_24),
                    null,
                    null,
                    null);
        }else {
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextTelm,
                    getResources().getDrawable(R.drawable.icons8_phone_off_24),
                    null,
                    null,
                    null);
        }
    }

    /**
     * Same rule for email: the icon follows hasEmail on the record and is refreshed from onView.
     */
    private void updateDrawableEmail() {
        if(exploracao.hasEmail()){
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextEmail,
                    getResources().getDrawable(R.drawable.icons8_secured_letter_filled_24),
                    null,
                    null,
                    null);
        }else {
            TextViewUtil.setCompoundDrawablesRelativeWithIntrinsicBounds(editTextEmail,
                    getResources().getDrawable(R.drawable.icons8_secured_letter_filled_off_24),
                    null,
                    null,
                    null);
        }
    }

    /**
     * Recomputes which menu items show for the current mode and record. Edit needs the user's edit
     * right, view mode and an id; for the project checked through isProject, it is also hidden
     * when the mark equals "todas", ignoring case. Delete shows only for a record with an id that
     * is still new and unsynchronised.
     */
    public void updateOptionsMenu() {
        if (menuItemEliminar != null) {
            menuItemEliminar.setVisible(exploracao.hasId() && exploracao.novoPorSincronizar());
        }
        if (menuItemEditar != null) {
            menuItemEditar.setVisible(user.podeEditarCriadores() && isView() && exploracao.hasId() && (!user.isProject("genpro") || !exploracao.optMarca().equalsIgnoreCase("todas")));
        }
        if (menuItemGravar != null) {
            // && binds tighter than ||, so save, like cancel below, shows in every new-mode case
            // but in edit mode only when the record has an id.
            menuItemGravar.setVisible(isNew() || isEdit() && exploracao.hasId());
        }
        if (menuItemCancelar != null) {
            menuItemCancelar.setVisible(isNew() || isEdit() && exploracao.hasId());
        }
        if (menuItemVerEfetivo != null) {
            // The herd item also needs a project with animals and a user who is not limited to the
            // member view.
            menuItemVerEfetivo.setVisible(isView() && exploracao.hasId() && projectoComAnimais && !user.apenasMostrarSocio());
        }

        if(menuItemNovoRegisto != null){
            menuItemNovoRegisto.setVisible(isView() && exploracao.hasId());
        }
    }

    /**
     * Inflates the menu and keeps each item so updateOptionsMenu can toggle it. updateOptionsMenu
     * is called again at the end, because the mode methods in onCreate ran before these items
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.criador, menu);

        menuItemEliminar = menu.findItem(R.id.eliminar);
        menuItemEliminar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                builder.setTitle(R.string.eliminar);
                // The message is built with the user's criador label and then lower-cased as a
                // whole.
                builder.setMessage(getString(R.string.tem_certeza_que_pretende_eliminar_este_criador, user.getString(Criador.this,R.string.criador)).toLowerCase());
                builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // A successful delete closes the screen. A failed one keeps it open with
                        // an error toast.
                        if (exploracao.delete()) {
                            finish();
                            return;
                        }
                        Toast.makeText(Criador.this, R.string.nao_foi_possivel_eliminar, Toast.LENGTH_LONG).show();
                    }
                });

                builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return false;
            }
        });

        menuItemEditar = menu.findItem(R.id.editar);
        menuItemEditar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                onEdit();
                return false;
            }
        });

        menuItemGravar = menu.findItem(R.id.gravar);
        menuItemGravar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                gravar();
                return false;
            }
        });

        menuItemCancelar = menu.findItem(R.id.cancelar);
        menuItemCancelar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Cancel reuses the back logic: in edit mode it reloads the record and returns to
                // view, and in new mode it closes the activity.
                onBackPressed();
                return false;
            }
        });

        menuItemVerEfetivo = menu.findItem(R.id.ver_efetivo);
        menuItemVerEfetivo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // If animals are already stored locally, the herd screen opens at once, keyed by
                // NIF and mark under the criador and expl extras.
                if(exploracao.getTotalAnimais() > 0) {
                    Intent intent = new Intent(Criador.this, Efetivo.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("criador", exploracao.getNif());
                    intent.putExtra("expl", exploracao.getMarca());
                    startActivity(intent);
                    return true;
                }
                // No local animals yet: synchronize the herd first
                SincronizarEfetivo sincronizarEfetivo = new SincronizarEfetivo(Criador.this);
                sincronizarEfetivo.setExploracao(exploracao.getNif(),exploracao.getMarca());
                sincronizarEfetivo.sincronizar(new OnUpdating() {
                    @Override
                    public void onUpdated() {
                        // The record is reloaded after the sync, so getTotalAnimais sees the new
                        // data before deciding whether to open the herd screen.
                        exploracao.reload();
                        if(exploracao.getTotalAnimais() > 0) {
                            Intent intent = new Intent(Criador.this, Efetivo.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("criador", exploracao.getNif());
                            intent.putExtra("expl", exploracao.getMarca());
                            startActivity(intent);
                            return;
                        }

                        Toast.makeText(Criador.this,R.string.nao_existe_efetivo_para_mostrar,Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onNothing() {
                        Toast.makeText(Criador.this,R.string.nao_existe_efetivo_para_mostrar,Toast.LENGTH_LONG).show();
                    }
                });
                return true;
            }
        });

        menuItemNovoRegisto = menu.findItem(R.id.novo_registo);
        menuItemNovoRegisto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Lists the action types that may start a task. The left join keeps types with no
                // iniciar_tarefa permission row, and IFNULL treats a missing row or a null
                // permitir as allowed. A permitir other than 1 excludes the type, and id 1000 is
                // always left out. DISTINCT gives one entry per type, sorted by title.
                String strQuery = "SELECT DISTINCT p._id, p.titulo FROM parametros AS p LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' WHERE p._id NOT IN (1000) AND IFNULL(pp.permitir, 1) = 1 ORDER BY p.titulo ASC";
                Records records = Database.instance(Criador.this).query(strQuery);
                // A null result or no rows means there is nothing to register, so only a short
                // toast is shown.
                if (records == null || records.size() == 0) {
                    Toast.makeText(Criador.this, R.string.nao_existem_tipos_de_acoes_disponiveis, Toast.LENGTH_SHORT).show();
                    return false;
                }

                final AlertsDialogList alertsDialogList = new AlertsDialogList(Criador.this, R.string.tipo_de_acao);
                // The {_id} and {titulo} templates take each entry's id and label from the query
                // columns.
                alertsDialogList.addIdFormat("{_id}");
                alertsDialogList.addTextFormat("{titulo}");
                alertsDialogList.fetch(records);
                alertsDialogList.setMessage(R.string.escolha_qual_o_tipo_de_acao_que_pretende_registar_nesta_exploracao);
                alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                    @Override
                    public void onSelect(String id, String str, Record item, int i) {
                        UIUtil.dismiss(alertsDialogList);

                        // The selected id comes back as text and is converted to the numeric
                        // action type passed to the form.
                        int tipo = TextUtil.toInt(id);

                        Intent intent = new Intent(Criador.this, Formulario.class);
                        intent.putExtra("criador", exploracao.getNif());
                        intent.putExtra("expl", exploracao.getMarca());
                        intent.putExtra("tipo", tipo);
                        // The form opens with today's local date and flagged as started manually.
                        // This screen then finishes, so going back from the form does not return
                        // here.
                        intent.putExtra("data_acont", DateTimeLocal.instance().str().date());
                        intent.putExtra("via_tarefa_manual", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                alertsDialogList.addNegativeButton(getString(R.string.cancelar), new AlertsDialogInterface.OnClickListener() {
                    @Override
                    public boolean onClick(View v, int which) {
                        alertsDialogList.dismiss();
                        return false;
                    }
                });
                alertsDialogList.show();
                return false;
            }
        });

        updateOptionsMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes only when there is no side menu, which is the case where onCreate enabled
        // the up arrow. Otherwise the item goes to the superclass.
        if (menuSideBar == null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the form according to the mode; in view mode it does nothing.
     */
    private void gravar() {
        if (isEdit()) {
            // In edit mode, the key fields are checked only while the record is still new and
            // unsynchronised, the one case in which onEdit lets them be edited.
            if (exploracao.novoPorSincronizar() && !valid()) {
                Toast.makeText(Criador.this, R.string.verifique_todos_os_campos, Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
            builder.setTitle(R.string.gravar_alteraoes);
            builder.setMessage(R.string.tem_certeza_que_pretende_gravar_as_alteracoes);
            // Not cancellable, so the dialog closes only through one of its buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Only name, address, postal code, phone, email and notes are copied from the
                    // form here. Any GPS change is already on the record from the location
                    // dialogs.
                    exploracao.setNome(editTextNome.getText().toString());
                    exploracao.setMorada(editTextMorada.getText().toString());
                    exploracao.setCodigoPostal(editTextCodPostal.getText().toString());
                    exploracao.setTelefone(editTextTelm.getText().toString());
                    exploracao.setEmail(editTextEmail.getText().toString());
                    exploracao.setObservacoes(editTextObs.getText().toString());

                    // On success the screen returns to view mode, which redraws every field from
                    // the record. On failure it stays in edit mode with the user's input intact.
                    if (exploracao.update()) {
                        Toast.makeText(Criador.this, R.string.criador_gravado, Toast.LENGTH_LONG).show();
                        onView();
                    } else {
                        Toast.makeText(Criador.this, R.string.criador_error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();

        } else if (isNew()) {
            if (!valid()) {
                Toast.makeText(Criador.this, R.string.verifique_todos_os_campos, Toast.LENGTH_LONG).show();
                return;
            }

            // All nine text fields are copied, including the key fields, before the duplicate
            // check, so that check works on the values just typed.
            exploracao.setNif(editTextNif.getText().toString());
            exploracao.setExploracao(editTextExpl.getText().toString());
            exploracao.setCodigoExtra(editTextExtCodigo.getText().toString());
            exploracao.setNome(editTextNome.getText().toString());
            exploracao.setMorada(editTextMorada.getText().toString());
            exploracao.setCodigoPostal(editTextCodPostal.getText().toString());
            exploracao.setTelefone(editTextTelm.getText().toString());
            exploracao.setEmail(editTextEmail.getText().toString());
            exploracao.setObservacoes(editTextObs.getText().toString());

            // A record that already exists is not overwritten. The user may open it in view mode
            // in a fresh instance of this activity, which replaces the current one.
            if (exploracao.novoExiste()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Criador.this);
                builder.setTitle(R.string.atencao);
                builder.setMessage(getString(R.string.este_criador_ja_existe, user.getString(Criador.this,R.string.criador).toLowerCase()));
                builder.setPositiveButton(R.string.ver, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        Intent intent = new Intent(Criador.this, Criador.class);
                        intent.putExtra("nif", exploracao.optNif());
                        intent.putExtra("expl", exploracao.optMarca());
                        intent.putExtra("modo",0);
                        startActivity(intent);
                        finish();
                    }
                });
                builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return;
            }

            // After a successful insert, the same activity switches to view mode on the new
            // record.
            if (exploracao.insert()) {
                Toast.makeText(Criador.this, R.string.criador_gravado, Toast.LENGTH_LONG).show();
                onView();
            } else {
                Toast.makeText(Criador.this, R.string.criador_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validates the three key fields. &= is used instead of && so every field is checked and
     * marked; for example, an empty NIF and an empty mark both get an error, not only the first.
     */
    public boolean valid() {
        boolean valido = true;
        for (EditText e : new EditText[]{
                editTextNif, editTextExpl, editTextExtCodigo
        }) {
            valido &= valid(e);
        }
        return valido;
    }

    /**
     * Normalises one field and reports whether it is filled. The text is trimmed, and for NIF and
     * mark all inner whitespace is also removed, so " 12 3 " becomes "123". The cleaned text is
     * written back even when the field turns out invalid. If the old cursor lay past the new end,
     * it moves to the end.
     */
    private boolean valid(EditText editText) {
        if (editText == null) {
            return false;
        }

        int cursorPosition = editText.getSelectionStart();
        String str = editText.getText().toString().trim();
        if (editText == editTextNif || editText == editTextExpl) {
            str = str.replaceAll("\\s+", "");
        }
        editText.setText(str);
        if (cursorPosition > str.length()) {
            editText.setSelection(str.length());
        }
        if (!str.isEmpty()) {
            editText.setError(null);
            return true;
        }

        // An empty extra code is accepted unless the user's project passes the isProject check.
        // NIF and mark are always required.
        if(editText == editTextExtCodigo && !user.isProject("genpro")){
            return true;
        }

        editText.setError(getString(R.string.preenchimento_orbigatorio));
        return false;
    }

    /**
     * Back first closes an open side menu. In edit mode it then discards unsaved input by
     * reloading the record and showing it again. Otherwise it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (menuSideBar != null && menuSideBar.isDrawerOpen()) {
            menuSideBar.closeDrawer();
            return;
        }
        if (isEdit()) {
            exploracao.reload();
            onView();
            return;
        }

        finish();
    }
}
