/*
 * Builds a list dialog from the form's groups. show() first runs fetch(), which fills the two
 * parallel lists grupos and itens index by index, then either calls onEmpty or shows the fragment.
 * onCreateDialog builds an AlertDialog whose RecyclerView adapter reads those same lists. A row
 * tap goes through select(), which passes the group and item at that index to the listener. set()
 * must come before show(), because fetch, the title and every row call the listener;
 * setNeutralButton, if used, must come before the dialog is created.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.grupo.Contraste;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing, in one list, the items of the form's visible groups that the listener accepts
 * (each item once, under the first group that holds it). Tapping a row closes the dialog and hands
 * the item to the listener; when no item is accepted the dialog is not shown and onEmpty() runs.
 * Modelled on GruposDialog.
 */
public class DialogListItens extends DialogFragment {

    public interface Listener {
        /**
         * position is the row in this dialog's list; grupo is the first visible group holding the
         * item.
         */
        void onSelect(Grupo grupo, int position, Item item);

        void onEmpty();

        /**
         * Asked only during fetch, once for each distinct non-null item; only items it accepts
         * become rows.
         */
        boolean shouldAdd(Item item);

        /**
         * Receives the number of rows collected by the last fetch, for example 3 when three items
         * were accepted.
         */
        String getTitle(int totalDeItens);

        /**
         * position counts from 0 and is the same index later passed to onSelect; a null or empty
         * result hides the subtitle line.
         */
        String getItemSubtitle(int position, Item item);
    }

    private Formulario formulario;
    private Listener listener;
    /**
     * grupos and itens are parallel: entry i of grupos is the group under which entry i of itens
     * was first found, so they are always added to and cleared together.
     */
    private final List<Grupo> grupos = new ArrayList<>();
    private final List<Item> itens = new ArrayList<>();
    private int neutralButtonResId;
    /**
     * While this is null no neutral button is added, and neutralButtonResId is then never read.
     */
    private DialogInterface.OnClickListener neutralButtonListener;

    public void set(Formulario formulario, Listener listener) {
        this.formulario = formulario;
        this.listener = listener;
    }

    public void setNeutralButton(int resId, DialogInterface.OnClickListener onClickListener) {
        this.neutralButtonResId = resId;
        this.neutralButtonListener = onClickListener;
    }

    /**
     * Collects the accepted items now, so the list matches the groups as they are at this moment.
     */
    public void show() {
        fetch();

        if (itens.isEmpty()) {
            listener.onEmpty();
            return;
        }

        show(formulario.getSupportFragmentManager(), "dialogListItens");
    }

    private void fetch() {
        // Clearing both lists lets show() be called again without keeping rows from an earlier
        // call.
        grupos.clear();
        itens.clear();

        Grupos gruposFormulario = formulario.formularioGrupos.getGrupos();
        // With no groups both lists stay empty, so show() takes the onEmpty path.
        if (gruposFormulario == null) {
            return;
        }

        for (int g = 0; g < gruposFormulario.size(); g++) {
            Grupo grupo = gruposFormulario.getGrupo(g);
            if (grupo == null) {
                continue;
            }

            for (Item item : grupo.getItems()) {
                // contains relies on the item's equals, and shouldAdd is not asked again for an
                // item already listed; an item found in groups 0 and 2 gives one row, paired with
                // group 0.
                if (item != null && !itens.contains(item) && listener.shouldAdd(item)) {
                    grupos.add(grupo);
                    itens.add(item);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework, as on rotation, the dialog has lost its listener and lists,
        // so it is closed instead of shown.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The count is taken when the dialog is built, from the lists filled by the fetch in
        // show().
        builder.setTitle(listener.getTitle(itens.size()));
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (neutralButtonListener != null) {
            builder.setNeutralButton(neutralButtonResId, neutralButtonListener);
        }

        // Reuses the group-list dialog layout, which must hold a RecyclerView with the id lista.
        View view = LayoutInflater.from(context).inflate(R.layout.formulario_lista_grupos_dialog, null, false);
        RecyclerView recyclerView = view.findViewById(R.id.lista);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new Adapter(context));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        builder.setView(view);

        return builder.create();
    }

    private void select(int position) {
        // dismiss does not touch grupos or itens, so the lookups by position after it still read
        // the row that was tapped.
        dismiss();
        listener.onSelect(grupos.get(position), position, itens.get(position));
    }

    /**
     * Rows in the grupo_item layout, as GruposDialogAdapter draws a group's items: sequence,
     * the group's title and colour for the item, the listener's subtitle and the contrast moments.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        private final Context context;
        private final LayoutInflater layoutInflater;

        Adapter(Context context) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
        }

        class Holder extends RecyclerView.ViewHolder {
            private final TextView tvSequencia;
            private final TextView tvText;
            private final TextView tvText2;
            private final TextView tvSubtext;
            private final LinearLayout llExtras;

            Holder(View itemView) {
                super(itemView);

                tvSequencia = itemView.findViewById(R.id.sequencia);
                tvText = itemView.findViewById(R.id.text);
                tvText2 = itemView.findViewById(R.id.text2);
                tvSubtext = itemView.findViewById(R.id.subtext);
                llExtras = itemView.findViewById(R.id.extras);

                itemView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition gives NO_POSITION while the row is being removed or
                        // rebound; the check keeps a late tap from indexing the lists with -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            select(position);
                        }
                    }
                });
            }

            void fetch(int position) {
                Grupo grupo = grupos.get(position);
                Item item = itens.get(position);

                // Rows are numbered from 1, so the row at index 0 shows "1".
                tvSequencia.setText(String.valueOf(position + 1));

                tvText.setText(grupo.getItemTitle(context, item));
                // getItemTitleColor supplies a colour resource id, which is resolved here through
                // the context's resources.
                tvText.setTextColor(context.getResources().getColor(grupo.getItemTitleColor(item)));

                String text2 = grupo.getItemTitle2(context, item);
                tvText2.setText(text2);
                tvText2.setVisibility(text2 != null && !text2.isEmpty() ? View.VISIBLE : View.GONE);

                String subtitle = listener.getItemSubtitle(position, item);
                tvSubtext.setText(subtitle);
                tvSubtext.setVisibility(subtitle != null && !subtitle.isEmpty() ? View.VISIBLE : View.GONE);

                // Holders are recycled, so the extras of the item bound before are removed before
                // this item's contrast moments are added.
                llExtras.removeAllViews();
                if (item.contraste != null && item.contraste.momentos.size() > 0) {
                    for (Contraste.Momento momento : item.contraste.momentos) {
                        TextView tvExtra = (TextView) layoutInflater.inflate(R.layout.grupo_item_extra, llExtras, false);
                        tvExtra.setText(momento.contrasteMomento.getAbreviatura(context));
                        tvExtra.setBackgroundColor(item.contraste.getCor(momento));
                        llExtras.addView(tvExtra);
                    }
                }
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(layoutInflater.inflate(R.layout.grupo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.fetch(position);
        }

        @Override
        public int getItemCount() {
            // fetch keeps itens the same size as grupos, so every position bound here is valid in
            // both lists.
            return itens.size();
        }
    }
}
