/*
 * Shows a fragment that filters the agenda explorations by month, state, action type and free
 * text. set must be called before the view is created, because onViewCreated reads the
 * controller's context and action types. Any filter selection calls load, which queries the
 * controller, caches the result in exploracoes and then narrows it by any search text. Typing in
 * the search box filters only that cache and does not query the controller again. Only the search
 * text is saved across recreation, and it can also come from the fragment arguments.
 */
package com.belreza.rcampo2.activities.agenda.exploracoes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.ExploracaoCriteriosPesquisa;
import com.belreza.rcampo2.lib.agenda.Exploracoes;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.ui.TextViewFilter;
import com.belreza.rcampo2.lib.ui.widget.TextBox;

import java.util.LinkedList;

public class ExploracoesFragment extends Fragment {
    private Controller controller;
    private Context context;

    private String pesquisa;
    private RecyclerView viewListagem;
    private ExploracoesAdapter exploracoesAdapter;
    private TextViewFilter<MesAno> textViewFilterMesesAnos;
    private TextViewFilter<TipoAccao> textViewFilterTiposAccao;
    private TextViewFilter<Estado> textViewFilterEstados;
    private TextBox textBoxPesquisa;

    private Exploracoes exploracoes;

    public ExploracoesFragment() {}

    /**
     * The context comes from the controller, so it is null until this runs; the adapter and the
     * divider are built with it.
     */
    public void set(Controller controller) {
        this.controller = controller;
        context = controller.getContext();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the search text is saved; the three filter selections are rebuilt with their
        // defaults each time the view is created.
        outState.putString("pesquisa", textBoxPesquisa.getText().toString());
    }

    /**
     * With no saved state, the fragment arguments are used instead, so a caller can preset the
     * search text under the key "pesquisa".
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if (bundle == null)
            bundle = getArguments();
        if (bundle != null) {
            pesquisa = bundle.getString("pesquisa");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agenda_exploracoes, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        restoreInstanceState(savedInstanceState);

        textBoxPesquisa = view.findViewById(R.id.pesquisa);

        //Mes/Ano
        LinkedList<MesAno> mesesAnos = new LinkedList<>();

        // Builds five months, from two before the current month to two after; in May this gives
        // March to July, and index 2 (May) is selected by default.
        MesAno mesAnoAtual = new MesAno().minusMonth(2);
        for (int m = 0; m <= 4; m++) {
            MesAno mesAno = mesAnoAtual.plusMonth(m);
            mesesAnos.add(mesAno);
        }

        textViewFilterMesesAnos = view.findViewById(R.id.filtroAnoMes);
        textViewFilterMesesAnos.setListener(new TextViewFilter.Listener<MesAno>() {
            @Override
            public void onSelect(MesAno mesAno) {
                load();
            }

            @Override
            public String getNome(MesAno mesAno) {
                return mesAno.toString();
            }
        });
        textViewFilterMesesAnos.fetch(mesesAnos, mesesAnos.get(2));

        //Estados
        LinkedList<Estado> estados = new LinkedList<>();
        estados.add(Estado.TODOS);
        estados.add(Estado.AGENDADO);
        estados.add(Estado.POR_AGENDAR);

        textViewFilterEstados = view.findViewById(R.id.filtroEstado);
        textViewFilterEstados.setListener(new TextViewFilter.Listener<Estado>() {
            @Override
            public void onSelect(Estado estado) {
                load();
            }

            @Override
            public String getNome(Estado estado) {
                return estado.getNome(getContext());
            }
        });
        textViewFilterEstados.fetch(estados);

        //Tipos de Acção
        LinkedList<TipoAccao> tiposAccao = controller.tiposAccao.getTiposAccaoAgendaveis();

        textViewFilterTiposAccao = view.findViewById(R.id.filtroTipoAccao);
        textViewFilterTiposAccao.setListener(new TextViewFilter.Listener<TipoAccao>() {
            @Override
            public void onSelect(TipoAccao tipoAccao) {
                load();
            }

            @Override
            public String getNome(TipoAccao tipoAccao) {
                return tipoAccao.getNome();
            }
        });
        // The action type filter is hidden when there are fewer than two schedulable types, as
        // there is nothing to choose between.
        textViewFilterTiposAccao.setVisibility(tiposAccao.size() > 1 ? View.VISIBLE : View.GONE);
        textViewFilterTiposAccao.fetch(tiposAccao);

        //Listagem
        viewListagem = view.findViewById(R.id.listagem);

        exploracoesAdapter = new ExploracoesAdapter(context, controller);

        viewListagem.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        viewListagem.setLayoutManager(layoutManager);

        viewListagem.setItemAnimator(new DefaultItemAnimator());

        viewListagem.setAdapter(exploracoesAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        viewListagem.addItemDecoration(dividerItemDecoration);

        //Pesquisa
        textBoxPesquisa.setText(pesquisa);
        textBoxPesquisa.setListener(new TextBox.Listener() {
            @Override
            public void onFocus(TextBox textBox, boolean hasFocus) {

            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent event) {
                return false;
            }

            @Override
            public void onTextChange(String text) {
                // This filters the exploracoes cached by the last load, so it depends on load
                // having run at least once.
                ExploracaoCriteriosPesquisa criteriosPesquisa = new ExploracaoCriteriosPesquisa();
                criteriosPesquisa.mesAno = textViewFilterMesesAnos.getSelected();
                criteriosPesquisa.tipoAccao = textViewFilterTiposAccao.getSelected();
                criteriosPesquisa.estado = textViewFilterEstados.getSelected();
                criteriosPesquisa.text = text;

                Exploracoes exploracoesPesquisar = exploracoes.pesquisa(criteriosPesquisa);
                exploracoesAdapter.fetch(exploracoesPesquisar, criteriosPesquisa);
            }
        });

        // The first load uses the default filter selections and any restored search text.
        load();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuItem menuChangeView = menu.findItem(R.id.changeView);
        // Switches the changeView item's icon to a calendar for this list view.
        menuChangeView.setIcon(R.drawable.icons8_calendar_white_50);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * This only changes the month filter's selection; it does not call load itself.
     */
    public void load(MesAno mesAno) {
        textViewFilterMesesAnos.setSelected(mesAno);
    }

    /**
     * Searches in two stages: first the controller's data by month, state and type, which becomes
     * the cache that typing filters later; then by text only when comTexto reports search text.
     */
    public void load() {
        ExploracaoCriteriosPesquisa criteriosPesquisa = new ExploracaoCriteriosPesquisa();
        criteriosPesquisa.mesAno = textViewFilterMesesAnos.getSelected();
        criteriosPesquisa.estado = textViewFilterEstados.getSelected();
        criteriosPesquisa.tipoAccao = textViewFilterTiposAccao.getSelected();

        // The result is kept without the text criterion, so later edits in the search box can
        // narrow it again from scratch.
        exploracoes = controller.exploracoes.pesquisa(criteriosPesquisa);

        criteriosPesquisa.text = textBoxPesquisa.getText().toString();
        Exploracoes exploracoesPesquisar = criteriosPesquisa.comTexto() ? exploracoes.pesquisa(criteriosPesquisa) : exploracoes;

        // The adapter receives the full criteria, text included, so rows can highlight the text
        // and use the selected month and type.
        exploracoesAdapter.fetch(exploracoesPesquisar, criteriosPesquisa);
    }
}
