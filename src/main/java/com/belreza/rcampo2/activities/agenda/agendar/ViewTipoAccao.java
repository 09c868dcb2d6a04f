/*
 * Fills the action-type spinner with the schedulable action types from the agendamento's
 * controller, and writes the user's choice back into the agendamento. The row is hidden when there
 * is at most one type, so there is nothing to choose. After the listeners are wired, the
 * constructor picks the initial type: it keeps the agendamento's current one if it is defined and
 * in the list, otherwise it takes the first one, and with an empty list it stores null.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.agenda2.Agendamento;

import java.util.LinkedList;

public class ViewTipoAccao {
    private Context context;
    private Agendamento agendamento;
    private LinkedList<TipoAccao> tiposAccaoAgendaveis;
    private LinearLayout tipoAccaoRow;
    private Spinner spinnerTipoAcao;

    public ViewTipoAccao(View view, Agendamento agendamento) {
        context = view.getContext();
        this.agendamento = agendamento;
        tiposAccaoAgendaveis = agendamento.getController().tiposAccao.getTiposAccaoAgendaveis();
        tipoAccaoRow = (LinearLayout)view.findViewById(R.id.tipoAccaoRow);
        spinnerTipoAcao = (Spinner)view.findViewById(R.id.tipoAccao);

        if (tiposAccaoAgendaveis.size() <= 1) tipoAccaoRow.setVisibility(View.GONE);

        // The ArrayAdapter is built without items, so count, item and id are overridden to read
        // tiposAccaoAgendaveis directly. Any change to that list shows up in the spinner.
        spinnerTipoAcao.setAdapter(new ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item) {
            @Override
            public int getCount() {
                return tiposAccaoAgendaveis.size();
            }

            @Override
            public Object getItem(int position) {
                return tiposAccaoAgendaveis.get(position);
            }

            @Override
            public long getItemId(int position) {
                return tiposAccaoAgendaveis.get(position).getId();
            }

            // Both the closed and the drop-down views reuse the ArrayAdapter's TextView, with the
            // label replaced by the type's name.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TipoAccao ta = (TipoAccao)getItem(position);
                TextView txtView = (TextView)super.getView(position, convertView, parent);
                txtView.setText(ta.getNome());

                return txtView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TipoAccao ta = (TipoAccao)getItem(position);
                TextView txtView = (TextView)super.getView(position, convertView, parent);
                txtView.setText(ta.getNome());

                return txtView;
            }
        });

        spinnerTipoAcao.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If the lookup or the cast throws, an empty TipoAccao is stored instead, so the
                // agendamento always gets a non-null value from a selection.
                TipoAccao tipoAccao = new TipoAccao();
                try {
                    tipoAccao = (TipoAccao) parent.getAdapter().getItem(position);
                } catch (Exception _e) {
                }
                ViewTipoAccao.this.agendamento.setTipoAccao(tipoAccao);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ViewTipoAccao.this.agendamento.setTipoAccao(new TipoAccao());
            }
        });

        TipoAccao tipoAccao = this.agendamento.getTipoAccao();

        // A stored type is replaced by the first list entry when it is missing, undefined or not
        // in the list. contains and indexOf both rely on TipoAccao's equals.
        if (tiposAccaoAgendaveis.size() > 0 && (tipoAccao == null || !tipoAccao.isDefined() || !tiposAccaoAgendaveis.contains(tipoAccao))) {
            tipoAccao = tiposAccaoAgendaveis.getFirst();
        }

        // pos is negative only when the list is empty, because otherwise tipoAccao is already a
        // list member.
        int pos = tiposAccaoAgendaveis.indexOf(tipoAccao);

        if (pos >= 0) {
            spinnerTipoAcao.setSelection(pos);
            // Storing the type directly keeps the agendamento in step with the spinner without
            // waiting for a selection callback.
            this.agendamento.setTipoAccao(tipoAccao);
        } else {
            this.agendamento.setTipoAccao(null);
        }
    }
}
