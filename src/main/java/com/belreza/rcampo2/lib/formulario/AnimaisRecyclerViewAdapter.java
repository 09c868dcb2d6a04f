/*
 * Binds a list of Animal objects to rows inflated from the animal_simple layout. fetch replaces
 * the list and criterion and redraws everything; until the first fetch the list is null and the
 * adapter reports zero items. Each holder keeps the animal and position from its last bind, so its
 * single click listener, set once when the holder is created, reports whatever the row currently
 * shows.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.List;

public class AnimaisRecyclerViewAdapter extends RecyclerView.Adapter<AnimaisRecyclerViewAdapter.AnimaisRecyclerViewAdapterHolder> {
    private List<Animal> list;
    private LayoutInflater layoutInflater;
    private Context context;
    private AnimaisRecyclerView.Listener listener;
    /**
     * Search criterion from the last fetch; when it is null, no highlighting happens.
     */
    private AnimaisFragment.Criterio criterio;

    public AnimaisRecyclerViewAdapter(Context context, AnimaisRecyclerView.Listener listener) {
        this.context = context;
        this.listener = listener;

        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself, so later changes to it appear only after another fetch or
     * notify call.
     */
    public void fetch(List<Animal> list, AnimaisFragment.Criterio criterio) {
        this.list = list;
        this.criterio = criterio;
        notifyDataSetChanged();
    }

    @Override
    public AnimaisRecyclerViewAdapterHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = this.layoutInflater.inflate(R.layout.animal_simple, viewGroup, false);
        AnimaisRecyclerViewAdapterHolder holder = new AnimaisRecyclerViewAdapterHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final AnimaisRecyclerViewAdapterHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, so list is non-null here.
        Animal animal = this.list.get(position);

        holder.fetch(animal, position);
    }

    @Override
    public int getItemCount() {
        return this.list != null ? this.list.size() : 0;
    }

    class AnimaisRecyclerViewAdapterHolder extends RecyclerView.ViewHolder {
        /**
         * Updated on every bind, so the click listener below reads the row's current data rather
         * than what it held when the holder was created.
         */
        private int position;
        private Animal animal;
        private TextView textViewIdade, textViewDataNascimento,
            textViewSexo, textViewIdentificacao, textViewRaca, textViewComRegisto;

        public AnimaisRecyclerViewAdapterHolder(View view) {
            super(view);

            this.textViewIdade = view.findViewById(R.id.idade);
            this.textViewDataNascimento = view.findViewById(R.id.data_nascimento);
            this.textViewSexo = view.findViewById(R.id.sexo);
            this.textViewIdentificacao = view.findViewById(R.id.identificacao);
            this.textViewRaca = view.findViewById(R.id.raca);
            this.textViewComRegisto = view.findViewById(R.id.com_registo);

            // Registered once per holder; recycled holders keep this listener, and only their
            // position and animal fields change.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(AnimaisRecyclerViewAdapter.this.listener != null) {
                        AnimaisRecyclerViewAdapter.this.listener.onSelect(position, animal);
                    }
                }
            });
        }

        public void fetch(Animal animal, int position) {
            this.animal = animal;
            this.position = position;

            // Empty or missing values fall back: sex to the localized indefinido string, age and
            // birth date to a dash, while identification and breed are set as they are.
            String strSexo = animal.optSexo(AnimaisRecyclerViewAdapter.this.context.getString(R.string.indefinido));
            this.textViewSexo.setText(strSexo);

            String idade = animal.optIdade("-");
            this.textViewIdade.setText(idade);

            String dataNascimento = animal.optDataNascimento("-");
            this.textViewDataNascimento.setText(dataNascimento);

            String identificacao = animal.getIdentificacao();
            this.textViewIdentificacao.setText(identificacao);

            String raca = animal.getRaca();
            this.textViewRaca.setText(raca);

            String strComRegisto = animal.getStrDescricaoRegisto();
            this.textViewComRegisto.setText(strComRegisto);

            // Animals with at least one registo show the description in red, others in the
            // nonimportant colour; both branches set a colour, so a recycled row never keeps the
            // previous one.
            if(animal.comRegisto()) {
                this.textViewComRegisto.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                this.textViewComRegisto.setTextColor(context.getResources().getColor(R.color.nonimportant));
            }

            // highlight de um texto no identify/identificacao
            if(criterio != null && !criterio.isEmpty()) {
                // Runs after setText, so the searched criterio text is marked in the
                // identification just bound.
                UIUtil.highlight(criterio.text, this.textViewIdentificacao);
            }
        }
    }
}
