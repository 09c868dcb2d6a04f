/*
 * Shows a searchable list of plans with a to-do/all filter and a calendar day filter, and lets the
 * user open, reschedule, close, delete or start follow-up forms for each plan. The first load, and
 * any load after a child screen returns RESULT_OK, refetches the shared Planos collection in the
 * background behind a progress dialog. Later changes to the search text, filter or day only rerun
 * pesquisar on that collection. Both paths end in fetch, which fills the adapter, shows or hides
 * the empty message and scrolls to the selected or current day. Adapter actions persist their
 * change first, then update the same Planos instance with remover/add and refresh the calendar
 * decorators and the adapter row. Calendar visibility and week/month mode are kept in the user's
 * SessionManager.
 */
package com.belreza.rcampo2.activities.planos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.agenda.Agenda;
import com.belreza.rcampo2.activities.contrasteSalas.ContrasteSalas;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.planos.Plano;
import com.belreza.rcampo2.lib.planos.Planos;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

public class PlanosActivity extends AppCompatActivity
{
    /**
     * Used only by the options menu queries that decide which menu items are shown.
     */
    private Database                 database;
    private User                     user;

    /**
     * Lock taken by both background tasks' onPostExecute around fetch.
     */
    private Object objectLoading = new Object();

    /**
     * Single collection shared by the calendar decorators, both background searches and every
     * adapter action, so edits made here show up in the decorators after invalidateDecorators.
     */
    private Planos planos;
    private TextBox tbPesquisa;
    private TextView                 tvSubtitulo;
    private TextView                 tvTotalResultados;
    private TextView                 tvInformacao;
    private RecyclerView             rvResultados;
    private LinearLayoutManager      linearLayoutManager;
    private PlanosActivityAdapter planosActivityAdapter;
    private MaterialCalendarView materialCalendarView;
    /**
     * Last day picked on the calendar; a second tap on the same day clears the selection and the
     * date filter.
     */
    private DateTimeLocal dataAnterior;
    private MenuSideBar  menuSideBar;

    /**
     * Holds only the filter-driven search so a newer one can cancel it; the full reload task in
     * load() is not stored here.
     */
    private AsyncTask      asyncTaskPesquisa;
    private PlanosManager planosManager;

    private String  titulo;
    /**
     * Current filter values; background tasks read these fields when they run, and onHighlight
     * uses pesquisa to mark matches.
     */
    private String  pesquisa;
    private boolean mostrarTodos;
    private DateTimeLocal filtrarData;
    private MenuItem menuItemToggleCalendario;
    /**
     * Mirrors the "planos_mostrar_calendario" session value that toggleCalendario writes on every
     * call.
     */
    private boolean mostrarCalendario;
    private ProgressDialog progressDialogLoading;

    // State {{{
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // Only the search text and the to-do/all flag survive recreation; filtrarData and the
        // calendar selection are not saved, so a recreated screen starts with no day filter.
        outState.putString("pesquisa", pesquisa);
        outState.putBoolean("filtro", mostrarTodos);
        super.onSaveInstanceState(outState);
    }

    public void restoreInstanceState(Bundle savedInstanceState)
    {
        // On a first launch the intent extras are read with the same keys, so a caller can prefill
        // "pesquisa" and "filtro".
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if 	(bundle != null)
        {
            pesquisa = bundle.getString("pesquisa");
            // A missing key gives false, the same value as an explicit false.
            mostrarTodos = bundle.getBoolean("filtro", false);
        }
    }
    // }}}

    // Inicializar {{{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it applies to the views created afterwards.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        // Runs before the text box is filled so tbPesquisa shows the restored search text.
        restoreInstanceState(savedInstanceState);

        user = User.instance(this);

        database = user.getDatabase();
        planos   = new Planos(user);
        planosManager = new PlanosManager(this);

        // Changes the JVM default time zone for the whole process, before any of the date handling
        // below runs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        setContentView(R.layout.planos);

        // With no stored preference the calendar is shown unless the user's project is "apcrf".
        mostrarCalendario = user.getSessionManager().getBoolean("planos_mostrar_calendario", !user.isProject("apcrf"));

        tvSubtitulo = findViewById(R.id.subtitulo);
        tvTotalResultados = findViewById(R.id.total_resultados);

        tbPesquisa = findViewById(R.id.pesquisa);
        tbPesquisa.setText(pesquisa);
        // The listener is attached after setText, so the restored text is already in the box when
        // change callbacks start.
        tbPesquisa.setListener(new TextBox.Listener()
        {
            @Override public void onFocus(TextBox textBox, boolean isFocus)
            {
            }

            @Override public boolean onTouch(TextBox textBox, MotionEvent event)
            {
                return false;
            }

            @Override public void onTextChange(String text)
            {
                // Each edit starts a new search with the current filters; load cancels a search
                // that is still running.
                load(mostrarTodos, filtrarData, text);
            }
        });

        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);

        // Entry 2 of the side bar supplies the title used by the action bar, the progress dialog
        // and the empty-list message.
        titulo = menuSideBar.getTitle(2);
        UIUtil.setActionBarTitle(this, titulo);

        materialCalendarView = findViewById(R.id.calendario);
        materialCalendarView.setOnTitleClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                SessionManager sessionManager = user.getSessionManager();
                // The switch is based on the stored mode, which setCalendarMode always writes, so
                // it matches what is on screen; WEEKS becomes MONTHS and anything else becomes
                // WEEKS.
                int viewDefault = sessionManager.getInt("planos_calendario_view", CalendarMode.WEEKS.ordinal());
                int newView = viewDefault == CalendarMode.WEEKS.ordinal() ? CalendarMode.MONTHS.ordinal() : CalendarMode.WEEKS.ordinal();

                setCalendarMode(newView);
            }
        });

        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay day, boolean selected)
            {
                DateTimeLocal date = DateTimeLocal.instance(day);
                // Example: tapping the 5th sets the filter to the 5th; tapping the 5th again
                // clears the selection and passes a null date, so plans of any day are listed.
                boolean cancelar = dataAnterior != null && dataAnterior.compareDate(date) == 0;
                if  (cancelar)
                {
                    widget.clearSelection();
                    dataAnterior = null;
                    date = null;

                    Toast.makeText(PlanosActivity.this, R.string.a_mostrar_de_qualquer_dia, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    dataAnterior = date;
                    Toast.makeText(PlanosActivity.this, getString(R.string.a_filtrar_por, dataAnterior.str().date()), Toast.LENGTH_SHORT).show();
                }

                // The current search text is kept; only the day filter changes.
                load(mostrarTodos, date, pesquisa);
            }
        });

        // Both decorators receive the shared planos, so they redraw from its current contents when
        // invalidateDecorators is called.
        materialCalendarView.addDecorator(new PlanosCalendarioDecoratorPorFazer(this, planos));
        materialCalendarView.addDecorator(new PlanosCalendarioDecoratorConcluidos(this, planos));

        // Restores the stored week/month mode; setCalendarMode normalises it and writes it back.
        setCalendarMode(user.getSessionManager().getInt("planos_calendario_view", CalendarMode.WEEKS.ordinal()));
        // menuItemToggleCalendario is still null here, so this call only stores the flag; the
        // view's visibility is applied when the options menu is built.
        toggleCalendario(mostrarCalendario);

        DateTimeBase dataAtual = DateTimeLocal.instance();
        // The current day is taken before dataAtual is moved back a month below, because the same
        // object then supplies the minimum date.
        CalendarDay calendarDayAtual = dataAtual.toCalendarDay();
        materialCalendarView.setCurrentDate(calendarDayAtual);

        // mostrar calendários apenas a partir de 1 mes
        dataAtual.minusMonths(1);
        CalendarDay calendarDayMinimo = dataAtual.toCalendarDay();
        materialCalendarView.state()
            .edit()
            .setMinimumDate(calendarDayMinimo)
            .commit();

        rvResultados = findViewById(R.id.lista);
        // The list's size does not depend on its adapter's contents, which lets RecyclerView skip
        // relayout when items change.
        rvResultados.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);

        rvResultados.setLayoutManager(linearLayoutManager);
        rvResultados.setItemAnimator(new DefaultItemAnimator());

        planosActivityAdapter = new PlanosActivityAdapter(this, new PlanosActivityAdapter.Listener()
        {
            // Plan chosen by a dialog action, kept until the dialog's callback runs and set back
            // to null when that action finishes or is cancelled.
            private Plano plano;

            @Override public boolean podePedirTestePrenhez(Plano plano)
            {
                return plano.podePedirTestePrenhez();
            }

            // Opens a form of type 750 prefilled with the plan's nif, marca, event date and agenda
            // id, and finishes this screen instead of waiting for a result.
            @Override public void pedirTestePrenhez(Plano plano)
            {
                Intent i = new Intent(PlanosActivity.this, Formulario.class);
                i.putExtra("criador",    plano.getNif());
                i.putExtra("expl",       plano.getMarca());
                i.putExtra("tipo",       750);
                i.putExtra("data_acont", plano.strDataAcontecimento());
                i.putExtra("idagenda",   plano.getIdAgenda());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                finish();
            }

            @Override public void abrir(Plano plano)
            {
                int origem = plano.getOrigem();
                // Origin 1 opens the plan screen with request code 1, so a RESULT_OK there reloads
                // this list; origin 2 opens the form with the agenda id and finishes; origin 3
                // only shows a toast; any other value does nothing.
                switch 	(origem)
                {
                    case 1:
                    {
                        Intent i = new Intent(PlanosActivity.this, PlanoActivity.class);
                        i.putExtra("criador",    plano.getNif());
                        i.putExtra("expl",       plano.getMarca());
                        i.putExtra("tipo",       plano.getTipoAccao());
                        i.putExtra("data_acont", plano.strDataAcontecimento());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(i, 1);
                        break;
                    }

                    case 2:
                    {
                        Intent i = new Intent(PlanosActivity.this, Formulario.class);
                        i.putExtra("criador",    plano.getNif());
                        i.putExtra("expl",       plano.getMarca());
                        i.putExtra("tipo",       plano.getTipoAccao());
                        i.putExtra("data_acont", plano.strDataAcontecimento());
                        i.putExtra("idagenda",   plano.getIdAgenda());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        break;
                    }

                    case 3:
                    {
                        Toast.makeText(PlanosActivity.this, R.string.o_plano_ainda_nao_foi_criado, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }

            @Override public boolean podeMudarDataAcontecimento(Plano plano)
            {
                boolean resultado = false;

                int     origem    = plano.getOrigem();

                // Rescheduling is offered only for origins other than 2 and 3, when something is
                // still pending and the action type is in neither AGRUPAR nor
                // CONTRASTES_LEITEIROS. Example: origin 1, 4 pending and an ungrouped type gives
                // true; the same plan with 0 pending gives false.
                if 	(origem != 3 && origem != 2)
                {
                    int     idTipoAccao = plano.getTipoAccao();
                    int     porRegistar = plano.getTotalPorRegistar();

                    resultado 			= porRegistar > 0 &&
                        ArrayUtils.indexOf(Const.TIPOS_ACCAO.AGRUPAR, idTipoAccao) < 0 &&
                        ArrayUtils.indexOf(Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS, idTipoAccao) < 0;
                }

                return resultado;
            }

            @Override public void mudarDataAcontecimento(final Plano planoSelecionado)
            {
                plano = planoSelecionado;

                DateTimeBase hoje = DateTimeLocal.instance();

                // The picker works with 0-based months, hence month()-1 when it opens and month+1
                // when the chosen date is read; picking March gives 2, stored as 3.
                com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
                {
                    @Override public void onDateSet(DatePickerDialog view, int year, int month, int day)
                    {
                        DateTimeBase when = DateTimeLocal.instance();
                        when.setDate(year, month+1, day);

                        final String criador    = plano.getNif();
                              String expl       = plano.getMarca();
                        final int    idtipoacc  = plano.getTipoAccao();
                        final String atual      = plano.strDataAcontecimento();
                        final String novo       = when.str().date();


                        // The new date is persisted first; the in-memory list is only changed when
                        // PlanosManager reports success.
                        if (planosManager.mudarDataAcontecimento(criador, expl, idtipoacc, atual, novo))
                        {
                            int     registos    = plano.getTotalRegistos();
                            int     planeados   = plano.getTotalPlaneado();
                            int     porRegistar = plano.getTotalPorRegistar();

                            // A plan that is partly done is split. Example: 6 registered and 4
                            // pending; the entry at the old date becomes 6 of 6 and concluded, and
                            // a copy at the new date carries 0 of 4.
                            boolean apoiar =
                                    registos    > 0 &&
                                    porRegistar > 0;

                            if  (apoiar)
                            {
                                try
                                {
                                    // Each change to a plan is wrapped in remover and add on
                                    // planos, the same pattern every action in this listener uses.
                                    planos.remover(plano);

                                    plano.setTotalRegistos(registos);
                                    plano.setTotalPlaneados(registos);
                                    plano.setConcluido(true);

                                    planos.add(plano);

                                    // The concluded original stays in the list only when all plans
                                    // are shown; otherwise its row is dropped.
                                    if  (mostrarTodos)
                                    {
                                        planosActivityAdapter.update(plano);
                                    }
                                    else
                                    {
                                        planosActivityAdapter.remove(plano);
                                    }

                                    // The moved part is a clone so it is a separate object from
                                    // the concluded original; from here the plano field refers to
                                    // the clone. An exception at this point is only logged, after
                                    // the date change was already persisted.
                                    plano = (Plano) plano.clone();
                                    plano.setDataAcontecimento(when);
                                    plano.setTotalPlaneados(porRegistar);
                                    plano.setTotalRegistos(0);
                                    plano.setDataHoraUltimoRegisto(null);

                                    planos.setInformacaoDados(plano);
                                    planos.add(plano);

                                    planosActivityAdapter.add(plano); // mesmo que /mostrarTodos/
                                    materialCalendarView.invalidateDecorators();

                                }
                                catch (Exception ex)
                                {
                                    Logger.me(getClass(), "mudarDataAcontecimento", ex);
                                }
                            }
                            else
                            {
                                // No split: the whole plan moves to the new date and its row is
                                // updated in place.
                                planos.remover(plano);
                                plano.setDataAcontecimento(when);
                                planos.setInformacaoDados(plano);
                                planos.add(plano);

                                materialCalendarView.invalidateDecorators();
                                planosActivityAdapter.update(plano);
                            }
                        }
                        else
                        {
                            Toast.makeText(PlanosActivity.this, R.string.nao_foi_possivel_mudar_a_data, Toast.LENGTH_SHORT).show();
                        }

                        // Cleared whether or not the change succeeded.
                        plano = null;
                        view.dismiss();
                    }
                }, hoje.year(), hoje.month()-1, hoje.day());

                datePickerDialog.setTitle(getResources().getString(R.string.mudar_data));
                // Dates before today cannot be picked.
                datePickerDialog.setMinDate(hoje.toCalendar());
                // Cancelling drops the selection without any change.
                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        plano = null;
                        dialog.dismiss();
                    }
                });

                datePickerDialog.setOkText(R.string.mudar);
                datePickerDialog.setCancelText(R.string.cancelar);
                datePickerDialog.showNow(getSupportFragmentManager(), "DatePickerDialog");
            }

            @Override public boolean podeFecharContraste(Plano plano)
            {
                boolean resultado = false;

                int idOrigem    = plano.getOrigem();
                int idTipoAccao = plano.getTipoAccao();

                // Closing is offered only for action type 710 with origin 1, and only when nothing
                // is planned in the herd or the plan is partly done. Example: 3 done and 2 pending
                // gives true; 0 done, 5 pending and 5 planned in the herd gives false.
                if  (idTipoAccao == 710 && idOrigem == 1)
                {
                    int nPorContrastar = plano.getTotalPorRegistar();
                    int nContrastados  = plano.getTotalRegistos();

                    if  (plano.getTotalPlaneadosNoEfetivo() == 0 || (nContrastados > 0 && nPorContrastar > 0))
                    {
                        resultado = true;
                    }
                }

                return resultado;
            }

            @Override public void fecharContraste(Plano planoSelecionado)
            {
                plano = planoSelecionado;

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlanosActivity.this);
                // Not cancelable, so only the two buttons can close it.
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.fechar_contraste_titulo);
                alertDialog.setMessage(R.string.fechar_contraste_mensagem);
                alertDialog.setPositiveButton(R.string.fechar_contraste_sim, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        String nif        = plano.getNif();
                        String marca      = plano.getMarca();
                        int    idTipoAccao= plano.getTipoAccao();
                        String atual      = plano.strDataAcontecimento();

                        // Returns how many occurrences were recorded for the plan; 0 means there
                        // were no animals to mark.
                        int total = Sala.colocarOcorrenciaNaoContrastar(PlanosActivity.this, nif, marca, idTipoAccao, atual);
                        if  (total > 0)
                        {
                            planos.remover(plano);
                            planos.setInformacaoDados(plano);
                            planos.add(plano);

                            materialCalendarView.invalidateDecorators();

                            // The row is removed only when the list shows to-do plans and the plan
                            // is now concluded; otherwise it is redrawn in place.
                            if  (!mostrarTodos && plano.isConcluido())
                            {
                                planosActivityAdapter.remove(plano);
                            }
                            else
                            {
                                planosActivityAdapter.update(plano);
                            }

                            Toast.makeText(PlanosActivity.this, getString(R.string.foram_registadas_total_ocorrencias_nao_contrastar, total), Toast.LENGTH_SHORT).show();

                            plano = null;
                        }
                        else
                        {
                            Toast.makeText(PlanosActivity.this, R.string.nao_existem_animais_para_nao_contrastar, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        plano = null;
                    }
                });
                alertDialog.show();
            }

            @Override public void verEfetivo(Plano plano)
            {
                String nif   = plano.getNif();
                String marca = plano.getMarca();

                // Unlike the form actions, this screen stays open underneath.
                Intent efetivoIntent = new Intent(PlanosActivity.this, Efetivo.class);
                efetivoIntent.putExtra("criador", nif);
                efetivoIntent.putExtra("expl", marca);
                efetivoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(efetivoIntent);
            }

            @Override public boolean podeEliminar(Plano plano)
            {
                TipoAccaoPermissoes tap = plano.getTipoAccaoPermissoes();

                // Deletion needs an origin other than 2 and 3, must not be a type 710 plan that is
                // partly done, and needs the "pode_eliminar" permission when the plan has
                // permissions; a null permission set allows it.
                boolean resultado = plano.getOrigem() != 3 &&
                                    plano.getOrigem() != 2 &&
                                    !(plano.getTipoAccao() == 710 && plano.getTotalRegistos() > 0 && plano.getTotalPorRegistar() > 0) &&
                                    (tap == null || tap.get("pode_eliminar").permite());

                return resultado;
            }

            @Override public void eliminar(Plano planoSelecionado)
            {
                plano = planoSelecionado;
                // Two messages are shown on separate lines.
                String mensagem = getString(R.string.plano_delete_mensagem2) + "\n" + getString(R.string.esta_accao_nao_ira_eliminar_registos);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlanosActivity.this);
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.plano_delete);
                alertDialog.setMessage(mensagem);
                alertDialog.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        String nif        = plano.getNif();
                        String marca      = plano.getMarca();
                        int    idTipoAccao= plano.getTipoAccao();
                        String atual      = plano.strDataAcontecimento();

                        // Deleted through PlanosManager first; the list, the calendar and the
                        // adapter change only if that succeeds.
                        if  (planosManager.eliminarPlano(nif, marca, idTipoAccao, atual))
                        {
                            planos.remover(plano);
                            materialCalendarView.invalidateDecorators();
                            planosActivityAdapter.remove(plano);
                            Toast.makeText(PlanosActivity.this, R.string.plano_eliminado, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(PlanosActivity.this, R.string.nao_foi_possivel_eliminar, Toast.LENGTH_SHORT).show();
                        }

                        plano = null;
                    }
                });
                alertDialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        plano = null;
                        dialog.dismiss();
                    }
                });

                alertDialog.show();
            }

            @Override
            public void onHighlight(Plano plano, TextView... views)
            {
                // Matches are highlighted only when there are views and a non-empty search.
                if  (views != null && views.length > 0)
                {
                    if (pesquisa != null && !pesquisa.isEmpty())
                    {
                        UIUtil.highlight(pesquisa, views);
                    }
                }
            }
        });

        rvResultados.setAdapter(planosActivityAdapter);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // A custom drawable replaces the default vertical divider between rows.
        divider.setDrawable(getResources().getDrawable(R.drawable.divider));
        rvResultados.addItemDecoration(divider);

        tvInformacao = findViewById(R.id.informacao);
        // Text shown in place of the list when fetch receives no plans, using the lower-cased
        // screen title.
        tvInformacao.setText(getString(R.string.nao_existem_titulo_para_mostrar, titulo.toLowerCase()));

        // First full load, after every view the task and fetch use has been set up.
        load();
    }

    /**
     * Full reload behind a non-cancelable progress dialog. The background task is started from
     * onShow, so the dialog is already on screen when the work begins. It refetches planos,
     * searches with the current filters, then sets the subtitle to the total of all plans, redraws
     * the decorators, shows the results and dismisses the dialog.
     */
    private void load()
    {
        progressDialogLoading = new ProgressDialog(this);
        progressDialogLoading.setCancelable(false);
        progressDialogLoading.setIndeterminate(true);
        progressDialogLoading.setTitle(titulo);
        progressDialogLoading.setMessage(getString(R.string.a_carregar_informacao));

        progressDialogLoading.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                new AsyncTask()
                {
                    private Planos resultados;

                    @Override
                    protected Object doInBackground(final Object[] objects)
                    {
                        // Refetches before searching, so the subtitle counts every plan while
                        // fetch shows only the filtered ones.
                        planos.fetch();
                        resultados = planos.pesquisar(mostrarTodos, filtrarData, pesquisa);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o)
                    {
                        synchronized (objectLoading)
                        {
                            tvSubtitulo.setText(getString(R.string.total_existentes, planos.size()));
                            materialCalendarView.invalidateDecorators();

                            fetch(resultados);
                            UIUtil.dismiss(progressDialogLoading);
                        }
                    }
                }.execute();
            }
        });

        progressDialogLoading.show();
    }

    /**
     * Any value other than the WEEKS ordinal becomes MONTHS, so an unknown stored value such as 5
     * is shown, and saved back, as MONTHS.
     */
    private void setCalendarMode(int value)
    {
        if  (value != CalendarMode.WEEKS.ordinal())
        {
            value = CalendarMode.MONTHS.ordinal();
        }

        CalendarMode mode = CalendarMode.values()[value];
        user.getSessionManager().put("planos_calendario_view", value);

        materialCalendarView.state()
            .edit()
            .setCalendarDisplayMode(mode)
            .commit();

        // In MONTHS mode the height is 0, which in ConstraintLayout means the view takes its size
        // from its constraints; in WEEKS mode it wraps its content.
        ViewGroup.LayoutParams layoutParams = mode == CalendarMode.MONTHS ?
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0) :
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        materialCalendarView.setLayoutParams(layoutParams);
    }
    // }}}

     // Dados {{{
    private void load(boolean mostrarTodos, DateTimeLocal filtrarData, String pesquisa)
    {
        this.mostrarTodos = mostrarTodos;
        this.filtrarData  = filtrarData;
        this.pesquisa     = pesquisa;

        if  (asyncTaskPesquisa != null && asyncTaskPesquisa.getStatus() == AsyncTask.Status.RUNNING)
        {
            asyncTaskPesquisa.cancel(true);
        }

        asyncTaskPesquisa = new AsyncTask()
        {
            Planos resultados;

            @Override protected Object doInBackground(Object[] objects)
            {
                resultados = planos.pesquisar(PlanosActivity.this.mostrarTodos, PlanosActivity.this.filtrarData, PlanosActivity.this.pesquisa);
                return null;
            }

            @Override protected void onPostExecute(Object o)
            {
                synchronized (objectLoading)
                {
                    fetch(resultados);
                }
            }
        };

        asyncTaskPesquisa.execute();
    }

    /**
     * Scrolls to the selected calendar day, or to today when nothing is selected; a negative
     * position from getPosicao leaves the scroll where it is. Null or empty results hide the list
     * and show the information text with a total of 0.
     */
    public void fetch(Planos planos)
    {
        if  (planos != null && planos.size() > 0)
        {
            DateTimeLocal hoje = DateTimeLocal.instance(materialCalendarView.getSelectedDate());
            if (!hoje.hasDateTime())
            {
                hoje = DateTimeLocal.instance();
            }

            int posicao = planos.getPosicao(hoje);
            tvTotalResultados.setText(getString(R.string.total_resultados, planos.size()));
            planosActivityAdapter.fetch(planos);

            rvResultados.setVisibility(View.VISIBLE);
            tvInformacao.setVisibility(View.GONE);

            if 	(posicao >= 0)
            {
                linearLayoutManager.scrollToPositionWithOffset(posicao, 0);
            }
        }
        else
        {
            tvTotalResultados.setText(getString(R.string.total_resultados, 0));
            rvResultados.setVisibility(View.GONE);
            tvInformacao.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // Called on every resume, not only on the first start.
        ControlTime.with(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by both the plan screen and the rooms screen, so a RESULT_OK from
        // either reloads everything.
        if 	(requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            load();
        }
    }
    // }}}

    // Options Menu {{{
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.planos, menu);

        // The rooms item is shown only for users with privileges whose parametros table has a row
        // with _id 710.
        boolean projectoFISEThospitais = user.comPrivilegios() && database.singleAsBoolean("SELECT COUNT(*) FROM parametros WHERE _id = 710");
        if  (projectoFISEThospitais)
        {
            MenuItem menuItemHospitais = menu.findItem(R.id.salas);
            menuItemHospitais.setVisible(true);
            menuItemHospitais.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    Intent i = new Intent(PlanosActivity.this, ContrasteSalas.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivityForResult(i, 1);
                    return false;
                }
            });
        }

        final MenuItem menuItemVerPlanosPorFazer = menu.findItem(R.id.filtrar_planos_por_fazer);
        menuItemVerPlanosPorFazer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override public boolean onMenuItemClick(MenuItem item)
            {
                // The item's title names the other option, so after switching to all plans it
                // offers the to-do view.
                mostrarTodos = !mostrarTodos;

                if  (mostrarTodos)
                {
                    menuItemVerPlanosPorFazer.setTitle(R.string.ver_por_fazer);
                    menuItemVerPlanosPorFazer.setTitleCondensed(getResources().getString(R.string.por_fazer));

                    Toast.makeText(PlanosActivity.this, R.string.a_mostrar_todos, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    menuItemVerPlanosPorFazer.setTitle(R.string.ver_todos);
                    menuItemVerPlanosPorFazer.setTitleCondensed(getResources().getString(R.string.todos));

                    Toast.makeText(PlanosActivity.this, R.string.a_filtrar_por_fazer, Toast.LENGTH_SHORT).show();
                }

                // Keeps the current day filter and search text.
                load(mostrarTodos, PlanosActivity.this.filtrarData, pesquisa);
                return false;
            }
        });

        final MenuItem menuItemAgenda = menu.findItem(R.id.agenda);
        // The agenda item is shown only when some permitir = 1 row for permite_agendar exists.
        if  (database.singleAsInt("SELECT COUNT(*) AS total FROM parametros_permissoes WHERE ref = 'permite_agendar' AND permitir = 1") > 0)
        {
            menuItemAgenda.setVisible(true);
            menuItemAgenda.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override public boolean onMenuItemClick(MenuItem item)
                {
                    Intent i = new Intent(PlanosActivity.this, Agenda.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(i);
                    return false;
                }
            });
        }
        else
        {
            menuItemAgenda.setVisible(false);
        }

        menuItemToggleCalendario = menu.findItem(R.id.toggle_calendario);
        menuItemToggleCalendario.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override public boolean onMenuItemClick(MenuItem item)
            {
                // Hiding the calendar also clears its selection and the day filter and reruns the
                // search; showing it leaves the filter as it was.
                toggleCalendario(!mostrarCalendario);
                if  (!mostrarCalendario)
                {
                    materialCalendarView.clearSelection();
                    dataAnterior = null;

                    load(mostrarTodos, null, pesquisa);
                }

                return false;
            }
        });

        // ordem para mostrar o calendário apenas no fim, depois de colocado o setOnMenuItemClickListener
        toggleCalendario(mostrarCalendario);

        return true;
    }

    /**
     * Always stores the flag; the menu title and the calendar view change only once the menu item
     * exists. Showing the calendar also moves it to today.
     */
    private void toggleCalendario(boolean value)
    {
        mostrarCalendario = value;
        user.getSessionManager().put("planos_mostrar_calendario", value);

        if 	(menuItemToggleCalendario != null)
        {
            menuItemToggleCalendario.setVisible(true);
            if  (mostrarCalendario)
            {
                menuItemToggleCalendario.setTitle(R.string.esconder_calendario);

                materialCalendarView.setCurrentDate(CalendarDay.today());
                materialCalendarView.setVisibility(View.VISIBLE);
            }
            else
            {
                menuItemToggleCalendario.setTitle(R.string.mostrar_calendario);
                materialCalendarView.setVisibility(View.GONE);
            }
        }
    }
    // }}}

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer; otherwise it goes to the side bar's index screen instead of
        // the default back action.
        if  (menuSideBar.isDrawerOpen())
        {
            menuSideBar.closeDrawer();
        }
        else
        {
            MenuSideBar.GoToIndex(this);
        }
    }

}
