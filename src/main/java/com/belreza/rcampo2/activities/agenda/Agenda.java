/*
 * Agenda screen with a main pane, which is either a calendar or an explorations list chosen by
 * viewType, and a side pane, which shows either an event view or the scheduling form. onCreate
 * restores viewType, then builds a Controller around an AgendaListener whose callbacks refresh the
 * main fragments or open side fragments. It then shows a non-cancelable progress dialog, and only
 * once the dialog appears does a background controller.fetch run, after which setView puts in the
 * chosen main fragment. viewType is stored both in the instance state and in the user's session,
 * so the last choice carries over to later visits. Back closes the event pane first, then the
 * form, and only then the activity.
 */
package com.belreza.rcampo2.activities.agenda;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.agenda.agendar.AgendamentoFragment;
import com.belreza.rcampo2.activities.agenda.calendario.CalendarioFragment;
import com.belreza.rcampo2.activities.agenda.eventos.EventosFragment;
import com.belreza.rcampo2.activities.agenda.exploracoes.ExploracoesFragment;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Exploracao;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.UIUtil;

public class Agenda extends AppCompatActivity {

    /**
     * The activity passes an implementation to its Controller, and the fragments share that same
     * controller. These callbacks are how event actions reach the activity.
     */
    public interface AgendaListener {
        void onShow(Evento evento, Exploracao exploracao);
        void onNew(Exploracao exploracao, TipoAccao tipoAccao, MesAno mesAno);
        void onEdit(Evento evento);
        void onSave(Evento evento);
        void onDelete(Evento evento);
    }

    private Controller controller;

    private MenuSideBar menuSideBar;
    private MenuItem menuItemChangeView;
    private MenuItem menuItemAdicionar;
    /**
     * The event waiting for delete confirmation. It is set when the dialog opens and cleared by
     * either button.
     */
    private Evento evento;

    private User user;
    private SessionManager sessionManager;

    /**
     * 1 selects the explorations list. setView treats any other value, 0 included, as the
     * calendar.
     */
    private int viewType = 0;

    private ProgressDialog progressDialog;

    private CalendarioFragment calendarioFragment;
    private ExploracoesFragment exploracoesFragment;
    private AgendamentoFragment agendamentoFragment;

    /**
     * Lock held while the load result swaps the main fragment and closes the dialog.
     */
    private Object objectLoading = new Object();

    private EventosFragment eventosFragment;

    /**
     * Kept so onDestroy can cancel the initial fetch.
     */
    private AsyncTask loadTask;

    public Agenda() {

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("view_type", this.viewType);
        super.onSaveInstanceState(outState);
    }

    /**
     * The session value is the default. Saved state overrides it, or, on a first launch, the
     * intent extras do. For example, session 1 and extras with view_type 0 give 0, while extras
     * without the key keep 1. The extras may also be null, which leaves the session value.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (sessionManager != null) {
            viewType = sessionManager.getInt("view_type", 0);
        }
        if (savedInstanceState == null) savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) viewType = savedInstanceState.getInt("view_type", viewType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated after it.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        user = User.instance(this);
        sessionManager = user.getSessionManager();
        // This must come before setContentView and the options menu, because the menu icon and the
        // first setView both read viewType.
        restoreInstanceState(savedInstanceState);
        setContentView(R.layout.agenda);
        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);
        controller = new Controller(this, new AgendaListener() {
            @Override
            public void onSave(Evento evento) {
                // Either main fragment may be null if that view was never shown. The calendar
                // reloads at the event's day and the list reloads for the event's month.
                Keyboard.hide(getCurrentFocus());
                if (calendarioFragment != null) calendarioFragment.reload(evento.getDia().toCalendarDay());
                if (exploracoesFragment != null) exploracoesFragment.load(evento.getDia().getMesAno());
            }

            @Override
            public void onDelete(Evento evento) {
                Agenda.this.evento = evento;
                final AlertDialog.Builder builder = new AlertDialog.Builder(Agenda.this);
                builder.setCancelable(false);
                builder.setTitle(R.string.eliminar);
                builder.setMessage(getString(R.string.tem_certeza_que_pretende_eliminar_o_evento) + "\n\n" + Agenda.this.evento.text(Agenda.this, true));
                builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete returns the number of affected rows. The toast needs at least
                        // one, but both views reload either way.
                        long affected = controller.delete(Agenda.this.evento);
                        if (affected >= 1) {
                            Toast.makeText(Agenda.this, R.string.evento_eliminado, Toast.LENGTH_SHORT).show();
                        }
                        if (calendarioFragment != null) calendarioFragment.reload();
                        if (exploracoesFragment != null) exploracoesFragment.load();
                        Agenda.this.evento = null;
                    }
                });
                builder.setNegativeButton(R.string.manter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Agenda.this.evento = null;
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            @Override
            public void onEdit(Evento evento) {
                // With a null event, every argument stays null and the id stays 0, which opens the
                // same blank form as Add.
                Exploracao exploracao = null;
                TipoAccao tipoAccao = null;
                int id = 0;
                MesAno mesAno = null;
                if (evento != null) {
                    exploracao = evento.getExploracao();
                    tipoAccao = evento.getTipoAccao();
                    id = evento.getId();
                    mesAno = evento.getDia().getMesAno();
                }
                formulario(exploracao, tipoAccao, id, mesAno);
            }

            @Override
            public void onNew(Exploracao exploracao, TipoAccao tipoAccao, MesAno mesAno) {
               formulario(exploracao, tipoAccao, 0, mesAno);
            }

            @Override
            public void onShow(Evento evento, Exploracao exploracao) {
                // Clearing agendamentoFragment makes back close only this event pane and then
                // finish, instead of also trying to remove a form that was replaced.
                eventosFragment = new EventosFragment();
                eventosFragment.set(controller, exploracao, evento);
                agendamentoFragment = null;
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
                fragmentTransaction.replace(R.id.sideContent, eventosFragment);
                fragmentTransaction.commit();
            }

        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(R.string.agenda);
        progressDialog.setMessage(getString(R.string.a_carregar_informacao));
        // The fetch starts only once the dialog is on screen. Because the dialog can't be
        // cancelled, the user waits until setView has run.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                @SuppressLint("StaticFieldLeak") AsyncTask asyncTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        controller.fetch();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object object) {
                        synchronized (objectLoading) {
                            setView(viewType);
                            UIUtil.dismiss(progressDialog);
                        }
                    }
                }.execute();
                // Stored for onDestroy. cancel(false) does not interrupt a fetch that is running,
                // but it stops onPostExecute from running afterward.
                loadTask = asyncTask;
                }

        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        if (loadTask != null) loadTask.cancel(false);
        UIUtil.dismiss(progressDialog);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.agenda, menu);
        menuItemChangeView = menu.findItem(R.id.changeView);
        // The icon shows the other view: a checklist while the calendar is shown, and a calendar
        // while the list is shown.
        menuItemChangeView.setIcon((viewType == 0? R.drawable.icons8_checklist : R.drawable.icons8_calendar_white_50));
        menuItemChangeView.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // This swaps between 0 and 1 and then updates the icon to match. Returning false
                // leaves normal menu handling in place.
                setView(viewType == 0? 1: 0);
                menuItemChangeView.setIcon((viewType == 0? R.drawable.icons8_checklist : R.drawable.icons8_calendar_white_50));
                return false;
            }
        });

        menuItemAdicionar = menu.findItem(R.id.adicionar);
        menuItemAdicionar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // All nulls and id 0 give an empty new-event form.
                formulario(null, null, 0, null);
                return false;
            }
        });

        return true;
    }

    @Override
    public void onBackPressed() {
        // Each back press closes at most one side pane, and the activity finishes only when
        // neither pane is open.
        if (eventosFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
            fragmentTransaction.remove(eventosFragment);
            fragmentTransaction.commit();
            this.eventosFragment = null;
        } else if (agendamentoFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
            fragmentTransaction.remove(agendamentoFragment);
            fragmentTransaction.commit();
            this.agendamentoFragment = null;
        } else {
            finish();
        }
    }

    /**
     * This always builds a new fragment and replaces mainContent, then saves the choice in the
     * session so the next onCreate starts with it.
     */
    private void setView(int viewType) {
        this.viewType = viewType;
        if (sessionManager != null) sessionManager.put("view_type", viewType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (viewType != 1) {
            calendarioFragment = new CalendarioFragment();
            calendarioFragment.set(controller);
            fragmentTransaction.replace(R.id.mainContent, calendarioFragment);
            fragmentTransaction.commit();
        } else {
            exploracoesFragment = new ExploracoesFragment();
            exploracoesFragment.set(controller);
            fragmentTransaction.replace(R.id.mainContent, exploracoesFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Only values that are present go into the arguments, and id goes in only when it is above 0,
     * so 0 means a new event. For example, exploracao 7, no action and a month give
     * {exploracaoId:7, showMonth:…}. Any open event pane is removed in its own transaction before
     * the form replaces sideContent.
     */
    private void formulario(Exploracao exploracao, TipoAccao tipoAccao, int id, MesAno mesAno) {
        agendamentoFragment = new AgendamentoFragment();
        agendamentoFragment.set(controller);
        Bundle bundle = new Bundle();
        if (id > 0) {
            bundle.putInt("id", id);
        }
        if (exploracao != null) {
            bundle.putInt("exploracaoId", exploracao.getId());
        }
        if (tipoAccao != null) {
            bundle.putInt("tipoAccaoId", tipoAccao.getId());
        }
        if (mesAno != null) {
            bundle.putString("showMonth", mesAno.getStrDate());
        }
        agendamentoFragment.setArguments(bundle);
        if (eventosFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
            fragmentTransaction.remove(eventosFragment);
            fragmentTransaction.commit();
            this.eventosFragment = null;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100);
        fragmentTransaction.replace(R.id.sideContent, agendamentoFragment);
        fragmentTransaction.commit();
    }

}
