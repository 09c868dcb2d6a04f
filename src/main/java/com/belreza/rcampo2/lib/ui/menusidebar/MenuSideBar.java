/*
 * Builds the navigation drawer and the list of its entries. The list is a static, process-wide
 * list shared by every fragment instance and by the static GoTo helpers. InitializeItens fills
 * that list in a fixed order, based on the user's sync state, project, and the counts from
 * CriadoresManager and TiposAccaoManager. The adapter shows only the entries flagged visible. A
 * host activity calls load once the fragment's view exists: the first call wires the DrawerLayout,
 * the action bar toggle and the lock state, and later calls only push the list and session text
 * again. Tapping a row closes the drawer and runs that entry's click, which usually starts another
 * activity and finishes the current one.
 */
package com.belreza.rcampo2.lib.ui.menusidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.criador.Criador;
import com.belreza.rcampo2.activities.criadores.Criadores;
import com.belreza.rcampo2.activities.efetivos2.Efetivos;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.planos.PlanosActivity;
import com.belreza.rcampo2.activities.registos.Registos;
import com.belreza.rcampo2.activities.sincronizacao.Sincronizacao;
import com.belreza.rcampo2.activities.tarefa.Tarefa;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.assistencia.Assistencia;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.sincronizacao.Callback;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.util.TiposAccaoManager;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class MenuSideBar extends Fragment
{
    /**
     * Positions are fixed by InitializeItens: 0 Index, 1 Criadores, 2 Efetivos or PlanosActivity,
     * 3 Tarefa, 4 Registos, 5 Sincronizacao, 6 Manutencao, 7 Assistencia. GoTo and getTitle index
     * this full list, while the adapter indexes only the visible subset, so the same number can
     * mean different entries once any entry is hidden.
     */
    public static List<MenuSideItem> itens = new ArrayList<MenuSideItem>();

    /**
     * Returns the live shared list rather than a copy, so changes made through it affect every
     * menu.
     */
    public static List<MenuSideItem> GetItens() {
        return itens;
    }

    /**
     * Builds a new list on each call and keeps the original order. For example, with only 0, 5, 6
     * and 7 visible, adapter position 1 is Sincronizacao.
     */
    public static List<MenuSideItem> GetVisibleItens() {

        List<MenuSideItem> itensList = new ArrayList<MenuSideItem>();

        for (MenuSideItem i : itens) {
            if (i.isVisible())
                itensList.add(i);
        }

        return itensList;
    }

    /**
     * Works even before the list is filled, because an empty list sends GoTo to its fallback,
     * which also starts Index.
     */
    public static void GoToIndex(Activity activity) {
        GoTo(activity, 0);
    }
    /**
     * The visible flag is not consulted, so a hidden entry can still be opened by position. An
     * out-of-range position or an empty list, such as GoTo(a, 9) with eight entries, starts Index
     * with CLEAR_TOP and TASK_ON_HOME. The caller is then finished unless its simple class name is
     * Index, compared ignoring case. A null activity does nothing.
     */
    public static void GoTo(Activity activity, int posicao) {
        if (posicao >= 0 && itens != null && posicao < itens.size())
            MenuSideBar.itens.get(posicao).performClick(activity);
        else {
            if (activity != null) {
                Intent intent = new Intent(activity, Index.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                activity.startActivity(intent);
                if (!activity.getClass().getSimpleName().equalsIgnoreCase("Index"))
                    activity.finish();
            }
        }
    }

    /**
     * Clears the list first, so repeated calls rebuild it instead of appending duplicates.
     * sempreExcepto is true only when a last sync exists and it had no error. Entries 1 to 4
     * depend on it, so until such a sync only Index, Sincronizacao, Manutencao and the Assistencia
     * entry are visible.
     */
    public static void InitializeItens(Context context) {

        User user = User.instance(context);
        boolean ultimaSincronizacao = user.hasUltimaSincronizacao();
        boolean sempreExcepto      = ultimaSincronizacao && !user.sincronizacaoComErro();
        itens.clear();
        itens.add(0, new MenuSideItem(Index.class, context.getString(R.string.main), R.drawable.home_white, true ) );

        user.getCentroLuta();

        CriadoresManager criadoresManager = new CriadoresManager(context);
        // Uses the singular title only when the filtered total is exactly 1; zero or several give
        // the plural.
        int tituloC = criadoresManager.getTotalFiltrado() == 1 ? R.string.criador : R.string.criadores;

        itens.add(1, new MenuSideItem(Criadores.class,   user.getString(context,tituloC),  R.drawable.criadores_50_white,sempreExcepto) {

            // Checks at click time: if getUnico returns a non-empty record, opens Criador for that
            // record, passing nif, expl and modo 0. Going through onClick(activity, intent) still
            // applies the flags and finishing. Otherwise it opens the Criadores list as usual.
            @Override
            public boolean onClick(Activity activity) {

                CriadoresManager criadoresManager = new CriadoresManager(activity);

                Record criador = criadoresManager.getUnico();

                boolean saltarForm= criador != null && criador.size() > 0;
                if (saltarForm) {
                    Intent intent = new Intent(activity, Criador.class);
                    intent.putExtra("nif",  criador.get("nif"));
                    intent.putExtra("expl", criador.get("expl"));
                    intent.putExtra("modo", 0);
                    return onClick(activity, intent);
                }

                return super.onClick(activity);
            }
        });



        // && binds tighter than ||, so this means eexpl, or genpro with at least one filtered
        // entry. An eexpl user with zero entries still gets Efetivos, while a genpro user with
        // zero entries gets the PlanosActivity entry labelled planos_efetivos.
        if (user.isProject("eexpl") || user.isProject("genpro") && criadoresManager.getTotalFiltrado() > 0)
            itens.add(2, new MenuSideItem(Efetivos.class,   context.getString(R.string.efetivo), R.drawable.icons8_list_view_50_white, sempreExcepto) {

                // Navigation is deferred to the callback passed to
                // SincronizacaoAutomatica.onPause, which starts Efetivos through onClick(activity,
                // intent). This method returns false whether or not that start has happened yet.
                @Override
                public boolean onClick(final Activity activity) {

                    SincronizacaoAutomatica
                            .instance(activity, User.instance(activity))
                            .onPause(new Callback() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, Efetivos.class);
                                    onClick(activity, intent);
                                }
                            });
                    return false;
                }
            });
        else
        {
            // The PlanosActivity entry needs both a clean last sync and
            // PlanosManager.podeMostrarBotaoPlanos to agree.
            boolean sincronizar_first = sempreExcepto && PlanosManager.podeMostrarBotaoPlanos(user);
            // Checks the project in order: contrastes first, then genpro, and the generic planos
            // label for any other project.
            String label;
            if (user.isProject("contrastes"))
                label = context.getString(R.string.contrastes);
            else
            if (user.isProject("genpro"))
                label = context.getString(R.string.planos_efetivos);
            else
                label = context.getString(R.string.planos);

            itens.add(2, new MenuSideItem(PlanosActivity.class,   label, R.drawable.planos_50_white, sincronizar_first) {

                @Override
                public boolean onClick(final Activity activity) {

                    SincronizacaoAutomatica
                            .instance(activity, User.instance(activity))
                            .onPause(new Callback() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, PlanosActivity.class);
                                    onClick(activity, intent);
                                }
                            });
                    // As with Efetivos, the start happens in the onPause callback, so false here
                    // does not mean the click failed.
                    return false;
                }
            });
        }


        TiposAccaoManager tiposAccaoManager = new TiposAccaoManager(context);

        String tarefa = null;
        // With exactly one filtered Criador and exactly one action type, the Tarefa entry is
        // titled after that action. If getUnicoTitulo yields null, the project-based labels below
        // are used instead.
        if (criadoresManager.isUnico() && tiposAccaoManager.isUnico())
            tarefa = tiposAccaoManager.getUnicoTitulo(null);

        // Only reached with a null title: contrastes gets outras_acoes, and every other project
        // gets novos_registos.
        if (tarefa == null && user.isProject("contrastes"))
            tarefa = context.getString(R.string.outras_acoes);
        else
        if (tarefa == null)
            tarefa = context.getString(R.string.novos_registos);



        // Visible only when sync is clean and the user may start tasks.
        itens.add(3, new MenuSideItem(Tarefa.class,       tarefa                                , R.drawable.tarefa_50_white,    sempreExcepto && user.podeIniciarTarefas()                                    ) {

            @Override
            public boolean onClick(Activity activity) {

                // Fresh managers re-check uniqueness with current data, not with the state from
                // when the list was built.
                CriadoresManager criadoresManager = new CriadoresManager(activity);
                TiposAccaoManager tiposAccaoManager = new TiposAccaoManager(activity);

                boolean saltarTarefa= criadoresManager.isUnico() && tiposAccaoManager.isUnico();
                // With a single Criador and a single action type, skips the Tarefa screen and
                // opens Formulario directly. The intent is pre-filled with the Criador's nif and
                // marca, the action id and the current local date string. onClick(activity,
                // intent) then adds TASK_ON_HOME to the CLEAR_TOP set here.
                if (saltarTarefa) {
                    String    criador   = criadoresManager.getCriadorUnicoNif();
                    String    explorador= criadoresManager.getCriadorUnicoMarca();
                    int       tipo      = tiposAccaoManager.getUnicoId();
                    String    data_acont= DateTimeLocal.instance().str().date();

                    Intent intent = new Intent(activity, Formulario.class);
                    intent.putExtra("criador",  criador);
                    intent.putExtra("expl",     explorador);
                    intent.putExtra("tipo",     tipo);
                    intent.putExtra("data_acont", data_acont);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    return onClick(activity, intent);
                }

                return super.onClick(activity);
            }
        });
        // Uses the default click, which starts Registos by class.
        itens.add(4, new MenuSideItem(Registos.class,     context.getString(R.string.consultas  ),  R.drawable.consulta_50_white,    sempreExcepto ));
        // Always visible, so syncing stays reachable before the first clean sync. Like Efetivos,
        // the start is deferred through the SincronizacaoAutomatica onPause callback.
        itens.add(5, new MenuSideItem(Sincronizacao.class,context.getString(R.string.sync      ),  R.drawable.sincronizar_50_white,  true          ) {

            @Override
            public boolean onClick(final Activity activity) {

                SincronizacaoAutomatica
                        .instance(activity, User.instance(activity))
                        .onPause(new Callback() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, Sincronizacao.class);
                                onClick(activity, intent);
                            }
                        });
                return false;
            }
        });
        itens.add(6, new MenuSideItem(Manutencao.class,   context.getString(R.string.action_settings  ),  R.drawable.manutencao_50_white,  true          ));
        // Passing a Listener leaves optionSelected null. selectItem therefore runs this entry
        // every time, and the listener path starts Assistencia without finishing the current
        // activity.
        itens.add(7, new MenuSideItem(new MenuSideItem.Listener() {
            @Override
            public void on(Activity activity) {
                (new Assistencia(activity)).start();
            }
        },                                                context.getString(R.string.assistencia    ),  R.drawable.teamviewer_50_white,  true          ));
    }

    /**
     * Set by initialize. load treats null as "not yet initialized" and calls initialize instead of
     * refresh.
     */
    private Activity activity;
    private ActionBar actionBar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Persisted under navigation_drawer_learned and set to true on the first drawer open.
     */
    private boolean mUserLearnedDrawer;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    /**
     * Holds a position in the visible list, not in the full static list.
     */
    private int mCurrentSelectedPosition = 0;
    private MenuSideBarAdapter adapter;
    private TextView tvInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false when the preference has never been written.
        mUserLearnedDrawer = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getBoolean("navigation_drawer_learned", false);

    }

    /**
     * Runs after onCreateView, so mDrawerListView already exists. If InitializeItens has not run
     * yet, the adapter starts empty until refresh fetches again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new MenuSideBarAdapter(getContext());
        mDrawerListView.setAdapter(adapter);
        setHasOptionsMenu(true);
        adapter.fetch(GetVisibleItens());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.menu_sidebar, container, false);

        mDrawerListView = (ListView)layout.findViewById(R.id.menu);
        mDrawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position here is in the adapter's visible list, which is the list
                        // selectItem expects.
                        selectItem(position);
                    }
                }
        );

        // UI
        this.tvInfo = layout.findViewById(R.id.info);
        return layout;
    }

    public boolean isDrawerOpen() {
        // Returns false before initialize, because mDrawerLayout is still null then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Precondition: initialize must have set mDrawerLayout, because this method does not check for
     * null.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }


    /**
     * The first call only wires the drawer. The rows come from onActivityCreated's fetch, and
     * later calls refresh them. The action bar title is reset on every call.
     */
    public void load(AppCompatActivity activity) {

        if (this.activity == null)
            initialize(activity);
        else
            refresh();
        setEntidade();
    }

    private void setEntidade() {
        User user = User.instance(this.activity);
        // actionBar is null until initialize succeeds, in which case the title is left unchanged.
        if (this.actionBar != null) {
            this.actionBar.setTitle(user.getEntidade());
        }
    }

    public void refresh() {

        // Rebuilds only when the list is empty, so existing entries keep the labels and visibility
        // they were built with. Calling InitializeItens again is what applies changed user state.
        if (MenuSideBar.itens == null || MenuSideBar.itens.size() == 0) {
            InitializeItens(activity);
        }

        // Both views may still be null if refresh runs before the fragment's view exists, so each
        // one is guarded.
        if (adapter != null) {
            adapter.fetch(GetVisibleItens());
        }
        if (tvInfo != null) {
            tvInfo.setText(User.instance(activity).getSessionInformation());

        }

    }

    /**
     * Indexes the full static list, not the visible one. Returns "" for an empty list, an
     * out-of-range position or a null entry.
     */
    public String getTitle(int position) {

        String title = "";

        if (MenuSideBar.itens != null && MenuSideBar.itens.size() != 0) {

            if (position >= 0 && position < MenuSideBar.itens.size()) {

                MenuSideItem item = MenuSideBar.itens.get(position);

                if (item != null)
                    title = item.getText();
            }
        }

        return title;
    }

    /**
     * All steps share one try block. Any failure, such as an activity that is not an
     * AppCompatActivity, a missing drawer_layout, no support action bar, or tvInfo not yet
     * created, is logged and skips the remaining steps. The drawer is unlocked only if the shared
     * list already has entries at this moment.
     */
    public void initialize(Activity activity) {
        if (activity != null) {
            try {
                this.activity = activity;
                this.mFragmentContainerView = activity.findViewById(R.id.navigation_drawer);
                this.mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                this.mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

                // Menu ativo apenas quando já existem itens
                boolean enabled = MenuSideBar.itens != null && MenuSideBar.itens.size() > 0;

                // Criar os novos botoes associados à drawer
                this.actionBar = ((AppCompatActivity)activity).getSupportActionBar();
                this.actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
                // Built with getActivity(), the fragment's host, while mDrawerLayout came from the
                // activity passed in; they are expected to be the same activity.
                this.mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        if (!isAdded()) {
                        }
                    }

                    public void onDrawerOpened(View drawerView) {

                        // Hides the soft keyboard when the drawer opens. A null current focus
                        // throws here, and the exception is swallowed so that opening still
                        // proceeds.
                        try {
                            if (getActivity() != null)
                                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }

                        super.onDrawerOpened(drawerView);

                        if (!isAdded())
                            return;

                        // Writes the preference only once, on the first open after it was false.
                        if (!mUserLearnedDrawer) {
                            mUserLearnedDrawer = true;
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                        }

                    }
                };

                // Posted so syncState runs on a later message-loop pass, after this setup has
                // finished.
                mDrawerLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerToggle.syncState();
                    }
                });

                mDrawerLayout.addDrawerListener(mDrawerToggle);

                setEnable(enabled);
                this.tvInfo.setText(User.instance(activity).getSessionInformation());

            }
            catch(Exception e) {
                Logger.me(getClass(), "initialize", e);
            }

        }
    }

    /**
     * false locks the drawer closed, hides the home/up button and closes the drawer if it is open.
     * actionBar must be set whenever mDrawerLayout is; initialize assigns both before calling
     * this.
     */
    public void setEnable(boolean enable) {
        if (mDrawerLayout != null) {

            mDrawerLayout.setEnabled(enable);
            mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(enable);
            actionBar.setHomeButtonEnabled(enable);
            actionBar.setDisplayShowHomeEnabled(enable);

            if (enable == false && isDrawerOpen())
                closeDrawer();
        }
    }

    // Metodos auxiliares

    // Pega o item associado ao index carregado
    private void selectItem(int position) {

        // Recorded for onSaveInstanceState.
        mCurrentSelectedPosition = position;

        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        // Simula o click
        if ( adapter.hasAtPosition(position) )
        {
            MenuSideItem item = adapter.getItem(position);

            // A null class means a Listener entry, which always runs. Otherwise the click is
            // skipped when the target's simple name equals the current activity's. For example,
            // tapping Registos while on Registos only closes the drawer. The Criadores entry is
            // compared by Criadores even though its click may open Criador.
            Class optionSelect = item.optionSelected;
            if ( optionSelect == null ) {
                item.performClick(activity);
            }
            else
            {
                if ( !optionSelect.getSimpleName().equals(activity.getClass().getSimpleName()))
                    item.performClick(activity);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under selected_navigation_drawer_position.
        outState.putInt("selected_navigation_drawer_position", mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Null before initialize, so configuration changes arriving earlier are ignored.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Gives the toggle the first chance at the home button, which opens or closes the drawer;
        // other items fall through.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

}
