/*
 * Feeds a RecyclerView with the rows of a Linhas collection, showing each Linha either as a
 * single-text header row or as a full item row, depending on its subtype. The activity hands in
 * data through fetch, which replaces the whole list and redraws it. The Listener given at
 * construction decides swipe support, selection mode and price visibility, and it receives select,
 * unselect and print events. Item holders keep their bound Linha in a field so their click
 * handlers act on whichever row they currently show.
 */
package com.belreza.rcampo2.activities.emitirDocumento;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.faturacao.Artigo;
import com.belreza.rcampo2.lib.faturacao.Linha;
import com.belreza.rcampo2.lib.faturacao.LinhaEmitida;
import com.belreza.rcampo2.lib.faturacao.Linhas;
import com.belreza.rcampo2.lib.faturacao.Servico;
import com.belreza.rcampo2.lib.util.TextUtil;

public class EmitirDocumentoActivityAdapter extends RecyclerView.Adapter<EmitirDocumentoActivityAdapter.HolderRow>
{
    private Linhas linhas;
    private Activity activity;
    private ViewBinderHelper viewBinderHelper;
    /**
     * Read once in the constructor, so a later change in the listener's answer has no effect on
     * this adapter.
     */
    private boolean shouldSwipe = false;
    private LayoutInflater layoutInflater;
    private Listener listener;

    public interface Listener
    {
        boolean isSelected(Linha linha);

        void select(Linha linha);

        void unselect(Linha linha);

        void imprimir(Linha linha);

        void imprimirTalao(Linha linha);

        boolean shouldShowPrice(Linha linha);

        boolean allowSelection();

        boolean shouldSwipe();
    }

    /**
     * The listener may be null; then rows never swipe, prices are always shown and selection is
     * off.
     */
    public EmitirDocumentoActivityAdapter(Activity activity, Listener listener)
    {
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);
        this.listener = listener;
        if (this.listener != null)
            shouldSwipe = listener.shouldSwipe();
        if (shouldSwipe)
        {
            viewBinderHelper = new ViewBinderHelper();
            // Opening one row's swipe panel closes any other open one.
            viewBinderHelper.setOpenOnlyOne(true);
        }
    }

    /**
     * Until this is called, getItemCount reports zero, so the other callbacks that read linhas
     * without a null check are not reached.
     */
    public void fetch(Linhas linhas)
    {
        this.linhas = linhas;
        notifyDataSetChanged();
    }

    /**
     * Artigo gives 1, Servico 2 and LinhaEmitida 3; any other Linha type, or a position outside
     * the list, gives 0. For example, a LinhaEmitida at position 4 returns 3 and so gets an item
     * row.
     */
    @Override
    public int getItemViewType(int position)
    {
        int size = linhas.getList().size();
        if (position >= 0 && position < size)
        {
            Linha linha = linhas.get(position);
            if (linha instanceof Artigo)
                return 1;
            if (linha instanceof Servico)
                return 2;
            if (linha instanceof LinhaEmitida)
                return 3;
        }
        return 0;
    }

    @Override
    public HolderRow onCreateViewHolder(ViewGroup parent, int viewType)
    {
        HolderRow holderRow;
        View view;
        // Only 0 or below gets the header layout; the positive types 1, 2 and 3 share the same
        // item layout and holder, and differ only in which recycling pool they use.
        if (viewType <= 0)
        {
            view = layoutInflater.inflate(R.layout.emitir_documento_linha_data, parent, false);
            holderRow = new HolderCabecalho(view);
        }
        else
        {
            view = layoutInflater.inflate(R.layout.emitir_documento_linha, parent, false);
            holderRow = new HolderLinha(view);
        }
        return holderRow;
    }

    @Override
    public void onBindViewHolder(HolderRow holderRow, int position)
    {
        // The holder's kind matches the row because its view type was derived from this same
        // position.
        holderRow.fetch(linhas.get(position), position);
    }

    @Override
    public int getItemCount()
    {
        return linhas != null ? linhas.getList().size() : 0;
    }

    public abstract class HolderRow extends RecyclerView.ViewHolder
    {
        HolderRow(View itemView)
        {
            super(itemView);
        }

        abstract void fetch(Linha linha, int position);
    }

    class HolderLinha extends HolderRow
    {
        /**
         * True while fetch fills the views, so the checkbox listener ignores the programmatic
         * setChecked call instead of reporting it as a user selection.
         */
        private boolean isLoading;
        private Linha linha;
        private TextView textViewNome;
        private TextView textViewDescricao;
        private TextView textViewSubDescricao;
        private TextView textViewQuantidade;
        private CheckBox checkBoxSelecionado;
        private ImageView imageViewImprimir, imageViewImprimirTalao;
        private String identifier;

        private SwipeRevealLayout swipeRevealLayout;

        public HolderLinha(View itemView)
        {
            super(itemView);

            // Left null when the layout root is not a SwipeRevealLayout; fetch then skips swipe
            // binding.
            if (itemView instanceof SwipeRevealLayout)
                swipeRevealLayout = (SwipeRevealLayout) itemView;

            textViewNome = itemView.findViewById(R.id.artigoNome);
            textViewDescricao = itemView.findViewById(R.id.artigoDescricao);
            textViewSubDescricao = itemView.findViewById(R.id.artigoSubDescricao);
            textViewQuantidade = itemView.findViewById(R.id.artigoQuantidade);
            checkBoxSelecionado = itemView.findViewById(R.id.artigoSelecionado);
            imageViewImprimir = itemView.findViewById(R.id.imprimir);
            imageViewImprimirTalao = itemView.findViewById(R.id.imprimirTalao);

            imageViewImprimir.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Print actions only apply to emitted lines; for other rows, or with no
                    // listener, the tap does nothing.
                    if ((linha instanceof LinhaEmitida) && listener != null)
                        listener.imprimir(linha);
                }
            });
            imageViewImprimirTalao.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if ((linha instanceof LinhaEmitida) && listener != null)
                        listener.imprimirTalao(linha);
                }
            });

            checkBoxSelecionado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    if ((listener != null) && (!isLoading))
                    {
                        if (b)
                            listener.select(linha);
                        else
                            listener.unselect(linha);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Tapping the row toggles the checkbox through performClick, which in turn
                    // fires the select or unselect callback. This happens only for non-emitted
                    // lines and only while the checkbox is visible.
                    if (!(linha instanceof LinhaEmitida) && checkBoxSelecionado.getVisibility() == View.VISIBLE)
                        checkBoxSelecionado.performClick();
                }
            });
        }

        @Override
        public void fetch(Linha linha, int position)
        {
            isLoading = true;
            this.linha = linha;

            // Binding by position string and then closing the panel means a recycled view never
            // shows the open state of the row it showed before.
            if (shouldSwipe && viewBinderHelper != null && swipeRevealLayout != null)
            {
                identifier = String.valueOf(position);
                viewBinderHelper.bind(swipeRevealLayout, identifier);
                viewBinderHelper.closeLayout(identifier);
            }

            String nome = linha.getNome();
            textViewNome.setText(nome);
            String descricao = linha.getDescricao();
            textViewDescricao.setText(descricao);
            String subdescricao = linha.getSubdescricao();
            textViewSubDescricao.setText(subdescricao);

            float quantidade = linha.getQuantidade();
            float iva = linha.getIva();
            float precoTotalSemIva = linha.getPrecoTotalSemIva();
            float precoTotalComIva = linha.getPrecoTotalComIva();
            // With no listener, prices are shown.
            boolean shouldShowPrice = (listener == null) || listener.shouldShowPrice(linha);

            // Quantity is formatted with String.valueOf, so 2 becomes "2.0" inside the qtd_total
            // text. With prices shown, two more lines follow: the total without VAT over the VAT
            // percentage, then the total with VAT.
            String quantidadeString = activity.getString(R.string.qtd_total, String.valueOf(quantidade));
            if (shouldShowPrice)
            {
                quantidadeString += "\n" + TextUtil.toEuro(precoTotalSemIva) + "/" + TextUtil.toPercentage(iva);
                quantidadeString += "\n" + TextUtil.toEuro(precoTotalComIva);
            }
            textViewQuantidade.setText(quantidadeString);

            // In selection mode the checkbox replaces both print icons. Otherwise the checkbox is
            // hidden, and the icons appear only for emitted lines.
            if (listener != null && listener.allowSelection())
            {
                boolean isSelected = listener.isSelected(linha);
                checkBoxSelecionado.setChecked(isSelected);
                checkBoxSelecionado.setVisibility(View.VISIBLE);
                imageViewImprimir.setVisibility(View.GONE);
                imageViewImprimirTalao.setVisibility(View.GONE);
            }
            else
            {
                // Cleared while isLoading is still true, so no unselect call reaches the listener.
                checkBoxSelecionado.setChecked(false);
                checkBoxSelecionado.setVisibility(View.GONE);
                if (linha instanceof LinhaEmitida)
                {
                    imageViewImprimir.setVisibility(View.VISIBLE);
                    imageViewImprimirTalao.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageViewImprimir.setVisibility(View.GONE);
                    imageViewImprimirTalao.setVisibility(View.GONE);
                }
            }
            // From here on, checkbox changes come from the user and are forwarded to the listener.
            isLoading = false;
        }
    }

    class HolderCabecalho extends HolderRow
    {
        private TextView textView;
        private Linha linha;

        public HolderCabecalho(View itemView)
        {
            super(itemView);
            // The header layout's root view must itself be a TextView, or this cast fails.
            textView = (TextView) itemView;
        }

        @Override
        public void fetch(Linha linha, int position)
        {
            this.linha = linha;
            // The row's name is what the header displays.
            String data = linha.getNome();
            textView.setText(data);
        }
    }
}
