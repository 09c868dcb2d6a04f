/*
 * Shows one row per producer holding from a Records list, with swipe-revealed actions for each
 * row. fetch swaps in the list, and onBindViewHolder has each Holder copy its record's fields into
 * its views and per-row state. The Holder's click handlers read that state when clicked. They open
 * the Criador, Efetivo or Formulario activities, hand a phone number to the host activity, or run
 * SincronizarEfetivo and then re-read the row from the database. The host Criadores activity
 * supplies the context, the projectoComAnimais flag, the search text and the call method.
 */
package com.belreza.rcampo2.activities.criadores;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.criador.Criador;
import com.belreza.rcampo2.activities.efetivo.Efetivo;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.criadores.agrupar.Coabitantes;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivo;
import com.belreza.rcampo2.lib.sincronizacao.SincronizarEfetivoListener;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class CriadoresAdapter extends RecyclerView.Adapter<CriadoresAdapter.Holder> {
	/**
	 * Set only by fetch, which replaces the whole list; each Holder and updateEfetivoInfo index
	 * into it by adapter position.
	 */
	private Records registos;
	private final Criadores criadores;
	private final User user;
	private final Database database;
	private final LayoutInflater inflater;
	private final ViewBinderHelper viewBinderHelper;
	/**
	 * Public field, reassigned to a new dialog each time abrirNovoRegisto opens a record.
	 */
	public ProgressDialog progressDialog;

	public CriadoresAdapter(Criadores criadores) {
		this.criadores = criadores;
		user = User.instance(criadores);
		database = user.getDatabase();
		inflater = LayoutInflater.from(criadores);
		viewBinderHelper = new ViewBinderHelper();
		// Opening one row's swipe menu closes any other open one, so at most one row shows its
		// actions.
		viewBinderHelper.setOpenOnlyOne(true);
	}

	public void fetch(Records registos) {
		this.registos = registos;
		// The whole list changes at once, so every visible row is redrawn rather than single
		// items.
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.criadores_row, parent, false);
		return new Holder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		holder.fetch(position, registos.get(position));
		// The swipe state is keyed by the position string set in fetch. Closing it right after
		// binding stops a recycled holder from showing the open menu of the row it held before.
		viewBinderHelper.bind(holder.swipeRevealLayout, holder.identifier);
		viewBinderHelper.closeLayout(holder.identifier);
	}

	@Override
	public int getItemCount() {
		return Database.size(registos);
	}

	/**
	 * Rejects a missing producer or holding, or a non-positive type, with a toast. Otherwise it
	 * starts Formulario for today's local date and finishes this activity, so Back does not return
	 * to the list.
	 */
	private void abrirNovoRegisto(String criador, String exploracao, int tipo, String tipoTitulo) {
		if (criador == null || exploracao == null || tipo <= 0) {
			Toast.makeText(criadores, R.string.nao_e_possivel_abrir_um_novo_registo_nesta_exploracao, Toast.LENGTH_LONG).show();
		} else {
			// A non-cancelable spinner covers the wait until Formulario appears; tipoTitulo fills
			// the message.
			progressDialog = new ProgressDialog(criadores);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(criadores.getString(R.string.a_abrir_tipo_acao, tipoTitulo));
			progressDialog.show();
			Intent intent = new Intent(criadores, Formulario.class);
			intent.putExtra("criador", criador);
			intent.putExtra("expl", exploracao);
			intent.putExtra("tipo", tipo);
			intent.putExtra("data_acont", DateTimeLocal.instance().str().date());
			intent.putExtra("via_tarefa_manual", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			criadores.startActivity(intent);
			criadores.finish();
		}
	}

	public class Holder extends RecyclerView.ViewHolder {
		private final SwipeRevealLayout swipeRevealLayout;
		private final TextView tvEfetivoTotal;
		private final TextView tvSincronizarEfetivo;
		private final TextView linha1;
		private final TextView linha2;
		private final TextView linha3;
		private final TextView linha4;
		private final LinearLayout row;
		private final TextView tvNovoRegisto;
		private final TextView tvVerEfetivo;
		private final TextView tvTelefonar;
		private final TextView textViewSubtitle;
		/**
		 * Per-row state written by fetch. The click listeners are created once per holder but read
		 * these fields when clicked, so they act on whatever row is bound at that moment.
		 */
		private int position;
		private String identifier;
		private Record registo;
		private String criador;
		private String exploracao;

		public Holder(@NonNull View itemView) {
			super(itemView);

			swipeRevealLayout = itemView.findViewById(R.id.criador_row);
			tvEfetivoTotal = itemView.findViewById(R.id.efetivo_total);
			textViewSubtitle = itemView.findViewById(R.id.contador_subtitulo);
			linha1 = itemView.findViewById(R.id.linha1);
			linha2 = itemView.findViewById(R.id.linha2);
			linha3 = itemView.findViewById(R.id.linha3);
			linha4 = itemView.findViewById(R.id.linha4);
			tvVerEfetivo = itemView.findViewById(R.id.formularioMenuItemVerEfetivo);
			tvTelefonar = itemView.findViewById(R.id.telefonar);
			tvSincronizarEfetivo = itemView.findViewById(R.id.sinc_efetivo);
			row = itemView.findViewById(R.id.criador);
			tvNovoRegisto = itemView.findViewById(R.id.novoRegisto);

			tvNovoRegisto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both keys must be non-empty before any action type is offered.
					if (criador == null || criador.isEmpty() || exploracao == null || exploracao.isEmpty()) {
						Toast.makeText(criadores, R.string.exploracao_invalida, Toast.LENGTH_LONG).show();
						return;
					}
					// Action types the user may start, excluding type 1000
					Records records = database.query("SELECT DISTINCT " +
							"p._id, " +
							"p.titulo " +
							"FROM parametros AS p " +
							"LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' " +
							"WHERE p._id NOT IN (1000) " +
							"AND IFNULL(pp.permitir, 1) = 1 " +
							"ORDER BY p.titulo ASC");
					// Because of the LEFT JOIN, a type with no 'iniciar_tarefa' permission row is
					// still listed, since IFNULL treats permitir as 1. An empty result stops here
					// with a toast.
					if (records == null || records.size() == 0) {
						Toast.makeText(criadores, R.string.nao_existem_tipos_de_acoes_disponiveis, Toast.LENGTH_SHORT).show();
						return;
					}
					AlertsDialogList alertsDialogList = new AlertsDialogList(criadores, R.string.tipo_de_acao);
					// The placeholders are filled from each record's _id and titulo columns, and
					// they reach onSelect as id and texto.
					alertsDialogList.addIdFormat("{_id}");
					alertsDialogList.addTextFormat("{titulo}");
					alertsDialogList.fetch(records);
					alertsDialogList.setMessage(R.string.escolha_qual_o_tipo_de_acao_que_pretende_registar_nesta_exploracao);
					alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
						@Override
						public void onSelect(String id, String texto, Record record, int position) {
							UIUtil.dismiss(alertsDialogList);
							// An id of "12" gives tipo 12, and any tipo of 0 or below is refused
							// in abrirNovoRegisto. The title is lowercased to fit inside the
							// progress message.
							int tipo = TextUtil.toInt(id);
							String tipoTitulo = texto == null ? "" : texto.toLowerCase();
							abrirNovoRegisto(criador, exploracao, tipo, tipoTitulo);
						}
					});
					alertsDialogList.addNegativeButton(
							criadores.getResources().getString(R.string.cancelar),
							new AlertsDialogInterface.OnClickListener() {
								@Override
								public boolean onClick(View view, int button) {
									UIUtil.dismiss(alertsDialogList);
									return false;
								}
							});
					alertsDialogList.show();
				}
			});

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When Coabitantes.is returns true for this producer and holding, tapping the
					// row does nothing.
					if (Coabitantes.is(criador, exploracao)) {
						return;
					}

					// Opens the producer's screen for this holding in mode 0, then closes the
					// swipe menu.
					Intent intent = new Intent(criadores, Criador.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("nif", criador);
					intent.putExtra("expl", exploracao);
					intent.putExtra("modo", 0);
					intent.putExtra("show_back_home", true);
					criadores.startActivity(intent);

					viewBinderHelper.closeLayout(identifier);
				}
			});

			tvVerEfetivo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Integer totalAnimais = registo.getAsInteger("total_animais");
					// The herd screen opens only when the stored total is above zero; otherwise a
					// toast reports that the herd still needs syncing.
					if (totalAnimais.compareTo(0) > 0) {
						Intent intent = new Intent(criadores, Efetivo.class);
						intent.putExtra("criador", criador);
						intent.putExtra("expl", exploracao);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						criadores.startActivity(intent);
					} else {
						Toast.makeText(criadores, R.string.criador_efetivo_por_sincronizar, Toast.LENGTH_LONG).show();
					}
					viewBinderHelper.closeLayout(identifier);
				}
			});

			tvTelefonar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Spaces are removed before the host places the call, so "21 000" becomes
					// "21000". The button is visible only when telm has a value.
					String numero = registo.getOpt("telm").replace(" ", "").trim();
					criadores.call(numero);
					viewBinderHelper.closeLayout(identifier);
				}
			});

			tvSincronizarEfetivo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SincronizarEfetivo sincronizarEfetivo = new SincronizarEfetivo(criadores);
					sincronizarEfetivo.setExploracao(criador, exploracao);
					sincronizarEfetivo.getBack2Days(true);
					// Copied at click time, so the callbacks refresh the row that was synced even
					// if this holder is rebound to another row before they run.
					final String syncCriador = criador;
					final String syncExploracao = exploracao;
					sincronizarEfetivo.sincronizar(new SincronizarEfetivoListener.OnUpdating() {
						// All three outcomes (error, updated, nothing) re-read the row, so the
						// total and check date reflect the database state afterwards.
						@Override
						public void onError() {
							updateEfetivoInfo(syncCriador, syncExploracao);
							viewBinderHelper.closeLayout(identifier);
						}

						@Override
						public void onUpdated() {
							updateEfetivoInfo(syncCriador, syncExploracao);
							viewBinderHelper.closeLayout(identifier);
						}

						@Override
						public void onNothing() {
							updateEfetivoInfo(syncCriador, syncExploracao);
							viewBinderHelper.closeLayout(identifier);
						}
					});
				}
			});
		}

		/**
		 * Does nothing until fetch has bound a non-empty record.
		 */
		public void updateEfetivoInfo() {
			if (registo != null && registo.size() > 0) {
				updateEfetivoInfo(criador, exploracao);
			}
		}

		private void updateEfetivoInfo(String criador, String exploracao) {
			// Single quotes are doubled to keep the values inside the SQL literals, so O'Neil
			// becomes O''Neil. String.valueOf turns a null key into the text "null".
			Record updatedRegisto = database.simple("SELECT nif, expl, total_animais, efetivo_data_verificado FROM criadores WHERE nif = '" + String.valueOf(criador).replace("'", "''") + "' AND expl = '" + String.valueOf(exploracao).replace("'", "''") + "'");
			if (updatedRegisto != null && updatedRegisto.size() > 0) {
				// Finds the producer's current row in the list and redraws it from the updated
				// record.
				for (int i = 0; i < Database.size(registos); i++) {
					Record r = registos.get(i);
					// Every list entry matching both nif and expl is patched, not just the first.
					// notifyItemChanged makes the list rebind that position, which runs fetch
					// again with the new values.
					if (String.valueOf(criador).equals(String.valueOf(r.getOpt("nif"))) && String.valueOf(exploracao).equals(String.valueOf(r.getOpt("expl")))) {
						r.set("efetivo_data_verificado", updatedRegisto.getOpt("efetivo_data_verificado"));
						r.set("total_animais", updatedRegisto.getAsInt("total_animais"));
						notifyItemChanged(i);
					}
				}
			}
		}

		public void fetch(int position, Record registo) {
			this.position = position;
			// Position 3 gives the identifier "3", which keys this row's swipe state in the
			// ViewBinderHelper.
			this.identifier = String.valueOf(position);
			this.registo = registo;
			this.criador = registo.getOpt("nif");
			this.exploracao = registo.getOpt("expl");
			int total_animais = registo.getAsInt("total_animais");

			tvEfetivoTotal.setText(String.valueOf(total_animais));
			// The herd count and its two actions appear only when the project tracks animals and
			// the user is not limited by apenasMostrarSocio.
			if (criadores.projectoComAnimais && !user.apenasMostrarSocio()) {
				tvVerEfetivo.setVisibility(View.VISIBLE);
				tvSincronizarEfetivo.setVisibility(View.VISIBLE);
				tvEfetivoTotal.setVisibility(View.VISIBLE);
				textViewSubtitle.setVisibility(View.VISIBLE);
			} else {
				tvVerEfetivo.setVisibility(View.GONE);
				tvSincronizarEfetivo.setVisibility(View.GONE);
				tvEfetivoTotal.setVisibility(View.GONE);
				textViewSubtitle.setVisibility(View.GONE);
			}

			// That same apenasMostrarSocio setting chooses between partner and authorised names,
			// or the normalized name with a holding and address line.
			if (user.apenasMostrarSocio()) {
				linha1.setText(registo.getOpt("socio"));
				linha2.setText(registo.getOpt("autorizados"));
			} else {
				linha1.setText(registo.getOpt("nome_normalizado"));
				// The address and postcode are joined, runs of two or more spaces collapsed, and
				// the result trimmed. A morada of "Rua A " with an empty postcode becomes "Rua A",
				// appended after the extras text.
				String morada = Exploracao.getNifMarcaExtras(
						criadores,
						criador,
						exploracao,
						registo.getOpt("coabitante_nome"),
						registo.getOpt("cod_expl"),
						registo.getOpt("ext_codigo")) + " " +
						(registo.getOpt("morada") + " " + registo.getOpt("cod_postal")).replaceAll("\\s{2,}", " ").trim();
				linha2.setText(morada);
			}

			// The stored check time is read as Lisbon time and converted to local. When it has no
			// date and time, the row shows the pending-sync text instead.
			DateTimeBase efetivoDataVerificado = registo.getAsDateTimeLisbon("efetivo_data_verificado").toLocal();
			if (!criadores.projectoComAnimais) {
				linha3.setVisibility(View.GONE);
			} else {
				if (efetivoDataVerificado.hasDateTime()) {
					linha3.setText(criadores.getString(R.string.efetivo_de_data, efetivoDataVerificado.str().moment(criadores)));
					linha3.setVisibility(View.VISIBLE);
				} else {
					linha3.setText(R.string.efetivo_por_sincronizar);
					linha3.setVisibility(View.VISIBLE);
				}
			}

			// The fourth line is hidden for every row.
			linha4.setVisibility(View.GONE);

			if (registo.hasValue("telm")) {
				tvTelefonar.setVisibility(View.VISIBLE);
			} else {
				tvTelefonar.setVisibility(View.GONE);
			}

			// Highlights the current search text within the first two lines.
			UIUtil.highlight(criadores.pesquisaText, linha1, linha2);
		}
	}
}
