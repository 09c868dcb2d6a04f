/*
 * Lists the holdings (criadores) that have active tipo 1000 planos matching a racas row and
 * narrows them by the filter of the previous list plus an optional search. getRecords stores that
 * inherited filter in sqlJoinEspecie, and the sync callback reuses it to recount a single row
 * later. Each row is a swipe layout with hidden actions to call the holder's mobile number or sync
 * its animals. Choosing a holding hands on a filter on its nif and expl pair through getSqlFilter.
 */
package com.belreza.rcampo2.activities.efetivos2.contents;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.efetivos2.core.Content;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivo;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivoListener;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

public class Exploracoes extends Content<Exploracoes.Holder> {

    /**
     * Filter inherited from the previous list, kept by getRecords so that updateUi can recount a
     * row under the same constraints after a sync.
     */
    private String sqlJoinEspecie;

    public Exploracoes(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
        setTitle(R.string.exploracoes);
    }

    /**
     * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Neil becomes
     * O''Neil; null is returned as null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Filter passed on once a holding is chosen; it pins the next list to the selected record's
     * nif and expl pair.
     */
    @Override
    public String getSqlFilter() {
        return "c.nif = '" + sqlText(selectedRecord.getOpt("nif")) + "' AND c.expl = '" + sqlText(selectedRecord.getOpt("expl")) + "'";
    }

    @Override
    public Records getRecords() {
        // Read before the query and kept in the field, because the sync callback needs it after
        // this method has returned.
        sqlJoinEspecie = getPreviousSQLFilter();
        String wildcard = sqlText(optPesquisaWildcard());
        String sql = sqlJoinEspecie;
        if (!wildcard.isEmpty()) {

            sql +=
                    " AND (" +
                            "c.nif LIKE '%" + wildcard + "%'" +
                            " OR c.expl LIKE '%" + wildcard + "%'" +
                            " OR c.nome LIKE '%" + wildcard + "%'" +
                            " OR c.nome_normalizado LIKE '%" + wildcard + "%' ";

            sql += ") ";
        }

        // Each holding appears once, grouped by nif and expl, and total counts its distinct active
        // plano rows (tipo 1000, no data_saida) that also match a racas row. The inner joins drop
        // holdings with no such row, so every listed total is at least one.
        return database.query(
                "SELECT" +
                        " c.nif," +
                        " c.expl," +
                        " c.nome," +
                        " c.nome_normalizado," +
                        " c.telm," +
                        " c.morada," +
                        " c.cod_postal," +
                        " c.efetivo_data_verificado," +
                        " COUNT(DISTINCT a._id) AS total" +
                        " FROM criadores AS c" +
                        " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                        " INNER JOIN racas AS r ON r.id_especie = a.campo21 AND r.n_raca = a.campo23" +
                        " WHERE " + sql +
                        " GROUP BY c.nif, c.expl" +
                        " ORDER BY c.nome"
        );
    }

    @Override
    public Holder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType, ViewBinderHelper viewBinderHelper) {
        return new Holder(inflater.inflate(R.layout.view_exploracao, parent, false));
    }

    /**
     * Row view for one holding, whose info area forwards clicks to the shared onClickListener.
     */
    class Holder extends Content.Holder {
        private TextView textViewNome;
        private TextView textViewNifMarcaMorada;
        private TextView textViewEfetivoData;
        private TextView textViewTotalAnimais;
        private TextView textViewTelefonar;
        private TextView textViewSincronizarEfetivo;
        private SwipeRevealLayout swipeRevealLayout;

        public Holder(View view) {

            super(view);
            view.findViewById(R.id.info).setOnClickListener(onClickListener);

            swipeRevealLayout = view.findViewById(R.id.row);
            textViewTelefonar = view.findViewById(R.id.telefonar);
            textViewTelefonar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The swipe is closed before acting so the row is not left open when the user
                    // returns.
                    Holder.this.closeLayout(identifier);

                    // ACTION_CALL dials at once instead of only opening the dialler; the row's
                    // telm is appended to a tel: URI.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + record.getOpt("telm")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCompatActivity.startActivity(intent);
                }

            });
            textViewSincronizarEfetivo = view.findViewById(R.id.sinc_efetivo);
            textViewSincronizarEfetivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    adapter.viewBinderHelper.closeLayout(identifier);

                    // The sync is told which holding to fetch through the row's nif and expl.
                    final SincronizarEfetivo sinc = new SincronizarEfetivo(appCompatActivity);
                    sinc.setExploracao(record.getOpt("nif"), record.getOpt("expl"));
                    sinc.sincronizar(new SincronizarEfetivoListener.OnUpdating() {
                        // Reloads the verification date and animal total of this row after syncing
                        public void updateUi() {

                            // The local record holds only the fresh date and count; the row's own
                            // record is reached through Exploracoes.Holder.this because the local
                            // name shadows it.
                            Record record = database.simple(
                                    "SELECT c.efetivo_data_verificado, COUNT(DISTINCT a._id) AS total" +
                                            " FROM criadores AS c" +
                                            " INNER JOIN planos AS a ON a.criador = c.nif AND a.expl = c.expl AND a.tipo = 1000 AND a.data_saida IS NULL" +
                                            " WHERE c.nif = '" + sqlText(Exploracoes.Holder.this.record.getOpt("nif")) + "' AND c.expl = '" + sqlText(Exploracoes.Holder.this.record.getOpt("expl")) + "' AND " + sqlJoinEspecie);

                            // Writing into the bound record and notifying the adapter at this
                            // position redraws just this row through onBind.
                            Exploracoes.Holder.this.record.set("efetivo_data_verificado", record.getOpt("efetivo_data_verificado"));
                            Exploracoes.Holder.this.record.set("total", record.getAsInt("total"));

                            adapter.notifyItemChanged(position);
                        }

                        // Error, success and nothing-to-do all route to updateUi, so the row shows
                        // what the database holds whatever the outcome.
                        @Override
                        public void onError() {
                            updateUi();
                        }

                        @Override
                        public void onUpdated() {
                            updateUi();
                        }

                        @Override
                        public void onNothing() {
                            updateUi();
                        }
                    });
                }
            });
            textViewTotalAnimais = view.findViewById(R.id.efetivo_total);
            textViewNome = view.findViewById(R.id.linha1);
            textViewNifMarcaMorada = view.findViewById(R.id.linha2);
            textViewEfetivoData = view.findViewById(R.id.linha3);

            (view.findViewById(R.id.linha4)).setVisibility(View.GONE);
        }

        @Override
        public void onBind(int position, Record record) {

            super.onBind(position, record);

            // The call action is hidden when the holding has no mobile number.
            textViewTelefonar.setVisibility(record.getOpt("telm").isEmpty() ? View.GONE : View.VISIBLE);
            textViewSincronizarEfetivo.setVisibility(View.VISIBLE);
            textViewTotalAnimais.setText("" + record.getAsInt("total"));
            textViewNome.setText(record.getOpt("nome_normalizado"));
            // Each half is trimmed before joining so blank parts leave fewer stray spaces, e.g.
            // nif 123, expl A, empty morada and cod_postal 4000 gives "123 A 4000".
            String nifMarcaMorada = record.getOpt("nif") + " " + record.getOpt("expl");
            String morada = record.getOpt("morada") + " " + record.getOpt("cod_postal");
            textViewNifMarcaMorada.setText(nifMarcaMorada.trim() + " " + morada.trim());

            DateTimeBase dt = record.getAsDateTimeLocal("efetivo_data_verificado");
            // A set verification date is shown as a relative moment; otherwise the row says the
            // herd still needs syncing.
            if (dt.hasDateTime()) {
                textViewEfetivoData.setText(appCompatActivity.getString(R.string.efetivo_de_data, dt.str().moment(appCompatActivity)));
            } else {
                textViewEfetivoData.setText(R.string.efetivo_por_sincronizar);
            }

            // Binding the swipe layout to the row identifier lets the helper restore its open or
            // closed state when views are recycled.
            adapter.viewBinderHelper.bind(swipeRevealLayout, identifier);

            // Marks the search text in the name and in the nif and address line.
            UIUtil.highlight(pesquisa, textViewNome, textViewNifMarcaMorada);
        }
    }
}
