/*
 * Builds the maintenance screen as a preference list and links each entry to an action: app
 * details, update check, settings, devices, support, account change, backups, data cleanup,
 * database erase and reload, photo upload, SQL manager, barcode reading, transport guide and semen
 * stock. The activity hosts one PreferenceFragment and passes itself in through set() before the
 * fragment transaction commits, and each click listener uses that reference as its Context. The
 * fragment reads the User from User.instance and that user's Database once in onCreate, and the
 * listeners share both. Erasing the database runs as a chain of steps: connectivity check,
 * confirmation, a check for unsent data, a backup upload, and then the erase inside the backup's
 * after() callback. Some entries are removed after they are wired, depending on the user's project
 * and privileges.
 */
package com.belreza.rcampo2.activities.manutencao;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.ConfiguracaoDialog;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.activities.stockSemen.StockSemen;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.assistencia.Assistencia;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.manutencao.Backup;
import com.belreza.rcampo2.lib.manutencao.EnviarFicheirosTemporarios;
import com.belreza.rcampo2.lib.manutencao.ManutencaoFunctions;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.sincronizacao.Callback;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFotografias;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.barcode.BarcodeHelper;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.version.VersionManager;

/**
 * Activity whose whole content area is replaced by ManutencaoPreferences. Back navigation is
 * redirected to MenuSideBar.GoToIndex instead of the default finish.
 */
public class Manutencao extends PreferenceActivity{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Reflection lookup used as a guard. getMethod throws NoSuchMethodException when no
            // public getFragmentManager exists, and control then jumps to the catch, which closes
            // the screen without building the fragment.
            getClass().getMethod("getFragmentManager");
            ManutencaoPreferences manutencaoPreferences = new ManutencaoPreferences();
            // The activity reference has to be set before commit, because every click listener in
            // the fragment dereferences manutencaoActivity.
            manutencaoPreferences.set(this);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Replacing android.R.id.content makes the fragment fill the activity's root view, so
            // the activity needs no layout file of its own.
            fragmentTransaction.replace(android.R.id.content, manutencaoPreferences);
            fragmentTransaction.commit();
        } catch (NoSuchMethodException e) {
            // The fragment cannot be hosted on this path, so the activity is closed first and the
            // exception is then logged.
            finish();
            Logger.me(getClass(), "onCreate", e);
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only on first creation, so it runs again each time the user
		// comes back to this screen from another activity.
		ControlTime.with(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Builds and wires the maintenance preference list. It depends on set() having been called by
     * the host activity, because the listeners use manutencaoActivity rather than getActivity().
     */
    public static class ManutencaoPreferences extends PreferenceFragment {

        /**
         * Holds null until set() is called, and every click handler below would throw if it were
         * still null.
         */
        public Manutencao manutencaoActivity;
        private PreferenceScreen preferenceScreen;
        /**
         * Taken from user.getDatabase() in onCreate and used later by the erase, reload and
         * pending-data checks.
         */
        private Database database;
        private User user;
        /**
         * Created fresh on each apagarBaseDeDados call and read later from the backup callback and
         * the result dialog buttons, so a second call replaces the reference those callbacks see.
         */
        private ProgressDialog progressDialog;

        public void set(Manutencao manutencaoActivity) {
            this.manutencaoActivity = manutencaoActivity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // Read once here. The anonymous listeners capture these fields, so they keep using
            // this user and database for the life of the fragment.
            user = User.instance(getActivity());
            database = user.getDatabase();

            // Must come before every findPreference call. A key missing from R.xml.manutencao
            // gives null, and the setOnPreferenceClickListener call that follows would then throw.
            addPreferencesFromResource(R.xml.manutencao);
            preferenceScreen = getPreferenceScreen();

            // VERSION
            Preference sobre = findPreference("sobre");
            // The same version string appears in getDialogAppInformation, so the two have to be
            // changed together.
            sobre.setSummary("6.32 2023/04/06");
            sobre.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // getDialogAppInformation returns null when there is no authenticated user, so
                    // clicking this entry then does nothing.
                    Dialog dialog = getDialogAppInformation(manutencaoActivity);
                    if (dialog != null) {
                        dialog.show();
                    }
                    return true;
                }
            });

            Preference checkUpdate = findPreference("update");
            checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // A new VersionManager is created on each click, and the check runs against
                    // the host activity.
                    new VersionManager().manualCheck(manutencaoActivity);
                    return true;

                }
            });

            // CONFIGURACOES
            Preference configuracoes = findPreference("configuracoes");
            configuracoes.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // The configuration dialog is opened only from inside the callback passed to
                    // onPause. It therefore appears when SincronizacaoAutomatica runs that
                    // callback, not straight away on click.
                    SincronizacaoAutomatica.instance(manutencaoActivity, user).onPause(new Callback() {
                        @Override
                        public void run() {
                            new ConfiguracaoDialog(manutencaoActivity, user).show();
                        }
                    });

                    return true;

                }
            });

            // DISPOSITIVOS
            Preference dispositivosBluetooth = findPreference("dispositivos_bluetooth");
            dispositivosBluetooth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(manutencaoActivity, DevicesManager.class);
                    // With CLEAR_TOP, if DevicesManager is already in the task, the activities
                    // above it are closed and that instance is brought to the front instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    return true;

                }
            });

            // ASSISTENCIA TECNICA
            Preference assistenciaTecnica = findPreference("contacto");
            assistenciaTecnica.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    new Assistencia(manutencaoActivity).start();

                    return true;

                }
            });

            // TEAMVIEWER QS
            Preference teamviewerQuickSupport = findPreference("teamviewer_quicksupport");
            teamviewerQuickSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Returns false, unlike most entries above. False tells the preference
                    // framework the click was not consumed, so any default handling set for the
                    // preference in XML still runs.
                    Assistencia.startQuickSupport(manutencaoActivity);

                    return false;

                }
            });

            // MUDAR DE CONTA
            Preference mudarConta = findPreference("mudar_conta");
            mudarConta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Same pause-then-callback pattern as the settings entry. Login is started
                    // only after the callback runs.
                    SincronizacaoAutomatica.instance(manutencaoActivity, user).onPause(new Callback() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(manutencaoActivity, Login.class);
                            // tipo_pedido 1 is the request type the Login activity receives
                            // through this extra.
                            intent.putExtra("tipo_pedido", 1);
                            startActivity(intent);
                            // Closes the maintenance screen, so pressing back from Login does not
                            // come back here.
                            manutencaoActivity.finish();
                        }
                    });

                    return true;

                }
            });

            // ENVIAR BASE DE DADOS
            Preference sendDatabase = findPreference("enviar_base_de_dados");
            sendDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    new Backup(manutencaoActivity).prompt();

                    return true;

                }
            });

            // LIMPAR CACHE
            Preference limparCache = findPreference("limpar_cache");
            limparCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    new EnviarFicheirosTemporarios(manutencaoActivity).enviar();

                    return true;

                }
            });

            // LIMPAR PLANOS CONCLUIDOS
            Preference limparRegistosPlanos = findPreference("limpar_planos_concluidos");
            limparRegistosPlanos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // The warning is two string resources joined by a newline, and it is shown
                    // with OK and Cancel buttons.
                    String msg = manutencaoActivity.getString(R.string.delete_regs2) + "\n";
                    msg += manutencaoActivity.getString(R.string.deseja_continuar);

                    AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                    dlg.setTitle(R.string.aviso);
                    dlg.setMessage(msg);
                    dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Runs on the UI thread inside the click. eliminarSincronizados
                            // returns the summary text shown in the toast, and the PlanosManager
                            // cleanup runs after it whatever that summary says.
                            String resumo = new ManutencaoFunctions(manutencaoActivity).eliminarSincronizados();
                            new PlanosManager(manutencaoActivity).eliminarEfetivosSemRegistosEPlanos();
                            Toast.makeText(manutencaoActivity, resumo, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dlg.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    dlg.show();

                    return true;

                }
            });

            // APAGAR BASE DE DADOS
            Preference apagarBaseDeDados = findPreference("apagar_base_de_dados");
            apagarBaseDeDados.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Erasing is offered only with an active connection, because apagarBaseDeDados
                    // uploads a backup copy before it erases. When offline, only an information
                    // dialog appears and nothing is deleted.
                    ConnectionDetector connection = new ConnectionDetector(manutencaoActivity);
                    if (connection.getCurrentConnection().isConnected()) {

                        String msg = manutencaoActivity.getString(R.string.delete_bd2) + "\n";
                        msg += manutencaoActivity.getString(R.string.delete_bd_certifique);

                        AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                        dlg.setTitle(R.string.aviso);
                        dlg.setMessage(msg);
                        dlg.setPositiveButton(R.string.apagar_todos_os_dados, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The unsent count is read when the first confirmation is pressed,
                                // not when the entry is clicked. For example, with 3 unsent rows
                                // the second warning is formatted with 3 and offers three buttons:
                                // erase anyway, sincronizar, or cancel.
                                int totalDadosPorEnviar = database.getTotalDadosPorEnviar();
                                if (totalDadosPorEnviar > 0) {
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                                    dlg.setTitle(R.string.aviso);
                                    dlg.setMessage(getString(R.string.existem_registos_por_enviar, totalDadosPorEnviar));
                                    dlg.setPositiveButton(R.string.apagar_todos_os_dados, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            apagarBaseDeDados();
                                            dialog.dismiss();
                                        }
                                    });
                                    dlg.setNegativeButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Opens the side menu item at fixed index 5 through
                                            // its performClick. This depends on the order of the
                                            // list returned by GetItens.
                                            MenuSideBar.GetItens().get(5).performClick(manutencaoActivity);
                                        }
                                    });
                                    dlg.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dlg.show();
                                } else {
                                    // With zero unsent rows the second warning is skipped and the
                                    // erase flow starts at once.
                                    apagarBaseDeDados();
                                }
                            }
                        });
                        dlg.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();

                    } else {

                        AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                        dlg.setTitle(R.string.aviso);
                        dlg.setMessage(R.string.garantimos_que_nao_havera_perda_de_dados);
                        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();

                    }

                    return true;

                }
            });

            // RECARREGAR BASE DE DADOS
            Preference recarregarBaseDeDados = findPreference("recarregar_base_de_dados");
            recarregarBaseDeDados.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                    dlg.setTitle(R.string.aviso);
                    dlg.setMessage(R.string.force_sync);
                    dlg.setPositiveButton(R.string.force_sync_recarregar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The last-sync mark is set to null before the database reload, on the
                            // User returned by User.instance for the activity.
                            User.instance(manutencaoActivity).setUltimaSincronizacao(null);
                            database.recarregar();
                            Toast.makeText(manutencaoActivity, R.string.force_sync_ok, Toast.LENGTH_SHORT).show();
                        }
                    });
                    dlg.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    dlg.show();

                    return true;

                }
            });

            // ENVIAR FOTOGRAFIAS
            Preference enviarFotografias = findPreference("sincronizar_fotografias");
            enviarFotografias.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Counts the photo rows whose is_online is 0. singleAsInt returns that single
                    // count, and 0 leads to the "no photos to send" dialog.
                    String sqlFotografiasPorEnviar = "SELECT count(*) AS total FROM dados_fotografias WHERE is_online = 0";
                    int totalFotografias = User.instance(manutencaoActivity).getDatabase().singleAsInt(sqlFotografiasPorEnviar);

                    if (totalFotografias > 0) {

                        ConnectionDetector connection = new ConnectionDetector(manutencaoActivity);
                        ConnectionDetector.CurrentConnection currentConnection = connection.getCurrentConnection();
                        if (currentConnection.isConnected()) {

                            AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                            dlg.setTitle(R.string.fotografias);
                            String mensagem = "";
                            // On a mobile connection the prompt uses different wording and asks
                            // whether to send over mobile data. Otherwise it uses the general
                            // confirmation text.
                            if (currentConnection.isOnMobileConnection()) {
                                mensagem += manutencaoActivity.getString(R.string.sync_fotos_on_mobile2) + "\n";
                                mensagem += manutencaoActivity.getString(R.string.deseja_enviar_atraves_dos_dados_moveis);
                            } else {
                                mensagem += manutencaoActivity.getString(R.string.sync_fotos2) + "\n";
                                mensagem += manutencaoActivity.getString(R.string.deseja_continuar);
                            }
                            dlg.setMessage(mensagem);
                            dlg.setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The upload task is built and started only when the user
                                    // confirms. The false argument to enviarTodas is passed as it
                                    // stands.
                                    new SincronizacaoFotografias(manutencaoActivity).enviarTodas(false).execute();
                                }
                            });
                            dlg.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            dlg.show();

                        } else {

                            AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                            dlg.setTitle(R.string.fotografias);
                            dlg.setMessage(R.string.necessario_ligacao_internet);
                            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                            dlg.show();

                        }

                    } else {

                        AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                        dlg.setTitle(R.string.fotografias);
                        dlg.setMessage(R.string.nao_existem_fotografias_por_enviar);
                        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                        dlg.show();

                    }

                    return true;

                }
            });

            //SQL MANAGER
            Preference sqlManagerInput = findPreference("sql_manager");
            sqlManagerInput.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(manutencaoActivity, SQLManager.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started through the activity's startActivity, whereas the devices entry uses
                    // the fragment's own startActivity. Both launch the same way from this screen.
                    manutencaoActivity.startActivity(intent);

                    return false;

                }
            });

            // LER CODIGO DE BARRAS
            Preference lerCodigoDeBarras = findPreference("codigo_barras");
            lerCodigoDeBarras.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Starts the barcode reader with the host activity, a null second argument and
                    // true as the third.
                    BarcodeHelper.start(manutencaoActivity, null, true);

                    return false;

                }
            });

            // GUIA DE TRANSPORTE
            Preference guiaTransporte = findPreference("guia_transporte");
            guiaTransporte.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // Builds a new GuiaTransporte bound to the host activity each time and shows
                    // it.
                    new GuiaTransporte(manutencaoActivity).show();

                    return false;

                }
            });

            // STOCK DE SÉMEN
            Preference stockSemen = findPreference("stock_semen");
            stockSemen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(manutencaoActivity, StockSemen.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    manutencaoActivity.startActivity(intent);

                    return false;

                }
            });

            // GUIA DE TRANSPORTE E STOCK DE SÉMEN SÓ EM IA
            if (user == null || !user.isAuthenticated() || !user.isProject("ia")) {
                preferenceScreen.removePreference(guiaTransporte);
                preferenceScreen.removePreference(stockSemen);
            }

            // SQL MANAGER SÓ COM PRIVILEGIOS
            if (user == null || !user.isAuthenticated() || !user.comPrivilegios()) {
                // The SQL manager stays visible only for an authenticated user for whom
                // comPrivilegios returns true.
                preferenceScreen.removePreference(sqlManagerInput);
            }

        }

        /**
         * Shows a non-cancelable, indeterminate progress dialog and starts a Backup from its
         * OnShowListener, so the upload begins only once the dialog is on screen. The database is
         * erased only in the Backup listener's after() callback. The progress dialog then stays
         * open behind the result dialog until one of that dialog's buttons closes it.
         */
        private void apagarBaseDeDados() {

            progressDialog = new ProgressDialog(manutencaoActivity);
            // The back key cannot close the progress dialog while the backup and erase are
            // running.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(R.string.a_preparar);
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {

                    // Backup is given a listener. The erase and the result dialog depend entirely
                    // on Backup calling after().
                    Backup queue = new Backup(manutencaoActivity, new Backup.Listener() {
                        @Override
                        public void after() {

                            // The same progress dialog is given a new title and message for the
                            // erase phase instead of a second dialog being created.
                            progressDialog.setTitle(R.string.a_apagar);
                            progressDialog.setMessage(getString(R.string.a_apagar_a_base_de_dados));
                            // The erase runs synchronously inside the callback, before the result
                            // dialog is built.
                            database.erase();
                            String msg = manutencaoActivity.getString(R.string.delete_bd_ok2) + "\n";
                            msg += manutencaoActivity.getString(R.string.para_melhor_funcionamento);

                            AlertDialog.Builder dlg = new AlertDialog.Builder(manutencaoActivity);
                            dlg.setTitle(R.string.dados);
                            dlg.setMessage(msg);
                            // The sync button opens side menu item 5. Both it and Cancel, below,
                            // close the result dialog and the progress dialog.
                            dlg.setPositiveButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    UIUtil.dismiss(progressDialog);
                                    MenuSideBar.GetItens().get(5).performClick(manutencaoActivity);
                                    dialog.dismiss();
                                }
                            });
                            dlg.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    UIUtil.dismiss(progressDialog);
                                    dialog.dismiss();
                                }
                            });
                            dlg.show();

                        }
                    });
                    // The progress dialog is handed to the Backup before enviar starts it, so the
                    // upload uses the dialog that is already showing.
                    queue.with(progressDialog);
                    // The first argument is the localized reason text for the copy, and true is
                    // passed as the second argument to enviar.
                    queue.enviar(getString(R.string.envio_de_copia_antes_de_apagar), true);

                }
            });
            progressDialog.show();

        }

    }

    /**
     * Builds an HTML summary of the app version, the device, the user, licences, table totals and
     * sync records, and returns the AlertDialog already created but not shown, so the caller must
     * show it. Returns null when User.instance gives null or the user is not authenticated.
     */
    public static AlertDialog getDialogAppInformation(final Context context) {

        User user = User.instance(context);
        if (user != null && user.isAuthenticated()) {

            Database database = user.getDatabase();
            // The last-sync time is converted to local time once and then formatted with
            // moment(context, true) for the user section.
            DateTimeBase ultimaSincronizacao = user.getUltimaSincronizacao().toLocal();

            String msg = "<h2>" + context.getString(R.string.versao_numero, "6.32 2023/04/06") + "</h2>";
            msg += "help@appvendor.example";
            msg += "<br>" + context.getString(R.string.base_de_dados_numero, Integer.valueOf(162));
            // The device manufacturer, model, SDK level and screen resolution are added one per
            // line after the version header.
            msg += "<br>" + Build.MANUFACTURER;
            msg += "<br>" + Build.MODEL;
            msg += "<br>SDK " + Build.VERSION.SDK_INT;
            msg += "<br>" + context.getString(R.string.ecra_resolucao, UIUtil.getScreenResolution(context));
            msg += "<br>";
            msg += "<h2>" + context.getString(R.string.utilizador) + "</h2>";
            msg += "ID " + user.getId() + " " + user.getCodigoAgente();
            msg += "<br>" + user.getUsername();
            msg += "<br>" + user.getFullname();
            msg += "<br>" + context.getString(R.string.entidade_nome, user.getEntidade() + " " + user.getProjeto());
            msg += "<br>" + context.getString(R.string.ultima_sincronizacao_data, ultimaSincronizacao.str().moment(context, true));
            msg += "<br>";
            msg += "<h2>" + context.getString(R.string.licencas) + "</h2>";
            msg += context.getString(R.string.licencas_declaracao);
            msg += "<br>";
            msg += "<h2>" + context.getString(R.string.sumario) + "</h2>";
            // The totals come from several queries. Rows of the planos table with tipo 1000 fill
            // the animals line, dados rows with status_sync '0' fill the sent line, and rows with
            // '1' fill the pending line.
            msg += context.getString(R.string.criadores_total, database.getTotal("criadores"));
            msg += "<br>" + context.getString(R.string.animais_total, database.getTotal("planos", "tipo = 1000"));
            msg += "<br>" + context.getString(R.string.planos_total, database.getTotalPlanos());
            msg += "<br>" + context.getString(R.string.dados_enviados, database.getTotal("dados", "status_sync = '0'"));
            msg += "<br>" + context.getString(R.string.dados_por_enviar, database.getTotal("dados", "status_sync = '1'"));
            // tabelasAEliminar may be null, and then this section is skipped. Otherwise each
            // listed table adds one line with its name and row count.
            if (database.tabelasAEliminar != null) {
                for (String tableName : database.tabelasAEliminar) {
                    msg += "<br>" + tableName + ": " + database.getTotal(tableName).intValue();
                }
            }
            // Adds one block for each row of sincronizacoes, in ref order, showing ref, data and
            // data_verificado read through getOpt.
            for (Record record : database.query("SELECT * FROM sincronizacoes ORDER BY ref")) {
                msg += "<br><br>" + record.getOpt("ref");
                msg += "<br>Data " + record.getOpt("data");
                msg += "<br>Verificado " + record.getOpt("data_verificado");
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            // Html.fromHtml turns the h2 and br markup built above into styled text for the dialog
            // message.
            dlg.setMessage(Html.fromHtml(msg));
            dlg.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            return dlg.create();

        }

        return null;

    }

    /**
     * super is not called, so the default back behaviour of finishing this activity does not
     * happen here. Navigation is left to MenuSideBar.GoToIndex.
     */
    @Override
    public void onBackPressed() {
        MenuSideBar.GoToIndex(this);
    }

}
