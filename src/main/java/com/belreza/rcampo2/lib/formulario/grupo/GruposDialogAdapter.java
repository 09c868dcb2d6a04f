/*
 * Binds the rows of the group dialog's list in one of two modes: the items of a single group when
 * grupo is set, otherwise one row per group in grupos. getItemCount and each Holder's fetch choose
 * the same source, and fetch remembers the group, item and position it displays. A tap reports
 * these to the GruposDialogListener, first recording the click position on the group when an item
 * was tapped so the dialog can scroll back to it later.
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

public class GruposDialogAdapter extends RecyclerView.Adapter<GruposDialogAdapter.Holder> {

    private final Context context;

    private final Grupos grupos;

    /**
     * Public because GruposDialog reads it for the delete message and the temporary confirmation.
     */
    public Grupo grupo;

    public GruposDialogListener gruposDialogListener;

    private final LayoutInflater layoutInflater;

    public class Holder extends RecyclerView.ViewHolder {

        /**
         * The position given to the last fetch, reused by the click handler.
         */
        public int position;

        public Grupo hGrupo;

        public Item hItem;

        private final LinearLayout llItem;

        private final TextView tvSequencia; // tv = text view

        private final TextView tvText;

        private final TextView tvText2;

        private final TextView tvSubtext;

        private final LinearLayout llExtras;

        public Holder(View itemView) {
            super(itemView);

            this.llItem = itemView.findViewById(R.id.item);
            this.tvSequencia = itemView.findViewById(R.id.sequencia);
            this.tvText = itemView.findViewById(R.id.text);
            this.tvSubtext = itemView.findViewById(R.id.subtext);
            this.llExtras = itemView.findViewById(R.id.extras);
            this.tvText2 = itemView.findViewById(R.id.text2);

            this.llItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Holder holder = Holder.this;
                    if (GruposDialogAdapter.this.gruposDialogListener != null)
                        if ((holder.hGrupo != null && holder.hItem == null) || (holder.hGrupo != null && holder.hItem != null)) {
                            if (holder.hItem != null)
                                holder.hGrupo.clickOnPosition(position);
                            GruposDialogAdapter.this.gruposDialogListener.onSelect(holder.hGrupo, holder.hItem, position);
                        }
                }
            });
        }

        public Holder fetch(int position) {
            this.position = position;

            if (GruposDialogAdapter.this.grupo != null) {
                this.hGrupo = GruposDialogAdapter.this.grupo;
                this.hItem = this.hGrupo.getItem(position);

                this.tvSequencia.setVisibility(View.VISIBLE);
                // The number shown is the item's sequence in the user's group when present,
                // otherwise its 1-based position, so position 0 shows 1.
                Item.GrupoUtilizador grupoUtilizador = this.hItem.getGrupoDoUtilizador(this.hGrupo);
                if (grupoUtilizador != null && grupoUtilizador.sequencia != null)
                    this.tvSequencia.setText(String.valueOf(grupoUtilizador.sequencia));
                else
                    this.tvSequencia.setText(String.valueOf(position + 1));

                String conteudo = this.hGrupo.getItemTitle(GruposDialogAdapter.this.context, this.hItem);
                this.tvText.setText(conteudo);
                int color = this.hGrupo.getItemTitleColor(this.hItem);
                // getItemTitleColor gives a color resource id, resolved here to the actual color.
                color = GruposDialogAdapter.this.context.getResources().getColor(color);
                this.tvText.setTextColor(color);

                String bottom = this.hGrupo.getItemTitle2(GruposDialogAdapter.this.context, this.hItem);
                this.tvText2.setText(bottom);
                // The second line is hidden when it is null or empty.
                this.tvText2.setVisibility(bottom != null && !bottom.isEmpty() ? View.VISIBLE : View.GONE);

                String subconteudo = this.hGrupo.getItemSubtitle(GruposDialogAdapter.this.context, this.hItem);

                this.tvSubtext.setText(subconteudo);
                // Holders are recycled, so badges from an earlier binding are cleared before new
                // ones are added.
                this.llExtras.removeAllViews();
                // One badge per contrast moment, with the moment's abbreviation as text and the
                // contrast's color for that moment as background.
                if (this.hItem.contraste != null && this.hItem.contraste.momentos.size() > 0)
                    for (Contraste.Momento momento : this.hItem.contraste.momentos) {
                        TextView tvExtra = (TextView) GruposDialogAdapter.this.layoutInflater.inflate(R.layout.grupo_item_extra, this.llExtras, false);
                        if (tvExtra == null)
                            continue;

                        String text = momento.contrasteMomento.getAbreviatura(GruposDialogAdapter.this.context);
                        color = this.hItem.contraste.getCor(momento);

                        tvExtra.setText(text);
                        tvExtra.setBackgroundColor(color);

                        this.llExtras.addView(tvExtra);
                    }
            } else {
                // In group mode each row shows the group's title and subtitle plus one badge with
                // its total item count; the sequence and second line are hidden.
                this.hGrupo = GruposDialogAdapter.this.grupos.getGrupo(position);

                this.tvSequencia.setVisibility(View.GONE);

                this.tvText.setText(this.hGrupo.getTitulo(GruposDialogAdapter.this.context));

                this.tvText2.setVisibility(View.GONE);


                this.tvSubtext.setText(this.hGrupo.getSubtitulo(GruposDialogAdapter.this.context));
                // contagem de itens da lista
                this.llExtras.removeAllViews();
                TextView tvExtra = (TextView) GruposDialogAdapter.this.layoutInflater.inflate(R.layout.grupo_item_extra, this.llExtras, false);
                if (tvExtra != null) {
                    tvExtra.setText(String.valueOf(this.hGrupo.totalItems()));
                    this.llExtras.addView(tvExtra);
                }
            }
            return this;
        }
    }

    public GruposDialogAdapter(Context context, Grupos grupos, Grupo grupo, GruposDialogListener gruposDialogListener) {
        this.context = context;
        this.grupos = grupos;
        this.grupo = grupo;
        this.gruposDialogListener = gruposDialogListener;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout parameters but not attached, as RecyclerView
        // attaches it itself.
        return new Holder(this.layoutInflater.inflate(R.layout.grupo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        holder.fetch(position);
    }

    @Override
    public int getItemCount() {
        // Counts from the same source fetch reads, so positions stay within the group or the
        // collection.
        if (this.grupo != null)
            return this.grupo.size();
        else
            return this.grupos.size();
    }
}
