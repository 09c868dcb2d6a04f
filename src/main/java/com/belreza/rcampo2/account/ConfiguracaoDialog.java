/*
 * Builds and shows the settings dialog on top of the fields and the load and gravar behaviour
 * inherited from Configuracao. show loads the stored values, inflates the container layout, then
 * appends three sections in order: the server address choice, the barcode reading options, and the
 * per-action automatic synchronisation switches. Each control writes straight into an inherited
 * field as the user changes it. The save button checks the custom address, persists through
 * gravar, starts or cancels automatic synchronisation according to the chosen setting, and closes
 * the dialog.
 */
package com.belreza.rcampo2.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfiguracaoDialog extends Configuracao {

    /**
     * The radio buttons are kept as fields because each one's check listener unchecks the other
     * two by hand, which acts as a radio group.
     */
    private RadioButton onlineButton;
    private RadioButton offlineButton;
    private RadioButton customButton;
    /**
     * Custom server address input; save reads it, and marks it with an error when the custom
     * option is chosen but left blank.
     */
    private TextView textViewCustom;

    private View view;
    private LayoutInflater layoutInflater;
    /**
     * Container that each section view is appended into, in the order show calls the section
     * builders.
     */
    private LinearLayout conteudo;
    /**
     * Kept so that the save handler, attached in onShow, can reach the positive button and dismiss
     * the dialog.
     */
    private AlertDialog alertDialog;

    public ConfiguracaoDialog(Context context, User user) {
        super(context, user);
    }

    private void showServerAddress() {

        LinearLayout servidor = (LinearLayout) layoutInflater.inflate(R.layout.configuracao_servidor, null); //Associar o layout com a vista
        onlineButton = servidor.findViewById(R.id.onlineButton);
        // selectServerAddress maps 0 to online, 1 to offline and 2 to custom; the initial checks
        // come from the loaded value.
        onlineButton.setChecked(selectServerAddress == 0);
        onlineButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    selectServerAddress = 0;
                    // Unchecking the siblings keeps a single option selected, and clearing the
                    // error removes any earlier blank-address warning.
                    offlineButton.setChecked(false);
                    customButton.setChecked(false);
                    textViewCustom.setError(null);
                }
            }
        });

        TextView online = servidor.findViewById(R.id.online);
        online.setText("https://app.example:443");
        online.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label acts like tapping its radio button.
                onlineButton.performClick();
            }
        });

        offlineButton = servidor.findViewById(R.id.offlineButton);
        offlineButton.setChecked(selectServerAddress == 1);
        offlineButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    selectServerAddress = 1;
                    onlineButton.setChecked(false);
                    customButton.setChecked(false);
                    textViewCustom.setError(null);
                }
            }
        });

        TextView offline = servidor.findViewById(R.id.offline);
        offline.setText("http://192.168.1.94/rcampo-bo");
        offline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                offlineButton.performClick();
            }
        });

        customButton = servidor.findViewById(R.id.customButton);
        textViewCustom = servidor.findViewById(R.id.custom);
        textViewCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customButton.performClick();
            }
        });
        // The custom field is enabled only while option 2 is selected; a loaded value of 0 leaves
        // it disabled but still showing the stored customServerAddress.
        customButton.setChecked(selectServerAddress == 2);
        textViewCustom.setEnabled(selectServerAddress == 2);
        textViewCustom.setText(customServerAddress);
        customButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    selectServerAddress = 2;
                    onlineButton.setChecked(false);
                    offlineButton.setChecked(false);
                    textViewCustom.setEnabled(true);
                } else {
                    // Disabling keeps the typed text, and save still reads it into
                    // customServerAddress.
                    textViewCustom.setEnabled(false);
                }
            }
        });

        conteudo.addView(servidor);

        // The section is always added and then hidden for users without privileges, so the buttons
        // and textViewCustom still exist when the save handler reads them.
        if (!user.comPrivilegios()) {
            servidor.setVisibility(View.GONE);
        }
    }

    private void showBarCode() {

        View view = layoutInflater.inflate(R.layout.configuracao_leitura_codigo_barras, null); //Associar o layout com a vista
        // Each change of the switch is copied into leituraCodigoBarras, and a tap anywhere on the
        // row view also toggles it.
        final Switch ativarLeituraBarras = view.findViewById(R.id._switch);
        ativarLeituraBarras.setChecked(leituraCodigoBarras);
        ativarLeituraBarras.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                leituraCodigoBarras = isChecked;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ativarLeituraBarras.performClick();
            }
        });

        // The spinner position is the API index kept in leituraCodigoBarrasApi; position 1 exists
        // only on Lollipop and later.
        List<String> list = new ArrayList<String>();
        list.add("ZBar/ZXing");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            list.add("Google ML Kit");
        }
        Spinner selectApi = view.findViewById(R.id.select_api);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectApi.setAdapter(dataAdapter);
        selectApi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the spinner position, so it matches the list index.
                leituraCodigoBarrasApi = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The initial selection comes from the session's stored "barcode_api" value.
        int api = user.getSessionManager().getInt("barcode_api", 0);
        // Clamped to the list range: on a pre-Lollipop device a stored 1 becomes 0, and a negative
        // value also becomes 0.
        api = Math.min(Math.max(0, api), list.size() - 1);
        selectApi.setSelection(api);

        conteudo.addView(view);
    }

    private void showAutoSinc() {

        // Without action types the whole section, including the master switch, is skipped.
        if (!sincronizacaoAutomatica.hasTiposAccoes())
            return;

        LinearLayout sinc = (LinearLayout) layoutInflater.inflate(R.layout.configuracao_row, null); //Associar o layout com a vista
        ((TextView) sinc.findViewById(R.id._title)).setText(R.string.sincronizacao_automatica);
        TextView subtitle = sinc.findViewById(R.id._subtitle);
        subtitle.setText(R.string.sincronizacao_automatica_subtitulo);
        // The subtitle text is set but the view stays hidden.
        subtitle.setVisibility(View.GONE);

        // The master state is read once here and decides which per-action switches start enabled.
        boolean n = sincronizacaoAutomatica.isEnable();

        Switch sincAutoSwitch = sinc.findViewById(R.id._switch);
        sincAutoSwitch.setChecked(n);
        sincAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sincronizacaoAutomatica.setEnable(isChecked);
                HashMap<Integer, ConfiguracaoTipoAccao> tipos = sincronizacaoAutomatica.getTiposAccoes();
                if (tipos != null && tipos.size() != 0) {
                    for (ConfiguracaoTipoAccao tipo : tipos.values()) {
                        boolean permiteAutomatico = tipo.permiteAutomatico();
                        // A per-action switch is enabled only when its action type allows
                        // automatic sync and the master switch is on.
                        tipo.switchAtivar.setEnabled(permiteAutomatico && isChecked);
                    }
                }
            }
        });
        sinc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sincAutoSwitch.performClick();
            }
        });
        conteudo.addView(sinc);

        for (Map.Entry<Integer, ConfiguracaoTipoAccao> tipo : sincronizacaoAutomatica.getTiposAccoes().entrySet()) {

            final ConfiguracaoTipoAccao configuracaoTipoAccao = tipo.getValue();
            View row = layoutInflater.inflate(R.layout.configuracao_sinc_auto_tipo_accao, null); //Associar o layout com a vista
            TextView titulo = row.findViewById(R.id.titulo);
            titulo.setText(context.getString(R.string.sincronizar) + " " + configuracaoTipoAccao.getTitle().toLowerCase());

            boolean f = configuracaoTipoAccao.permiteAutomatico();
            boolean ativo = configuracaoTipoAccao.isAtivo();

            Switch ativar = row.findViewById(R.id.ativar);
            // The Switch is stored on the action object so the master listener can enable or
            // disable it later.
            configuracaoTipoAccao.switchAtivar = ativar;
            // Shown checked only when automatic is allowed and active; permiteAutomatico false
            // keeps it unchecked and disabled whatever the master says.
            ativar.setChecked(f && ativo);
            ativar.setEnabled(f && n);

            ativar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only changes on an enabled switch update the action's ativo flag.
                    if (configuracaoTipoAccao.switchAtivar.isEnabled())
                        configuracaoTipoAccao.setAtivo(isChecked);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row taps are ignored while the switch is disabled, matching the switch's own
                    // guard.
                    if (configuracaoTipoAccao.switchAtivar.isEnabled())
                        configuracaoTipoAccao.switchAtivar.performClick();
                }
            });

            conteudo.addView(row);
        }
    }

    public AlertDialog show() {
        // load must run first, so that the section builders read the stored settings.
        load();
        this.layoutInflater = LayoutInflater.from(context);
        this.view = layoutInflater.inflate(R.layout.configuracoes, null); //Associar o layout com a vista
        conteudo = view.findViewById(R.id.conteudo);

        showServerAddress();
        showBarCode();
        showAutoSinc();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so it closes only through a successful save.
        builder.setCancelable(false);
        builder.setTitle(R.string.configuracoes);
        builder.setView(this.view);
        // The listener is null because the default handler would dismiss before the check; the
        // real handler is attached in onShow.
        builder.setPositiveButton(R.string.gravar, null);
        alertDialog = builder.create();
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); //Controlar o tamanho do dialogo
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, which is why the
                // handler is attached here.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read even when another option is selected, so gravar also keeps edits to
                        // the custom address.
                        customServerAddress = textViewCustom.getText().toString().trim();
                        // A blank custom address with option 2 chosen blocks the save and keeps
                        // the dialog open.
                        if (customButton.isChecked() && customServerAddress.isEmpty()) {
                            textViewCustom.setError(context.getString(R.string.obrigatorio));
                            Toast.makeText(context, R.string.indique_o_endereco_do_servidor, Toast.LENGTH_SHORT).show();
                        } else {
                            gravar();
                            // Whether synchronisation starts or is cancelled follows the master
                            // switch state held by sincronizacaoAutomatica.
                            if (sincronizacaoAutomatica.isEnable()) {
                                SincronizacaoAutomatica.instance(context, user).start();
                            } else {
                                SincronizacaoAutomatica.cancel();
                            }
                            UIUtil.dismiss(alertDialog);
                        }
                    }
                });
            }
        });
        alertDialog.show(); //Mostrar o dialogo
        return alertDialog;
    }
}
