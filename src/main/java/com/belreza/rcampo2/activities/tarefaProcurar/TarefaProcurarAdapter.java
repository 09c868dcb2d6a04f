/*
 * Shows a list of search results for the TarefaProcurar screen, where each row is either an animal
 * (search type 1) or an exploration (search type 2). The adapter's fetch stores the Records and
 * creates a new swipe helper, then onBindViewHolder hands each Record to Holder.fetch, which fills
 * the row's text views for the current search type. Each row is a SwipeRevealLayout with hidden
 * actions, and taps on the row or on an action call back into the activity with the bound position
 * and record. Rows are bound through the helper that fetch creates, so fetch must run before any
 * row is bound.
 */
package com.belreza.rcampo2.activities.tarefaProcurar;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

public class TarefaProcurarAdapter extends RecyclerView.Adapter<TarefaProcurarAdapter.Holder> {

    private final TarefaProcurar tarefaProcurar;
    /**
     * Replaced by each call to fetch and may still be unset before the first call, which is why
     * getRecords checks it with Database.have.
     */
    private Records records;
    private final LayoutInflater inflater;
    /**
     * Created again on every fetch with setOpenOnlyOne(true), so only one row can be swiped open
     * at a time and open states saved for the previous data are dropped.
     */
    private ViewBinderHelper viewBinderHelper;

    public  TarefaProcurarAdapter(TarefaProcurar tarefaProcurar) {
        this.tarefaProcurar = tarefaProcurar;
        this.inflater = tarefaProcurar.getLayoutInflater();
    }

    public void fetch(Records records) {
        this.records = records;
        viewBinderHelper = new ViewBinderHelper();
        viewBinderHelper.setOpenOnlyOne(true);
        notifyDataSetChanged();
    }

    /**
     * When Database.have reports no records, callers get a new empty Records instead of the held
     * field.
     */
    public Records getRecords() {
        return Database.have(records) ? records : new Records();
    }

    @NonNull
    @Override
    public TarefaProcurarAdapter.Holder onCreateViewHolder(@NonNull ViewGroup viewgroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View view = inflater.inflate(R.layout.tarefa_procurar_resultado2, viewgroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TarefaProcurarAdapter.Holder holder, int position) {
        final Record record = records.get(position);
        holder.fetch(position, record);
    }

    @Override
    public long getItemId(int position) {
        // The id is the adapter position, so after a new fetch the same id can belong to a
        // different record.
        return position;
    }

    @Override
    public int getItemCount() {
        // The row count comes from Database.size on the held Records.
        return Database.size(records);
    }

    /**
     * Caches the row views and the last bound position and record; the listeners are set once in
     * the constructor and read these fields at click time, so each tap acts on whatever record the
     * recycled holder currently shows.
     */
    public class Holder extends RecyclerView.ViewHolder {

        private int position;
        private Record record;

        //SwipeRevealLayout
        private final SwipeRevealLayout swipeRevealLayout;
        private final TextView textViewMaisInfo;
        private final TextView textViewSincronizarEfetivo;

        //TextViews do recyclerView
        private final TextView textViewTitulo;
        private final TextView textViewValor;
        private final TextView textViewSubtitulo;
        private final TextView textViewLinha1;
        private final TextView textViewLinha2;
        private final TextView textViewLinha3;
        private final View viewRow;


        public Holder(View view) {
            super(view);
            swipeRevealLayout = view.findViewById(R.id.swipeRow);
            textViewMaisInfo = view.findViewById(R.id.animal_info);
            textViewMaisInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tarefaProcurar.mostrarInformacaoAnimal(position, record);
                }
            });
            textViewSincronizarEfetivo = view.findViewById(R.id.sinc_efetivo);
            textViewSincronizarEfetivo.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // The swipe key is rebuilt the same way as in fetch, search type plus "-" plus
                   // position, so this closes the row that was just synced.
                   tarefaProcurar.sincronizarEfetivo(position, record);
                   viewBinderHelper.closeLayout(tarefaProcurar.getCurrentTipoPesquisa() + "-" + position);
               }
            });

            viewRow = view.findViewById(R.id.row);
            viewRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A confirmation dialog appears only for animal searches whose record has a
                    // non-empty data_saida; confirming still opens the form and cancelling only
                    // dismisses it.
                    if (tarefaProcurar.pesquisaPorAnimais() && comDataSaida()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(tarefaProcurar);
                        builder.setTitle(R.string.atencao);
                        // The warning text is the resource string followed by a space and the raw
                        // exit date from the record.
                        builder.setMessage(tarefaProcurar.getResources().getString(R.string.este_animal_tem_data_de_saida) + " " + getDataSaida());
                        builder.setPositiveButton(R.string.abrir_formulario, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tarefaProcurar.abrirFormulario(position, record);
                            }
                        });
                        builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } else {
                        tarefaProcurar.abrirFormulario(position, record);
                    }

                }
            });
            textViewTitulo = view.findViewById(R.id.titulo);
            textViewValor = view.findViewById(R.id.valor);
            textViewSubtitulo = view.findViewById(R.id.subtitulo);
            textViewLinha1 = view.findViewById(R.id.linha1);
            textViewLinha2 = view.findViewById(R.id.linha2);
            textViewLinha3 = view.findViewById(R.id.linha3);
        }

        private String animalNifMarca() {

            // For the genpro project the second value passed is campo92 instead of criador_expl,
            // and ext_codigo is not passed.
            if (tarefaProcurar.user.isProject("genpro")) {
                return Exploracao.getNifMarcaExtras(tarefaProcurar, record.getOpt("criador_nif"), record.getOpt("campo92"), record.getOpt("coabitante_nome"));
            }

            return Exploracao.getNifMarcaExtras(tarefaProcurar, record.getOpt("criador_nif"), record.getOpt("criador_expl"), record.getOpt("coabitante_nome"), record.getOpt("ext_codigo"));
        }

        private String animalSexo() {
            final String sexo = TextUtil.sexo(tarefaProcurar, record.get("campo7"));
            // A null or empty result from TextUtil.sexo is shown as "-".
            return (sexo == null || sexo.isEmpty()) ? "-" : sexo;
        }

        private String animalIdade() {
            final String dataNascimento = record.get("campo5");
            // The age is computed from the birth date in campo5 with the "am" option;
            // optPeriodo("") is uppercased and shown as "-" when empty.
            final CalcularPeriodo periodo = new CalcularPeriodo(tarefaProcurar, dataNascimento, "am");
            final String idade = periodo.optPeriodo("").toUpperCase();
            return (idade == null || idade.isEmpty()) ? "-" : idade;
        }

        private String animalDataNascimento() {
            final String dataNascimento = record.get("campo5");
            return (dataNascimento == null || dataNascimento.isEmpty()) ? "-" : dataNascimento;
        }

        private String animalIdentificacao() {
            // A defined identification format takes precedence over the default key list below.
            if (tarefaProcurar.formatoIdentificacao.isDefinido()) return tarefaProcurar.formatoIdentificacao.build(record);
            // Non-empty values are joined in this order with single spaces, e.g. campo1 "A1",
            // empty campo13, campo4 "B2", empty campo3 gives "A1 B2"; if all four are empty the
            // "animal" value is used instead.
            String[] keys = new String[] {"campo1", "campo13", "campo4", "campo3"};
            String identificacao = "";
            for (String key : keys) {
                final String value = record.getOpt(key);
                if (value == null || value.isEmpty()) continue;
                if (!identificacao.isEmpty()) identificacao += " ";
                identificacao += value;
            }

            return identificacao.isEmpty() ? record.getOpt("animal") : identificacao;
        }

        private boolean comDataSaida() {
            return getDataSaida().isEmpty() ? false : true;
        }

        private String getDataSaida() {
            return record.getOpt("data_saida");
        }

        public void fetch(int position, Record record) {
            this.position = position;
            this.record = record;
            // The key combines search type and position, e.g. type 1 at position 3 gives "1-3", so
            // rows of different search types do not share saved open states.
            String mIdOpen = String.valueOf(tarefaProcurar.getCurrentTipoPesquisa()) + "-" + String.valueOf(position);
            // Save/restore the open/close state.
            // You need to provide a String id which uniquely defines the data object.
            viewBinderHelper.bind(swipeRevealLayout, mIdOpen);
            // Closing right after binding means a recycled row never shows as swiped open from an
            // earlier bind.
            viewBinderHelper.closeLayout(mIdOpen);
            // There is no default case, so any other search type leaves the views as the previous
            // bind left them.
            switch (tarefaProcurar.getCurrentTipoPesquisa()) {
                case 1: // pesquisa por animais
                    final String sexo = animalSexo();
                    // Each case sets the text and visibility of every view it uses, because a
                    // recycled holder may come from a bind of the other search type that hid some
                    // of them.
                    textViewSincronizarEfetivo.setVisibility(View.GONE); //Não mostrar sincronizar-efetivo nas pesquisa de animais.
                    textViewTitulo.setText(sexo);
                    textViewTitulo.setVisibility(View.VISIBLE);
                    final String idade = animalIdade();
                    textViewValor.setText(idade);
                    textViewValor.setVisibility(View.VISIBLE);
                    final String dataNascimento = animalDataNascimento();
                    textViewSubtitulo.setText(dataNascimento);
                    textViewSubtitulo.setVisibility(View.VISIBLE);

                    final String identificacao = animalIdentificacao();
                    textViewLinha1.setText(identificacao);
                    textViewLinha1.setVisibility(View.VISIBLE);

                    // Users limited to member data get no detail action and see criador_socio and
                    // criador_autorizados instead of the NIF/brand line and the producer name.
                    if (tarefaProcurar.user.apenasMostrarSocio()) {
                        textViewMaisInfo.setVisibility(View.GONE); //Não mostrar a info detalhada ao criador socio
                        textViewLinha2.setText(record.getOpt("criador_socio"));
                        textViewLinha2.setVisibility(View.VISIBLE);
                        textViewLinha3.setText(record.getOpt("criador_autorizados"));
                        textViewLinha3.setVisibility(View.VISIBLE);
                    } else { // Mostrar a info detalhada nas linhas 2 e 3
                        textViewMaisInfo.setVisibility(View.VISIBLE);
                        textViewLinha2.setText(animalNifMarca());
                        textViewLinha2.setVisibility(View.VISIBLE);
                        textViewLinha3.setText(record.getOpt("criador_nome"));
                        textViewLinha3.setVisibility(View.VISIBLE);
                    }

                    // The identification line is struck through for animals with an exit date, and
                    // the current search text is highlighted in it.
                    final boolean comDataSaida = comDataSaida();
                    UIUtil.strikeThruText(comDataSaida, textViewLinha1);
                    UIUtil.highlight(tarefaProcurar.getCurrentPesquisaText(), textViewLinha1);
                    break;

                case 2: // pesquisa por explorações
                    // The sync action is offered only when the project has animals.
                    final int modoSincronizacao = tarefaProcurar.projectoComAnimais? View.VISIBLE : View.GONE; //Não mostrar sinc-efetivo se o projecto não tiver animais
                    textViewSincronizarEfetivo.setVisibility(modoSincronizacao);
                    textViewMaisInfo.setVisibility(View.GONE); //Não mostrar mais informacao nas pesquisa de exploracoes
                    textViewTitulo.setText(null);
                    textViewTitulo.setVisibility(View.GONE);
                    final int totalAnimais = record.getAsInt("total_animais");
                    textViewValor.setText(String.valueOf(totalAnimais));
                    textViewSubtitulo.setText(R.string.animais);
                    // Display total of animals ?
                    if (tarefaProcurar.projectoComAnimais && !tarefaProcurar.user.apenasMostrarSocio()) {
                        textViewValor.setVisibility(View.VISIBLE);
                        textViewSubtitulo.setVisibility(View.VISIBLE);
                    } else {
                        textViewValor.setVisibility(View.GONE);
                        textViewSubtitulo.setVisibility(View.GONE);
                    }

                    // Display nif marca ?
                    if (tarefaProcurar.user.apenasMostrarSocio()) {
                        textViewLinha1.setText(record.getOpt("criador_socio"));
                        textViewLinha1.setVisibility(View.VISIBLE);
                        textViewLinha2.setText(record.getOpt("criador_autorizados"));
                        textViewLinha2.setVisibility(View.VISIBLE);
                    } else {
                        textViewLinha1.setText(record.getOpt("criador_nome"));
                        textViewLinha1.setVisibility(View.VISIBLE);
                        textViewLinha2.setText(Exploracao.getNifMarcaExtras(tarefaProcurar, record.getOpt("criador_nif"), record.getOpt("criador_expl"), record.getOpt("coabitante_nome"), record.getOpt("ext_codigo")));
                        textViewLinha2.setVisibility(View.VISIBLE);
                    }

                    // Display data verificado ?
                    final DateTimeBase dataVerificado = record.getAsDateTimeLisbon("efetivo_data_verificado").toLocal();
                    if (!tarefaProcurar.projectoComAnimais) {
                        textViewLinha3.setText(null);
                        textViewLinha3.setVisibility(View.GONE);
                    } else if (dataVerificado.hasDateTime()) {
                        textViewLinha3.setText(tarefaProcurar.getString(R.string.efetivo_de_data, dataVerificado.str().moment(tarefaProcurar)));
                        textViewLinha3.setVisibility(View.VISIBLE);
                    } else {
                        textViewLinha3.setText(tarefaProcurar.getString(R.string.efetivo_por_sincronizar));
                        textViewLinha3.setVisibility(View.VISIBLE);
                    }

                    // The strike-through is cleared explicitly because this holder may have been
                    // struck through by an earlier animal bind.
                    UIUtil.strikeThruText(false, textViewLinha1);
                    // Both producer lines are highlighted with the current search text.
                    final TextView tViews[] = new TextView[] {textViewLinha1, textViewLinha2};
                    UIUtil.highlight(tarefaProcurar.getCurrentPesquisaText(), tViews);
                    break;
            }
        }
    }
}
