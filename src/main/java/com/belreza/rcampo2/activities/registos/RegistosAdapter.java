/*
 * Shows a list of records in a RecyclerView, where each row has summary lines, counters and
 * actions revealed by swiping. fetch replaces the data and search text and resets the swipe
 * helper, which keeps at most one row open. Each bound Holder reads its record's fields and asks
 * the Listener which actions to show and what the counters hold. Taps on the row or its actions
 * pass the record and its extracted fields to the Listener, and most then close the swiped row.
 * fetch must run before rows are bound, because binding uses the helper it creates.
 */
package com.belreza.rcampo2.activities.registos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;

public class RegistosAdapter extends RecyclerView.Adapter<RegistosAdapter.Holder> {
    private final LayoutInflater inflater;
    private final Activity activity;
    private final User user;
    private final Listener listener;

    /**
     * Replaced on every fetch, so the open-row state of an earlier data set is dropped; null until
     * the first fetch.
     */
    private ViewBinderHelper viewBinderHelper;

    private Records registos;
    /**
     * Search text that UIUtil.highlight marks in the first three lines of each row.
     */
    private String pesquisa;

    public RegistosAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;

        inflater = LayoutInflater.from(activity);
        user = User.instance(activity);
    }

    /**
     * A null list is replaced by an empty Records, so binding always has a list;
     * notifyDataSetChanged then redraws every row.
     */
    public void fetch(Records registos, String pesquisa) {
        this.registos = registos != null ? registos : new Records();
        this.pesquisa = pesquisa;

        viewBinderHelper = new ViewBinderHelper();
        // Opening one row's swipe closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true);

        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; the parent is passed so
        // that the row root's layout params apply.
        final View view = inflater.inflate(R.layout.registos_row, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The holder reads the record at this position again on every bind.
        holder.fetch(position);
    }

    @Override
    public int getItemCount() {
        return Database.size(registos);
    }

    /**
     * Every callback gets the whole list, the row's record and the criador, expl, tipo and
     * data_acont values already read from it. The pode methods and getDocumentTitle decide
     * visibility at bind time, the action methods run on taps, and onContadoresSet fills the
     * counter views.
     */
    public interface Listener {
        boolean podeEditar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        boolean podeEliminar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        boolean podeImprimirTaloes(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        boolean podeFaturar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);

        String getDocumentTitle(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        boolean podeVerEfetivo(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void detalhe(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void getDocument(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void assinar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void faturar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void verEfetivo(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void editar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void imprimirTaloes(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);
        void eliminar(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento);

        /**
         * Called after tvContador1 is set to total, so implementations can override that text as
         * well as fill the second counter and its label.
         */
        void onContadoresSet(Records records, Record registo, String criador, String exploracao, int tipo, String data_acontecimento, TextView tvContador1, TextView tvContador2, TextView tvContador2Label);
    }

    /**
     * Holds one row's views and the fields of the record last bound. The click listeners, attached
     * once in the constructor, read those fields at tap time, so a recycled row acts on whatever
     * fetch stored last.
     */
    public class Holder extends RecyclerView.ViewHolder {
        public TextView tvContador1;
        public TextView tvContador2;
        public TextView tvContador2Label;
        private final TextView tvDelete;
        private final TextView tvVerEfetivo;
        private final TextView tvIAImprimirTalao;
        private final TextView tvFaturar;
        private final TextView tvEditarRegistos;
        private final TextView textViewAssinar;
        private final TextView textviewDocument;
        private final SwipeRevealLayout row;

        private final LinearLayout main;

        public TextView linha1;
        public TextView linha2;
        public TextView linha3;
        public TextView linha4;

        private int position;
        private Record registo;
        private String criador;
        private String exploracao;
        private int tipo;
        private String dataAcontecimento;
        /**
         * The position as text, used as the swipe helper's key, so open state follows the position
         * rather than the record.
         */
        private String identifier;

        public Holder(@NonNull View view) {
            super(view);

            main = view.findViewById(R.id.info);
            row = view.findViewById(R.id.row);

            textviewDocument = view.findViewById(R.id.relatorio_sintese);
            textViewAssinar = view.findViewById(R.id.assinar);
            tvFaturar = view.findViewById(R.id.faturar);
            tvIAImprimirTalao = view.findViewById(R.id.formularioMenuItemIAImprimirTalao);
            tvEditarRegistos = view.findViewById(R.id.editar_registos);
            tvVerEfetivo = view.findViewById(R.id.formularioMenuItemVerEfetivo);
            tvDelete = view.findViewById(R.id.delete);

            tvContador1 = view.findViewById(R.id.contador1);
            tvContador2 = view.findViewById(R.id.contador2);
            tvContador2Label = view.findViewById(R.id.contador2_label);

            linha1 = view.findViewById(R.id.linha1);
            linha2 = view.findViewById(R.id.linha2);
            linha3 = view.findViewById(R.id.linha3);
            linha4 = view.findViewById(R.id.linha4);

            // Opens the record's detail, then closes the row's swipe.
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.detalhe(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            // Unlike the other actions, this one leaves the row open.
            textviewDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.getDocument(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }
                }
            });

            textViewAssinar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.assinar(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            tvFaturar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.faturar(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.eliminar(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            tvVerEfetivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.verEfetivo(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            tvEditarRegistos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.editar(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });

            tvIAImprimirTalao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.imprimirTaloes(registos, registo, criador, exploracao, tipo, dataAcontecimento);
                    }

                    viewBinderHelper.closeLayout(identifier);
                }
            });
        }

        /**
         * Caches the record at position and its key fields for the click listeners, restores the
         * swipe state, then fills the counters, the four text lines and the visibility of each
         * action.
         */
        public void fetch(int position) {
            this.position = position;
            registo = registos.get(position);
            // Position 3 gives the key "3".
            identifier = String.valueOf(position);

            criador = this.registo.getOpt("criador");
            exploracao = this.registo.getOpt("expl");
            tipo = this.registo.getAsInt("tipo");
            dataAcontecimento = this.registo.get("data_acont");

            // Applies this key's saved open or closed state to the reused row view.
            viewBinderHelper.bind(row, identifier);
            tvContador1.setText(registo.get("total"));

            // Without a listener, the second counter shows total_nao_sincronizado under the
            // unsynced-records label.
            if(listener != null){
                listener.onContadoresSet(registos, registo, criador, exploracao, tipo, dataAcontecimento, tvContador1, tvContador2, tvContador2Label);
            }else{
                tvContador2Label.setText(R.string.registos_por_sincronizar);
                tvContador2.setText(registo.get("total_nao_sincronizado"));
            }

            // An empty date shows only the action title; otherwise a date D and title T give "D
            // T".
            if(DatetimeUtil.isEmpty(dataAcontecimento)) {
                linha1.setText(this.registo.get("tipo_accao_titulo"));
            }else{
                linha1.setText(dataAcontecimento + " " + this.registo.get("tipo_accao_titulo"));
            }

            if(user.apenasMostrarSocio()){
                linha2.setText(activity.getText(R.string.socio) + " " + this.registo.getOpt("socio"));
                linha3.setText(null);
                linha3.setVisibility(View.INVISIBLE);
            }else{
                linha2.setText(this.registo.get("criador_nome"));
                linha3.setVisibility(View.VISIBLE);
                linha3.setText(Exploracao.getNifMarcaExtras(
                        activity,
                        criador,
                        exploracao,
                        this.registo.getOpt("coabitante_nome"),
                        this.registo.getOpt("ext_codigo")
                ));
            }

            // Shown as relative text built from the local date-time of the last record.
            DateTimeBase dataUltimoRegisto = this.registo.getAsDateTimeLocal("data_ultimo_registo");
            linha4.setText(dataUltimoRegisto.str().moment(activity));

            String textDocument = listener != null ? listener.getDocumentTitle(registos, registo, criador, exploracao, tipo, dataAcontecimento) : null;
            textviewDocument.setText(textDocument);
            // The document action appears only when the listener returns a non-empty title.
            textviewDocument.setVisibility(textDocument != null && !textDocument.isEmpty() ? View.VISIBLE : View.GONE);
            // Every action's visibility is set on each bind, so a recycled row does not keep the
            // previous record's buttons; with no listener these are all GONE.
            tvDelete.setVisibility(listener != null && listener.podeEliminar(registos, registo, criador, exploracao, tipo, dataAcontecimento) ? View.VISIBLE : View.GONE);
            tvVerEfetivo.setVisibility(listener != null && listener.podeVerEfetivo(registos, registo, criador, exploracao, tipo, dataAcontecimento) ? View.VISIBLE : View.GONE);
            tvIAImprimirTalao.setVisibility(listener != null && listener.podeImprimirTaloes(registos, registo, criador, exploracao, tipo, dataAcontecimento) ? View.VISIBLE : View.GONE);
            tvFaturar.setVisibility(listener != null && listener.podeFaturar(registos, registo, criador, exploracao, tipo, dataAcontecimento) ? View.VISIBLE : View.GONE);
            tvEditarRegistos.setVisibility(listener != null && listener.podeEditar(registos, registo, criador, exploracao, tipo, dataAcontecimento) ? View.VISIBLE : View.GONE);

            UIUtil.highlight(pesquisa, this.linha1, this.linha2, this.linha3);
        }
    }
}
