/*
 * Shows the items held by AssinaturaDados in a RecyclerView, where each item's type value picks
 * the row layout and holder. Type 0 uses the title layout, type 1 the action-type layout and type
 * 2 the record layout. getItemViewType reads that value, onCreateViewHolder builds the matching
 * holder, and onBindViewHolder passes the item at the same position to that holder's bind. Each
 * bind casts the item to its concrete class. Every call reads the list through AssinaturaDados
 * again, so the adapter shows whatever that object holds at the time.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

public class RegistosAdapter extends RecyclerView.Adapter<RegistosAdapter.Holder> {

    private LayoutInflater layoutInflater;
    private Context context;
    private AssinaturaDados assinaturaDados;


    public RegistosAdapter(Context context, AssinaturaDados asdados){
        super();
        this.context = context;
        assinaturaDados = asdados;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Checks for null data, a negative position or an empty list before indexing into the
        // list, and reports -1 as the view type in those cases.
        if(assinaturaDados == null || position < 0 || assinaturaDados.listSize() <= 0 ){
            return -1;
        }

        // The item constructors set this value: Titulo sets 0 and TipoAccao sets 1.
        return assinaturaDados.getList().get(position).type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        Holder holder = null;

        // The cases must match the type values the Item subclasses set, because the holder built
        // here later casts its item to one class.
        switch (type){
            case 2:     //Registo
                view = layoutInflater.inflate(R.layout.assinatura_registos_registo, parent, false);
                holder = new HolderRegisto(view);
                break;

            case 1:     //Tipo de acção
                view = layoutInflater.inflate(R.layout.assinatura_registos_tipo_accao,parent,false);
                holder = new HolderTipoAccao(view);
                break;

            case 0:     //Titulo
                view = layoutInflater.inflate(R.layout.assinatura_registos_titulo,parent,false);
                holder = new HolderTitulo(view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The holder was created for this position's view type, so the cast inside bind fits this
        // item's class.
        Item item = assinaturaDados.getList().get(position);
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        // With no data object the list is simply empty.
        return (assinaturaDados != null) ? assinaturaDados.listSize() : 0;
    }


    /**
     * Base holder whose bind does nothing by default; each subclass overrides it for one item
     * class.
     */
    abstract class Holder extends RecyclerView.ViewHolder{

        public Holder(View itemView) {
            super(itemView);
        }

        public void bind(Item item){
        }
    }

    class HolderTitulo extends Holder{
        private TextView textViewTitulo;
        private TextView textViewSubtitulo;

        public HolderTitulo(View itemView) {
            super(itemView);

            textViewTitulo = (TextView) itemView.findViewById(R.id.titulo);
            textViewSubtitulo = (TextView) itemView.findViewById(R.id.subtitulo);
        }

        @Override
        public void bind(Item item) {
            Titulo t = (Titulo) item;
            textViewTitulo.setText(t.text);

            // A null or empty subtitle is cleared and set to GONE, so the row collapses and a
            // recycled holder does not keep the previous row's subtitle.
            if( t.subtext != null && !t.subtext.isEmpty()){
                textViewSubtitulo.setText(t.subtext);
                textViewSubtitulo.setVisibility(View.VISIBLE);
            }else{
                textViewSubtitulo.setText(null);
                textViewSubtitulo.setVisibility(View.GONE);
            }
        }
    }

    class HolderTipoAccao extends Holder{
        private TextView textViewTitulo;
        private TextView textViewTotalRegistos;

        public HolderTipoAccao(View itemView) {
            super(itemView);

            textViewTitulo = (TextView) itemView.findViewById(R.id.titulo);
            textViewTotalRegistos = (TextView) itemView.findViewById(R.id.totalRegistos);
        }

        @Override
        public void bind(Item item) {
            TipoAccao tipoAccao = (TipoAccao) item;

            textViewTitulo.setText(tipoAccao.titulo);
            // The total is passed as the format argument of the total_registos string resource.
            textViewTotalRegistos.setText( context.getString(R.string.total_registos,tipoAccao.totalRegistos) );
        }
    }

    class HolderRegisto extends Holder{
        private TextView textViewHora;
        private TextView textViewSia;

        public HolderRegisto(View itemView) {
            super(itemView);

            textViewHora = (TextView) itemView.findViewById(R.id.hora);
            textViewSia = (TextView) itemView.findViewById(R.id.sia);
        }

        @Override
        public void bind(Item item) {
            Registo registo = (Registo) item;

            // Only the hour and minute are shown, for example 14:05.
            textViewHora.setText(registo.dateTimeLocal.toString("HH:mm", false));
            textViewSia.setText(registo.sia);
        }
    }
}
