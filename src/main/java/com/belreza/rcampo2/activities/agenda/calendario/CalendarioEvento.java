/*
 * Binds one calendar event row: it looks up the row's views, fills them from an Evento and routes
 * taps to a Listener together with the row's swipe identifier. The constructor wires every click
 * handler and then calls fetch, which sets the identifier and the texts and visibilities. Tapping
 * the plan link checks the local database for a matching plan before opening PlanoActivity, and
 * shows a toast otherwise. The owner reads getSwipeRevealLayout and getIdentifier after
 * construction to bind the row into its swipe helper.
 */
package com.belreza.rcampo2.activities.agenda.calendario;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.plano.PlanoActivity;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.criadores.Exploracao;

public class CalendarioEvento
{
    private Context context;
    private Listener listener;
    /**
     * Key of the form "swipeRow-<event id>". It is null until fetch runs, and click handlers read
     * it at click time.
     */
    private String identifier;
    private SwipeRevealLayout swipeRevealLayout;
    private LinearLayout viewRow;
    private TextView tvTipoAccaoNome;
    private TextView tvExploracaoNome;
    private TextView tvDescricaoNome;
    private TextView tvInfoPlaneadoRegistado;
    private TextView tvAbrirPlano;
    private TextView tvCancelar;
    private TextView tvModificar;
    private TextView tvDetalhe;
    private Evento evento;
    private int color;

    public CalendarioEvento(final Context context, final View view, final Evento evento, final Listener listener)
    {
        this.context = context;
        this.evento = evento;
        this.listener = listener;

        swipeRevealLayout = view.findViewById(R.id.swipeRow);
        viewRow = view.findViewById(R.id.row);
        tvTipoAccaoNome = view.findViewById(R.id.tipoAccaoNome);
        tvExploracaoNome = view.findViewById(R.id.exploracaoNome);
        tvDescricaoNome = view.findViewById(R.id.estadoNome);
        tvInfoPlaneadoRegistado = view.findViewById(R.id.infoPlaneadoRegistado);
        tvAbrirPlano = view.findViewById(R.id.abrirPlano);

        tvCancelar = view.findViewById(R.id.cancelar);
        tvModificar = view.findViewById(R.id.modificar);
        tvDetalhe = view.findViewById(R.id.detalhe);

        color = this.evento.getEstado().getColor2(this.context);

        // The plan link opens a plan only for a defined, approved event that has a matching row in
        // the planos table. The row must match on breeder NIF, holding mark, event day string and
        // action type id.
        tvAbrirPlano.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Exploracao exploracao = evento.getExploracao();
                boolean feito = false;
                if(evento.isDefined() && evento.is(Estado.APROVADO))
                {
                    User user = User.instance(context);
                    // Text values are quoted and passed through escapeSql. The type id is numeric
                    // and goes in unquoted. For example, a mark A'B becomes 'A''B' in the query.
                    String sql = "SELECT COUNT(*) FROM planos WHERE criador = '" + escapeSql(exploracao.getNif()) + "' AND expl = '" +
                            escapeSql(exploracao.getMarca()) + "' AND data_acont = '" +
                            escapeSql(evento.getDia().strData()) + "' AND tipo = " + evento.getTipoAccao().getId();
                    int count = user.getDatabase().singleAsInt(sql);
                    if(count > 0)
                    {
                        feito = true;
                        String criador = exploracao.getNif();
                        String expl = exploracao.getMarca();
                        int tipo = evento.getTipoAccao().getId();
                        String data_acont = evento.getDia().strData();
                        // The extras carry the same four values used in the query, so
                        // PlanoActivity receives the key that was just found to exist.
                        Intent intent = new Intent(context, PlanoActivity.class);
                        intent.putExtra("criador", criador);
                        intent.putExtra("expl", expl);
                        intent.putExtra("tipo", tipo);
                        intent.putExtra("data_acont", data_acont);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing PlanoActivity forward and
                        // clears the activities above it instead of stacking a new copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
                // The toast covers three cases: the event is not defined, it is not approved, or
                // no plan row matched.
                if(!feito)
                    Toast.makeText(context, R.string.nao_e_possivel_abrir_o_plano, Toast.LENGTH_LONG).show();
            }
        });

        // Tapping the row and tapping the detail action both report onRowClick. Every handler does
        // nothing when no listener was given.
        viewRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(CalendarioEvento.this.listener != null)
                    CalendarioEvento.this.listener.onRowClick(CalendarioEvento.this.evento,
                            CalendarioEvento.this.identifier);
            }

        });

        tvCancelar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(CalendarioEvento.this.listener != null)
                    CalendarioEvento.this.listener.onCancel(CalendarioEvento.this.evento,
                            CalendarioEvento.this.identifier);
            }

        });

        tvModificar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(CalendarioEvento.this.listener != null)
                    CalendarioEvento.this.listener.onEdit(CalendarioEvento.this.evento,
                            CalendarioEvento.this.identifier);
            }

        });

        tvDetalhe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(CalendarioEvento.this.listener != null)
                    CalendarioEvento.this.listener.onRowClick(CalendarioEvento.this.evento,
                            CalendarioEvento.this.identifier);
            }

        });

        // fetch runs last, after every view field is assigned, because it writes into those views.
        this.fetch();
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value)
    {
        // String.valueOf turns a null value into the text null instead of throwing.
        return String.valueOf(value).replace("'", "''");
    }

    public String getIdentifier()
    {
        return this.identifier;
    }

    public SwipeRevealLayout getSwipeRevealLayout()
    {
        return this.swipeRevealLayout;
    }

    /**
     * Can be called again to refresh the row from the same Evento. It recomputes the identifier,
     * the action visibilities and the texts.
     */
    public void fetch()
    {
        this.identifier = "swipeRow-" + this.evento.getId();

        evento.getEstado();

        // Cancel and modify are offered only when the event allows changes. Otherwise they are
        // removed from the layout entirely (GONE).
        if(evento.podeModificar())
        {
            tvCancelar.setVisibility(View.VISIBLE);
            tvModificar.setVisibility(View.VISIBLE);
        }
        else
        {
            tvCancelar.setVisibility(View.GONE);
            tvModificar.setVisibility(View.GONE);
        }

        tvExploracaoNome.setText(evento.getExploracao().toString());
        String descricao = evento.getTipoEventoDescricao2(this.context);
        tvTipoAccaoNome.setText(descricao.trim());
        tvDescricaoNome.setText(evento.getEstadoDescricao2(this.context));
        tvInfoPlaneadoRegistado.setText(evento.getEstadoSubDescricao2(this.context));

        // The plan link is shown only for defined, approved events that have a planned entry. The
        // click handler still checks the database before opening anything.
        if(evento.isDefined() && evento.is(Estado.APROVADO) && evento.hasPlaneado())
            tvAbrirPlano.setVisibility(View.VISIBLE);
        else
            tvAbrirPlano.setVisibility(View.GONE);
    }

    /**
     * Package-private callbacks. Each passes the row identifier so the receiver can close that
     * swipe row.
     */
    interface Listener
    {
        void onRowClick(Evento evento, String identifier);
        void onCancel(Evento evento, String identifier);
        void onEdit(Evento evento, String identifier);
    }

}
