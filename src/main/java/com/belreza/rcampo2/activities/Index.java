/*
 * Main screen shown after login, where the user's options and an animal search live. onCreate and
 * onRestart both check the minimal permissions first, and only a grant reaches start. start either
 * sends an unauthenticated user to Login or loads the user, fills the header text, builds six menu
 * groups, checks for a new app version, shows at most one warning dialog and resumes automatic
 * synchronisation. onCreateOptionsMenu wires a SearchView to SearchAdapter, which queries the
 * user's database for tp1000 plans, and picking a result opens it through fragmentsManager. Back
 * presses close the drawer, then an open fragment, and only then exit on a second press.
 */
package com.belreza.rcampo2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.activities.users.UsersActivity;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.pesquisa.TipoAccaoParametroPesquisa;
import com.belreza.rcampo2.lib.index.Logotipos;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.ui.menusidebar.Menu;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.version.Version;
import com.belreza.rcampo2.lib.version.VersionInstall;
import com.belreza.rcampo2.lib.version.VersionManager;
import com.belreza.rcampo2.lib.version.VersionUtil;

import java.util.ArrayList;

/**
 * Class Principal. Apresenta as opções do utilizador.
 */
@SuppressWarnings("WeakerAccess")
public class Index extends AppCompatActivity {
    private TextView tvEntidade;
    private TextView tvUtilizador;
    private TextView tvBeta;
    private TextView tvDebug;
    private TextView tvVersion;
    /**
     * Owns the animal fragments opened from search results; the back button asks it to close one
     * before counting towards exit.
     */
    private FragmentsManager fragmentsManager;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why internalRestart checks it before
     * use.
     */
    private MenuItem menuItemSearch;
    private MenuItem menuItemExit;
    private MenuItem menuItemMudarUtilizador;
    private SearchAdapter searchAdapter;
    private User user;
    private MenuSideBar menuSideBar;
    private Button btnCriadores;
    private Button btnPlanos;
    private Button btnTarefa;
    private Button btnConsultar;
    private Button btnSincronizar;
    private Button btnManutencao;
    /**
     * Counts back presses that fell through to the exit toast; reset by drawer close and by any
     * menu click, so only two presses in a row exit.
     */
    private int backButtonCount = 0;
    /**
     * Request extras for the first start; read once by internalStart for the requestUpdate flag.
     */
    private Bundle bundle;
    private final Permissions permissions;

    public Index() {
        // Created in the constructor with the activity itself, so it exists before onCreate calls
        // check on it.
        permissions = Permissions.Instance(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate inflates anything, otherwise the
        // splash style would not take effect.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        // Saved state wins over the launching intent's extras; getExtras can still return null,
        // which is why internalStart null-checks bundle.
        if (savedInstanceState != null)
            bundle = savedInstanceState;
        else if (getIntent() != null)
            bundle = getIntent().getExtras();
        else
            bundle = new Bundle();

        Logger.instance(this);

        setContentView(R.layout.index);
        // findViewById
        tvEntidade = findViewById(R.id.mainExpl);
        tvUtilizador = findViewById(R.id.mainUser);
        tvBeta = findViewById(R.id.beta);
        tvDebug = findViewById(R.id.debug);
        tvVersion = findViewById(R.id.newAppVersionAvailable);
        btnCriadores = findViewById(R.id.criadoresBtn);
        btnPlanos = findViewById(R.id.planosBtn);
        btnTarefa = findViewById(R.id.registosBtn);
        btnConsultar = findViewById(R.id.pesquisaBtn);
        btnSincronizar = findViewById(R.id.syncBtn);
        btnManutencao = findViewById(R.id.optionsBtn);
        // Instancia o Menu Lateral
        menuSideBar = (MenuSideBar)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Instancia o fragment manager
        Bundle fragmentBundle = new Bundle();
        // Passed to every AnimalFragment the manager creates, allowing those fragments to open new
        // records.
        fragmentBundle.putBoolean(AnimalFragment.PERMITIR_ABRIR_NOVOS_REGISTOS, true);
        fragmentsManager = new FragmentsManager(this, fragmentBundle);

        // permissions
        this.permissions.check(Const.REQUEST_PERMISSIONS.MINIMAL,
            new Permissions.Listener() {
                @Override
                public void onGranted() {
                    // Only a grant leads on to start; cancel and denial both end the process
                    // through exit, so the screen never runs without the minimal permissions.
                    internalStart();
                }
                @Override
                public void onCancel() {
                    exit();
                }
                @Override
                public void onDenied() {
                    exit();
                }
                @Override
                public boolean shouldRecheck(String permission) {
                    // Asks for a recheck of every permission, with no exceptions.
                    return true;
                }
            }
        );
    }

    /**
     * Reinicia e, se menuItemSearch não está null, desfaz a pesquisa e atualiza o seu estado de visibilidade
     */
    private void internalRestart() {
        // start reloads user, so the visibility check below uses the freshly loaded account's
        // tp1000 total.
        this.start();
        if (this.menuItemSearch != null) {
            // fecha a pesquisa aberta
            this.menuItemSearch.collapseActionView();
            // Search is only offered when the user has at least one tp1000 record to search.
            this.menuItemSearch.setVisible(this.user.getTp1000Total() > 0);
        }
    }

    /**
     * Inicia a aplicação e instala a atualização se o bundle a pedir
     */
    private void internalStart() {
        this.start();
        // requestUpdate is only honoured here on the first start; later intents go through
        // handleIntent instead.
        if (this.bundle != null && this.bundle.getBoolean("requestUpdate", false)) {
            Version version = VersionManager.fromSession(this);
            VersionInstall versionInstall = new VersionInstall(this);
            versionInstall.install(version);
        }
    }

    /**
     * Trata os extras do novo intent
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent does not rerun start; only its update request is acted on.
        handleIntent(intent.getExtras());
    }

    /**
     * Se o bundle pedir a atualização, instala a versão guardada na sessão
     * @param bundle
     */
    private void handleIntent(Bundle bundle) {
        // Missing extras are treated as an empty bundle, so getBoolean falls back to false and
        // nothing is installed.
        Bundle bundle1 = bundle == null ? new Bundle() : bundle;
        if (bundle1.getBoolean("requestUpdate", false)) {
            Version version = VersionManager.fromSession(this);
            VersionInstall versionInstall = new VersionInstall(this);
            versionInstall.install(version);
        }
    }

    /**
     * É acionada quando retorna a primeira vez a aplicação e quando volta de outras activities
     */
    public void start () {
        // Reloaded on every start, so a change of account made in another activity is picked up
        // here.
        this.user = User.instance(this);
        if (this.user == null || ! this.user.isAuthenticated()) {
            // se não autenticou vai para /login
            Intent it = new Intent(this, Login.class);
            // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS together keep the login screen off the
            // back stack and the recents list; finish removes this activity too.
            it.putExtra("tipo_pedido", 0);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            this.startActivity(it);
            this.finish();
        } else {
            Logger.me(this, "start", this.user.getUsername());
            this.user.setPrivilegios(false);
            // user information
            this.setUserInformation();
            // logotipos
            new Logotipos(this, this.user);
            // atualiza no MenuSideBar
            MenuSideBar.InitializeItens(this);
            // cria os Menus
            Menu.Listener menuListener = new Menu.Listener() {
                @Override
                public void afterClick(Menu menu) {
                    // Any menu click cancels a pending two-press exit.
                    backButtonCount = 0;
                }
            };
            // grupo criadores
            new Menu(this, 1, this.btnCriadores, menuListener);
            // grupo planos
            new Menu(this, 2, this.btnPlanos, menuListener);
            // grupo tarefas
            new Menu(this, 3, this.btnTarefa, menuListener);
            // grupo pesquisas
            new Menu(this, 4, this.btnConsultar, menuListener);
            // grupo sincronização
            new Menu(this, 5, this.btnSincronizar, menuListener);
            // grupo manutenção
            new Menu(this, 6, this.btnManutencao, menuListener);
            // verifica se há nova versão da APP
            VersionUtil versionUtil = VersionUtil.Instance(this, this.tvVersion);
            // check reports whether a newer version is available; when it is, the warning dialogs
            // below are skipped.
            boolean haDisponivel = versionUtil.check();
            // Dialog de 'aviso' nas Definições do Utilizador
            if ((this.alertDialog == null || !this.alertDialog.isShowing()) && ! haDisponivel) {
                if (this.user.hasMensagemErro()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.aviso);
                    builder.setMessage(this.user.getMensagemErro());
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Cleared right after showing, so the same message appears only once.
                    this.user.setMensagemErro(null);
                } else if (!this.user.hasUltimaSincronizacao()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.sincronizacao);
                    builder.setMessage(R.string.faca_uma_sincronizacao);
                    builder.setPositiveButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reuses the synchronisation menu group's own click handling instead
                            // of starting a sync directly.
                            btnSincronizar.performClick();
                        }
                    });
                    this.alertDialog = builder.show();
                } else if (this.user.sincronizacaoComErro()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle(R.string.sincronizacao);
                    builder.setMessage(R.string.ocorreu_um_erro_durante_a_ultima_sincronizacao);
                    builder.setPositiveButton(R.string.sincronizar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            btnSincronizar.performClick();
                        }
                    });
                    this.alertDialog = builder.show();
                }
            }
            // carrega os menus da barra lateral
            this.menuSideBar.load(this);
            // sincronização automática
            SincronizacaoAutomatica.instance(this, this.user);
            // instance binds the scheduler to the current user before resume restarts it.
            SincronizacaoAutomatica.resume();
        }
    }

    /**
     * Last synchronisation warning shown by start, kept so a restart does not stack a second one
     * over it.
     */
    private AlertDialog alertDialog;

    /**
     * destaque para o botão back
     * SideNav
     * FragmentManager
     * Toast
     * Sai da aplicação
     */
    @Override
    public void onBackPressed() {
        // Example: drawer closed and no fragment open, the first press shows the toast and sets
        // the count to 1, the second press exits. When a fragment was closed the count is left
        // unchanged.
        if (menuSideBar != null && menuSideBar.isDrawerOpen()) {
            menuSideBar.closeDrawer();
            this.backButtonCount = 0;
        } else if (fragmentsManager != null && fragmentsManager.close() != null) {
            // o fragment manager fechou um fragment
        } else if (backButtonCount >= 1) {
            this.exit();
        } else {
            Toast.makeText(this, R.string.botao_back, Toast.LENGTH_SHORT).show();
            backButtonCount++;
        }
    }

    /**
     * Encerra tudo
     */
    private void exit() {
        // Stops synchronisation and resets the shared data before System.exit ends the whole
        // process, not just this activity.
        SincronizacaoAutomatica.stop();
        // reset do Shared
        Shared.with(this).reset();
        System.exit(0);
    }

    /**
     * Este método é acionado quando retorna de outra activity, normalmente depois do botão back
     */
    @Override
    public void onRestart() {
        // Runs the same permission gate as onCreate, but on a grant it restarts instead of
        // checking for an update request.
        super.onRestart();
        // permissions
        this.permissions.check(Const.REQUEST_PERMISSIONS.MINIMAL,
            new Permissions.Listener() {
                @Override
                public void onGranted() {
                    internalRestart();
                }
                @Override
                public void onCancel() { exit(); }
                @Override
                public void onDenied() { exit(); }
                @Override
                public boolean shouldRecheck(String permission) {
                    return true;
                }
            }
        );
    }

    /**
     * Pára a sincronização automática
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Synchronisation is stopped whenever this activity is destroyed, not only on exit.
        SincronizacaoAutomatica.stop();
    }

    /**
     * Coloca os nomes do utilizador, do criador/exploração, e do projecto se existir em tvUtilizador
     * com quebra de linha <br> colocando o nome do projecto a cinzento
     */
    private void setUserInformation()
    {
        // Beta and debug lines start hidden; only the beta line can be shown again at the end.
        this.tvBeta.setVisibility(View.GONE);
        this.tvDebug.setVisibility(View.GONE);
        this.tvUtilizador.setVisibility(View.VISIBLE);
        this.tvEntidade.setVisibility(View.VISIBLE);

        // Falls back to the entity code when no display name is stored.
        String entidade = this.user.getEntidadeNome();
        if (entidade == null || entidade.isEmpty()) {
            entidade = this.user.getEntidade();
        }
        this.tvEntidade.setText(entidade);

        // Builds an HTML string, one line per fact separated by br. Example: name "Ana" and
        // project "P1" give "Ana<br><font color='gray'>P1</font>".
        String s = this.user.optNome();  // nome do utilizador
        String projecto = this.user.getProjectoUsername();
        if (projecto != null && !projecto.isEmpty())
            s += "<br><font color='gray'>" + projecto + "</font>";
        // código de agente apcrf, contrastes e ia
        if (this.user.isProject("apcrf", "contrastes", "ia") && this.user.hasCodigoAgente()) {
            // The agent code line is added only for the apcrf, contrastes and ia projects and only
            // when a code exists.
            String fmt = "%s%s%s";
            s = String.format(fmt, s, "<br>", getString(R.string.codigo_de_agente, user.getCodigoAgente()));
        }
        // projecto ia, último talão e guia de transporte
        if (this.user.isProject("ia")) {
            // For the ia project a line always follows: the last receipt number, or a notice that
            // none is registered.
            String talaoUltimoNumero = this.user.getTalaoCodigo().codigo();
            if (TextUtil.have(talaoUltimoNumero)) {
                String fmt = "%s%s%s";
                s = String.format(fmt, s, "<br>", getString(R.string.ultimo_numero_talao, talaoUltimoNumero));
            } else {
                String fmt = "%s%s%s";
                s = String.format(fmt, s, "<br>", getString(R.string.nenhum_numero_de_talao_registado));
            }
            // project ia - guia transporte
            String guiaTransporte = this.user.getGuiaTransporte();
            if (guiaTransporte != null && !guiaTransporte.isEmpty()) {
                s = s + "<br>" + getString(R.string.guia_transporte) + ": " + guiaTransporte;
            }
        }
        // Converted to local time and formatted relative to now; skipped when the stored value has
        // no date and time.
        if (this.user.hasUltimaSincronizacao()) {
            DateTimeBase ultimaSincronizacao = this.user.getUltimaSincronizacao().toLocal();
            if (ultimaSincronizacao.hasDateTime()) {
                String moment = ultimaSincronizacao.str().moment(this, true);
                String fmt = "%s%s%s";
                s = String.format(fmt, s, "<br>", getString(R.string.ultima_sincronizacao, moment));
            }
        }
        // The server address and database version are shown in red only when the configuration
        // asks for it.
        if (Configuracao.shouldShowServerAddress(this)) {
            s += "<br><font color='red'>" + Configuracao.getWebServiceAddress(this) + "</font>";
            // mostra também o número de versão da base de dados
            s += "<br><font color='red'>database version " + this.user.getDatabase().getVersion() + "</font>";
        }

        // Html.fromHtml turns the br and font tags into line breaks and colours.
        this.tvUtilizador.setText(Html.fromHtml(s));
        if (this.user.isBeta()) {
            this.tvBeta.setText(R.string.esta_inscrito_para_receber_versao_de_teste);
            this.tvBeta.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Carrega os itens do Menu Principal
     * @param menu onde colocar os itens.
     * @return Um valor verdadeiro para mostrar os itens do Menu Principal
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Runs after start has set user, which this method reads to decide the search item's
        // visibility.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.index, menu);
        /* SearchView Method */
        // Get the search menu.
        this.menuItemSearch = menu.findItem(R.id.search);
        // Set the menu invisible until we have some animal data
        this.menuItemSearch.setVisible (this.user.getTp1000Total() > 0);

        // esconde os itens do Menu quando o menuItem search está expandido.
        this.menuItemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menuItemMudarUtilizador.setVisible(false);
                menuItemExit.setVisible(false);
                // The expand listener uses menuItemMudarUtilizador and menuItemExit, which are
                // assigned further down; they are set before the user can expand the search.
                return true; // to expand
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Change-user reappears only when more than one account exists, matching its
                // initial visibility below.
                menuItemMudarUtilizador.setVisible(User.getTotalAccounts(Index.this) > 1);
                menuItemExit.setVisible(true);
                return true; // to collapse
            }
        });

        // Get the search menu action view.
        SearchView searchView = (SearchView) this.menuItemSearch.getActionView();
        // Use the full width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // construct string adapter query
        this.searchAdapter = new SearchAdapter(this);

        // Get the text view.
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        // With a threshold of 3 the adapter's filter is not asked for results until three
        // characters are typed.
        theTextArea.setHint(R.string.pesquisa_animal);
        theTextArea.setThreshold(3); // init search after 3 letters
        theTextArea.setAdapter(this.searchAdapter);

        theTextArea.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("setOnItemClickListener", "" + position);
                // Clears fragments already shown so only the chosen result is displayed.
                fragmentsManager.clear();
                String[] args = null;
                if (searchAdapter != null) {
                    // getId returns {tabela, _id}, so args[1] is the record id handed to the
                    // fragment manager.
                    args = searchAdapter.getId(position);
                }
                if (args != null && args.length <= 2) { // de momento apenas 2 vindo do tp1000
                    fragmentsManager.show(args[1], new AnimalFragment.Listener() {
                        @Override
                        public void showAnimalInfo(int animalId) {
                            // Reuses this same listener, so animals opened from inside the
                            // fragment keep the same callbacks.
                            fragmentsManager.show(animalId, this);
                        }
                        @Override
                        public void onDelete(Animal animal) {
                            fragmentsManager.close();
                        }
                    });
                }
            }
        });

        // menuItemMudarUtilizador
        this.menuItemMudarUtilizador = menu.findItem(R.id.menuMudarUtilizador);
        // Hidden when only one account exists, since there is nothing to switch to.
        this.menuItemMudarUtilizador.setVisible (User.getTotalAccounts(this) > 1);
        this.menuItemMudarUtilizador.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Launch the users activity
                Intent intent = new Intent(Index.this, UsersActivity.class);
                // CLEAR_TOP brings back an existing users screen instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Returning false lets normal menu item handling continue after the activity is
                // launched.
                return false;
            }
        });

        // menu exit
        this.menuItemExit = menu.findItem(R.id.menuExit);
        this.menuItemExit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Same full shutdown as a second back press.
                exit();
                return true;
            }
        });
        return true;
    }

    /**
     * Auto Complete Adapter
     */
    class SearchAdapter extends ArrayAdapter<String> {

        /**
         * Última pesquisa publicada
         */
        private String pesquisa;

        /**
         * Reused by getView to inflate the two-line dropdown rows.
         */
        private final LayoutInflater layoutInflater;

        /**
         * Builds the extra WHERE conditions for each query from the text the user typed.
         */
        private final TipoAccaoParametroPesquisa tipoAccaoParametroPesquisa;

        /**
         * Rows currently shown; owned by the adapter and closed whenever it is replaced or
         * cleared.
         */
        private Cursor cursor;

        public SearchAdapter(Context context) {
            // The backing list stays empty; getCount and getItem are overridden to read from
            // cursor instead.
            super(context, 0, new ArrayList<String>());
            layoutInflater = LayoutInflater.from(context);
            tipoAccaoParametroPesquisa = new TipoAccaoParametroPesquisa(getContext());
            // Limits the generated filter to type 1000 with the tp1000 table prefix, matching the
            // alias used in the query below.
            tipoAccaoParametroPesquisa.withTipo(1000);
            tipoAccaoParametroPesquisa.withPrefix("tp1000");
            tipoAccaoParametroPesquisa.comDataSaida(null);
        }

        /**
         * Recebe uma key do cursor alimentado
         * @param key position
         * @return {tabela, id}, ou null se a posição não existir
         */
        public String[] getId(int key) {
            // Example: with three rows, key 3 returns null; any row returns the table name and its
            // _id as strings.
            if (cursor != null && cursor.getCount() > 0 && key < cursor.getCount()) {
                cursor.moveToPosition(key);
                String[] result = new String[2];
                result[0] = cursor.getString(cursor.getColumnIndexOrThrow("tabela"));
                result[1] = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                return result;
            } else {
                return null;
            }
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence pesquisaNova) {
                    FilterResults results = new FilterResults();
                    // Empty or null text produces no results, which publishResults treats as
                    // clearing the list.
                    if (pesquisaNova == null || pesquisaNova.toString().isEmpty()) {
                        results.values = null;
                        results.count = 0;
                    }
                    else
                    {
                        // se a pesquisa é igual à anterior reutiliza o cursor
                        if (pesquisa != null && pesquisa.equalsIgnoreCase(pesquisaNova.toString())) {
                            // The same text, ignoring case, reuses the open cursor rather than
                            // querying again; pesquisa is only set together with cursor, so cursor
                            // is not null here.
                            results.values = cursor;
                            results.count = cursor.getCount();
                        } else {
                            // Joins each plan to its breeder by nif and exploration, adds the
                            // typed filter and returns at most 10 rows.
                            String where = tipoAccaoParametroPesquisa.withPesquisa(pesquisaNova.toString()).buildSqlFilter();
                            // Do the Query here
                            Cursor cursorPesquisa = User.instance(getContext()).getDatabase().cursor(
                                "SELECT 'tp1000' AS tabela, tp1000.*, c." +
                                        "nome" + " AS criador_nome, " +
                                        "c." + "socio" + " AS criador_socio, " +
                                        "c." + "obs" + " AS criador_obs, " +
                                        "c." + "coabitante_nome" + " AS coabitante_nome" +
                                        " FROM planos AS tp1000" +
                                        " INNER JOIN criadores AS c ON c.nif = tp1000.criador AND c.expl = tp1000.expl" +
                                        " WHERE tp1000.tipo = 1000 " + where + "LIMIT 10");
                            // preenche o resultado
                            results.values = cursorPesquisa;
                            // Filter runs performFiltering off the UI thread, so this query does
                            // not block typing.
                            results.count = cursorPesquisa.getCount();
                        }
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Results are kept only when they are a non-empty cursor for non-empty text;
                    // anything else clears the list.
                    if (results.values != null && results.values instanceof Cursor && results.count > 0 &&
                        constraint != null && !constraint.toString().isEmpty()) {
                        // Same text as shown: keeps the current cursor and closes the new one
                        // unless it is the same object.
                        if (pesquisa != null && pesquisa.equalsIgnoreCase(constraint.toString())) {
                            // mantém na mesma
                            if (results.values != cursor) ((Cursor) results.values).close();
                        } else {
                            pesquisa = constraint.toString();
                            // The old cursor is closed only when it differs from the new one, so a
                            // reused cursor stays open.
                            if (cursor != null && cursor != results.values) cursor.close();
                            cursor = (Cursor) results.values;
                            notifyDataSetChanged();
                        }
                    } else {
                        // Every cursor not kept is closed here, so no query result is leaked when
                        // a search returns nothing.
                        if (results.values instanceof Cursor && results.values != cursor) ((Cursor) results.values).close();
                        pesquisa = null;
                        if (cursor != null) cursor.close();
                        cursor = null;
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        @Nullable
        @Override
        public String getItem(int position) {
            // The item text is what the autocomplete field shows for a row, the same as the first
            // dropdown line.
            return getText1(position);
        }

        @Override
        public int getCount() {
            // No results yet means zero rows, so the dropdown stays empty.
            return cursor != null ? cursor.getCount() : 0;
        }

        /**
         * Obtém o texto para o campo Description
         * campo1 ou animal concatenado com campo13 (alcunha)
         * @param position
         * @return texto do Description
         */
        private String getText1(int position) {
            // Moves the shared cursor, so this must not be called while cursor is null.
            cursor.moveToPosition(position);
            String animal = cursor.getString(cursor.getColumnIndexOrThrow("animal"));
            String campo1 = cursor.getString(cursor.getColumnIndexOrThrow("campo1"));
            String alcunha = cursor.getString(cursor.getColumnIndexOrThrow("campo13"));
            // campo1 is preferred, with animal used when campo1 is empty or NULL (an animal
            // registered on the device may have no SIA, nor house number). trim drops the extra
            // space when alcunha is empty, so "", "A1", "" gives "A1".
            return ((TextUtil.have(campo1) ? campo1 : animal) + " " + (alcunha != null ? alcunha : "")).trim();
        }

        /**
         * Shows only the breeder's member number when the user is limited to that; otherwise the
         * nif, mark and names come from Exploracao, with the genpro project reading campo92
         * instead of expl.
         */
        private String getText2(int position) {
            cursor.moveToPosition(position);
            if (Index.this.user.apenasMostrarSocio()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("criador_socio"));
            } else {
                Context context = getContext();
                String criador = cursor.getString(cursor.getColumnIndexOrThrow("criador"));
                if (Index.this.user.isProject("genpro")) {
                    // para o projecto genpro passa a mostrar o campo 92
                    String exploracao = cursor.getString(cursor.getColumnIndexOrThrow("campo92"));
                    return Exploracao.getNifMarcaExtras(context, criador, exploracao, new String[]{
                        cursor.getString(cursor.getColumnIndexOrThrow("coabitante_nome")),
                        cursor.getString(cursor.getColumnIndexOrThrow("criador_nome"))
                    });
                } else {
                    String exploracao = cursor.getString(cursor.getColumnIndexOrThrow("expl"));

                    return Exploracao.getNifMarcaExtras(context, criador, exploracao, new String[]{
                        cursor.getString(cursor.getColumnIndexOrThrow("coabitante_nome")),
                        cursor.getString(cursor.getColumnIndexOrThrow("criador_nome"))
                    });
                }
            }
        }

        @Override
        public View getView(int position, @Nullable View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are inflated once and recycled through convertView.
                convertView = layoutInflater.inflate(R.layout.formulario_animal_dropdown_two_views, null);
            }
            // Background is set on every row, recycled ones included.
            convertView.setBackgroundResource(R.color.white);

            String text1 = getText1(position);
            TextView txt = convertView.findViewById(R.id.text1);
            // Marks the last published search text inside the first line.
            txt.setText(UIUtil.highlight(text1, this.pesquisa));

            String text2 = getText2(position);
            txt = convertView.findViewById(R.id.text2);
            txt.setText(text2);

            return convertView;
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }
    }
}
