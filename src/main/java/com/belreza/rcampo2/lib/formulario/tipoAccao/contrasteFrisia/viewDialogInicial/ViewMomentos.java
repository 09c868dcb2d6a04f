/*
 * Builds the milkings section: one row per milking of the room, showing its description, start
 * date, progress, sample and production notes, and a check box. Tapping the row of a milking to be
 * done makes it the room's current milking and checks only that row. Milkings not to be done are
 * struck through, have their box disabled and show a toast when tapped. Construction ends by
 * selecting the room's initial milking the same way.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.viewDialogInicial;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Momento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

import java.util.Iterator;

class ViewMomentos {
    private ViewDialog viewDialog;
    private Sala sala;
    private View view;
    private LinearLayout viewMomentos;

    public ViewMomentos(final ViewDialog viewDialog) {
        this.viewDialog = viewDialog;
        this.sala = viewDialog.getSala();

        Context context = viewDialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.formulario_contraste_dialog_inicial2_momentos, null);

        viewMomentos = view.findViewById(R.id.momentos);

        // Rows are added in the order of getMomentos, which setMomentoOrdenha relies on when it
        // matches a row's child index with indexOf.
        Iterator registos = sala.getMomentos().iterator();
        while (registos.hasNext()) {
            final Momento momento = (Momento) registos.next();

            final ContrasteMomento contrasteMomento = momento.getContrasteMomento();
            View view = inflater.inflate(R.layout.formulario_contraste_dialog_inicial2_momento, null);

            TextView titulo = view.findViewById(R.id.titulo);
            titulo.setText(contrasteMomento.getDescricao(context));
            if (!momento.fazer()) {
                titulo.setPaintFlags(titulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            DateTimeBase dataHora = momento.getDataHoraInicio();
            TextView dataHoraText = view.findViewById(R.id.dataHora);
            // The date text is the day and full month name followed by the milking name.
            String strDataHora = dataHora.toString("d MMMM") + " " + contrasteMomento.getNome(context);

            // Four outcomes: a started milking with, say, 2 incomplete animals shows a red count;
            // a started milking with none shows a green complete; an unstarted milking to be done
            // shows a red to-register note; a milking not to be done shows a plain do-not-register
            // note.
            dataHoraText.setText(Html.fromHtml(momento.iniciado()
                    ? (momento.totalIncompletos() > 0 ? strDataHora + " <font color='#ED1C24'>" + context.getString(R.string.x_incompletos, momento.totalIncompletos()) + "</font>" : strDataHora + " <font color='#00844B'>" + context.getString(R.string.completo) + "</font>")
                    : (momento.fazer()) ? strDataHora + " <font color='#ED1C24'>" + context.getString(R.string.por_registar).toLowerCase() + "</font>" : strDataHora + " " + context.getString(R.string.nao_registar).toLowerCase()));

            TextView recolheAmostra = view.findViewById(R.id.recolheAmostra);
            // Cases are tried in order: not to be done, then sampling allowed at any milking, then
            // this being the sampling milking (green, with the count once there are samples), else
            // red.
            if (!momento.fazer()) {
                recolheAmostra.setText(R.string.nao_recolhe_amostras_nesta_ordenha);
            } else if (sala.recolheAmostraEmQualquerMomento()) {
                recolheAmostra.setText(R.string.pode_recolher_amostras_nesta_ordenha);
            } else if (sala.isMomentoAmostra(momento)) {
                if (momento.totalAmostras() > 0) {
                    recolheAmostra.setText(context.getString(R.string.x_amostras_recolhidas, momento.totalAmostras()));
                } else {
                    recolheAmostra.setText(R.string.recolhe_amostras_nesta_ordenha);
                }
                recolheAmostra.setTextColor(context.getResources().getColor(R.color.green00844b));
            } else {
                recolheAmostra.setText(R.string.nao_recolhe_amostras_nesta_ordenha);
                recolheAmostra.setTextColor(context.getResources().getColor(R.color.red));
            }

            // Same order for production: not to be done, then the room recording production (count
            // once there are productions), else red.
            TextView recolheProducao = view.findViewById(R.id.recolheProducao);
            if (!momento.fazer()) {
                recolheProducao.setText(R.string.nao_regista_producoes_nesta_ordenha);
            } else if (sala.registaProducao()) {
                if (momento.totalProducoes() > 0) {
                    recolheProducao.setText(context.getString(R.string.x_producoes_registadas, momento.totalProducoes()));
                } else {
                    recolheProducao.setText(R.string.regista_producoes_nesta_ordenha);
                }
            } else {
                recolheProducao.setText(R.string.nao_regista_producoes_nesta_ordenha);
                recolheProducao.setTextColor(context.getResources().getColor(R.color.red));
            }

            CheckBox checkBox = view.findViewById(R.id.checkBox);
            if (!momento.fazer()) {
                checkBox.setEnabled(false);
            }

            // The listener holds the final momento of its own row, so each row selects its own
            // milking.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg) {
                    if (!momento.fazer()) {
                        Toast.makeText(context, R.string.esta_ordenha_nao_e_para_fazer, Toast.LENGTH_LONG).show();
                        return;
                    }

                    setMomentoOrdenha(momento);
                }
            });

            viewMomentos.addView(view);
        }

        // A null initial milking is ignored by setMomentoOrdenha, which leaves every box unchecked
        // and the room's current milking unchanged.
        setMomentoOrdenha(sala.getMomentoInicial());
    }

    private void setMomentoOrdenha(Momento momento) {
        if (momento == null) {
            return;
        }

        // A milking missing from the list gives -1; the room is still updated, but every box is
        // cleared.
        int id = sala.getMomentos().indexOf(momento);
        sala.setContrasteMomentoAtual(momento.getContrasteMomento());
        for (int x = 0; x < viewMomentos.getChildCount(); x++) {
            View view = viewMomentos.getChildAt(x);
            CheckBox checkBox = view.findViewById(R.id.checkBox);
            // A box is changed only when its state differs from the target, so at most two boxes
            // change per call.
            if (x == id && !checkBox.isChecked()) {
                checkBox.setChecked(true);
            } else if (x != id && checkBox.isChecked()) {
                checkBox.setChecked(false);
            }
        }
    }

    public View getView() {
        return view;
    }
}
