/*
 * Binds each Semen of a Stock to a row showing its nick, sexed value, species and breed, quantity
 * and date. Each row also has an optional price section and a location section. fetch swaps in the
 * stock and redraws every row. getItemCount and onBindViewHolder read that stock, so fetch has to
 * be called before the list lays out rows. Holders are recycled, so each bind clears and rebuilds
 * both FlexboxLayout sections.
 */
package com.belreza.rcampo2.activities.stockSemen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.semen.Semen;
import com.belreza.rcampo2.lib.semen.Stock;

import java.util.List;

public class StockSemenAdapter extends RecyclerView.Adapter<StockSemenAdapter.ViewHolder>
{
    private Context context;

    private LayoutInflater layoutInflater;

    private Stock stock;

    /**
     * Read once at construction; its mostraPrecos value decides whether any row shows prices.
     */
    private User user;

    public StockSemenAdapter(Context context)
    {
        this.context = context;
        user = User.instance(context);
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the whole data set. notifyDataSetChanged rebinds all visible rows without tracking
     * which items changed.
     */
    public void fetch(Stock stock)
    {
        this.stock = stock;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = layoutInflater.inflate(R.layout.stock_semen_row_3, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The adapter position indexes straight into the stock, so positions run from 0 to count()
        // minus 1.
        holder.fetch(stock.get(position), position);
    }

    @Override
    public int getItemCount()
    {
        return stock.count();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        private TextView textViewNickSia, textViewSexado, textViewEspecieRaca, textViewQuantidade, textViewQuantidadeData;
        private FlexboxLayout extras, extras2;

        private Semen semen;
        private int position;

        public ViewHolder(View view)
        {
            super(view);

            textViewNickSia = view.findViewById(R.id.nick_sia);
            textViewSexado = view.findViewById(R.id.sexado);
            textViewEspecieRaca = view.findViewById(R.id.especie_raca);
            textViewQuantidade = view.findViewById(R.id.quantidade);
            textViewQuantidadeData = view.findViewById(R.id.quantidade_data);
            extras = view.findViewById(R.id.extras);
            extras2 = view.findViewById(R.id.extras2);
        }

        public void fetch(Semen semen, int position)
        {
            this.semen = semen;
            this.position = position;

            String nickSia = semen.getNickSia();

            textViewNickSia.setText(nickSia);

            String value = semen.getSexadoNome();

            // An empty sexed name is shown as "-".
            textViewSexado.setText(value.isEmpty() ? "-" : value);

            value = semen.getEspecieRaca();
            textViewEspecieRaca.setText(value);

            value = semen.getStrQuantidade();
            textViewQuantidade.setText(value);

            // Formatted with the pattern "d MMM HH:mm", meaning the day, the short month name and
            // the 24-hour time.
            String data = semen.getData(context, "d MMM HH:mm");
            textViewQuantidadeData.setText(data);

            addViewPrecoIva();
            addViewLocalizacao();
        }

        private void addViewPrecoIva()
        {
            // Cleared first, since a recycled holder still holds the price view of the previous
            // row.
            extras.removeAllViews();
            if (!user.mostraPrecos())
            {
                // GONE removes the section's space, unlike the location section, which turns
                // INVISIBLE and keeps its space.
                extras.setVisibility(View.GONE);
                return;
            }

            View view = layoutInflater.inflate(R.layout.stock_semen_preco_3, extras, false);

            String value = semen.strPrecoUnitario();
            TextView textView = view.findViewById(R.id.preco_unitario);
            textView.setText(value);

            value = semen.strIva();
            textView = view.findViewById(R.id.iva);
            textView.setText(value);

            value = semen.strPrecoFinal();
            textView = view.findViewById(R.id.preco_final);
            textView.setText(value);

            extras.addView(view);
            extras.setVisibility(View.VISIBLE);
        }

        private void addViewLocalizacao()
        {
            extras2.removeAllViews();

            List<Record> localizacao = semen.localizacao();

            if (localizacao == null || localizacao.size() <= 0)
            {
                extras2.setVisibility(View.INVISIBLE);
                return;
            }

            String value;

            for (Record recordLocalizacao : localizacao)
            {
                // A record without a quantity reads as 0f and is skipped, like any zero or
                // negative amount.
                float quantidade = recordLocalizacao.getAsFloat("quantidade", 0f);

                if (quantidade <= 0)
                    continue;

                View view = layoutInflater.inflate(R.layout.stock_semen_localizacao_3, extras2, false);

                value = recordLocalizacao.getOpt("andar");
                TextView textView = view.findViewById(R.id.andar);
                // An empty floor or canister value is shown as "-"; the same applies below.
                textView.setText(value.isEmpty() ? "-" : value);

                value = recordLocalizacao.getOpt("canister");
                textView = view.findViewById(R.id.canister);
                textView.setText(value.isEmpty() ? "-" : value);

                // String.valueOf on a float always shows a decimal part; for example, 2f displays
                // as "2.0".
                value = String.valueOf(quantidade);
                textView = view.findViewById(R.id.quantidade);
                textView.setText(value);

                extras2.addView(view);
            }

            // The list can be non-empty yet add no rows. For example, two records with quantities
            // 0 and 3 add one child, so the section is visible; with quantities 0 and 0 it stays
            // invisible.
            extras2.setVisibility(extras2.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        }


    }
}
