/*
 * Shows a searchable list of breeders read from the user's local database. The search box, the
 * alphabetic letter filter, the "with animals" menu toggle and a finished sync all end in
 * pesquisar, which builds one SQL query from the current search text and filters, runs it on a
 * background AsyncTask and then fills the adapter, the result count and the letter list. The
 * search text and the animals filter are kept across recreation through the saved state or the
 * launching intent's extras. It can also start a phone call to a breeder and open the screen for
 * creating a new breeder.
 */
package com.belreza.rcampo2.activities.criadores;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.criador.Criador;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarCriadores;
import com.belreza.rcampo2.lib.ui.alphabeticList.AlphabeticItem;
import com.belreza.rcampo2.lib.ui.alphabeticList.AlphabeticList;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

public class Criadores extends AppCompatActivity {
    private CriadoresAdapter adapter;
    private TextBox tbPesquisa;
    private RecyclerView rvResultados;
    private TextView tvTotalResultados;
    private TextView tvSubtitulo;
    private TextView tvInformacao;
    private MenuItem menuItemFiltroComAnimais;

    private User user;
    public String pesquisaText = "";
    /**
     * Built at field initialisation with this activity, before onCreate runs.
     */
    public Permissions permissions = Permissions.Instance(this);
    private Database database;
    /**
     * Holds only the most recent search, so a new search can cancel the one still running.
     */
    private AsyncTask<Void, Void, Records> asyncTask;
    private final Object objectLoading = new Object();
    private CriadoresManager criadoresManager;
    public boolean projectoComAnimais;
    /**
     * Starts true, but restoreInstanceState and the parameter count in onCreate can turn it off.
     */
    private boolean filtrarComAnimais = true;
    private AlphabeticList alphabeticList;
    private MenuSideBar menuSideBar;

    /**
     * Keys match those read in restoreInstanceState, so the search text and the filter survive
     * recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("pesquisa", pesquisaText);
        outState.putBoolean("filtro", filtrarComAnimais);
        super.onSaveInstanceState(outState);
    }

    /**
     * With no saved state the intent's extras are read under the same keys, so a caller can open
     * this screen with a preset search or filter. Missing keys give an empty search and the filter
     * on.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        Bundle b = savedInstanceState;

        if (savedInstanceState == null) {
            b = getIntent().getExtras();
        }

        if (b != null) {
            pesquisaText = b.getString("pesquisa", "");
            filtrarComAnimais = b.getBoolean("filtro", true);
        }

        // A project without animals can never filter by animals, whatever the bundle asked for.
        if (!projectoComAnimais && filtrarComAnimais) {
            filtrarComAnimais = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the adapter's progress dialog so it is not left attached to the destroyed
        // window.
        if (adapter != null) {
            UIUtil.dismiss(adapter.progressDialog);
        }

        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for it to apply to the
        // inflated views.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        this.user = User.instance(this);
        // Set before restoreInstanceState, which reads it to decide whether the animals filter is
        // allowed.
        projectoComAnimais = user.projectoComAnimais();
        this.database = this.user.getDatabase();
        this.criadoresManager = new CriadoresManager(this);
        // Runs before the parameter count below, so that count can still switch off a filter that
        // was restored as on.
        this.restoreInstanceState(savedInstanceState);

        // In SQLite a comparison yields 0 or 1, so each SUM counts matching rows; rows with _id
        // 1000 are left out. For example, three rows of which one has tipo 'SRV' give totalAnimal
        // 2, totalServicos 1 and total 3.
        Record record = database.simple("SELECT SUM(tipo <> 'SRV') AS totalAnimal, " +
                "SUM(tipo = 'SRV') AS totalServicos, " +
                "COUNT(*) AS total FROM parametros " +
                "WHERE _id <> 1000");

        int totalAnimal = record.getAsInt("totalAnimal");
        int totalServicos = record.getAsInt("totalServicos");
        int totalLovacoes = record.getAsInt("total");

        // Without animal parameters there is nothing to filter by, so show every breeder
        if ((totalAnimal == 0 && totalServicos > 0) || totalLovacoes == 0) {
            filtrarComAnimais = false;
        }

        setContentView(R.layout.criadores);
        setTitle(this.user.getString(this, R.string.criadores));
        this.tvTotalResultados = (TextView) findViewById(R.id.total_resultados);
        this.tvInformacao = (TextView) findViewById(R.id.info);
        this.tvInformacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirNovoCriador();
            }
        });
        this.tbPesquisa = (TextBox) this.findViewById(R.id.pesquisa);
        this.tbPesquisa.setListener(new TextBox.Listener() {
            public void onTextChange(String text) {
                // The trimmed text is what the query uses, but the test below checks the untrimmed
                // text, so the letter selection is only cleared when the box is completely empty.
                pesquisaText = TextUtil.trim(text);

                if (text.isEmpty()) {
                	alphabeticList.clear();
                }

                pesquisar();
            }

            public boolean onTouch(TextBox tb, MotionEvent event) {
                return false;
            }

            @Override
            public void onFocus(TextBox textBox, boolean hasFocus) {

            }
        });

        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);
        this.adapter = new CriadoresAdapter(this);
        this.rvResultados = (RecyclerView) findViewById(R.id.resultados);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        this.rvResultados.setLayoutManager(mLayoutManager);
        this.rvResultados.setItemAnimator(new DefaultItemAnimator());
        this.rvResultados.setAdapter(this.adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        this.rvResultados.addItemDecoration(itemDecoration);
        this.tvSubtitulo = (TextView) this.findViewById(R.id.subtitulo);
        this.tvSubtitulo.setText(this.getString(R.string.total_existentes, this.criadoresManager.getTotal()));
        this.alphabeticList = (AlphabeticList) findViewById(R.id.lista_alfabetica);

        // Members-only users get their letters and search on the member field; everyone else uses
        // the normalised name.
        if (user.apenasMostrarSocio()) {
            alphabeticList.setSqlFields("socio", "c.socio");
        } else {
            alphabeticList.setSqlFields("nome_normalizado", "c.nome_normalizado");
        }

        alphabeticList.setListener(new AlphabeticList.Listener() {
            public void onSelect(AlphabeticItem item) {
                // A null item skips the toast but still re-runs the search with the new letter
                // state.
                if (item != null) {
                    Toast.makeText(Criadores.this, getString(R.string.a_filtrar_por_letra, item.letter()), Toast.LENGTH_SHORT).show();
                }

                pesquisar();
            }
        });
        this.pesquisar();
    }

    public void showEmptyListMessage(boolean show) {
        this.rvResultados.setVisibility(show ? View.GONE : View.VISIBLE);
        this.tvInformacao.setVisibility(show ? View.VISIBLE : View.GONE);

        // The message text is only replaced when a search is active; with an empty search the view
        // keeps whatever text it already had. The extra hint only appears for users allowed to
        // create breeders, matching abrirNovoCriador, which runs when this view is tapped.
        if ((this.pesquisaText != null) && (!this.pesquisaText.isEmpty()) && show) {
            String informacoesTexto = getString(R.string.nao_foram_encontrados_resultados);

            if (user.podeAbrirCriadores()) {
                informacoesTexto = informacoesTexto + "\n" + getString(R.string.toque_aqui_para_criar_um_novo_criador);
            }

            this.tvInformacao.setText(informacoesTexto);
        }
    }

    public void pesquisar() {
        // A cancelled AsyncTask does not get onPostExecute, so an older, slower query cannot
        // overwrite the results of a newer one.
        if (this.asyncTask != null) {
            this.asyncTask.cancel(true);
        }

        this.asyncTask = new AsyncTask<Void, Void, Records>() {
            protected Records doInBackground(Void... arg0) {
                // Escape quotes so the search text stays inside the SQL literals
                String pesquisa = pesquisaText.replace("'", "''");
                // A condition that is always true, so every later filter can be appended as " AND
                // ..." with no special first case.
                String condicao = " 1 = 1 ";

                if (user.apenasMostrarSocio()) {
                    condicao += " AND c.socio<>'' ";
                }

                if (!pesquisa.isEmpty()) {
                    // Runs of whitespace become wildcards, so "joao silva" turns into joao%silva
                    // and also matches "joao da silva".
                    String pesquisaPercent = pesquisa.replaceAll("\\s+", "%");

                    if (user.apenasMostrarSocio()) {
                        condicao += " AND c.socio LIKE '%" + pesquisaPercent + "%' ";
                    } else {
                        condicao += " AND (";
                        condicao += "c.expl LIKE '%" + pesquisaPercent + "%'";
                        condicao += " OR c.nome LIKE '%" + pesquisaPercent + "%'";
                        condicao += " OR c.nome_normalizado LIKE '%" + pesquisaPercent + "%'";

                        // Phone and tax number are searched only for numeric input, and there with
                        // the raw text rather than the wildcard form.
                        if (StringUtil.isNumeric(pesquisa)) {
                            condicao += " OR c.telm LIKE '%" + pesquisa + "%' ";
                            condicao += " OR c.nif LIKE '%" + pesquisa + "%' ";
                        }

                        // An exact tax number match is always part of the OR group, numeric input
                        // or not.
                        condicao += " OR c.nif = '" + pesquisa + "' ";
                        condicao += " OR c.ext_codigo LIKE '%" + pesquisaPercent + "%'";
                        condicao += " OR c.cod_expl LIKE '%" + pesquisaPercent + "%'";
                        condicao += ") ";
                    }
                }

                // Adds the SQL for the selected letter, using the fields set through setSqlFields
                // in onCreate.
                condicao += alphabeticList.buildSqlFilter();
                // With the filter on, only rows with more than 0 animals pass; with it off, the
                // test is >= 0, so rows with a null count (read as 0) are kept too.
                condicao += " AND IFNULL(c.total_animais, 0) " + (filtrarComAnimais ? ">" : ">=") + " 0 ";
                // The trailing space here matters, because ORDER BY is appended right after the
                // condition with no separator.
                condicao += " AND c.todas IN (0,1) ";
                String sql = "SELECT DISTINCT c._id, c.nome, c.nome_normalizado, c.nif, c.expl, c.morada, "
                        + "c.cod_postal, c.telm, c.email, c.total_animais, c.efetivo_data_verificado, c.cod_expl, "
                        + "c.ext_codigo, c.socio, c.autorizados, c.obs, c.coabitante_nome, c.todas "
                        + "FROM criadores AS c "
                        + (criadoresManager.hasFiltro() ? " INNER JOIN user_filtro_criadores AS uc ON uc.criador = c.nif AND uc.expl = c.expl " : "")
                        + "WHERE " + condicao;

                if (user.apenasMostrarSocio()) {
                    sql += "ORDER BY c.socio ASC";
                } else {
                    sql += "ORDER BY c.nome_normalizado ASC, c.expl ASC";
                }

                Records records = database.query(sql);
                return records;
            }

            protected void onPostExecute(Records records) {
                // Runs on the main thread, so the adapter and the views are updated here and not
                // in doInBackground.
                synchronized (objectLoading) {
                    adapter.fetch(records);
                    int totalResultados = adapter.getItemCount();
                    tvTotalResultados.setText(getString(R.string.total_resultados, totalResultados));
                    showEmptyListMessage(totalResultados == 0);

                    // While a letter is selected the letter list is not rebuilt from the narrowed
                    // results, so the other letters stay available to pick.
                    if (!alphabeticList.seleted()) {
                        alphabeticList.fetch(records);
                    }
                }
            }
        }.execute();
    }

    protected void onRestart() {
        super.onRestart();
        // Returning to this screen re-runs the query, so the list shows what changed while another
        // screen was open.
        this.pesquisar();
        this.tbPesquisa.requestFocus();
    }

    public void onResume() {
        super.onResume();
        ControlTime.with(this);
    }

    private void optionMenuFiltroComAnimaisUpdate() {
        // Does nothing until onCreateOptionsMenu has stored the item.
        if (menuItemFiltroComAnimais == null) return;

        // The title offers the opposite action: while filtering it shows "see all", and the toast
        // states the mode now in effect.
        if (filtrarComAnimais) {
            menuItemFiltroComAnimais.setTitle(R.string.ver_todos);
            menuItemFiltroComAnimais.setTitleCondensed(getString(R.string.todos));
            Toast.makeText(this, R.string.ver_apenas_criadores_com_animais, Toast.LENGTH_LONG).show();
            return;
        }

        menuItemFiltroComAnimais.setTitle(R.string.ver_com_animais);
        menuItemFiltroComAnimais.setTitleCondensed(getString(R.string.com_animais));
        Toast.makeText(this, user.getString(this, R.string.ver_todos_os_criadores), Toast.LENGTH_LONG).show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sincronizar_criadores) {
            SincronizarCriadores sinc = new SincronizarCriadores(this, this.user);
            // The list is re-queried when the sync finishes, whether or not it succeeded.
            sinc.sincronizar(new SincronizarCriadores.Listener() {
                @Override
                public void onFinish(boolean ok) {
                    pesquisar();
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.criadores, menu);
        menuItemFiltroComAnimais = menu.findItem(R.id.filtrar_criador_com_animais);
        // The toggle is hidden for projects without animals, where restoreInstanceState has
        // already forced the filter off.
        menuItemFiltroComAnimais.setVisible(projectoComAnimais);

        menuItemFiltroComAnimais.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                filtrarComAnimais = !filtrarComAnimais;
                optionMenuFiltroComAnimaisUpdate();
                // The selected letter is cleared because the set of letters can change once the
                // animals filter changes.
                alphabeticList.clear();
                pesquisar();
                return true;
            }
        });

        MenuItem menuItemAbrirCriador = menu.findItem(R.id.abrir_criador);
        menuItemAbrirCriador.setVisible(user.podeAbrirCriadores());
        menuItemAbrirCriador.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                abrirNovoCriador();
                // Returning false lets the normal menu handling, onOptionsItemSelected, also run
                // for this item.
                return false;
            }
        });
        // Sets the toggle's title to match the current filter; this also shows the mode toast each
        // time the menu is created.
        this.optionMenuFiltroComAnimaisUpdate();
        return true;
    }

    private void abrirNovoCriador() {
        // Checks the same permission that decides whether the menu item and the empty-list hint
        // are shown.
        if (this.user != null && this.user.podeAbrirCriadores()) {
            Intent intent = new Intent(this, Criador.class);
            intent.putExtra("modo", 2);
            // CLEAR_TOP reuses an existing breeder screen in the back stack instead of stacking
            // another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it goes to the index screen rather than just
        // finishing this activity.
        if (menuSideBar.isDrawerOpen()) {
            menuSideBar.closeDrawer();
        } else {
            MenuSideBar.GoToIndex(this);
        }
    }

    public void call(String numeroTelefone) {
        // A null or empty number shows an information dialog instead of starting a call.
        if (numeroTelefone == null || numeroTelefone.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.telefone);
            builder.setMessage(R.string.ainda_nao_existe_numero_de_telefone_associado);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }

        // ACTION_CALL places the call directly and needs CALL_PHONE, so the intent is only started
        // from onGranted. Denial and cancellation both end in the same toast.
        permissions.check(Manifest.permission.CALL_PHONE, new Permissions.Listener() {
            @Override
            public boolean shouldRecheck(String permission) {
                return true;
            }

            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + numeroTelefone));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            public void onDenied() {
                Toast.makeText(Criadores.this, R.string.permission_call_denied, Toast.LENGTH_LONG).show();
            }

            public void onCancel() {
                Toast.makeText(Criadores.this, R.string.permission_call_denied, Toast.LENGTH_LONG).show();
            }
        });
    }
}
