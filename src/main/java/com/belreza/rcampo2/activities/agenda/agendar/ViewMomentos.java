/*
 * Controls the morning, intermediate and afternoon rows for one Agendamento. The constructor binds
 * the rows and sends clicks to agendamento.setMomento. load(DateTime) looks up the calendar day,
 * shows only the moments that the day's contrast type allows, and writes a default moment into the
 * agendamento. select(vm) labels each visible row with its collection order and highlights the
 * chosen one. viewMomentos always holds all three rows in fixed order, while viewMomentosVisibles
 * is the shown subset in that same order; select indexes into the subset. load sets the exploracao
 * and dia fields that select reads.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.Context;
import android.view.View;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.agenda2.Agendamento;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.agenda3.Calendario;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

public class ViewMomentos {
    private Calendario calendario;
    private Dia dia;
    private Exploracao exploracao;
    private List<ViewMomento> viewMomentos = new ArrayList<>();
    private List<ViewMomento> viewMomentosVisibles = new ArrayList<>();
    private Context context;
    private Agendamento agendamento;

    public ViewMomentos(View view, final Agendamento agendamento) {
        context = view.getContext();
        this.agendamento = agendamento;

        // The list order (MANHA, INTERMEDIO, TARDE) is the order that select uses to count
        // collections.
        viewMomentos.add(ViewMomento.MANHA.instance(view.findViewById(R.id.layoutMomentoManha)));
        viewMomentos.add(ViewMomento.INTERMEDIO.instance(view.findViewById(R.id.layoutMomentoIntermedio)));
        viewMomentos.add(ViewMomento.TARDE.instance(view.findViewById(R.id.layoutMomentoTarde)));

        // A click only passes the moment to the agendamento; the rows here are restyled only
        // through select.
        ViewMomento.Listener listener = new ViewMomento.Listener() {
            @Override
            public void onClick(ViewMomento viewMomento) {
                ViewMomentos.this.agendamento.setMomento(viewMomento.momento());
            }
        };

        // Before any load, all three rows count as visible, so select can find any of them.
        for (ViewMomento vm : viewMomentos) {
            vm.setListener(listener);
            viewMomentosVisibles.add(vm);
        }

        // This local dia shadows the field. The exploracao and dia fields are still unset here, so
        // select runs with totalMomentosRecolha 0 and TipoContraste.EMPTY, which labels every
        // visible row in order.
        Dia dia = this.agendamento.getCalendario().getDia(this.agendamento.getDia().getDateTime());
        if (dia != null) select(dia.periodo.momentoProducao.viewMomento());
    }

    /**
     * A null date defaults to tomorrow by DateTimeLisbon's clock. The calendar is looked up by a
     * year-month-day string.
     */
    public void load(DateTime data) {
        data = data != null ? data : DateTimeLisbon.instance().getDateTime().plusDays(1);
        String quando = data.toString("yyyy-MM-dd");

        calendario = agendamento.getCalendario();
        exploracao = calendario.getExploracao();
        dia = calendario.getDia(quando);

        // The visible list is rebuilt from scratch on every load, so rows hidden by an earlier day
        // do not linger.
        viewMomentosVisibles.clear();

        ViewMomento selected = null;

        if (dia != null) {
            ViewMomento momentoProducao = dia.periodo.momentoProducao.viewMomento();
            ViewMomento[] momentosContraste = dia.periodo.tipoContraste.viewMomentos();

            for (ViewMomento vm : viewMomentos) {
                // ArrayUtils.indexOf returns -1 for a null array, so a contrast type with no
                // moments hides every row. In that case selected stays null and the agendamento's
                // moment is left unchanged.
                if (ArrayUtils.indexOf(momentosContraste, vm) >= 0) { // mostrar
                    vm.setVisible(true);
                    viewMomentosVisibles.add(vm);
                } else { // ocultar
                    vm.setVisible(false);
                }
            }

            // The production moment wins only if the contrast type left it visible; otherwise the
            // first visible row in fixed order is chosen.
            if (momentoProducao != null && momentoProducao.isVisible()) { // selecciona o ordenha em producao
                selected = momentoProducao;
            } else if (viewMomentosVisibles.size() > 0) { // seleciona a 1a visivel
                selected = viewMomentosVisibles.get(0);
            }
        } else {
            // With no calendar day, all rows are shown and MANHA, the first in the list, is
            // chosen.
            for (ViewMomento vm : viewMomentos) {
                vm.setVisible(true);
                viewMomentosVisibles.add(vm);
            }

            selected = viewMomentosVisibles.get(0);
        }

        if (selected != null) {
            Momento momento = selected.momento();
            agendamento.setMomento(momento);
        }
    }

    /**
     * Returns at once for a row that is not visible, including EMPTY, because posVM is then -1.
     */
    public void select(ViewMomento vm) {
        String[] ordemRecolha = {context.getString(R.string.primeira), context.getString(R.string.segunda), context.getString(R.string.terceira)};
        int totalMomentosRecolha = exploracao != null ? exploracao.getTotalMomentosRecolha() : 0;
        TipoContraste tipoContraste = dia != null ? dia.periodo.tipoContraste : TipoContraste.EMPTY;
        int posVM = viewMomentosVisibles.indexOf(vm);
        if (posVM < 0) return;

        // percorre a partir do momento escolhido e, se preciso, recomeça do início até ele
        for (int i = posVM, pass = 0, p = 0; i < viewMomentosVisibles.size(); i++, p++) {
            vm = viewMomentosVisibles.get(i);

            if (i == posVM && pass > 0) break;
            else if (tipoContraste == TipoContraste.A4_TOTAL) {
                if (vm == viewMomentosVisibles.get(posVM)) {
                    vm.comRecolha(context.getResources().getString(R.string.sera_apenas_recolhida_esta_ordenha));
                    vm.setSelected(true);
                } else {
                    vm.semRecolha();
                    vm.setSelected(false);
                }
            } else if (totalMomentosRecolha == 1) { // APENAS uma recolha por dia
                if (p < totalMomentosRecolha && vm == viewMomentosVisibles.get(posVM) && pass == 0) {
                    vm.comRecolha(context.getResources().getString(R.string.sera_apenas_recolhida_esta_ordenha));
                    vm.setSelected(true);
                } else {
                    vm.semRecolha();
                    vm.setSelected(false);
                }
            } else if (totalMomentosRecolha == 0 || (totalMomentosRecolha > 1 && p < totalMomentosRecolha)) { // As/Ate ordenhas totais
                if (pass == 0) {
                    vm.comRecolha(context.getString(R.string.ordem_recolha, ordemRecolha[p]));
                } else if (pass > 0) {
                    vm.comRecolha(context.getString(R.string.ordem_recolha_dia, ordemRecolha[p]));
                }
                vm.setSelected(vm == viewMomentosVisibles.get(posVM));
            } else if (totalMomentosRecolha > 1 && p >= totalMomentosRecolha) {
                vm.semRecolha();
                vm.setSelected(false);
            }

            // The loop wraps once, and only when the chosen row is not first. Setting i to -1
            // makes the loop's i++ restart at 0, and the check at the top then stops it when it
            // reaches posVM.
            if (i == viewMomentosVisibles.size() - 1 && posVM > 0 && pass == 0) {
                pass++;
                i = -1;
            }
        }
    }
}
