/*
 * Shows a dialog that lists support agents in a vertical RecyclerView under a fixed message, with
 * a close button; the constructor builds and shows it in one step.
 */
package com.belreza.rcampo2.lib.assistencia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialog;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;

public class AssistenciaEscolherAgente extends AlertsDialog {

    public AssistenciaEscolherAgente(Context context, String title, Records agentes) {

        super(context, title);

        // With no agents, the base dialog is constructed but never filled or shown.
        if (Database.isEmpty(agentes)) {
            return;
        }

        AssistenciaAgenteAdapter assistenciaAgenteAdapter = new AssistenciaAgenteAdapter(context, agentes);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflated without a parent because the view is handed to show afterwards rather than
        // attached here.
        View view = layoutInflater.inflate(R.layout.alert_dialog_list, null);

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setText(R.string.assistencia_remota_mensagem2);
        message.setVisibility(View.VISIBLE);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(assistenciaAgenteAdapter);

        // The close button's listener does no work of its own and returns false; what that return
        // value triggers is decided by AlertsDialog.
        addPositiveButton(context.getResources().getString(R.string.fechar), new AlertsDialogInterface.OnClickListener() {
            @Override
            public boolean onClick(View v, int which) {
                return false;
            }
        });

        show(view);
    }
}
