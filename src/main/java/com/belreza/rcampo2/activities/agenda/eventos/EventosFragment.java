/*
 * Shows one exploration's identity and its days of events in a RecyclerView backed by
 * EventosAdapter, with a tappable message that asks the Controller's listener for a new event. set
 * must be called before the view is created, because onViewCreated reads the exploration and the
 * Calendario derived from it. When an initial event is given, the list scrolls to that event's
 * day. While the fragment exists it hides the host menu's changeView item, and onDestroy makes it
 * visible again.
 */
package com.belreza.rcampo2.activities.agenda.eventos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Calendario;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Exploracao;

public class EventosFragment extends Fragment {
    private Exploracao exploracao;
    private MenuItem menuItemViewMode;
    private Calendario calendario;
    /**
     * Optional event whose day the list scrolls to after loading; may be null.
     */
    private Evento evento;

    private RecyclerView viewListagem;
    private EventosAdapter eventosAdapter;
    private TextView tvNenhumEvento;

    private Controller controller;

    /**
     * Stores the collaborators and builds the Calendario once from the exploration. The Controller
     * is handed to the adapter in onViewCreated, and its listener receives new, edit and delete
     * requests.
     */
    public void set(@NonNull Controller controller, Exploracao exploracao, Evento evento) {
        this.controller = controller;
        this.exploracao = exploracao;
        this.evento = evento;

        calendario = exploracao.toCalendario();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.agenda_eventos, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, which is where the view-mode item gets
        // hidden.
        this.setHasOptionsMenu(true);

        // Exploração
        TextView textViewExploracaoNifMarca = view.findViewById(R.id.exploracaoNifMarca);
        textViewExploracaoNifMarca.setText(exploracao.getNif() + " " + exploracao.getMarca());

        TextView textViewExploracaoNome = view.findViewById(R.id.exploracaoNome);

        textViewExploracaoNome.setText(exploracao.getNome());

        // Listagem
        viewListagem = view.findViewById(R.id.listagem);
        tvNenhumEvento = view.findViewById(R.id.nenhumEvento);

        String messageNenhumEvento = this.getString(R.string.nao_existem_eventos) + "\n";
        messageNenhumEvento += this.getString(R.string.toque_para_adicionar_novo);

        tvNenhumEvento.setText(messageNenhumEvento);

        // Adaptador de eventos
        eventosAdapter = new EventosAdapter(getContext(), controller);

        viewListagem.setLayoutManager(new LinearLayoutManager(getContext()));
        viewListagem.setItemAnimator(new DefaultItemAnimator());
        viewListagem.setAdapter(eventosAdapter);

        // Toque na mensagem sem eventos cria um novo evento
        tvNenhumEvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exploration is passed with null for the other two arguments; nothing happens
                // when no listener is set.
                if (controller.getListener() != null) {
                    controller.getListener().onNew(exploracao, null, null);
                }
            }
        });

        // With an empty calendar the adapter is never fetched, so it reports zero items, and both
        // views keep the visibility their layout gives them.
        if (calendario.size() > 0) {
            eventosAdapter.fetch(calendario);
            viewListagem.setVisibility(View.VISIBLE);
            tvNenhumEvento.setVisibility(View.GONE);

            if (evento != null) {
                // A negative result means the day is not in the calendar, so no scroll happens.
                int position = calendario.findPostion(evento.getDia());
                if (position >= 0) {
                    viewListagem.smoothScrollToPosition(position);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Expects the host menu to contain changeView already; the item stays hidden while this
        // fragment lives.
        menuItemViewMode = menu.findItem(R.id.changeView);
        menuItemViewMode.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        // Null when the options menu was never created for this fragment, in which case there is
        // nothing to restore.
        if (menuItemViewMode != null) {
            menuItemViewMode.setVisible(true);
        }

        super.onDestroy();
    }
}
