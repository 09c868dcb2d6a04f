/*
 * Inflates the information section of the start dialog. It shows the form action title, the
 * contrast type name in red, and the date of the previous contrast with the whole days since then.
 * For the genpro project the type name is hidden, and when there is no previous date the title and
 * date line are hidden as well.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.viewDialogInicial;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.joda.time.base.AbstractInterval;

class ViewInformacoes {
    private View view;

    public ViewInformacoes(ViewDialog viewDialog) {
        Sala sala = viewDialog.getSala();
        Context context = viewDialog.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        view = inflater.inflate(R.layout.formulario_contraste_dialog_inicial2_informacao, null);

        TextView titulo = view.findViewById(R.id.titulo);
        titulo.setText(viewDialog.getFormulario().formularioFunctions.getTipoAccaoTitulo());

        TextView tipoContrasteNome = view.findViewById(R.id.tipoContrasteNome);
        // Html.fromHtml lets the font tag colour only the type name, which is inserted into the
        // markup as it is.
        tipoContrasteNome.setText(Html.fromHtml(context.getString(R.string.tipo_de_contraste) + " <font color='#ED1C24'>" + sala.getTipoContrasteNome() + "</font>"));

        TextView ultimoContraste = view.findViewById(R.id.ultimoContraste);

        DateTimeBase dataContrasteAnterior = sala.getDataContrasteAnterior();
        if (dataContrasteAnterior == null || dataContrasteAnterior.isEmpty()) {
            ultimoContraste.setText(R.string.a_data_do_contraste_anterior_nao_e_conhecida);
        } else {
            // Days count whole 24-hour periods of the interval between the previous date and now;
            // 36 hours gives 1, and a null interval shows 0.
            AbstractInterval intervalo = dataContrasteAnterior.getInterval(DateTimeLocal.instance());
            long days = intervalo != null ? intervalo.toDuration().getStandardDays() : 0;
            // Format arguments are the day number, the abbreviated month and the day count.
            ultimoContraste.setText(context.getString(R.string.o_contraste_anterior_foi_em_dia_mes, dataContrasteAnterior.toString("d"), dataContrasteAnterior.toString("MMM"), days));
        }
        if (viewDialog.getFormulario().user.isProject("genpro")) {
            tipoContrasteNome.setVisibility(View.GONE);
        }
        // The null-or-empty test repeats the one above, so these two views are hidden only in the
        // case that showed the unknown-date message.
        if (viewDialog.getFormulario().user.isProject("genpro") && (dataContrasteAnterior == null || dataContrasteAnterior.isEmpty())) {
            ultimoContraste.setVisibility(View.GONE);
            titulo.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return view;
    }
}
