/*
 * Binds each agent record to a list row showing the agent's name and department, plus optional
 * email and call actions. onCreateViewHolder inflates the row layout into an Item holder.
 * onBindViewHolder hands that holder the record at its position, and fetch fills the texts and
 * wires the click listeners. The row count comes from Database.size over the records given at
 * construction.
 */
package com.belreza.rcampo2.lib.assistencia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.telefone.Telefone;

public class AssistenciaAgenteAdapter extends RecyclerView.Adapter<AssistenciaAgenteAdapter.Item> {

    private Records agentes;
    private Context context;
    private LayoutInflater layoutInflater;

    public AssistenciaAgenteAdapter(Context context, Records agentes) {

        this.context = context;
        this.agentes = agentes;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Holder for one row. fetch runs again on every rebind, replacing the stored record and both
     * click listeners. The listeners read the record through Item.this, so they act on the row's
     * current agent, not the one first bound.
     */
    public class Item extends RecyclerView.ViewHolder {

        private TextView nome;
        private TextView departamento;
        private TextView telefonar;
        private TextView email;
        private int position;
        private Record assistente;

        public Item(View itemView) {

            super(itemView);

            nome = (TextView) itemView.findViewById(R.id.nome);
            departamento = (TextView) itemView.findViewById(R.id.departamento);
            telefonar = (TextView) itemView.findViewById(R.id.telefonar);
            email = (TextView) itemView.findViewById(R.id.email);
        }

        public void fetch(int position, Record assistente) {

            this.position = position;
            this.assistente = assistente;

            nome.setText(assistente.get("nome"));
            departamento.setText(this.assistente.getOpt("text"));

            // The email action is shown only when getAsBoolean on the email field is true;
            // otherwise it is GONE and takes no space.
            email.setVisibility(this.assistente.getAsBoolean("email") ? View.VISIBLE : View.GONE);
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent sendIntent;

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The message goes to two recipients, a fixed support mailbox and the agent's
                    // own address, with the request title as subject.
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"suporte@helpdesk.example", Item.this.assistente.getOpt("email")});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.pedido_de_assistencia));

                    // A chooser lets the user pick which app sends the message.
                    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.pedido_de_assistencia)));
                }
            });

            telefonar.setVisibility(this.assistente.getAsBoolean("telefone") ? View.VISIBLE : View.GONE);
            telefonar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Devices without telephony get an error toast instead of the dialer.
                    if (Telefone.isAvailable(context)) {

                        // The number is trimmed before building the tel: URI. ACTION_DIAL only
                        // fills in the dialer, so the user still places the call, and NEW_TASK
                        // lets this start from a non-activity context.
                        String telefone = "tel:" + Item.this.assistente.getOpt("telefone").trim();
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(telefone));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    else {
                        Toast.makeText(context, R.string.erro_chamadas, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public AssistenciaAgenteAdapter.Item onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.assistencia_agente, parent, false);

        return new Item(view);
    }

    @Override
    public void onBindViewHolder(final AssistenciaAgenteAdapter.Item item, final int position) {

        item.fetch(position, agentes.get(position));
    }

    @Override
    public int getItemCount() {

        return Database.size(agentes);
    }
}
