/*
 * Shows each Sala as one row with its identification, its name, the previous contrast date with
 * the days elapsed since it, and the next contrast information. The background colour of the
 * next-contrast row reflects how many days have passed since the previous contrast. ContrasteSalas
 * supplies the list through fetch and also reads salaList directly to find the row to scroll to.
 * Tapping a row passes its Sala to the listener.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ContrasteSalasAdapter extends RecyclerView.Adapter<ContrasteSalasAdapter.Holder> {

    private LayoutInflater layoutInflater;
    private Context context;
    private ContrasteSalas.Listener listener;
    /**
     * The list currently shown, which is usually filtered; it may be null.
     */
    public List<Sala> salaList;

    /**
     * The background colours that Holder.fetch chooses between for the next-contrast row.
     */
    private int corInvalido = Color.argb(0xff, 0x80, 0x80, 0x80);
    private int corValido = Color.argb(0xbf, 0, 0x80, 0);
    private int corValidoFora = Color.argb(0xbf, 0xee, 0x76, 0);
    private int corFora = Color.argb(0xbf, 0xff, 0, 0);

    public ContrasteSalasAdapter(Context context, ContrasteSalas.Listener listener){
        super();
        this.context = context;
        this.listener = listener;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the reference without copying it and redraws every row. A null list is allowed, and
     * getItemCount then reports 0.
     */
    public void fetch(List<Sala> salaList){
        this.salaList = salaList;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.contraste_sala, parent, false);
        Holder holder = new Holder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.fetch( salaList.get(position),position );
    }

    @Override
    public int getItemCount() {
        if( salaList != null ){
            return salaList.size();
        }

        return 0;
    }

    public class Holder extends RecyclerView.ViewHolder{
        private int position;
        /**
         * Set on every bind so the click listener, created once per holder, uses the Sala shown
         * after recycling.
         */
        private Sala sala;
        private TextView textViewNifMarcaSanidadeCooperativa;
        private TextView textViewNome;
        private View viewContrasteAnterior;
        private ImageView imageViewContrasteAnterior;
        private TextView textViewContrasteAnterior;
        private View viewProximoContraste;
        private ImageView imageViewProximoContraste;
        private TextView textViewProximoContraste;

        public Holder(View itemView) {
            super(itemView);

            textViewNifMarcaSanidadeCooperativa = (TextView) itemView.findViewById(R.id.nif_exploracao_sanidade_cooperativa);
            textViewNome = (TextView) itemView.findViewById(R.id.nome);
            viewContrasteAnterior = itemView.findViewById(R.id.contraste_anterior_row);
            imageViewContrasteAnterior = (ImageView) itemView.findViewById(R.id.contraste_anterior_icon);
            textViewContrasteAnterior = (TextView) itemView.findViewById(R.id.contraste_anterior_text);
            viewProximoContraste = itemView.findViewById(R.id.proximo_contraste_row);
            imageViewProximoContraste = (ImageView) itemView.findViewById(R.id.proximo_contraste_icon);
            textViewProximoContraste = (TextView) itemView.findViewById(R.id.proximo_contraste_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps that happen before the holder's first bind are ignored.
                    if( listener != null && sala != null ){
                        listener.criarPlano(sala);
                    }
                }
            });
        }

        public void fetch(Sala s, int position){
            sala = s;
            this.position = position;

            textViewNifMarcaSanidadeCooperativa.setText(sala.getNifMarcaSanidadeCooperativa());
            textViewNome.setText( sala.getNome() );

            /*
                 Definir a cor da linha do proximo contraste consoante os dias
                 passados desde o contraste anterior:
                 1) Sem data de contraste anterior ou menos de 26 dias -> cinzento;
                 2) Entre 26 e 33 dias -> verde;
                 3) Entre 34 e 58 dias -> laranja;
                 4) 59 dias ou mais -> vermelho.
             */

            if( sala.descricao != null && !sala.descricao.isEmpty() ){
                // When there is a description, the date from getProximaDataContraste and the
                // description are shown on two lines. Without one, the raw datacontrasteproximo
                // string is shown, or desconhecido if that is empty.
                textViewProximoContraste.setText( sala.getProximaDataContraste(context) + "\n" + sala.descricao );
            }else{
                if( sala.datacontrasteproximo != null && !sala.datacontrasteproximo.isEmpty() ){
                    textViewProximoContraste.setText(sala.datacontrasteproximo);
                }else{
                    textViewProximoContraste.setText(R.string.desconhecido);
                }
            }

            // Gray is kept when there is no previous contrast date.
            int cor = corInvalido;  //Cinzento

            if( sala.datacontrasteanterior != null && !sala.datacontrasteanterior.isEmpty() ){
                imageViewContrasteAnterior.setImageDrawable( context.getResources().getDrawable(R.drawable.icons8_calendar_done) );
                // Joda parses the stored string as an ISO-style date-time.
                DateTime dataContrasteAnterior = new DateTime(sala.datacontrasteanterior);

                DateTime agora = DateTime.now();
                // Counts whole days from the previous contrast to now. For example, 25 days gives
                // gray, 30 gives green (not under 26, at most 33), 40 gives orange, and 59 gives
                // red.
                int dias = Days.daysBetween(dataContrasteAnterior, agora).getDays();

                if( dias < 26 ){
                    cor = corInvalido;
                }else if( dias <= 33 ) {
                    cor = corValido;          //Dentro do prazo
                }else if( dias < 59 ){
                  cor = corValidoFora;      //No limite do Prazo
                }else{
                    cor = corFora;              //Fora do prazo
                }

                // Shows the date, then on a second line the day count followed by the dias string,
                // for example "30 dias".
                textViewContrasteAnterior.setText(sala.datacontrasteanterior + "\n" + dias + " " + context.getString(R.string.dias));
            }else{
                imageViewContrasteAnterior.setImageDrawable( context.getResources().getDrawable(R.drawable.icons8_calendar_error) );
                textViewContrasteAnterior.setText( R.string.desconhecido );
            }

            // The colour is applied to the next-contrast row, not to the previous-contrast row it
            // was computed from.
            viewProximoContraste.setBackgroundColor( cor );
        }
    }
}
