/*
 * Feeds a RecyclerView with the rows of a Linhas set: each Linha becomes either a title row with
 * one text per attribute or an attribute row with a title/value cell per attribute. The row's
 * attribute count and title flag are folded into one view type, so onCreateViewHolder inflates
 * exactly that many child views once and binding only fills them. Clicks, the visibility of a
 * title's marker image and extra styling of attribute cells are handed to the Listener, which
 * receives the row's group, adapter position, Linha and attribute index. fetch must be called with
 * data before any row appears.
 */
package com.belreza.rcampo2.activities.animal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.animal.info.Atributo;
import com.belreza.rcampo2.lib.animal.info.Linha;
import com.belreza.rcampo2.lib.animal.info.Linhas;

import java.util.ArrayList;
import java.util.List;

public class AnimalFragmentAdapter extends RecyclerView.Adapter<AnimalFragmentAdapter.ViewLinha> {

    /**
     * Every callback gets the group from Linha.getGrupo(), the adapter position, the Linha, the
     * attribute's index from Linha.index and the attribute itself. onDecor runs after an attribute
     * cell is filled; isClickable only decides whether a title's image is shown.
     */
    public interface Listener {
        void onClick(int grupo, int linha, Linha linhaInfo, int atributo, Atributo atributoInfo);
        void onDecor(int grupo, int linha, Linha linhaInfo, int atributo, Atributo atributoInfo, ViewAtributos.ViewAtributo viewAtributo);
        boolean isClickable(int grupo, int linha, Linha linhaInfo, int atributo, Atributo atributoInfo);
    }

    private Linhas linhas;
    private LayoutInflater layoutInflater;
    private Context context;
    private AnimalFragment animalFragment;
    private Listener listener;



    /**
     * Reads the context from the fragment at construction, so the fragment must already have one;
     * it serves both for inflating rows and for resolving group colours.
     */
    public AnimalFragmentAdapter(AnimalFragment animalFragment, Listener listener) {
        this.animalFragment = animalFragment;
        context = animalFragment.getContext();
        layoutInflater = LayoutInflater.from(context);
        this.listener = listener;
    }


    /**
     * Replaces the whole data set and redraws every row; there is no per-item change notification.
     */
    public void fetch(Linhas linhas) {
        this.linhas = linhas;
        notifyDataSetChanged();
    }


    /**
     * Encodes layout kind and cell count together: a title Linha with 3 attributes gives -3, an
     * attribute Linha with 2 gives 2, and a null or empty Linha gives 0. It is only reached after
     * fetch, since getItemCount is 0 while linhas is null.
     */
    public int getItemViewType(int position) {
        int type = 0;
        Linha linha = linhas.get(position);
        if (linha != null) {
            type = (linha.isTitulo()) ? -linha.size() : linha.size();
        }
        return type;
    }


    /**
     * Because the cell count lives in viewType, a recycled holder always has as many child views
     * as the rows it can be bound to. Type 0 gets a plain ViewLinha whose fetch only stores the
     * data.
     */
    public ViewLinha onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewLinha viewLinha = null;
        if (viewType < 0) {
            LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.animal_info_titulos, parent, false);
            viewLinha = new ViewTitulos (linearLayout, viewType);
        } else if (viewType > 0) {
            View view = layoutInflater.inflate(R.layout.animal_info_atributos, parent, false);
            viewLinha = new ViewAtributos (view, viewType);
        } else {
            View view = layoutInflater.inflate(R.layout.animal_info_atributos, parent, false);
            viewLinha = new ViewLinha (view, viewType);
        }
        return viewLinha;
    }


    public void onBindViewHolder(ViewLinha viewLinha, int position) {
        viewLinha.fetch(linhas.get(position), position);
    }


    /**
     * Zero until fetch supplies data, which keeps the other methods from reading a null linhas.
     */
    public int getItemCount() {
        return (linhas == null) ? 0 : linhas.size();
    }


    /**
     * Base holder; fetch keeps the bound Linha and its adapter position so the click handlers
     * created during binding can report them.
     */
    class ViewLinha extends RecyclerView.ViewHolder {
        protected Linha linha;
        protected int position;
        protected int viewType;

        public ViewLinha(View view, int viewType) {
            super(view);
            this.viewType = viewType;
        }

        public void fetch(Linha linha, int position){
            this.linha = linha;
            this.position = position;
        }
    }


    class ViewTitulos extends ViewLinha {
        private LinearLayout linearLayout;

        /**
         * Adds one title view per attribute: viewType -3 runs the loop for i = 0, -1, -2, giving
         * three.
         */
        public ViewTitulos(View view, int viewType) {
            super(view, viewType);
            linearLayout = (LinearLayout)view;
            for (int i = 0; i > viewType; i--) {
                Object object = layoutInflater.inflate(R.layout.animal_info_titulo3, linearLayout, false);
                linearLayout.addView((View)object);
            }
        }

        /* OVERRIDES */

        public void fetch(Linha linha, int position) {
            super.fetch(linha, position);

            // The whole row takes its group's colour resource.
            linearLayout.setBackgroundColor(context.getResources().getColor(this.linha.getGrupoCorId()));

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View viewTitulo = linearLayout.getChildAt(i);
                final TextView tvTitulo = viewTitulo.findViewById(R.id.titulo);
                ImageView imagem = viewTitulo.findViewById(R.id.imagem);
                // Holders are recycled, so each branch resets text, visibility and click listener;
                // a slot with no attribute is hidden entirely.
                final Atributo atributo = (linha != null) ? linha.get(i) : null;
                if (atributo == null) {
                    tvTitulo.setVisibility(View.GONE);
                    tvTitulo.setText(null);
                    tvTitulo.setOnClickListener(null);
                    imagem.setVisibility(View.GONE);
                } else {
                    tvTitulo.setVisibility(View.VISIBLE);
                    tvTitulo.setText(atributo.getTitulo());
                    tvTitulo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener == null) return;
                            listener.onClick(linha.getGrupo(), position, linha, linha.index(atributo), atributo);
                        }
                    });
                    // The image marks the title as clickable; the click listener is installed
                    // either way and its callback alone decides what happens.
                    if (listener == null || !listener.isClickable(linha.getGrupo(), position, linha, linha.index(atributo), atributo)) {
                        imagem.setVisibility(View.GONE);
                    } else {
                        imagem.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    class ViewAtributos extends ViewLinha {
        LinearLayout linearLayout;
        List<ViewAtributo> viewAtributos = new ArrayList<>();

        /**
         * Builds one ViewAtributo per cell, keeping its row, title and value views so binding
         * needs no further lookups.
         */
        public ViewAtributos(View view, int viewType) {
            super(view, viewType);
            linearLayout = (LinearLayout) view;
            for (int i = 0; i < viewType; i++) {
                View viewAtributo = layoutInflater.inflate(R.layout.animal_info_atributo, linearLayout, false);
                linearLayout.addView(viewAtributo);
                ViewAtributo atributo = new ViewAtributo();
                atributo.linearLayout = viewAtributo.findViewById(R.id.row);
                atributo.tvTitulo = viewAtributo.findViewById(R.id.titulo);
                atributo.tvValor = viewAtributo.findViewById(R.id.valor);
                viewAtributos.add(atributo);
            }
        }

        /* OVERRIDES */

        public void fetch(Linha linha, int position) {
            super.fetch(linha, position);

            linearLayout.setBackgroundColor(context.getResources().getColor(this.linha.getGrupoCorId()));

            // Loops up to viewType, the count fixed at creation, so each index has a prepared
            // cell.
            for (int i = 0; i < viewType; i++) {
                final ViewAtributo viewAtributo = viewAtributos.get(i);
                final Atributo atributo = (linha != null) ? linha.get(i) : null;
                if (atributo == null) {
                    viewAtributo.linearLayout.setVisibility(View.GONE);
                    viewAtributo.tvTitulo.setText(null);
                    viewAtributo.tvValor.setText(null);
                    viewAtributo.tvValor.setHint(null);
                    viewAtributo.linearLayout.setOnClickListener(null);
                } else {
                    String titulo = atributo.getTitulo();
                    String valor = atributo.getValor();
                    String hint = atributo.getHint();
                    viewAtributo.tvTitulo.setText(titulo);
                    // A null or empty title is made INVISIBLE rather than GONE, so the cell keeps
                    // its space and its value stays aligned with cells that do have titles.
                    viewAtributo.tvTitulo.setVisibility((titulo == null) || (titulo.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
                    viewAtributo.tvValor.setText(valor);
                    viewAtributo.tvValor.setHint(hint);
                    viewAtributo.linearLayout.setVisibility(View.VISIBLE);
                    viewAtributo.linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener == null) return;
                            listener.onClick(linha.getGrupo(), position, linha, linha.index(atributo), atributo);
                        }
                    });

                    // onDecor runs last so the listener's styling overrides the defaults just set.
                    if (listener != null) {
                        listener.onDecor(linha.getGrupo(), position,  linha, linha.index(atributo), atributo, viewAtributo);
                    }
                }
            }
        }


        /* INNERS */

        class ViewAtributo {
            /**
             * Views of one attribute cell: the clickable row container and the title and value
             * texts.
             */
            LinearLayout linearLayout;
            TextView tvTitulo;
            TextView tvValor;
        }
    }
}
