/*
 * Shows a calendar of days as a RecyclerView list, where each day row holds a vertical stack of
 * event rows built by hand inside a LinearLayout. fetch stores the Calendario, sorts it and
 * creates a fresh ViewBinderHelper. It must run before any row binds, since getItemCount reports
 * zero until then. Each Holder.fetch walks the day's moment/event pairs and merges consecutive
 * pairs of the same event into one row. It also wires swipe actions that either forward delete and
 * edit to the Controller's listener or look up a matching plan in the local database and open
 * PlanoActivity.
 */
package com.belreza.rcampo2.activities.agenda.eventos;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.lib.agenda.Calendario;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Dia;
import com.belreza.rcampo2.lib.agenda.DiaMomentoEvento;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.criadores.Exploracao;

import java.util.List;

import org.joda.time.base.AbstractDateTime;

public class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.Holder> {
    private Context context;
    private LayoutInflater layoutInflater;
    private Controller controller;
    /**
     * Null until fetch runs; getItemCount treats null as an empty list, so no row is bound before
     * then.
     */
    private Calendario calendario;
    /**
     * Tracks the open and locked state of every swipe row by identifier string; a new instance is
     * made on each fetch, which discards that state.
     */
    private ViewBinderHelper viewBinderHelper;

    public EventosAdapter(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the data and redraws all rows; setOpenOnlyOne makes opening one swipe row close any
     * other that is open.
     */
    public void fetch(Calendario calendario) {
        this.calendario = calendario;
        // Sorted before notifying, so the positions onBindViewHolder passes to getPosition follow
        // the order set by sortDescendent.
        calendario.sortDescendent();

        viewBinderHelper = new ViewBinderHelper();
        viewBinderHelper.setOpenOnlyOne(true);

        notifyDataSetChanged();
    }

    // Escapa aspas para uso dentro de um literal SQL
    private static String sqlValue(String value) {
        // A null value yields the bare text null; otherwise each single quote is doubled, so a'b
        // becomes a''b, and the callers wrap the result in quotes.
        return value == null ? "null" : value.replace("'", "''");
    }


    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every adapter item is a whole day; its events are added to the listagem layout in
        // Holder.fetch rather than being separate adapter items.
        return new Holder(layoutInflater.inflate(R.layout.agenda_eventos_row_dia, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        // Binding only happens while getItemCount is positive, that is after fetch, so both
        // calendario and viewBinderHelper are set here.
        holder.fetch(calendario.getPosition(i));
    }

    @Override
    public int getItemCount() {
        return calendario != null ? calendario.size() : 0;
    }

    public class Holder extends RecyclerView.ViewHolder {
        private TextView textViewData;
        private LinearLayout listViewEventos;
        private Dia dia;

        public Holder(View itemView) {
            super(itemView);

            textViewData = itemView.findViewById(R.id.data);
            listViewEventos = itemView.findViewById(R.id.listagem);
        }

        /**
         * Fills the day header and rebuilds the event stack from scratch for the given day.
         */
        public void fetch(Dia dia) {
            this.dia = dia;

            AbstractDateTime dateTime = dia.getDateTime();

            // Joda patterns supply the day number, full month name, year and full weekday name to
            // the formatted string resource.
            textViewData.setText(context.getString(R.string.dia_de_mes_de_ano_semana,
                    dateTime.toString("d"),
                    dateTime.toString("MMMM"),
                    dateTime.toString("yyyy"),
                    dateTime.toString("EEEE")));

            // Holders are recycled across days, so rows from the previously bound day must be
            // cleared before new ones are added.
            listViewEventos.removeAllViews();

            List<DiaMomentoEvento> momentoEventoList = this.dia.getOrdemMomentos();

            if (momentoEventoList.size() > 0) {
                DiaMomentoEvento diaMomentoEvento;
                Evento lastEvento = null;
                Momento momento;
                View view;
                // Holds the start text of the last inflated row so that later pairs of the same
                // event can append to it.
                TextView textViewInicio = null;
                for (int index = 0; index < momentoEventoList.size(); index++) {
                    diaMomentoEvento = momentoEventoList.get(index);
                    final Evento evento = diaMomentoEvento.evento;
                    momento = diaMomentoEvento.momento;

                    // Combines the moment and event ids so ViewBinderHelper can keep a separate
                    // swipe state for each pair when the row is rebuilt.
                    final String identifier = "swipeRow" + momento.getId() + "-" + evento.getId();

                    // Consecutive pairs that refer to the same Evento instance (reference
                    // equality) share one row, and only the moment name is appended. Example:
                    // (M1,E1), (M2,E1), (M3,E2) give two rows, the first showing M1, a blank line
                    // and M2.
                    if (lastEvento != null && (lastEvento == evento) && textViewInicio != null) {
                        textViewInicio.setText(textViewInicio.getText().toString() + "\n\n" + momento.getNome(context));

                        lastEvento = evento;
                        continue;
                    }

                    view = layoutInflater.inflate(R.layout.agenda_eventos_row, listViewEventos, false);

                    SwipeRevealLayout swipeRevealLayout = view.findViewById(R.id.swipeRow);
                    LinearLayout actionsLayout = view.findViewById(R.id.actions);

                    TextView deleteAction = view.findViewById(R.id.cancelar);
                    TextView updateAction = view.findViewById(R.id.modificar);
                    TextView abrirPlano = view.findViewById(R.id.abrirPlano);

                    textViewInicio = view.findViewById(R.id.inicio);
                    TextView textViewFim = view.findViewById(R.id.fim);

                    View estadoCor = view.findViewById(R.id.estadoCor);
                    TextView textViewTipoAccao = view.findViewById(R.id.tipoAccao);
                    TextView textViewEstadoDescricao = view.findViewById(R.id.estadoDescricao);
                    TextView textViewAgendaDescricao = view.findViewById(R.id.agendaDescricao);
                    TextView textViewInfoPlaneado = view.findViewById(R.id.infoPlaneado);
                    TextView textViewInfoRegistado = view.findViewById(R.id.infoRegistado);
                    TextView textViewInfoMomentoAmostra = view.findViewById(R.id.infoMomentoAmostra);

                    // Binding restores the open, closed and locked state kept for this identifier
                    // and registers the layout so closeLayout and lockSwipe can reach it.
                    viewBinderHelper.bind(swipeRevealLayout, identifier);

                    abrirPlano.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stays false unless a matching plan is found and opened, so every
                            // other path ends in the toast.
                            boolean isPlanoAberto = false;

                            Exploracao exploracao = evento.getExploracao();

                            if (evento.isDefined() && evento.is(Estado.APROVADO)) {
                                User user = User.instance(context);

                                // Counts stored plans for the same producer NIF, exploration mark,
                                // event date and action type. The text values pass through
                                // sqlValue before being quoted, while the numeric type id goes in
                                // unquoted.
                                int count = user.getDatabase().singleAsInt("SELECT COUNT(*) " +
                                        "FROM planos " +
                                        "WHERE criador = '" + sqlValue(exploracao.getNif()) + "' " +
                                        "AND expl = '" + sqlValue(exploracao.getMarca()) + "' " +
                                        "AND data_acont = '" + sqlValue(evento.getDia().strData()) + "' " +
                                        "AND tipo = " + evento.getTipoAccao().getId());
                                if (count > 0) {
                                    isPlanoAberto = true;
                                    String criador = exploracao.getNif();
                                    String expl = exploracao.getMarca();
                                    int tipo = evento.getTipoAccao().getId();
                                    String data_acont = evento.getDia().strData();

                                    // The same four keys used in the query are passed as extras.
                                    // CLEAR_TOP finishes any activities above an existing
                                    // PlanoActivity on the back stack so that instance is reused.
                                    Intent intentMain = new Intent(context, PlanoActivity.class);
                                    intentMain.putExtra("criador", criador);
                                    intentMain.putExtra("expl", expl);
                                    intentMain.putExtra("tipo", tipo);
                                    intentMain.putExtra("data_acont", data_acont);
                                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intentMain);

                                    // Closing the row after launching leaves it collapsed when the
                                    // user returns.
                                    viewBinderHelper.closeLayout(identifier);
                                }
                            }

                            // Não foi possivel abrir o plano
                            if (!isPlanoAberto) {
                                Toast.makeText(context, R.string.nao_e_possivel_abrir_o_plano, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    deleteAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The row closes first, and the delete itself is left to the
                            // Controller's listener; nothing happens if no controller or listener
                            // is set.
                            viewBinderHelper.closeLayout(identifier);
                            if (controller != null) {
                                if (controller.getListener() != null) {
                                    controller.getListener().onDelete(evento);
                                }
                            }
                        }
                    });
                    updateAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewBinderHelper.closeLayout(identifier);
                            if (controller != null) {
                                if (controller.getListener() != null) {
                                    controller.getListener().onEdit(evento);
                                }
                            }
                        }
                    });

                    // Delete and edit are shown only when the event allows changes.
                    if (evento.podeModificar()) {
                        deleteAction.setVisibility(View.VISIBLE);
                        updateAction.setVisibility(View.VISIBLE);
                    } else {
                        deleteAction.setVisibility(View.GONE);
                        updateAction.setVisibility(View.GONE);
                    }

                    // Showing the plan action repeats the defined-and-approved check from the
                    // click handler and adds a planned entry. When neither the plan action nor the
                    // change actions are visible, the swipe is locked because there would be
                    // nothing to reveal.
                    if (evento.isDefined() && evento.is(Estado.APROVADO) && evento.hasPlaneado()) {
                        abrirPlano.setVisibility(View.VISIBLE);
                    } else {
                        abrirPlano.setVisibility(View.GONE);
                        if (!evento.podeModificar()) {
                            viewBinderHelper.lockSwipe(identifier);
                        }
                    }

                    textViewInicio.setText(momento.getNome(context));
                    // Only the start text carries content; the end text is hidden for every row.
                    textViewFim.setVisibility(View.GONE);

                    Estado estado = evento.getEstado();
                    estadoCor.setBackgroundColor(evento.getEstado().getCor(context));

                    // Action type id 710 takes its label from getTipoEventoDescricao2, trimmed;
                    // every other type shows the action type's own name.
                    if (evento.getTipoAccao().getId() == 710) {
                        textViewTipoAccao.setText(evento.getTipoEventoDescricao2(context).trim());
                    } else {
                        textViewTipoAccao.setText(evento.getTipoAccao().getNome());
                    }

                    String estadoNome = estado.getNome(context);
                    // The state timestamp is shown as day with short month, plus 24-hour time.
                    String data = evento.getDataHoraEstado().toString("d MMM");
                    String hora = evento.getDataHoraEstado().toString("HH:mm");

                    textViewEstadoDescricao.setText(context.getString(R.string.estado_em_data_as_hora, estadoNome, data, hora));

                    if (evento.getObservacoes().isEmpty()) {
                        textViewAgendaDescricao.setText(R.string.sem_observacoes);
                    } else {
                        textViewAgendaDescricao.setText(evento.getObservacoes());
                    }

                    // Unsynced events show only the sync notice, and synced events in PEDIDO state
                    // show the waiting notice. Only in the remaining cases do the planned and
                    // registered summaries appear.
                    if (!evento.isSincronizado()) {
                        textViewInfoPlaneado.setText(R.string.ainda_nao_foi_sincronizado);
                        textViewInfoRegistado.setText(null);
                    } else {
                        if (estado.is(Estado.PEDIDO)) {
                            textViewInfoPlaneado.setText(R.string.agenda_a_aguardar_decisao);
                            textViewInfoRegistado.setText(null);
                        } else {
                            textViewInfoPlaneado.setText(evento.getDescricaoPlaneados(context));
                            textViewInfoRegistado.setText(evento.getDescricaoRegistos(context));
                        }
                    }


                    // The sample moment line appears only for events with a planned entry.
                    if (evento.hasPlaneado()) {
                        textViewInfoMomentoAmostra.setText(evento.strMomentoAmostra(context));
                        textViewInfoMomentoAmostra.setVisibility(View.VISIBLE);
                    } else {
                        textViewInfoMomentoAmostra.setVisibility(View.GONE);
                    }

                    listViewEventos.addView(view);

                    // Recorded after each new row so the next iteration can detect a repeat of
                    // this event.
                    lastEvento = evento;
                }
            }
        }
    }
}
