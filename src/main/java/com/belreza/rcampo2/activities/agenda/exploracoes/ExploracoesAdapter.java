/*
 * Lists agenda explorations in a RecyclerView, one swipeable row per exploration, showing the
 * event returned by getEventoExibido with its state colour, date and descriptions. The adapter's
 * fetch must run before rows are bound: it supplies the list, the search criteria and the
 * ViewBinderHelper that every Holder uses. Each Holder sets its click listeners once in its
 * constructor, and Holder.fetch stores the exploration, event and swipe key those listeners read
 * later, so a recycled row always acts on its most recent binding. Taps either start PlanoActivity
 * or close the swipe and pass the exploration or event to the Controller's listener.
 */
package com.belreza.rcampo2.activities.agenda.exploracoes;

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
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Exploracao;
import com.belreza.rcampo2.lib.agenda.ExploracaoCriteriosPesquisa;
import com.belreza.rcampo2.lib.agenda.Exploracoes;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.util.UIUtil;

public class ExploracoesAdapter extends RecyclerView.Adapter<ExploracoesAdapter.Holder> {
    private Context context;
    private Controller controller;
    private LayoutInflater layoutInflater;
    private ViewBinderHelper viewBinderHelper;
    private Exploracoes exploracoes;
    private ExploracaoCriteriosPesquisa criteriosPesquisa;

    public ExploracoesAdapter(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the data and criteria together and creates a new ViewBinderHelper that allows only
     * one open row at a time; the new helper forgets which rows were swiped open before, so every
     * refresh starts with all rows closed.
     */
    public void fetch(Exploracoes exploracoes, ExploracaoCriteriosPesquisa criteriosPesquisa) {
        this.exploracoes = exploracoes;
        this.criteriosPesquisa = criteriosPesquisa;
        viewBinderHelper = new ViewBinderHelper();
        viewBinderHelper.setOpenOnlyOne(true);

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = layoutInflater.inflate(R.layout.agenda_exploracoes_row, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        // exploracoes is non-null here because getItemCount reports 0 until fetch has set it.
        Exploracao exploracao = exploracoes.getPosition(i);

        holder.fetch(exploracao);
    }

    @Override
    public int getItemCount() {
        return exploracoes != null ? exploracoes.size() : 0;
    }

    /**
     * An inner, non-static class, so its listeners read the adapter's context, controller,
     * viewBinderHelper and criteriosPesquisa, which always hold the values of the latest adapter
     * fetch.
     */
    public class Holder extends RecyclerView.ViewHolder {
        private SwipeRevealLayout swipeRevealLayout;

        private LinearLayout viewRow;
        private TextView tvEstado;
        private View viewSeparadorEstado;
        private TextView tvTitulo;
        private TextView tvDescricao;
        private TextView tvDescricao2;
        private TextView tvDescricao3;
        private TextView tvAbrirPlano;
        private TextView tvCancelar;
        private TextView tvModificar;
        private TextView tvDetalhe;

        /**
         * Key for this row's open or closed state in viewBinderHelper; exploration id 42 gives
         * "swipeRow42".
         */
        private String identifier;
        private Evento evento;
        private Exploracao exploracao;

        public Holder(@NonNull View itemView) {
            super(itemView);
            swipeRevealLayout = itemView.findViewById(R.id.swipeRow);
            viewRow = itemView.findViewById(R.id.row);
            tvEstado = itemView.findViewById(R.id.estado);
            viewSeparadorEstado = itemView.findViewById(R.id.estadoSeparador);
            tvTitulo = itemView.findViewById(R.id.titulo);
            tvDescricao = itemView.findViewById(R.id.descricao);
            tvDescricao2 = itemView.findViewById(R.id.descricao2);
            tvDescricao3 = itemView.findViewById(R.id.descricao3);
            tvAbrirPlano = itemView.findViewById(R.id.abrirPlano);
            tvCancelar = itemView.findViewById(R.id.cancelar);
            tvModificar = itemView.findViewById(R.id.modificar);
            tvDetalhe = itemView.findViewById(R.id.detalhe);

            // Opening a plan needs a defined, approved event and at least one planos row matching
            // the creator NIF, marca, event day and action type id; in any other case the toast is
            // shown instead.
            tvAbrirPlano.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean result = false;

                    // single quotes are doubled so the values stay inside the SQL string literals
                    if (evento.isDefined() && evento.is(Estado.APROVADO)
                            && User.instance(context).getDatabase().singleAsInt("SELECT COUNT(*) FROM planos WHERE criador = '" + exploracao.getNif().replace("'", "''") + "' AND expl = '" + exploracao.getMarca().replace("'", "''") + "' AND data_acont = '" + evento.getDia().strData().replace("'", "''") + "' AND tipo = " + evento.getTipoAccao().getId()) > 0) {
                        // The extras carry the same four values used in the COUNT query, under the
                        // query's column names.
                        String criador = exploracao.getNif();
                        String expl = exploracao.getMarca();
                        int tipo = evento.getTipoAccao().getId();
                        String data_acont = evento.getDia().strData();

                        Intent intent = new Intent(context, PlanoActivity.class);
                        intent.putExtra("criador", criador);
                        intent.putExtra("expl", expl);
                        intent.putExtra("tipo", tipo);
                        intent.putExtra("data_acont", data_acont);
                        // If PlanoActivity is already in the task, the activities above it are
                        // cleared so a second copy is not stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);

                        // The swipe closes only on success; on failure the row stays open while
                        // the toast is shown.
                        viewBinderHelper.closeLayout(identifier);

                        result = true;
                    }

                    if (!result)
                        Toast.makeText(context, R.string.nao_e_possivel_abrir_o_plano, Toast.LENGTH_LONG).show();
                }
            });

            // When a month is selected that is not earlier than the current month and the event is
            // not AGENDADO, the tap asks to create a new event using the filter's action type and
            // month. Otherwise, including when no month is selected, it shows the existing event.
            viewRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (controller.getListener() != null) {
                        MesAno mesAnoAtual = new MesAno();
                        if (criteriosPesquisa.mesAno != null && criteriosPesquisa.mesAno.compareTo(mesAnoAtual) >= 0 && !evento.is(Estado.AGENDADO))
                            controller.getListener().onNew(exploracao, criteriosPesquisa.tipoAccao, criteriosPesquisa.mesAno);
                        else
                            controller.getListener().onShow(evento, exploracao);
                    }
                }
            });
            tvCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewBinderHelper.closeLayout(identifier);

                    // Both the listener and the event must be present; otherwise the tap only
                    // closes the swipe.
                    if (controller.getListener() != null && evento != null)
                        controller.getListener().onDelete(evento);
                }
            });

            tvModificar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewBinderHelper.closeLayout(identifier);

                    if (controller.getListener() != null && evento != null)
                        controller.getListener().onEdit(evento);
                }
            });

            // Unlike cancel and modify, this handler does not check evento for null before
            // forwarding it together with the exploration.
            tvDetalhe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewBinderHelper.closeLayout(identifier);

                    if (controller.getListener() != null)
                        controller.getListener().onShow(evento, exploracao);
                }
            });
        }

        /**
         * Binds one exploration. It stores the fields the listeners read, then picks the texts
         * from the event state and the selected month. isMesAtual is true when no month is
         * selected or the selected month is already past.
         */
        public void fetch(Exploracao exploracao) {
            this.exploracao = exploracao;
            evento = exploracao.getEventoExibido();
            identifier = "swipeRow" + exploracao.getId();

            Estado estado = evento.getEstado();
            boolean isMesAtual = criteriosPesquisa.mesAno == null || criteriosPesquisa.mesAno.isBeforeNow();
            int cor = estado.getCor(context);
            String estadoData = null;
            String titulo = exploracao.toString();
            String descricao = null;
            String descricao2 = null;
            String descricao3 = null;
            // With no event, the "tap to add" hint appears only for a selected month that
            // isBeforeNow does not place in the past, roughly the same case in which a row tap
            // calls onNew.
            if (estado == Estado.SEM_ESTADO) {
                descricao = context.getResources().getString(R.string.agenda_nenhum_evento_encontrado);

                if (!isMesAtual)
                    descricao2 = context.getResources().getString(R.string.agenda_toque_para_adicionar);
            }
            else {
                // The state date, formatted as day plus abbreviated month, is shown only when the
                // event records one; otherwise estadoData stays null.
                if (evento != null && evento.hasEstadoDataHora())
                    estadoData = evento.getDataHoraEstado().toString("d MMM", false);

                descricao = evento.getTipoEventoDescricao2(context).trim();
                descricao2 = evento.getEstadoDescricao2(context);
                descricao3 = evento.getEstadoSubDescricao2(context);
            }

            // Null values clear the views, so a recycled holder never keeps text from a previous
            // exploration.
            tvEstado.setText(estadoData);
            viewSeparadorEstado.setBackgroundColor(cor);
            tvTitulo.setText(titulo);
            tvDescricao.setText(descricao);
            tvDescricao2.setText(descricao2);
            tvDescricao3.setText(descricao3);

            // Marks the current search text inside the title.
            UIUtil.highlight(criteriosPesquisa.text, tvTitulo);

            // Reapplies this identifier's saved open or closed state to the recycled
            // SwipeRevealLayout.
            viewBinderHelper.bind(swipeRevealLayout, identifier);

            // The modify and cancel actions are hidden unless the event can still be changed.
            if (evento.podeModificar()) {
                tvModificar.setVisibility(View.VISIBLE);
                tvCancelar.setVisibility(View.VISIBLE);
            }
            else {
                tvModificar.setVisibility(View.GONE);
                tvCancelar.setVisibility(View.GONE);
            }

            // The button appears only for approved events that have a plan, yet its click handler
            // still checks the planos table before opening anything.
            if (evento.isDefined() && evento.is(Estado.APROVADO) && evento.hasPlaneado())
                tvAbrirPlano.setVisibility(View.VISIBLE);
            else
                tvAbrirPlano.setVisibility(View.GONE);
        }
    }
}
