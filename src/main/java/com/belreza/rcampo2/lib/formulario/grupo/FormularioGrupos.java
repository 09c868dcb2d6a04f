/*
 * Builds and manages the grouped lists of items (animals, service records and temporary
 * registrations) shown by a Formulario screen, and routes the user's picks back into the form.
 * carregar runs fetch on an AsyncTask. fetch clears grupos and fills it in one of three modes
 * (services, whole herd, or planned animals), adds temporary slots and sets gruposCarregados. It
 * then posts a Bundle to formulario.handler so the screen can continue. insert, update and delete
 * keep items and user groups in step with single record changes without a full reload. show
 * decides whether to load first, open a GruposDialog, load a temporary item or search for the
 * chosen record. initialize must run before fetch so the grouping columns are known.
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.pesquisa.Argumentos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.ContrasteFrisia;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormularioGrupos extends Activity {
	
	/**
	 * Owning screen; it supplies the context, database, handler, current exploracao, tipo and
	 * dates used by every query here.
	 */
	private final Formulario formulario;
	/**
	 * Container for all groups and items; it is cleared and refilled by fetch and edited in place
	 * by insert, update and delete.
	 */
	private final Grupos grupos = new Grupos();
	/**
	 * Group and item resolved by load for the record currently in the form; insert, update and
	 * clear reset item to null.
	 */
	private Grupo grupo;
	/**
	 * Group the user last opened in the list dialog; load and show use it to keep the same group
	 * on screen.
	 */
	private Grupo grupoSelecionado;
	private Item item;
	public GruposDialog gruposDialog;
	/**
	 * Set to false when a load starts and true only at the end of fetch, so show can tell whether
	 * the lists are ready.
	 */
	private boolean gruposCarregados;
	private final Object objectLoading = new Object();
	
	/**
	 * Name of the record column whose value puts an item into a user group, and the column holding
	 * its order inside that group; campoSequencia stays null when campoAgrupar is empty.
	 */
	private String campoAgrupar;
	private String campoSequencia;
	
	/**
	 * Current load task; cancelling an older one in carregar means only the newest run clears
	 * state in onCancelled.
	 */
	public AsyncTask<Bundle, String, Boolean> asyncTaskACarregar;
	private boolean shouldShowDialog;
	private ProgressDialog progressDialog;
	
	public ImageView btLista;
	/**
	 * Bundle posted to formulario.handler when a load finishes; it can be set ahead of time by
	 * depoisDeCarregar or by carregar.
	 */
	private Bundle formularioRequest;
	/**
	 * Count of temporary slots to create on each fetch; the short carregar overloads reuse the
	 * last value given.
	 */
	private int totalRegistosTemporarios;
	
	public FormularioGrupos(final Formulario formulario) {
		this.formulario = formulario;
		
		// Button that opens the group list; it is hidden when the user may only see socio data.
		this.btLista = (ImageView) formulario.findViewById(R.id.mostrar_lista);
		
		this.setButtonListaVisible(!formulario.user.apenasMostrarSocio());
		
		this.btLista.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// With the fields panel hidden, or in services mode, the list opens at once;
				// otherwise the user first confirms leaving the current animal, and only the
				// positive button clears the form and opens the list.
				if (formulario.formularioCampos.isHidden()) {
					show();
				} else {
					if (formulario.formularioServicos.isTipoServicos()) {
						show();
					} else {
						AlertDialog.Builder dialog = new AlertDialog.Builder(formulario);
						
						dialog.setTitle(R.string.pesquisar);
						dialog.setCancelable(false);
						
						if (formulario.formularioServicos.isTipoServicos()) {
							dialog.setMessage(R.string.formulario_sair_para_pesquisar_outro_servico);
							
							dialog.setPositiveButton(R.string.formulario_pesquisa_outro_servico, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									formulario.clear();
									dialog.dismiss();
								}
							});
						} else {
							dialog.setMessage(R.string.formulario_sair_para_pesquisar_outro_animal);
							
							dialog.setPositiveButton(R.string.formulario_pesquisa_outro_animal, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									formulario.clear();
									show();
								}
							});
						}
						dialog.setNegativeButton(R.string.formulario_manter, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				}
			}
		});
	}
	
	/**
	 * Null-safe so it can be called before or without the list button.
	 */
	public void setButtonListaVisible(boolean visible) {
		if (this.btLista == null) return;
		
		this.btLista.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Creates one temporary item per slot, numbered from 1, and fills each from dados_temp and,
	 * when linked, from dados. The slot count is the larger of the highest stored sequencia and
	 * the requested count. For example, a MAX of 3 with totalRegistosTiras of 5 gives 5 slots.
	 * Slots with no dados_temp row keep the por_registar text.
	 */
	private void fetchRegistosTemporarios(int totalRegistosTiras) {
		// Zero or negative counts add nothing, not even the temporarios group.
		if (totalRegistosTiras <= 0) return;
		
		// Shared filter for this exploracao, tipo and event date; it is reused for both the
		// dados_temp and the dados lookups.
		String sqlWhere = "" +
				"criador = '" + formulario.exploracao.getNif() + "' AND " +
				"expl = '" + formulario.exploracao.getMarca() + "' AND " +
				"tipo = " + formulario.tipo + " AND " +
				"data_acont = '" + formulario.dataAcontecimento + "' ";
		
		String sql = "" +
				"SELECT MAX(sequencia) AS total " +
				"FROM dados_temp " +
				"WHERE " + sqlWhere;
		
		// Math.max means slots already saved beyond the requested count are still listed.
		int totalRegistosTemporarios = formulario.database.singleAsInt(sql);
		
		totalRegistosTemporarios = Math.max(totalRegistosTemporarios, totalRegistosTiras);
		
		//grupos temporarios
		{
			// The temporarios group is created only once, so repeated calls do not add duplicates.
			if (this.grupos.getGrupo("temporarios") == null) {
				Grupo grupoTiras = new Grupo("temporarios", formulario.getString(R.string.temporarios)) {
					
					@Override
					public String getTitulo(Context context) {
						// Title shows the group's current item count, e.g. the name followed by
						// "(4)".
						return getNome() + " (" + this.size() + ")";
					}
					
					@Override
					public boolean podeAdicionar(Item item) {
						return item.temporario;
					}
					
					@Override
					public int getItemTitleColor(Item item) {
						// Green marks a slot already linked to a dados row, red one only saved in
						// dados_temp; other items use the default colour.
						if (item != null && item.temporario) {
							if (item.dadoId != null && !item.dadoId.isEmpty()) {
								return R.color.green00844b;
							} else if (item.dadoTempId > 0) {
								return R.color.red;
							}
						}
						
						return super.getItemTitleColor(item);
					}
					
					@Override
					public String getItemSubtitle(Context context, Item item) {
						// Subtitle shows when the slot was registered, but only if it has a
						// dados_temp id and a stored date and time.
						if (item != null && item.dadoTempId > 0 && item.dadoTempDataRegisto != null && item.dadoTempDataRegisto.hasDateTime()) {
							return context.getString(R.string.registado) + " " + item.dadoTempDataRegisto.str().moment(formulario);
						}
					
						return super.getItemSubtitle(formulario, item);
					}
				}.setTemporario(true).setPosicaoFixa(true).setHideOnEmpty(false);
				
				this.grupos.adiciona(grupoTiras);
			}
		}
		
		{
			// Stores the final slot count in the session so it is available after this object is
			// gone.
			this.formulario.user.getSessionManager().put("total_registos_temporarios", totalRegistosTemporarios);
			
			for (int i = 1; i <= totalRegistosTemporarios; i++) {
				Item item = new Item(formulario.getString(R.string.por_registar));
				item.setTemporario(true);
				item.setTemporarioSequencia(i);
				
				sql = "" +
						"SELECT * " +
						"FROM dados_temp " +
						"WHERE " + sqlWhere + " " +
						"AND sequencia = " + i;
				
				Record registoTemporario = formulario.database.simple(sql);
				
				// A dados_temp row means something was registered for this slot even if no animal
				// is known yet.
				if (registoTemporario != null && registoTemporario.size() > 0) {
					item.setText(formulario.getString(R.string.por_identificar));
					
					// Falls back to -1 when the row has no _id.
					int id = registoTemporario.getAsInt("_id", -1);
					DateTimeLocal dataRegistoTemporario = registoTemporario.getAsDateTimeLocal("timezone");
					
					item.setDadoTemp(id, dataRegistoTemporario);
					
					sql = "" +
							"SELECT * " +
							"FROM dados " +
							"WHERE " + sqlWhere + " AND " +
							"_id = " + registoTemporario.getAsInt("dado_id");
					
					Record record = formulario.database.simple(sql);
					
					// When the linked dados row exists the slot takes its data, and its text
					// becomes the animal's identificacao if one is found.
					if (record != null && record.size() > 0) {
						item.setDado(record.get("_id"), record.getAsInt("dia_sequencia"), record.getAsBoolean("dia_ultimo"), record.getAsDateTimeLocal("timezone"), record);
						
						String animalId = record.getOpt("animal");
						
						String identificacao = formulario.formularioTp1000.getIdentificacao(animalId);
						
						if (identificacao != null && !identificacao.isEmpty()) {
							item.setText(identificacao);
						}
					}
				}
				
				this.grupos.adiciona(item);
			}
		}
	}
	
	/**
	 * Stops any running load and drops the pending request so no completion message is posted for
	 * it.
	 */
	public void cancelar() {
		this.shouldShowDialog = false;
		this.formularioRequest = null;
		
		if (this.asyncTaskACarregar != null) {
			this.asyncTaskACarregar.cancel(true);
		}
		
		UIUtil.dismiss(this.progressDialog);
	}
	
	/**
	 * Keeps the stored formularioRequest and temporary slot count.
	 */
	public void carregar(final boolean shouldShowDialog) {
		carregar(shouldShowDialog, null, this.totalRegistosTemporarios);
	}
	
	public void carregar(final boolean shouldShowDialog, final Bundle formularioRequest) {
		carregar(shouldShowDialog, formularioRequest, this.totalRegistosTemporarios);
	}
	
	/**
	 * True only while the task is in the RUNNING state; a task that is still pending or has
	 * finished returns false.
	 */
	public boolean aCarregar() {
		return this.asyncTaskACarregar != null && this.asyncTaskACarregar.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	/**
	 * Starts a fresh background load. Any older task is cancelled first, and the progress dialog
	 * is created once and reused. A null formularioRequest keeps any request already stored, e.g.
	 * one set through depoisDeCarregar.
	 */
	public void carregar(final boolean shouldShowDialog, final Bundle formularioRequest, final int totalRegistosTiras) {
		final FormularioGrupos formularioGrupos = this;
		this.shouldShowDialog = shouldShowDialog;
		this.totalRegistosTemporarios = totalRegistosTiras;
		// Clears the selection because the groups it pointed to are about to be rebuilt.
		this.grupoSelecionado = null;
		
		if (formularioRequest != null) {
			this.formularioRequest = formularioRequest;
		}
		
		if (this.asyncTaskACarregar != null) {
			this.asyncTaskACarregar.cancel(true);
		}
		
		this.gruposCarregados = false;
		
		if (progressDialog == null) {
			this.progressDialog = new ProgressDialog(formulario);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setIndeterminate(true);
		}
		
		this.progressDialog.setMessage(formulario.getString(R.string.a_carregar_listagens_aguarde));
		
		if (this.shouldShowDialog) {
			this.progressDialog.show();
		}
		
		this.asyncTaskACarregar = new AsyncTask<Bundle, String, Boolean>() {
			@Override
			protected Boolean doInBackground(Bundle... bundles) {
				formularioGrupos.fetch();
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Without a stored request a Bundle with operacao 5 is sent, so the handler always
				// gets a message when a load completes.
				Bundle formularioRequest;
				
				if (FormularioGrupos.this.formularioRequest != null) {
					formularioRequest = FormularioGrupos.this.formularioRequest;
				} else {
					formularioRequest = new Bundle();
					formularioRequest.putInt("operacao", 5);
				}
				
				Message m = formulario.handler.obtainMessage();
				m.setData(formularioRequest);
				
				formulario.handler.sendMessage(m);
				
				// Cleared after sending so the next load does not repeat this request.
				FormularioGrupos.this.formularioRequest = null;
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				
				// Only the task that is still current clears the request and closes the dialog, so
				// cancelling an older task during a restart leaves the new one untouched.
				if (FormularioGrupos.this.asyncTaskACarregar == this) {
					FormularioGrupos.this.formularioRequest = null;
					UIUtil.dismiss(progressDialog);
				}
			}
		};
		
		this.asyncTaskACarregar.execute(new Bundle[] { this.formularioRequest });
	}
	
	/**
	 * Stores a request to be posted when the running load finishes; it returns this for chaining.
	 */
	public FormularioGrupos depoisDeCarregar(final Bundle formularioRequest) {
		this.formularioRequest = formularioRequest;
		
		return this;
	}
	
	public void showProgress() {
		if (this.progressDialog != null) {
			this.progressDialog.show();
		}
	}
	
	public boolean gruposCarregados() {
		return gruposCarregados;
	}
	
	/**
	 * Reads the grouping columns from the form's functions; they must be set before fetch, load,
	 * update or insert use them.
	 */
	public void initialize() {
		this.campoAgrupar = formulario.formularioFunctions.getAgruparCampo();
		this.campoSequencia = null;
		
		if (TextUtil.have(this.campoAgrupar)) {
			this.campoSequencia = formulario.formularioFunctions.getSequenciaCampo();
		}
	}
	
	public Grupos getGrupos() {
		return grupos;
	}
	
	/**
	 * Returns null for a null or empty group code, a negative index, an unknown group or an index
	 * past the group's end.
	 */
	public Item getItem(final String grupo, final int indice) {
		if (this.grupos != null && grupo != null && !grupo.isEmpty() && indice >= 0) {
			Grupo g = this.grupos.getGrupo(grupo);
			
			if (g != null && g.size() > 0 && indice < g.size()) {
				return g.getItem(indice);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns -1 when the group code, the group or the item is missing, or when the group is
	 * empty.
	 */
	public int getItemIndex(final String grupo, final Item item) {
		if (this.grupos != null && grupo != null && !grupo.isEmpty() && item != null) {
			Grupo g = this.grupos.getGrupo(grupo);
			
			if (g != null && g.size() > 0) {
				return g.index(item);
			}
		}
		
		return -1;
	}
	
	public Grupo getGrupo(final String grupo) {
		if (this.grupos != null && grupo != null && !grupo.isEmpty()) {
			return this.grupos.getGrupo(grupo);
		}
		
		return null;
	}
	
	public Grupo getGrupoSelecionado() {
		return grupoSelecionado;
	}
	
	public void setGrupoSelecionado(final Grupo grupoSelecionado) {
		this.grupoSelecionado = grupoSelecionado;
	}
	
	public Grupo getGrupo() {
		return grupo;
	}
	
	public Item getItem() {
		return item;
	}
	
	/**
	 * Resolves which item and group match the record open in the form and marks that position. In
	 * services mode the item comes from formularioNavegacao by servico id. With a grouping column
	 * it is sought by dado id, then plano id, then animal id and dia sequencia. Otherwise it comes
	 * from the fixed navigation group by dado id. Results go to item, grupo and grupoSelecionado.
	 */
	public FormularioGrupos load() {
		Grupo grupo1 = null;
		Grupo grupo2 = null;
		Item item1 = null;
		
		grupo2 = getGrupoSelecionado();
		
		if (formulario.formularioServicos.isTipoServicos()) {
			String itemId = formulario.formularioServicos.getServicoId();
			
			item1 = formulario.formularioNavegacao.getItem(null, itemId);
		} else if (hasCampoAgrupar()) {
			if (formulario.formularioRegisto.hasId()) {
				String itemId = formulario.formularioRegisto.getStrId();
				item1 = grupos.getItemDadoId(itemId);
			}
			
			if (item1 == null && formulario.formularioPlano.hasId()) {
				String itemId = formulario.formularioPlano.getStrId();
				item1 = grupos.getItemPlanoId(itemId);
			}
			
			if (item1 == null && formulario.formularioTp1000.hasAnimalId()) {
				String itemId = formulario.getAnimalId();
				int diaSequencia = formulario.formularioRegisto.getDiaSequencia();
				item1 = grupos.getItemAnimalId(itemId, diaSequencia);
			}
			
			// If the selected group already holds the item it stays selected; otherwise the group
			// named by the form's grouping value, or the item's first group, is selected and the
			// old selection is cleared.
			if (grupo2 != null && grupo2.hasItem(item1)) {
				grupo2.clickOnPosition(grupo2.index(item1));
				grupo1 = grupo2;
			} else {
				String descricao = formulario.formularioRegisto.get(this.campoAgrupar);
				Grupo g = grupos.getGrupo(descricao);
				
				if (g == null) {
					g = grupos.getPrimeiroGrupo(item1);
				}
				
				if (g != null) {
					if (grupo2 != null) {
						grupo2.clickOnPosition(-1);
					}
					
					g.clickOnPosition(g.index(item1));
					grupo2 = g;
					grupo1 = g;
				}
			}
		} else {
			if (formulario.formularioNavegacao.haveGrupoFixo()) {
				String dadoId = formulario.formularioRegisto.getStrId();
				
				item1 = formulario.formularioNavegacao.getItem(dadoId, null);
			}
		}
		
		// In a temporary group the item is picked by position, since slot numbers start at 1 and
		// indexes at 0; e.g. dia sequencia 3 gives index 2.
		if (item1 == null && grupo2 != null && grupo2.isTemporario()) {
			item1 = grupo2.getItem(formulario.formularioRegisto.getDiaSequencia() - 1);
		}
		
		Grupo grupoFixo = null;
		
		if (item1 != null) {
			grupoFixo = formulario.formularioNavegacao.getGrupoFixo();
			
			// When no group was found yet, the selected group is tried first and then the fixed
			// navigation group, which also becomes the selection.
			if (grupo1 == null && grupo2 != null && grupo2.hasItem(item1)) {
				grupo1 = grupo2;
			} else if (grupo1 == null && grupoFixo != null && grupoFixo.hasItem(item1)) {
				grupo1 = grupoFixo;
				grupo2 = grupoFixo;
			}
		}
		
		this.item = item1;
		this.grupo = grupo1;
		
		this.grupoSelecionado = grupo2;
		
		return this;
	}
	
	public boolean hasCampoAgrupar() {
		return TextUtil.have(this.campoAgrupar);
	}
	
	/**
	 * Rebuilds every group from the database, adds temporary slots when a count is set, and
	 * refreshes the groups. gruposCarregados is set only at the end, so show waits for a full
	 * load. The item and grupo resolved by load are reset because their objects are replaced.
	 */
	public FormularioGrupos fetch() {
		this.grupos.clear();
		
		this.grupo = null;
		this.item = null;
		
		if (this.formulario.formularioServicos.isTipoServicos()) {
			fetchServicos();
		} else {
			// semPlano or viaTarefa lists the whole herd; otherwise only animals planned for this
			// tipo and date are listed.
			if (formulario.semPlano || formulario.viaTarefa) {
				fetchEfetivo();
			} else {
				fetchPlaneados();
			}
		}
		
		if (this.totalRegistosTemporarios > 0) {
			fetchRegistosTemporarios(this.totalRegistosTemporarios);
		}
		
		this.grupos.refresh();
		
		this.gruposCarregados = true;
		
		return this;
	}
	
	/**
	 * Services mode: one fixed group with every non-temporary record of this tipo, plus a
	 * records-to-review group hidden when empty. The tipoAccao hook may add more groups before
	 * items are loaded.
	 */
	private void fetchServicos() {
		Grupo registos = new Grupo("servicos", formulario.getString(R.string.registos)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return item.hasDadoId();
			}
		};
		registos.setPosicaoFixa(true);
		this.grupos.adiciona(registos);
		
		Grupo registosARever = new Grupo("registosarever", formulario.getString(R.string.registos_a_rever)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.reverCampos();
			}
			
			@Override
			public String getItemSubtitle(Context context, Item item) {
				String lista = "";
				if (item != null) {
					lista = item.getReverCamposTitulos(formulario);
				}
				
				if (lista == null || lista.isEmpty()) {
					return super.getItemSubtitle(formulario, item);
				}
				
				return lista;
			}
		};
		registosARever.setPosicaoFixa(true);
		registosARever.setHideOnEmpty(true);
		this.grupos.adiciona(registosARever);
		
		this.formulario.formularioTipoAccao.onCreateGrupos(this.grupos);
		
		String servicoId = this.formulario.formularioServicos.getLabel();
		
		String joinDados = this.formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, "");
		
		// Records whose animal starts with the service label come first, sorted by animal, and the
		// rest follow newest first by data.
		String sql = "" +
				"SELECT * " +
				"FROM dados " +
				"WHERE criador = '" + this.formulario.exploracao.getNif() + "' " +
				"AND expl = '" + this.formulario.exploracao.getMarca() + "' " +
				"AND tipo = '" + this.formulario.tipo + "' " +
				joinDados + " " +
				"AND IFNULL(temporario, 0) = 0 " +
				"ORDER BY animal LIKE '" + servicoId + "%' " +
				"DESC, CASE WHEN animal LIKE '" + servicoId + "%' THEN animal ELSE NULL END ASC, data DESC";
		
		Records registos1 = this.formulario.database.query(sql);
		
		if (registos1 != null && registos1.size() > 0) {
			for (Record record : registos1) {
				Item item = this.formulario.formularioTipoAccao.onCreateItem(null, record, null);
				this.grupos.adiciona(item);
				
				// Each item is also added straight to the servicos group, which then becomes the
				// fixed navigation group.
				registos.add(item);
			}
		}
		
		this.formulario.formularioNavegacao.setGrupoFixo(registos);
	}
	
	/**
	 * Planned mode. First it maps every tp1000 row of an animal planned for this tipo and date by
	 * its _id. It then builds fixed groups for planned with and without a record, and records to
	 * review. For milk-recording types it adds one group per occurrence field. Finally one row per
	 * planned animal is read, with any matching dados row left-joined.
	 */
	private void fetchPlaneados() {
		String especiesAnimais = EscolherEspecies.buildSqlFilter("a", "id_especie", this.formulario.especies, true);
		
		//query dos planos
		Cursor cursor = this.formulario.database.cursor("" +
				"SELECT a.* " +
				"FROM planos AS p " +
				"INNER JOIN planos AS a ON p.criador = a.criador AND p.expl = a.expl AND a.tipo = 1000 AND " + "p.animal = a.animal " + especiesAnimais + " " +
				"WHERE " +
				"p.criador = '" + formulario.exploracao.getNif() + "' AND p.expl = '" + formulario.exploracao.getMarca() + "' AND p.tipo = " + this.formulario.tipo + " AND p.data_acont = '" + this.formulario.dataAcontecimento + "'" +
				"");
		
		Map<String, Record> tp1000RecordMap = new HashMap<>();
		
		if (cursor != null) {
			// Rows without an _id are skipped, so their animals never become items.
			for (int j = 0; j < cursor.getCount(); j++) {
				cursor.moveToPosition(j);
				
				Record registoAtual = Database.toRecord(cursor);
				
				String animalId = registoAtual.get("_id");
				
				if (TextUtil.have(animalId)) {
					tp1000RecordMap.put(animalId, registoAtual);
				}
			}
			
			cursor.close();
		}
		
		Grupo grupoSemRegisto = new Grupo("planeadosemregisto", formulario.getString(R.string.planeado_sem_registo)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.hasPlanoId() && !item.hasDadoId();
			}
			
			@Override
			public String getSubtitulo(Context context) {
				return context.getString(R.string.planeados_por_registar);
			}
		};
		grupoSemRegisto.setPosicaoFixa(true);
		this.grupos.adiciona(grupoSemRegisto);
		
		Grupo grupoDados = new Grupo("planeadocomregisto", formulario.getString(R.string.planeado_com_registo)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.hasPlanoId() && item.hasDadoId();
			}
		};
		grupoDados.setPosicaoFixa(true);
		this.grupos.adiciona(grupoDados);
		
		Grupo registosARever = new Grupo("registosarever", formulario.getString(R.string.registos_a_rever)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.reverCampos();
			}
			
			@Override
			public String getItemSubtitle(Context context, Item item) {
				String lista = "";
				if (item != null) {
					lista = item.getReverCamposTitulos(formulario);
				}
				
				if (lista == null || lista.isEmpty()) {
					return super.getItemSubtitle(formulario, item);
				}
				
				return lista;
			}
		}.setPosicaoFixa(true).setHideOnEmpty(true);
		this.grupos.adiciona(registosARever);
		
		
		this.formulario.formularioTipoAccao.onCreateGrupos(this.grupos);
		
		// Occurrence columns are taken in the order set in parametros_campos_ordem, then any
		// remaining ContrasteFrisia.OCORRENCIAS entries in their own order, without duplicates.
		if (ListUtil.in(this.formulario.tipo, Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS)) {
			String sql = "" +
					"SELECT campo FROM parametros_campos_ordem " +
					"WHERE tipo = " + this.formulario.tipo + " " +
					"AND campo IN ('" + ListUtil.implode("', '", ContrasteFrisia.OCORRENCIAS) + "') " +
					"ORDER BY posicao";
			
			Records records1 = this.formulario.database.query(sql);
			
			List<String> ocorrenciaCampoList = new ArrayList<>();
			
			if (records1 != null && records1.size() > 0) {
				for (Record record : records1) {
					String descricao = FormularioFunctionsUtil.parseCampoNome(record.getOpt("campo"));
					
					if (descricao != null && !descricao.isEmpty() && !ocorrenciaCampoList.contains(descricao)) {
						ocorrenciaCampoList.add(descricao);
					}
				}
			}
			
			for (String campo : ContrasteFrisia.OCORRENCIAS) {
				if (campo != null && !campo.isEmpty() && !ocorrenciaCampoList.contains(campo)) {
					ocorrenciaCampoList.add(campo);
				}
			}
			
			if (ocorrenciaCampoList.size() > 0) {
				// The group label comes from the column named after the occurrence in the
				// parametros row whose _id is the tipo.
				Record parametro = this.formulario.database.simple("SELECT * FROM parametros WHERE _id = " + this.formulario.tipo);
				
				for (final String ocorrencia : ocorrenciaCampoList) {
					String label = parametro.getOpt(ocorrencia);
					
					Grupo grupoContraste = new Grupo(ocorrencia, formulario.getString(R.string.ocorrencia) + " " + label.toLowerCase()) {
						@Override
						public boolean podeAdicionar(Item item) {
							return !item.temporario && item.comOcorrencia(this.getCodigo());
						}
					}.setPosicaoFixa(true).setHideOnEmpty(true);
					
					this.grupos.adiciona(grupoContraste);
				}
			}
		}
		
		String orderBy = "";
		
		if (hasCampoAgrupar()) {
			// Without a grouping column, rows with a record sort first by d.data; animals without
			// one follow, ordered by the last six characters of campo1 and then campo13.
			orderBy = getSQLOrderGrupoSequencia("d", this.campoAgrupar, this.campoSequencia, "SUBSTR(a.campo1, -6) ASC, a.campo13 ASC");
		} else {
			formulario.formularioNavegacao.setGrupoFixo(grupoDados);
			orderBy = "ORDER BY d._id IS NULL, CASE WHEN d._id IS NULL THEN SUBSTR(a.campo1, -6) ELSE d.data END, CASE WHEN d._id IS NULL THEN a.campo13 ELSE 0 END";
		}
		
		String joinDados = formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, "d");
		
		// The LEFT JOIN keeps planned animals that have no dados row yet, so they land in the
		// planeadosemregisto group with a null dado id.
		String sql = "" +
				"SELECT a._id AS tp1000Id, p._id AS planoId, d.* " +
				"FROM planos AS p " +
				"INNER JOIN planos AS a ON a.criador = p.criador AND a.expl = p.expl " +
				"AND a.tipo = 1000 AND a.animal = p.animal " + especiesAnimais + " " +
				"LEFT JOIN dados AS d " +
				"ON d.criador = p.criador AND d.expl = p.expl AND d.tipo = p.tipo AND d.animal = p.animal " + joinDados + " " +
				"WHERE " +
				"p.criador = '" + formulario.exploracao.getNif() + "' AND " +
				"p.expl = '" + formulario.exploracao.getMarca() + "' AND " +
				"p.tipo = " + this.formulario.tipo + " AND " +
				"p.data_acont = '" + this.formulario.dataAcontecimento + "' AND " +
				"IFNULL(d.temporario, 0) = 0 " +
				"" + orderBy;
		
		Records records = this.formulario.database.query(sql);
		
		if (Database.have(records)) {
			for (Record record : records) {
				String animalId = record.get("tp1000Id");
				
				Record tp1000Record = tp1000RecordMap.get(animalId);
				
				// Rows whose animal is not in the tp1000 map built above are skipped.
				if (Database.have(tp1000Record)) {
					String animal = tp1000Record.get("animal");
					String identificacao = this.formulario.formularioTp1000.getIdentificacao(tp1000Record);
					String planoId = record.get("planoId");
					String dadoId = record.get("_id");
					int diaSequencia = record.getAsInt("dia_sequencia");
					boolean diaUltimo = record.getAsBoolean("dia_ultimo");
					DateTimeLocal dataGMT = record.getAsDateTimeLocal("timezone");
					String descricao = record.getOpt(this.campoAgrupar);
					Integer sequencia = record.getAsInteger(this.campoSequencia);
					int dadoTempId = record.getAsInt("dado_temp_id");
					
					Item item = new Item(animalId, animal, identificacao);
					item.setDado(dadoId, diaSequencia, diaUltimo, dataGMT, record);
					item.setPlano(planoId);
					item.setDadoTemp(dadoTempId, dataGMT);
					
					if (ListUtil.in(this.formulario.tipo, Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS)) {
						Contraste contraste = new Contraste(this.formulario.formularioTipoAccao, record);
						
						item.setContraste(contraste);
					}
					
					this.grupos.adiciona(item);
					
					// A user group is created the first time a grouping value appears; only items
					// that have a record and a non-empty value join one.
					if (TextUtil.have(dadoId) && TextUtil.have(descricao)) {
						Grupo g = grupos.getGrupo(descricao);
						
						if (g == null) {
							g = new Grupo(descricao, formulario.getString(R.string.grupo) + " " + descricao) {
								@Override
								public boolean podeAdicionar(Item item) {
									return !item.temporario && item.hasGrupoDoUtilizador(this);
								}
							};
							
							g.setGrupoDoUtilizador(true);
							
							this.grupos.adiciona(g);
						}
						
						item.adicionaGrupoDoUtilizador(g, sequencia);
					}
				}
			}
		}
	}

	/**
	 * Returns the existing semregisto group, or builds a new one without adding it; the caller
	 * must add it to grupos.
	 */
	public Grupo getGrupoEfetivoSemRegisto() {
		Grupo g = this.grupos.getGrupo("semregisto");
		
		if (g != null) {
			return g;
		}
		
		g = new Grupo("semregisto", formulario.getString(R.string.sem_registo)) {
			@Override
			public boolean podeAdicionar(Item item) {
				// Animals with an exit date are left out even when they have no record.
				if (item.comDataSaida()) {
					return false;
				}
				
				return !item.temporario && !item.hasDadoId();
			}
			
			@Override
			public String getSubtitulo(Context context) {
				return context.getString(R.string.animais_ainda_sem_registo);
			}
			
			@Override
			public String getItemTitle2(Context context, Item item) {
				// Second title line only when the form uses all animals: the socio field when only
				// socio data may be shown, otherwise the nif and marca text built by Exploracao.
				// For the genpro project the marca is read from campo92 instead of expl.
				if (item != null && item.tp1000 != null && formulario.utilizaTodosOsAnimais()) {
					if (formulario.user.apenasMostrarSocio()) {
						return item.tp1000.getOpt("criador_socio");
					} else {
						return Exploracao.getNifMarcaExtras(formulario, item.tp1000.getOpt("criador"), item.tp1000.getOpt(formulario.user.isProject("genpro") ? "campo92" : "expl"), item.tp1000.getOpt("coabitante_nome"), item.tp1000.getOpt("criador_nome"));
					}
				}
				
				return null;
			}
		};
		g.setPosicaoFixa(true);
		
		return g;
	}
	
	/**
	 * Same contract as getGrupoEfetivoSemRegisto: an existing group is reused, while a new one
	 * must be added by the caller.
	 */
	public Grupo getGrupoEfetivoComRegisto() {
		Grupo grupo = this.grupos.getGrupo("comregisto");
		
		if (grupo != null) {
			return grupo;
		}
		
		grupo = new Grupo("comregisto", formulario.getString(R.string.com_registo)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.hasDadoId();
			}
			
			@Override
			public String getItemTitle2(Context context, Item item) {
				if (item != null && item.tp1000 != null && formulario.utilizaTodosOsAnimais()) {
					if (formulario.user.apenasMostrarSocio()) {
						return item.tp1000.getOpt("criador_socio");
					} else {
						return Exploracao.getNifMarcaExtras(formulario, item.tp1000.getOpt("criador"), item.tp1000.getOpt(formulario.user.isProject("genpro") ? "campo92" : "expl"), item.tp1000.getOpt("coabitante_nome"), item.tp1000.getOpt("criador_nome"));
					}
				}
				
				return null;
			}
		};
		grupo.setPosicaoFixa(true);
		
		return grupo;
	}
	
	/**
	 * Existing registosarever group, or a new one that hides when empty and is not yet added to
	 * grupos.
	 */
	public Grupo getGrupoRegistosARever() {
		Grupo grupo = this.grupos.getGrupo("registosarever");
		
		if (grupo != null) {
			return grupo;
		}
		
		// The subtitle lists the titles of the fields to review and falls back to the default
		// subtitle when that list is empty.
		grupo = new Grupo("registosarever", formulario.getString(R.string.registos_a_rever)) {
			@Override
			public boolean podeAdicionar(Item item) {
				return !item.temporario && item.reverCampos();
			}
			
			@Override
			public String getItemSubtitle(Context context, Item item) {
				String lista = "";
				if (item != null) {
					lista = item.getReverCamposTitulos(formulario);
				}
				
				if (lista == null || lista.isEmpty()) {
					return super.getItemSubtitle(formulario, item);
				}
				
				return lista;
			}
		};
		grupo.setPosicaoFixa(true);
		grupo.setHideOnEmpty(true);
		
		return grupo;
	}
	
	/**
	 * Whole-herd mode: every tp1000 animal allowed by the exploracao, species and tipoAccao
	 * filters is listed, each joined with its record of this tipo when one exists. Animals are
	 * looked up in a map from the first query, so those missing there are skipped by adicionar.
	 */
	private void fetchEfetivo() {
		String especiesAnimais = EscolherEspecies.buildSqlFilter("a", "id_especie", this.formulario.especies, true);
		
		String sql = "" +
				"SELECT a.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome " +
				"FROM planos AS a " +
				"INNER JOIN criadores AS c ON c.nif = a.criador AND c.expl = a.expl " +
				"WHERE " +
				" 1 = 1 " +
				this.formulario.buildSqlExploracao("a", true) +
				"AND a.tipo = 1000 " +
				this.formulario.formularioTipoAccao.getTp1000FiltroPesquisa("a") + " " +
				especiesAnimais + " " +
				"ORDER BY " +
				"a.criador, a.expl" +
				"";
		
		Records tp1000Records = this.formulario.database.query(sql);
		
		Map<String, Record> tp1000RecordMap = new HashMap<>();
		
		if (tp1000Records != null && tp1000Records.size() > 0) {
			for (Record record : tp1000Records) {
				String animalId = record.getOpt("_id");
				
				if (animalId != null && !animalId.isEmpty()) {
					tp1000RecordMap.put(animalId, record);
				}
			}
		}
		
		//sem registo
		Grupo grupoSemRegisto = this.getGrupoEfetivoSemRegisto();
		this.grupos.adiciona(grupoSemRegisto);
		
		//com registo
		Grupo grupoDados = this.getGrupoEfetivoComRegisto();
		this.grupos.adiciona(grupoDados);
		
		//registos a rever
		Grupo grupoRegistosARever = this.getGrupoRegistosARever();
		this.grupos.adiciona(grupoRegistosARever);
		
		// This mode calls afterCreateGrupos, while the services and planned modes call
		// onCreateGrupos.
		this.formulario.formularioTipoAccao.afterCreateGrupos(this.grupos);
		
		String orderBy = "";
		
		if (hasCampoAgrupar()) {
			orderBy = this.getSQLOrderGrupoSequencia("d", this.campoAgrupar, this.campoSequencia, "SUBSTR(a.campo1, -6) ASC, a.campo13 ASC");
		} else {
			formulario.formularioNavegacao.setGrupoFixo(grupoDados);
			orderBy = "ORDER BY d._id IS NULL, CASE WHEN d._id IS NULL THEN SUBSTR(a.campo1, -6) ELSE d.data END, CASE WHEN d._id IS NULL THEN a.campo13 ELSE 0 END";
		}
		
		String joinDados = this.formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, "d");
		
		sql = "" +
				"SELECT a._id AS tp1000Id, d.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome " +
				"FROM planos AS a " +
				"LEFT JOIN dados AS d ON a.criador = d.criador AND a.expl = d.expl " +
				"AND d.tipo = " + this.formulario.tipo + " AND " +
				"a.animal = d.animal " +
				joinDados + " " +
				"LEFT JOIN criadores AS c ON c.nif = a.criador AND c.expl = d.expl " +
				"WHERE  1 = 1 " +
				this.formulario.buildSqlExploracao("a") +
				"AND a.tipo = 1000 " +
				"AND IFNULL(d.temporario, 0) = 0 " +
				this.formulario.formularioTipoAccao.getTp1000FiltroPesquisa("a") + " " +
				especiesAnimais + " " +
				orderBy +
				"";
		
		Cursor cursor = this.formulario.database.cursor(sql);
		
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				
				String animalId = cursor.getString(cursor.getColumnIndexOrThrow("tp1000Id"));
				
				// adicionar receives the live cursor positioned on this row, so it must read its
				// columns before the loop moves on.
				adicionar(tp1000RecordMap.get(animalId), cursor);
			}
			
			cursor.close();
		}
	}
	
	/**
	 * Adds a single animal by tp1000 id with no record data and refreshes the groups; it returns
	 * null when the filters exclude that id.
	 */
	public Item adicionarNovoAnimal(final int tp1000Id) {
		String sql = "" +
				"SELECT a.*, c.nome AS criador_nome, c.socio AS criador_socio, c.coabitante_nome " +
				"FROM planos AS a " +
				"INNER JOIN criadores AS c ON c.nif = a.criador AND c.expl = a.expl " +
				"WHERE  1 = 1 " +
				this.formulario.buildSqlExploracao("a") +
				"AND a.tipo = 1000 " +
				this.formulario.formularioTipoAccao.getTp1000FiltroPesquisa("a") + " " +
				EscolherEspecies.buildSqlFilter("a", "id_especie", this.formulario.especies, true) +
				"AND a._id = " + tp1000Id + " " +
				"ORDER BY a.criador, a.expl LIMIT 1" +
				"";
		
		Record record = this.formulario.database.simple(sql);
		
		Item item = adicionar(record, null);
		
		this.refresh();
		
		return item;
	}
	
	/**
	 * Builds an item from a tp1000 row and, when objetoDados is a Cursor, fills record, temporary
	 * and contraste data from the current row. The item is then passed through the tipoAccao hook,
	 * added to grupos and, if it has a record and a grouping value, put in that user group. It
	 * returns null for a null or empty tp1000 row.
	 */
	public Item adicionar(final Record tp1000Record, final Object objetoDados) {
		if (tp1000Record != null && tp1000Record.size() > 0) {
			String animalId = tp1000Record.getOpt("_id");
			String codigo = tp1000Record.get("animal");
			String identificacao = this.formulario.formularioTp1000.getIdentificacao(tp1000Record);
			
			Item item = new Item(animalId, codigo, identificacao);
			item.setTp1000(tp1000Record);
			
			String dadoId = null;
			String descricao = null;
			Integer sequencia = null;
			if (objetoDados != null && objetoDados instanceof Cursor) {
				Cursor cursor = (Cursor) objetoDados;
				
				// On LEFT JOIN rows without a record these columns are null, so dadoId stays null
				// and no user group is assigned.
				dadoId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				int diaSequencia = cursor.getInt(cursor.getColumnIndexOrThrow("dia_sequencia"));
				boolean diaUltimo = TextUtil.toBoolean(cursor.getString(cursor.getColumnIndexOrThrow("dia_ultimo")));
				DateTimeLocal dataGMT = DateTimeLocal.instance(cursor.getString(cursor.getColumnIndexOrThrow("timezone")));
				
				if (TextUtil.have(this.campoAgrupar)) {
					descricao = cursor.getString(cursor.getColumnIndexOrThrow(this.campoAgrupar));
				}
				
				if (TextUtil.have(this.campoSequencia)) {
					sequencia = TextUtil.toInteger(cursor.getString(cursor.getColumnIndexOrThrow(this.campoSequencia)));
				}
				
				int dadoTempId = TextUtil.toInt(cursor.getString(cursor.getColumnIndexOrThrow("dado_temp_id")));
				
				item.setDado(dadoId, diaSequencia, diaUltimo, dataGMT, Database.toRecord(cursor));
				item.setDadoTemp(dadoTempId, dataGMT);
				
				if (ListUtil.in(this.formulario.tipo, Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS)) {
					Contraste contraste = new Contraste(this.formulario.formularioTipoAccao, objetoDados);
					
					item.setContraste(contraste);
				}
			}
			
			// The hook may return a different item; the returned one is what gets added.
			item = this.formulario.formularioTipoAccao.onCreateItem(item);
			
			this.grupos.adiciona(item);
			
			if (dadoId != null && !dadoId.isEmpty() && descricao != null && !descricao.isEmpty()) {
				Grupo g = this.grupos.getGrupo(descricao);
				
				if (g == null) {
					g = new Grupo(descricao, formulario.getString(R.string.grupo) + " " + descricao) {
						@Override
						public boolean podeAdicionar(Item item) {
							return !item.temporario && item.hasGrupoDoUtilizador(this);
						}
					};
					
					g.setGrupoDoUtilizador(true);
					
					this.grupos.adiciona(g);
				}
				
				item.adicionaGrupoDoUtilizador(g, sequencia);
			}
			
			return item;
		}
		
		return null;
	}
	
	/**
	 * Reloads the dados row by id and applies it through update(long, Record).
	 */
	public Item update(final long dadoId) {
		String sql = "" +
				"SELECT * " +
				"FROM dados " +
				"WHERE _id = " + dadoId;
		
		Record record = formulario.database.simple(sql);
		
		return this.update(dadoId, record);
	}
	
	/**
	 * Applies a saved record to its item and moves it between user groups. The item open in the
	 * form is preferred; the dado id lookup is used only when none is open. When the record is
	 * null or empty nothing changes and the item is still returned.
	 */
	public Item update(final long dadoId, final Record record) {
		Item item = this.item;
		
		if (item == null) {
			item = this.grupos.getItemDadoId(dadoId);
		}
		
		if (item != null) {
			if (record != null && record.size() > 0) {
				item.setDado(record);
				
				formulario.formularioTipoAccao.onItemUpdate(item, dadoId, record);
				
				// Recomputed after the record data changes because the last-of-day flag depends on
				// the animal's items.
				this.grupos.definirItemDiaUltimo(item);
				
				if (this.hasCampoAgrupar()) {
					String descricao = record.getOpt(this.campoAgrupar);
					Integer sequencia = record.getAsInteger(this.campoSequencia);
					
					Grupo g = this.grupos.getGrupo(descricao);
					
					if (g == null && TextUtil.have(descricao)) {
						g = new Grupo(descricao, formulario.getString(R.string.grupo) + " " + descricao) {
							@Override
							public boolean podeAdicionar(Item item) {
								return !item.temporario && item.hasGrupoDoUtilizador(this);
							}
						};
						
						g.setGrupoDoUtilizador(true);
						
						this.grupos.adiciona(g);
					}
					
					// The form's current grouping value gives the group the item was in before
					// saving, and the new record gives the group it moves to. For example, form
					// value A and record value B remove the item from A and add it to B; equal
					// groups only update its sequence.
					String descricao1 = formulario.formularioRegisto.get(this.campoAgrupar);
					
					Grupo grupo1 = this.grupos.getGrupo(descricao1);
					
					if (g != null && grupo1 != null && g == grupo1) {
						item.setGrupoDoUtilizadorSequencia(g, sequencia);
					} else if (g != null && grupo1 != null && g != grupo1) {
						item.removeGrupoDoUtilizador(grupo1);
						item.adicionaGrupoDoUtilizador(g, sequencia);
					} else if (g == null && grupo1 != null) {
						item.removeGrupoDoUtilizador(grupo1);
					} else if (g != null && grupo1 == null) {
						item.adicionaGrupoDoUtilizador(g, sequencia);
					}
				}
				
				formulario.formularioRegistoTemporario.onUpdate(item);
				
				// Cleared so the next load resolves the item again.
				this.item = null;
				
				this.refresh();
			}
		}
		
		return item;
	}
	
	public Item insert(final long dadoId, final Record record, final Record record1) {
		return insert(dadoId, record, record1, true);
	}
	
	/**
	 * Reopens the list after a save when the abrir_lista permission allows it, or for
	 * milk-recording types when a user group is selected.
	 */
	public void afterInsert() {
		boolean abrir = false;
		
		if (formulario.tipoAccaoPermissoes.get("abrir_lista").permite()) {
			abrir = true;
		} else {
			Grupo grupo = formulario.formularioGrupos.getGrupoSelecionado();
			
			if (ListUtil.in(this.formulario.tipo, Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS) && grupo != null && grupo.isGrupoDoUtilizador()) {
				abrir = true;
			}
		}
		
		if (abrir) {
			formulario.formularioGrupos.show();
		}
	}
	
	public void afterDelete() {
		this.afterInsert();
	}
	
	public void afterUpdate() {
		this.afterInsert();
	}
	
	/**
	 * Attaches a new record to the animal's item that has no dado id yet, or to a new item from
	 * the tipoAccao hook, and then files it in its user group. Nothing happens when dadoId is not
	 * positive or the record is empty, and null is returned. refrescar false lets callers batch
	 * several inserts and refresh once.
	 */
	public Item insert(final long dadoId, final Record record, final Record record1, final boolean refrescar) {
		Item item = null;
		
		if (dadoId > 0 && record != null && record.size() > 0) {
			String animalId = record.getOpt("animal");
			
			item = this.grupos.getItemSemDadoId(animalId);
			
			if (item == null) {
				Record tp1000 = this.formulario.formularioTp1000.getTp1000();
				item = this.formulario.formularioTipoAccao.onCreateItem(tp1000, record, record1);
			}
			
			item.setDado(record);
			
			this.grupos.adiciona(item);
			
			this.formulario.formularioTipoAccao.onItemInsert(item, dadoId, record);
			
			if (this.hasCampoAgrupar()) {
				String descricao = record.getOpt(this.campoAgrupar);
				Integer sequencia = record.getAsInteger(this.campoSequencia);
				
				Grupo g = this.grupos.getGrupo(descricao);
				
				if (g == null && TextUtil.have(descricao)) {
					g = new Grupo(descricao, formulario.getString(R.string.grupo) + " " + descricao) {
						@Override
						public boolean podeAdicionar(Item item) {
							return !item.temporario && item.hasGrupoDoUtilizador(this);
						}
					};
					
					g.setGrupoDoUtilizador(true);
					
					this.grupos.adiciona(g);
				}
				
				if (g != null) {
					item.adicionaGrupoDoUtilizador(g, sequencia);
				}
			}
			
			formulario.formularioRegistoTemporario.onInsert(item);
			
			this.item = null;
			
			if (refrescar) {
				this.refresh();
			}
		}
		
		return item;
	}
	
	/**
	 * Accepts an Item, or a Long, Integer or String dado id to look the item up. When it is the
	 * animal's only item the item stays and only loses its record. Otherwise it is removed and the
	 * last-of-day flags are recomputed.
	 */
	public Item delete(final Object o) {
		Item item = null;
		
		if (o != null) {
			if (o instanceof Item) {
				item = (Item) o;
			} else if (o instanceof Long || o instanceof Integer || o instanceof String) {
				String itemId = String.valueOf(o);
				
				item = this.grupos.getItemDadoId(itemId);
			}
			
			if (item != null) {
				List<Item> outros = this.grupos.getOutrosItensDoAnimalId(item);
				
				if (outros.size() == 0) {
					item.clearDado();
				} else {
					this.grupos.remove(item);
					
					for (int i = 0; i < outros.size(); i++) {
						if (outros.get(i) != null) {
							// Only the last remaining item in the list is marked as last of day,
							// and only if it has a record; e.g. with three others only index 2 can
							// be true.
							outros.get(i).dadoDiaUltimo = outros.get(i).hasDadoId() && i == outros.size() - 1;
						}
					}
				}
				
				List<Grupo> gruposDoUtilizador = item.getGruposDoUtilizador();
				
				if (gruposDoUtilizador.size() > 0) {
					for (Grupo g : gruposDoUtilizador) {
						item.removeGrupoDoUtilizador(g);
						g.remove(item);
					}
				}
				
				// In services mode an item exists only for its record, so it is removed from
				// grupos entirely.
				if (formulario.formularioServicos.isTipoServicos()) {
					this.grupos.remove(item);
				}
				
				item.clearDadoTemp();
			}
		}
		
		return item;
	}
	
	/**
	 * Removes the item for a deleted plan. The current item is kept if its planoId matches,
	 * ignoring case; otherwise the plan id is looked up. A non-positive id acts on the current
	 * item, if any.
	 */
	public void deletePlanoId(final long idPlano) {
		String planoIdStr = null;
		
		if (idPlano > 0) {
			planoIdStr = String.valueOf(idPlano);
		}
		
		if (TextUtil.have(planoIdStr)) {
			if (this.item != null) {
				if (this.item.planoId == null || !this.item.planoId.equalsIgnoreCase(planoIdStr)) {
					this.item = this.grupos.getItemPlanoId(planoIdStr);
				}
			} else {
				this.item = this.grupos.getItemPlanoId(planoIdStr);
			}
		}
		
		if (this.item != null) {
			this.grupos.remove(this.item);
			
			List<Grupo> gruposDoUtilizador = this.item.getGruposDoUtilizador();
			
			if (gruposDoUtilizador.size() > 0) {
				for (Grupo g : gruposDoUtilizador) {
					this.item.removeGrupoDoUtilizador(g);
					g.remove(this.item);
				}
			}
		}
	}
	
	public void refresh() {
		if (this.grupos != null) {
			this.grupos.refresh();
		}
	}
	
	/**
	 * Builds an ORDER BY clause or an empty string. With alias d, columns X and Y and extra E it
	 * gives "ORDER BY d.X ASC, IFNULL(d.Y, '')*1 ASC, E". The *1 sorts sequences as numbers, so 10
	 * comes after 9, and a null sequence becomes '' and sorts as 0.
	 */
	private String getSQLOrderGrupoSequencia(final String alias, final String campoAgrupar, final String campoSequencia, final String extra) {
		String sql = "";
		
		if (TextUtil.have(campoAgrupar)) {
			String prefixo = TextUtil.have(alias) ? alias + "." : "";
			
			sql += prefixo + campoAgrupar + " ASC";
			
			if (TextUtil.have(campoSequencia)) {
				sql += ", IFNULL(" + prefixo + campoSequencia + ", '')*1 ASC";
			}
			
			if (TextUtil.have(extra)) {
				sql += ", " + extra;
			}
			
			sql = "ORDER BY " + sql;
		} else {
			if (TextUtil.have(extra)) {
				sql = "ORDER BY " + extra;
			}
		}
		
		return sql;
	}
	
	public FormularioGrupos clear() {
		this.dismiss();
		
		this.item = null;
		
		return this;
	}
	
	/**
	 * The progress dialog is left open while the form is initializing or populating; the groups
	 * dialog is always closed.
	 */
	public FormularioGrupos dismiss() {
		if (!formulario.onInitialize && !formulario.onPopulate) {
			UIUtil.dismiss(this.progressDialog);
		}
		
		UIUtil.dismiss(this.gruposDialog);
		
		return this;
	}
	
	/**
	 * In services mode with no selection, and unless registration comes before identification, the
	 * first group is preselected.
	 */
	public FormularioGrupos show() {
		if (this.grupoSelecionado == null && formulario.formularioServicos.isTipoServicos() && !formulario.formularioRegistoTemporario.registarAntesDeIdentificar()) {
			this.grupoSelecionado = this.grupos.getGrupo(0);
		}
		
		return show(this.grupoSelecionado, null);
	}
	
	/**
	 * Picks one action from the load state and arguments. It loads first if nothing is loaded or
	 * loading. While a load runs it queues operacao 6 and posts operacao 2 now. Once loaded it
	 * opens a dialog of all groups or of one group, loads a temporary item into the form, or
	 * searches for the chosen record; anything else shows a toast.
	 */
	public FormularioGrupos show(final Grupo grupo, final Item item) {
		dismiss();
		
		int totalItens = 0;
		
		if (grupo != null) {
			totalItens = grupo.size();
		}
		
		if (!this.gruposCarregados() && !this.aCarregar()) {
			Bundle m = new Bundle();
			m.putInt("operacao", 6);
			
			// The operacao 6 request is posted when this load finishes, with the progress dialog
			// shown.
			this.carregar(true, m);
		} else if (!this.gruposCarregados()) {
			Bundle m = new Bundle();
			m.putInt("operacao", 6);
			
			this.depoisDeCarregar(m);
			
			Bundle b = new Bundle();
			b.putInt("operacao", 2);
			
			Message msg = formulario.handler.obtainMessage();
			msg.setData(b);
			
			formulario.handler.sendMessage(msg);
		} else if (totalItens == 0 && item == null && this.grupos.comItens()) {
			this.gruposDialog = new GruposDialog();
			this.gruposDialog.set(formulario, this.grupos, null, new GruposDialogListener() {
				public void onSelect(final Grupo grupo, final Item item, final int posicao) {
					show(grupo, item);
				}
				
				@Override
				public void confirmarTemporariosIdentificados(final Grupo grupo, final GruposDialog.TemporariosListener temporariosListener) {
					if (grupo != null && grupo.isTemporario()) {
						formulario.formularioRegistoTemporario.confirmarTemporariosIdentificados(temporariosListener);
					}
				}
				
				@Override
				public void removeGrupoDoUtilizador(final Grupo grupo) {
				
				}
				
				@Override
				public void verOutrosGrupos() {
				
				}
			});
			this.gruposDialog.show();
		} else if (totalItens > 0 && item == null) {
			this.gruposDialog = new GruposDialog();
			this.gruposDialog.set(formulario, this.grupos, grupo, new GruposDialogListener() {
				@Override
				public void onSelect(final Grupo grupo, final Item item, final int posicao) {
					if (grupo != null && item != null) {
						// Choosing an item in another group clears the old group's highlight
						// before the selection moves.
						if (grupoSelecionado != null && grupoSelecionado != grupo) {
							grupoSelecionado.clickOnPosition(-1);
						}
						
						grupoSelecionado = grupo;
					}
					
					show(grupo, item);
				}
				
				@Override
				public void confirmarTemporariosIdentificados(final Grupo grupo, final GruposDialog.TemporariosListener temporariosListener) {
					if (grupo != null && grupo.isTemporario()) {
						formulario.formularioRegistoTemporario.confirmarTemporariosIdentificados(temporariosListener);
					}
				}
				
				@Override
				public void removeGrupoDoUtilizador(final Grupo grupo) {
					//remove a descrição dos registos correspondentes e remove o grupo da lista
					
					if (grupo != null && grupo.isGrupoDoUtilizador()) {
						String campo1 = formulario.formularioFunctions.getAgruparCampo();
						String campo2 = formulario.formularioFunctions.getSequenciaCampo();
						
						if (campo1 != null && !campo1.isEmpty()) {
							ContentValues contentValues = new ContentValues();
							contentValues.put(campo1, "");
							
							if (campo2 != null && !campo2.isEmpty()) {
								contentValues.put(campo2, "");
							}
							
							// Clears the grouping and sequence columns on every record of this
							// exploracao, tipo and date with that group code. The group and any
							// references to it are dropped only when at least one row changed; the
							// list is reopened either way.
							String where = "criador = '" + formulario.exploracao.getNif() + "' AND " +
									"expl = '" + formulario.exploracao.getMarca() + "' AND " +
									"tipo = " + formulario.tipo + " AND " +
									"data_acont = '" + formulario.dataAcontecimento + "' AND " +
									campo1 + " = " + DatabaseUtils.sqlEscapeString(grupo.getCodigo());
							
							int affectedRows = formulario.database.update("dados", where, contentValues);
							
							if (affectedRows > 0) {
								grupos.remove(grupo);
								grupos.refresh();
								
								if (FormularioGrupos.this.grupo == grupo) {
									FormularioGrupos.this.grupo = null;
								}
								
								if (grupoSelecionado == grupo) {
									grupoSelecionado = null;
								}
								
								formulario.formularioNavegacao.clear();
							}
						}
					}
					
					show();
				}
				
				@Override
				public void verOutrosGrupos() {
					show(null, null);
				}
			});
			this.gruposDialog.show();
		} else if (grupo != null && item != null && item.temporario) {
			// Temporary items are loaded directly because they may have no animal or record to
			// search for.
			formulario.load(item);
		} else if (grupo != null && item != null) {
			Argumentos argumentos = new Argumentos(formulario);
			argumentos.nif = formulario.exploracao.getNif();
			argumentos.marca = formulario.exploracao.getMarca();
			argumentos.tipoAccaoId = formulario.tipo;
			argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
			argumentos.animalId = item.animalId;
			// A missing or unparsable dado id becomes 0.
			argumentos.dadoId = TextUtil.toLong(item.dadoId, Long.valueOf(0));
			
			formulario.formularioPesquisa.pesquisar(argumentos);
		} else {
			formulario.toast(R.string.nao_existe_resultados_para_mostrar, Toast.LENGTH_SHORT);
		}
		
		return this;
	}
	
}
