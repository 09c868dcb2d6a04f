/*
 * Feeds a RecyclerView from the list that the given InseminacoesArtificiaisAnteriores returns from
 * getAdapterList(), using two kinds of row. Entries whose isPossivelNovoCiclo() is true use the
 * inseminacao_novo_ciclo layout with an optional description, and all other entries use
 * inseminacao_anterior with four text fields. getItemViewType picks the kind and
 * onCreateViewHolder inflates the matching holder. onBindViewHolder passes the entry to the
 * holder's fetch, which stores it before filling the views. Tapping an inseminacao row sends the
 * stored entry to the Listener's imprimir.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialAnteriorTalao;

import java.util.List;

public class InseminacoesArtificiaisAnterioresAdapter extends RecyclerView.Adapter<InseminacoesArtificiaisAnterioresAdapter.ViewHolder> {
	private final InseminacoesArtificiaisAnteriores inseminacoesArtificiaisAnteriores;
	private final LayoutInflater layoutInflater;
	private final List<InseminacaoArtificialAnteriorTalao> list;
	private final Listener listener;

	/**
	 * The base holder keeps the bound entry in a field because holders are recycled across
	 * positions, so a click must read whatever entry is bound at that moment.
	 */
	protected class ViewHolder extends RecyclerView.ViewHolder {
		protected InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao;

		public ViewHolder(View itemView) {
			super (itemView);
		}

		protected void fetch(InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao) {
			this.inseminacaoArtificialAnteriorTalao = inseminacaoArtificialAnteriorTalao;
		}
	}

	protected class ViewHolderInseminacao extends ViewHolder {
		private final TextView textViewReceptora;
		private final TextView textViewSemen;
		private final TextView textViewOrigem;
		private final TextView textViewQuantidade;

		public ViewHolderInseminacao(View itemView) {
			super(itemView);

			// The listener is set once per holder but reads the field when the tap happens, so it
			// always reports the latest bound entry. A null listener makes taps do nothing.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.imprimir(inseminacaoArtificialAnteriorTalao);
					}
				}
			});

			this.textViewReceptora = itemView.findViewById(R.id.recetora);
			this.textViewSemen = itemView.findViewById(R.id.semen);
			this.textViewOrigem = itemView.findViewById(R.id.data);
			this.textViewQuantidade = itemView.findViewById(R.id.quantidade);
		}

		@Override
		protected void fetch(InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao) {
			// super.fetch runs first so the click handler sees the new entry even if a later
			// setText call fails.
			super.fetch(inseminacaoArtificialAnteriorTalao);

			this.textViewReceptora.setText(inseminacaoArtificialAnteriorTalao.getReceptora());
			this.textViewSemen.setText(inseminacaoArtificialAnteriorTalao.getSemen());
			this.textViewOrigem.setText(inseminacaoArtificialAnteriorTalao.getOrigemData());
			this.textViewQuantidade.setText(inseminacaoArtificialAnteriorTalao.getQuantidade());
		}
	}

	protected class ViewHolderIntervalo extends ViewHolder {
		private final TextView textViewDescricao;

		public ViewHolderIntervalo(View itemView) {
			super(itemView);
			this.textViewDescricao = itemView.findViewById(R.id.descricao);
		}

		@Override
		protected void fetch(InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao) {
			super.fetch(inseminacaoArtificialAnteriorTalao);

			// A null or empty description hides the view. The else branch sets VISIBLE again
			// because a recycled holder may have been hidden for an earlier entry.
			if (inseminacaoArtificialAnteriorTalao.descricao == null || inseminacaoArtificialAnteriorTalao.descricao.isEmpty()) {
				this.textViewDescricao.setVisibility(View.GONE);
			} else {
				this.textViewDescricao.setText(inseminacaoArtificialAnteriorTalao.descricao);
				this.textViewDescricao.setVisibility(View.VISIBLE);
			}
		}
	}

	public InseminacoesArtificiaisAnterioresAdapter(InseminacoesArtificiaisAnteriores inseminacoesArtificiaisAnteriores, Listener listener) {
		this.inseminacoesArtificiaisAnteriores = inseminacoesArtificiaisAnteriores;
		// The activity of the passed object is the inflater context, so that object must not be
		// null.
		this.layoutInflater = LayoutInflater.from(this.inseminacoesArtificiaisAnteriores.activity);
		this.listener = listener;
		this.list = inseminacoesArtificiaisAnteriores.getAdapterList();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// This value must match the one returned by getItemViewType. Any value other than 1 falls
		// through to the inseminacao layout.
		final int INTERVALO = 1;

		if (viewType == INTERVALO) {
			View view = this.layoutInflater.inflate(R.layout.inseminacao_novo_ciclo, parent, false);
			return new ViewHolderIntervalo(view);
		}

		View view = this.layoutInflater.inflate(R.layout.inseminacao_anterior, parent, false);
		return new ViewHolderInseminacao(view);
	}

	@Override
	public int getItemViewType(int position) {
		final int INSEMINACAO = 0;
		final int INTERVALO = 1;

		// For example, an entry with isPossivelNovoCiclo() true yields 1 and is shown by a
		// ViewHolderIntervalo.
		return (this.list.get(position).isPossivelNovoCiclo()) ? INTERVALO : INSEMINACAO;
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.fetch(list.get(position));
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows.
		return (this.list != null) ? this.list.size() : 0;
	}

	public interface Listener {
		void imprimir(InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao);
	}
}
