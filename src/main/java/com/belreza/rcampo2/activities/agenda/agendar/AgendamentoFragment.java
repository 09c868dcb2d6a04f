/*
 * Runs the screen for creating or editing one appointment: a single Agendamento is shared by five
 * sub-views, the notes field and the save and cancel buttons. State is restored before the
 * sub-views are built, because their constructors read the appointment. The listener registered
 * afterwards turns each appointment change into refreshes of the calendar, the info panel and the
 * moments list. Saving runs validation, then an optional interval warning, then a confirmation,
 * and then gravar. The result of gravar picks the message, and the final OK closes the fragment
 * and notifies the controller's listener. The host's changeView and adicionar menu items are
 * hidden while the fragment lives and shown again in onDestroy.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda2.Agendamento;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;

import java.util.TimeZone;

import org.joda.time.DateTime;

public class AgendamentoFragment extends Fragment {
    /**
     * The one model instance for this screen: every sub-view and every listener callback reads and
     * writes this same object.
     */
    private final Agendamento agendamento = new Agendamento();
    private ViewExploracao viewExploracao;
    private ViewTipoAccao viewTipoAccao;
    private ViewCalendario viewCalendario;
    private ViewMomentos viewMomentos;
    private ViewInformacao viewInformacao;
    private User user;
    private MenuItem menuItemViewMode;
    private MenuItem menuItemAdicionar;
    private Button buttonGravar;
    private EditText editTextObservacoes;

    public AgendamentoFragment() {}

    /**
     * Must be called before onViewCreated, because restoring an existing appointment looks the
     * event up through the controller's eventos.
     */
    public void set(Controller controller) {
        agendamento.setController(controller);
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // forces UTC as the default timezone
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.agenda_agendamento, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in restoreInstanceState; the month on display
        // is stored as its toString form and parsed again by setShowMonth(String).
        outState.putInt("id", agendamento.getId());
        outState.putInt("exploracaoId", agendamento.getExploracao().getId());
        outState.putInt("tipoAccaoId", agendamento.getTipoAccao().getId());
        outState.putString("dataAcontecimento", agendamento.getDia().strData());
        outState.putInt("tipoEvento", agendamento.getTipoEvento());
        outState.putInt("momento", agendamento.getMomento().getId());
        outState.putString("showMonth", agendamento.getShowMonth().toString());
    }

    /**
     * Falls back to the fragment arguments when there is no saved state, so a caller can open the
     * screen by passing these same keys.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null)
            savedInstanceState = getArguments();
        if(savedInstanceState != null) {
            // A missing "id" reads as 0 from the Bundle, so it takes the new-appointment branch.
            int id = savedInstanceState.getInt("id");
            // A positive id means an existing event: all fields are loaded from it through edit.
            // Otherwise each field is set on its own, and any key that is absent arrives as 0 or
            // null.
            if(id > 0) {
                Evento evento = agendamento.getController().eventos.getId(id);
                agendamento.edit(evento);
            } else {
                agendamento.setId(0);
                agendamento.setExploracao(savedInstanceState.getInt("exploracaoId"));
                agendamento.setTipoAccao(savedInstanceState.getInt("tipoAccaoId"));
                agendamento.setTipoEvento(savedInstanceState.getInt("tipoEvento"));
                agendamento.setDia(savedInstanceState.getString("dataAcontecimento"));
                agendamento.setMomento(savedInstanceState.getInt("momento"));
            }
            agendamento.setShowMonth(savedInstanceState.getString("showMonth"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        Keyboard.hide(getActivity());
        // This must run before the views below are built, since ViewCalendario's constructor uses
        // the restored month and day.
        restoreInstanceState(savedInstanceState);
        user = User.instance(getContext());
        viewExploracao = new ViewExploracao(view, agendamento);
        viewTipoAccao = new ViewTipoAccao(view, agendamento);
        viewCalendario = new ViewCalendario(view, agendamento);
        viewMomentos = new ViewMomentos(view, agendamento);
        viewInformacao = new ViewInformacao(view, agendamento);
        editTextObservacoes = view.findViewById(R.id.observacoes);
        editTextObservacoes.setText(agendamento.getObservacoes());
        buttonGravar = view.findViewById(R.id.gravar);
        buttonGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notes are copied into the model before validation, so validar and the later
                // summary text see what is on screen.
                agendamento.setObservacoes(editTextObservacoes.getText().toString());
                // A non-empty error message stops the save and shows only an OK dialog; a null or
                // empty message lets it go on to the interval check.
                String erro = agendamento.validar(getContext());
                if(erro != null && !erro.isEmpty()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.erro);
                    alertDialogBuilder.setMessage(erro);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    // A non-empty warning asks the user first; choosing gravar leads to the same
                    // confirmation that promptSubmit shows when there is no warning.
                    String deveAvisar = agendamento.deveAvisarIntervalo(getContext());
                    if(deveAvisar != null && !deveAvisar.isEmpty()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                        alertDialogBuilder.setTitle(R.string.atencao);
                        alertDialogBuilder.setMessage(deveAvisar);
                        alertDialogBuilder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                promptSubmit();
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogBuilder.show();
                    } else {
                        promptSubmit();
                    }
                }
            }
        });

        View button = view.findViewById(R.id.cancelar);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen without saving, with the same slide animations used after a
                // successful save.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100)
                        .remove(AgendamentoFragment.this)
                        .commit();
            }
        });

        // Registered only after all sub-views exist, because every callback uses viewCalendario,
        // viewInformacao or viewMomentos.
        agendamento.setListener(new Agendamento.Listener() {
            @Override
            public void onExploracaoChange(Agendamento agendamento) {
                // load resets the event type to id 0, the date range and the decorators, so the
                // date is read back only after it runs and is then stored in the model.
                viewCalendario.load();
                DateTime data = viewCalendario.selected();
                viewInformacao.load(data);
                viewMomentos.load(data);
                agendamento.setDia(data);

                // Errors are shown only once both farm and action are defined. Each error ends
                // with a newline, so ["A","B"] becomes "A\nB\n".
                if(agendamento.getExploracao().isDefined() && agendamento.getTipoAccao().isDefined() && agendamento.getCalendario().getErros().size() > 0) {
                    String msg = "";
                    for(String str : agendamento.getCalendario().getErros())
                        msg += str + "\n";

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.erro);
                    alertDialogBuilder.setMessage(msg);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }

            @Override
            public void onTipoAccaoChange(Agendamento agendamento) {
                // A change of action type needs the same full reload as a change of farm.
                onExploracaoChange(agendamento);
            }

            @Override
            public void onDiaChange(Agendamento agendamento) {
                DateTime data = viewCalendario.selected();
                // Unlike the full reload, the info panel is only refreshed for the new date, not
                // reloaded.
                viewInformacao.refresh(data);
                viewMomentos.load(data);
            }

            @Override
            public void onTipoEventoChange(Agendamento agendamento) {
                // The earliest allowed date depends on the event type, and the extra-period
                // shading is switched on or off to match.
                viewCalendario.loadDataMinimaMaxima(agendamento.getTipoEvento());
                viewCalendario.refreshDecorators();
            }

            @Override
            public void onMomentoChange(Agendamento agendamento) {
                ViewMomento viewMomento = agendamento.getMomento().viewMomento();
                viewMomentos.select(viewMomento);
            }
        });

        // Only an edited appointment, or one for which hasMesAno holds, takes its day from the
        // calendar's current selection and loads the panels for it right away.
        if(agendamento.hasId() || agendamento.hasMesAno()) {
            final DateTime data = viewCalendario.selected();
            agendamento.setDia(data);
            viewInformacao.load(data);
            viewMomentos.load(data);
        }
        // Cleared after ViewCalendario has used it in its constructor.
        agendamento.setShowMonth(null);
    }

    private void promptSubmit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.confirme);
        // The confirmation shows the appointment summary from text(context, false) under the
        // question.
        alertDialogBuilder.setMessage(getContext().getString(R.string.tem_certeza_que_pretende_gravar) + "\n\n" + agendamento.text(getContext(), false));
        alertDialogBuilder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The count returned by gravar picks the outcome: 0 or less shows a generic error,
                // 1 shows the short success text, and 2 or more (for example 3) adds the line
                // about future appointments being removed.
                int deletados = agendamento.gravar();
                if(deletados <= 0) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.erro);
                    alertDialogBuilder.setMessage(R.string.ocorreu_um_erro);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    // Not cancelable, so the only way out is OK, which both closes the screen and
                    // notifies the listener.
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(R.string.gravado);
                    alertDialog.setMessage(deletados > 1 ?
                            getString(R.string.o_agendamento_foi_gravado) + "\n" + getString(R.string.agendamentos_futuros_foram_eliminados) + "\n\n" +
                            getString(R.string.pode_criar_mais_agendamentos_ou_sincronizar)
                            :
                            getString(R.string.o_agendamento_foi_gravado2) + "\n\n" +
                            getString(R.string.pode_criar_mais_agendamentos_ou_sincronizar)
                    );
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.move_p100_0, R.anim.move_0_p100)
                                    .remove(AgendamentoFragment.this)
                                    .commit();
                            Controller controller = agendamento.getController();
                            // Notifying the controller is optional; nothing is called when no
                            // listener is set.
                            if(controller.getListener() != null)
                                controller.getListener().onSave(agendamento);

                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // These items belong to the host's menu and are looked up before this fragment's own menu
        // is inflated; onDestroy shows them again.
        menuItemViewMode = menu.findItem(R.id.changeView);
        menuItemViewMode.setVisible(false);
        menuItemAdicionar = menu.findItem(R.id.adicionar);
        menuItemAdicionar.setVisible(false);
        inflater.inflate(R.menu.agenda_agendamento, menu);

        MenuItem item = menu.findItem(R.id.gravar);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The toolbar save action reuses the button's click handler, so both go through
                // the same validation and dialogs.
                if(buttonGravar != null)
                    buttonGravar.performClick();
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * It restores the host menu items hidden by onCreateOptionsMenu, if that has run.
     */
    @Override
    public void onDestroy() {
        if(menuItemViewMode != null) menuItemViewMode.setVisible(true);
        if(menuItemAdicionar != null) menuItemAdicionar.setVisible(true);
        super.onDestroy();
    }

}
