/*
 * Lists Plano entries in a RecyclerView whose rows can be swiped to reveal action buttons. A
 * Listener from the hosting screen decides which actions each plan shows and carries them out. The
 * adapter only forwards clicks and closes the swiped row afterwards. fetch replaces the whole list
 * and the swipe helper, while remove, update and add change one plan and notify only its position.
 * Holder.fetch fills a row from a plan and the user's project, then hands two of the text lines to
 * the listener for highlighting.
 */
package com.belreza.rcampo2.activities.planos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.planos.Plano;
import com.belreza.rcampo2.lib.planos.Planos;

public class PlanosActivityAdapter
        extends RecyclerView.Adapter<PlanosActivityAdapter.Holder> {

    /**
     * Each pode method is asked while a row is bound and decides whether the matching button is
     * visible. The matching action method is called when that button is clicked.
     */
    public interface Listener {
        boolean podePedirTestePrenhez(Plano plano);

        void pedirTestePrenhez(Plano plano);

        boolean podeMudarDataAcontecimento(Plano plano);

        void mudarDataAcontecimento(Plano plano);

        boolean podeFecharContraste(Plano plano);

        void fecharContraste(Plano plano);

        boolean podeEliminar(Plano plano);

        void eliminar(Plano plano);

        void verEfetivo(Plano plano);

        void abrir(Plano plano);

        /**
         * Receives the row's second and third text lines after they have been filled.
         */
        void onHighlight(Plano plano, TextView... textViews);
    }

    private Activity activity;
    private LayoutInflater layoutInflater;
    private Listener listener;

    private ViewBinderHelper viewBinderHelper;
    private Planos planos;

    private User user;

    public PlanosActivityAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.layoutInflater = LayoutInflater.from(activity);

        user = User.instance(activity);
    }

    /**
     * A fresh ViewBinderHelper drops the swipe states kept for the previous list. setOpenOnlyOne
     * closes any open row when another one opens.
     */
    public void fetch(Planos planos) {
        this.planos = planos;
        viewBinderHelper = new ViewBinderHelper();
        viewBinderHelper.setOpenOnlyOne(true);
        notifyDataSetChanged();
    }

    /**
     * The position is looked up before removal because the plan can no longer be found once it has
     * been removed. Returns false when the plan is null, there is no list or the plan is not in
     * it.
     */
    public boolean remove(Plano plano) {
        if ((plano != null) && (planos != null)) {
            int position = planos.indexOf(plano);
            if (position >= 0) {
                planos.remover(plano);
                notifyItemRemoved(position);
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the plan's row in place; returns false if the plan is not listed.
     */
    public boolean update(Plano plano) {
        if ((plano != null) && (planos != null)) {
            int position = planos.indexOf(plano);
            if (position >= 0) {
                notifyItemChanged(position);
                return true;
            }
        }
        return false;
    }

    /**
     * Expects fetch to have supplied a list. The list is sorted after adding, so the position is
     * looked up afterwards and the insert is shown at the plan's sorted place.
     */
    public boolean add(Plano plano) {
        if (plano != null) {
            planos.add(plano);
            planos.sort();
            int position = planos.indexOf(plano);
            if (position >= 0) {
                notifyItemInserted(position);
                return true;
            }
        }
        return false;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = layoutInflater.inflate(R.layout.planos_row2, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.fetch(planos.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Zero until fetch has supplied a list, so no row is bound before the swipe helper exists.
        return planos != null ? planos.size() : 0;
    }

    /**
     * Click listeners are attached once in the constructor and read the plano and identifier
     * fields. fetch resets those fields on each rebind, so a recycled row always acts on the plan
     * it currently shows.
     */
    public class Holder
            extends RecyclerView.ViewHolder {

        private View vEstadoCor;
        private TextView tvTotalDados;
        private TextView tvTotalPlanos;
        private TextView tvLinha1;
        private TextView tvLinha2;
        private TextView tvLinha3;
        private TextView tvLinha4;
        private TextView tvTotalLegenda;
        private TextView tvPedirTestePrenhez;
        private TextView tvMudarDataAcontecimento;
        private TextView tvFecharContraste;
        private TextView tvDelete;
        private TextView tvVerEfetivo;

        private SwipeRevealLayout swipeRevealLayout;

        private Plano plano;
        private String identifier;

        public Holder(View view) {
            super(view);
            // Tapping the row body opens the plan.
            view.findViewById(R.id.plano).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.abrir(plano);
                    }
                }
            });
            tvPedirTestePrenhez = view.findViewById(R.id.pedir_teste_prenhez);
            tvPedirTestePrenhez.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.pedirTestePrenhez(plano);
                    }
                    // The swiped row closes after the click even when there is no listener.
                    viewBinderHelper.closeLayout(identifier);
                }
            });
            tvMudarDataAcontecimento = view.findViewById(R.id.mudar_data);
            tvMudarDataAcontecimento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.mudarDataAcontecimento(plano);
                    }
                    viewBinderHelper.closeLayout(identifier);
                }
            });
            tvFecharContraste = view.findViewById(R.id.fechar_contraste);
            tvFecharContraste.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.fecharContraste(plano);
                    }
                    viewBinderHelper.closeLayout(identifier);
                }
            });
            tvDelete = view.findViewById(R.id.delete);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.eliminar(plano);
                    }
                    viewBinderHelper.closeLayout(identifier);
                }
            });
            tvVerEfetivo = view.findViewById(R.id.ver_efetivo);
            tvVerEfetivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.verEfetivo(plano);
                    }
                    viewBinderHelper.closeLayout(identifier);
                }
            });
            swipeRevealLayout = view.findViewById(R.id.plano_row);
            vEstadoCor = view.findViewById(R.id.estado_cor);
            tvTotalDados = view.findViewById(R.id.total_dados);
            tvTotalPlanos = view.findViewById(R.id.total_planos);
            tvLinha1 = view.findViewById(R.id.linha1);
            tvLinha2 = view.findViewById(R.id.linha2);
            tvLinha3 = view.findViewById(R.id.linha3);
            tvLinha4 = view.findViewById(R.id.linha4);
            tvTotalLegenda = view.findViewById(R.id.total_legenda);
        }

        public void fetch(Plano plano, int position) {
            this.plano = plano;
            // Swipe state is keyed by the plan object rather than its position, so binding restores
            // the open or closed state stored for this plan even after rows shift.
            this.identifier = String.valueOf(System.identityHashCode(plano));
            viewBinderHelper.bind(swipeRevealLayout, identifier);
            // Green marks a concluded plan and gray any other.
            if (plano.isConcluido()) {
                vEstadoCor.setBackgroundColor(vEstadoCor.getContext().getResources().getColor(R.color.green));
            } else {
                vEstadoCor.setBackgroundColor(vEstadoCor.getContext().getResources().getColor(R.color.gray));
            }
            // With no listener, all four of these optional buttons are hidden. The Ver Efetivo
            // button is not changed here and keeps the visibility set in the layout.
            boolean showPedirtTestePrenhez = listener != null && listener.podePedirTestePrenhez(plano);
            tvPedirTestePrenhez.setVisibility(showPedirtTestePrenhez ? View.VISIBLE : View.GONE);
            boolean showDelete = listener != null && listener.podeEliminar(plano);
            tvDelete.setVisibility(showDelete ? View.VISIBLE : View.GONE);
            boolean showFecharContraste = listener != null && listener.podeFecharContraste(plano);
            tvFecharContraste.setVisibility(showFecharContraste ? View.VISIBLE : View.GONE);
            boolean showMudarDataAcontecimento = listener != null && listener.podeMudarDataAcontecimento(plano);
            tvMudarDataAcontecimento.setVisibility(showMudarDataAcontecimento ? View.VISIBLE : View.GONE);
            // Origin 2 on the cert project shows the record total under the agendado legend, with
            // a dash for planned. Origin 3 shows dashes in both fields. Any other case shows
            // records and planned under animais, for example 12 and 20.
            if (plano.getOrigem() == 2 && user.isProject("cert")) {
                tvTotalLegenda.setText(R.string.agendado);
                int totalRegistos = plano.getTotalRegistos();
                tvTotalDados.setText(String.valueOf(totalRegistos));
                tvTotalPlanos.setText("-");
            } else if (plano.getOrigem() == 3) {
                tvTotalLegenda.setText(R.string.agendado);
                tvTotalDados.setText("-");
                tvTotalPlanos.setText("-");
            } else {
                tvTotalLegenda.setText(R.string.animais);
                int totalRegistos = plano.getTotalRegistos();
                tvTotalDados.setText(String.valueOf(totalRegistos));
                int totalPlaneado = plano.getTotalPlaneado();
                tvTotalPlanos.setText(String.valueOf(totalPlaneado));
            }
            String titulo = plano.strTitulo();
            tvLinha1.setText(titulo);
            String criadorNome = plano.strCriadorNome();
            tvLinha2.setText(criadorNome);
            String nifMarca = plano.strNifMarca();
            tvLinha3.setText(nifMarca);
            String dataUltimoRegisto = plano.strDataUltimoRegisto(activity);
            tvLinha4.setText(dataUltimoRegisto);
            // The same origin 3 also draws the fourth line in yellow instead of the usual linha4
            // color.
            if (plano.getOrigem() == 3) {
                tvLinha4.setTextColor(activity.getResources().getColor(R.color.yellow));
            } else {
                tvLinha4.setTextColor(activity.getResources().getColor(R.color.linha4));
            }

            // Called last so the listener works on text that is already set.
            if (listener != null) {
                listener.onHighlight(plano, tvLinha2, tvLinha3);
            }
        }
    }
}
