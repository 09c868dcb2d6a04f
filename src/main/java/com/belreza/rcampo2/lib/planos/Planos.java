/*
 * Loads a user's work plans from the local SQLite database, merging up to three query sources into
 * one list and indexing them by date for a calendar. fetch clears all state, loads action-type
 * permissions first, then runs fetchPlaneados, fetchMarcacoes and fetchAgendamentos, each feeding
 * rows through _fetch. _fetch builds each Plano, attaches permissions and progress counts and
 * hands it to add, which keeps list and dataEstados in step; remover undoes this. pesquisar and
 * getPosicao then read the loaded, sorted list for searching and for finding a scroll position.
 */
package com.belreza.rcampo2.lib.planos;

import android.database.Cursor;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class Planos
{
	/**
	 * Plans in display order after sort, which delegates to Plano.compareTo; getPosicao relies on
	 * this order being ascending by date.
	 */
	private final List<Plano> list = new ArrayList<>();
	/**
	 * Permissions per action type id, filled before any plan is built. It is not final because
	 * pesquisar hands this same map to its result instead of copying it.
	 */
	private       LinkedHashMap<Integer, TipoAccaoPermissoes> permissoes = new LinkedHashMap<>();
	/**
	 * Per-date buckets keyed by plano.strDataAcontecimento(), kept in step with list by add and
	 * remover.
	 */
	private final LinkedHashMap<String, Estados> dataEstados = new LinkedHashMap<>();
	private final User     user;
	private final Database database;
	
	/**
	 * The database handle is taken once from the user; nothing is loaded until fetch is called.
	 */
	public Planos(User user)
	{
		this.user = user;
		database = user.getDatabase();
	}
	
	/**
	 * Pesquisa lista de planos
	 *
	 * @param completo       true para pesquisar na lista de planos na sua totalidade, false para pesquisar apenas na lista de planos
	 *                       por fazer
	 * @param dataAcontecimento data de acontecimento<br>null para n&atilde;o filtrar
	 * @param pesquisa       texto a pesquisar<br>null para n&atilde;o filtrar
	 *
	 * @return planos que correspondem &agrave; pesquisa
	 */
	public Planos pesquisar(boolean completo, DateTimeLocal dataAcontecimento, String pesquisa)
	{
		// onlyDate_2 is called on the caller's own object, so the argument is altered by this
		// search.
		if (dataAcontecimento != null)
			dataAcontecimento.onlyDate_2();
		
		if (pesquisa == null)
			pesquisa = "";
		
		// Words are split on runs of whitespace, and plano.corresponde must accept them for the
		// plan to be kept.
		final String[] palavras = pesquisa.trim().split("\\s+");
		
		if (completo && palavras.length == 0)
			return this;
		
		// The result shares the permissions map but fills its list directly, bypassing add, so its
		// dataEstados stays empty and getEstados on it returns null.
		final Planos pesquisar = new Planos(user);
		pesquisar.permissoes = this.permissoes;
		
		for (int i = 0; i < list.size(); i++)
		{
			final Plano plano = list.get(i);
			
			// Plans without a date pass the date filter; only dated plans on a different day are
			// dropped.
			if (dataAcontecimento != null && dataAcontecimento.hasDateTime())
			{
				final DateTimeBase dataPlano = plano.getDataAcontecimento();
				
				if (dataPlano != null && dataPlano.hasDateTime())
				{
					if (dataPlano.compareDate(dataAcontecimento) != 0)
						continue;
				}
			}
			
			// The to-do view drops appointment rows (origem 3, from fetchAgendamentos) and plans
			// already concluded.
			if (!completo)
			{
				if (plano.getOrigem() == 3)
					continue;
				
				if (plano.isConcluido())
					continue;
			}
			
			if (!plano.corresponde(palavras))
				continue;
			
			pesquisar.list.add(plano);
		}
		
		return pesquisar;
	}
	
	/**
	 * Returns the index of the first plan on the given day, otherwise the last plan before it, or
	 * -1. For plan dates 1, 3, 5, a target of 4 gives 1, a target of 3 gives 1 and a target of 0
	 * gives -1. The scan stops at the first undated or later plan, so undated plans must come
	 * after dated ones.
	 */
	public int getPosicao(DateTimeLocal dataAcontecimento)
	{
		int resultado = -1;
		
		if (dataAcontecimento == null || !dataAcontecimento.hasDateTime())
			return resultado;
		
		if (this.list == null || this.list.size() <= 0)
			return resultado;
		
		for (int i = 0; i < this.list.size(); i++)
		{
			final Plano plano = this.list.get(i);
			final DateTimeBase dataPlano = plano.getDataAcontecimento();
			
			if (dataPlano == null || !dataPlano.hasDateTime())
				break;
			
			final int compareTo = dataPlano.compareDate(dataAcontecimento);
			
			if (compareTo < 0)
			{
				resultado = i;
				continue;
			}
			
			if (compareTo == 0)
				return i;
			
			if (compareTo > 0)
				break;
		}
		
		return resultado;
	}
	
	public void fetch()
	{
		// The filtered overload also resets dataEstados before adding its plans.
		dataEstados.clear();
		fetch(null, null, 0, null);
	}
	
	public void fetch(final String nif, String marcaBrinco, int tipoAccao, String data)
	{
		// Permissions are loaded before the plan queries because _fetch looks them up while
		// building each Plano.
		permissoes.clear();
		list.clear();
		dataEstados.clear();
		
		fetchTipoAccaoPermissoes();
		// Only when all four filters are given, with tipoAccao positive and not 1000, does each
		// query narrow to one criador, expl, tipo and data_acont; otherwise everything in range is
		// loaded.
		fetchPlaneados(nif, marcaBrinco, tipoAccao, data);
		fetchMarcacoes(nif, marcaBrinco, tipoAccao, data);
		fetchAgendamentos(nif, marcaBrinco, tipoAccao, data);
		
		// Rows are appended source by source, so sorting is needed to interleave the sources.
		sort();
	}
	
	public void sort()
	{
		// Lists of zero or one element are left untouched.
		if (this.list != null && this.list.size() > 1)
		{
			Collections.sort(this.list, new Comparator<Plano>()
			{
				@Override
				public int compare(Plano lhs, Plano rhs)
				{
					return lhs.compareTo(rhs);
				}
			});
		}
	}
	
	/**
	 * Splits one day's plans into to-do and concluded using isConcluido at the moment of add. A
	 * plan whose state changes later stays in its list until it is removed and added again.
	 */
	public class Estados
	{
		public List<Plano> porFazer   = new ArrayList<>();
		public List<Plano> concluidos = new ArrayList<>();
		
		public void add(Plano plano)
		{
			if (plano == null)
				return;
			
			if (plano.isConcluido())
				concluidos.add(plano);
			else
				porFazer.add(plano);
		}
		
		/**
		 * Removes the plan from both lists because its concluded flag may no longer match the list
		 * it was put in.
		 */
		public void remover(Plano plano)
		{
			if (plano == null)
				return;
			
			concluidos.remove(plano);
			porFazer.remove(plano);
		}
	}
	
	private void fetchTipoAccaoPermissoes()
	{
		// Every action type except 1000 gets a permission object; a null cursor leaves the map
		// empty, so plans get no permissions.
		final Cursor cTiposAccao = database.cursor("SELECT _id FROM parametros WHERE _id <> 1000");
		
		if (cTiposAccao == null)
			return;
		
		for (int i = 0; i < cTiposAccao.getCount(); i++)
		{
			cTiposAccao.moveToPosition(i);
			
			final int tipoAccao = cTiposAccao.getInt(0);
			final TipoAccaoPermissoes permissoes = new TipoAccaoPermissoes(user, tipoAccao);
			permissoes.initialize();
			this.permissoes.put(tipoAccao, permissoes);
		}
		
		cTiposAccao.close();
	}
	
	private void fetchPlaneados(final String nif, String marcaBrinco, int tipoAccao, String data)
	{
		String restricoes = "";
		final String AND = " AND ";
		
		// Filter strings go through escapar, which doubles single quotes; tipoAccao is an int and
		// is inserted unquoted.
		if ((nif != null)
			&& (marcaBrinco != null)
			&& (tipoAccao > 0) && (tipoAccao != 1000)
			&& (data != null))
		{
			restricoes += AND + "p.criador = '" + escapar(nif) + "' ";
			restricoes += AND + "p.expl = '" + escapar(marcaBrinco) + "' ";
			restricoes += AND + "p.tipo = " + tipoAccao + " ";
			restricoes += AND + "p.data_acont = '" + escapar(data) + "' ";
		}
		
		// Returns one row per criador, expl, tipo and date from the last three months. It counts
		// planned animals, data rows and unsynced rows, plus distinct animals that also have a
		// tipo 1000 plan. incluir_teste_prenhez is set only for tipo 710 when some animal has
		// campo95 = 1 and no data row has a positive total_envios.
		final Cursor cursor = database.cursor(
					"SELECT tp.titulo,tp.tipo AS tipo_configuracao, p.tipo, p.data_acont, p.criador, p.expl, c.nome AS criador_nome, c.nome_normalizado AS criador_nome_normalizado, a.data_hora_inicio, a.data_hora_fim, COUNT(p.animal) AS total_planeado, MAX(p.idagenda) AS idagenda, COUNT(d._id) AS total_registado, SUM(IFNULL(d.status_sync, 0)) AS total_por_sincronizar, IFNULL(COUNT(DISTINCT tp1000.animal), 0) AS total_planeados_no_efetivo, p.tipo = 710 AND SUM(p.campo95 = 1) > 0 AND MAX(IFNULL(d.total_envios, 0)) <= 0 AS incluir_teste_prenhez FROM planos AS p INNER JOIN parametros AS tp ON p.tipo = tp._id INNER JOIN criadores AS c ON p.criador = c.nif AND p.expl = c.expl LEFT JOIN agendamento AS a ON p.idagenda = a.servidor_id LEFT JOIN dados AS d ON d.criador = p.criador AND d.expl = p.expl AND d.tipo = p.tipo AND d.data_acont = p.data_acont AND d.animal = p.animal LEFT JOIN planos AS tp1000 ON tp1000.criador = p.criador AND tp1000.expl = p.expl AND tp1000.tipo = 1000 AND tp1000.animal = p.animal WHERE p.tipo <> 1000 AND DATE('now', '-3 month') <= DATE(p.data_acont) " + restricoes + " GROUP BY tp.titulo, tp.tipo, p.tipo, p.data_acont, p.criador, p.expl, c.nome, c.nome_normalizado, tp.pode_eliminar ORDER BY p.data_acont, a.data_hora_inicio, a.data_hora_fim");
		// These rows become origem 1.
		_fetch(cursor, 1);
	}
	
	private void fetchAgendamentos(final String nif, String marcaBrinco, int tipoAccao, String data)
	{
		// Appointments are skipped for the ia and cert projects.
		if (user.isProject("ia") || user.isProject("cert"))
			return;
		
		String restricoes = "";
		final String AND = " AND ";
		
		if ((nif != null)
			&& (marcaBrinco != null)
			&& (tipoAccao > 0) && (tipoAccao != 1000)
			&& (data != null)
			)
		{
			restricoes += AND + "a.criador = '" + escapar(nif) + "' ";
			restricoes += AND + "a.expl = '" + escapar(marcaBrinco) + "' ";
			restricoes += AND + "a.tipo = " + tipoAccao + " ";
			restricoes += AND + "a.data_acont = '" + escapar(data) + "' ";
		}
		
		// Selects this user's estado 2 appointments from today onward. HAVING semPlano = 1 keeps
		// only those with no planos row for the same criador, expl, tipo and date. tipo_contraste
		// is selected only here, for the origem 3 branch of _fetch.
		final Cursor cursor = database.cursor(
					"SELECT tp.titulo,tp.tipo AS tipo_configuracao, a.tipo, a.data_acont, a.criador, a.expl, c.nome AS criador_nome, c.nome_normalizado AS criador_nome_normalizado, a.data_hora_inicio, a.data_hora_fim, a.total_planeado,a.servidor_id AS idagenda, SUM(IFNULL(d.status_sync, 0)) AS total_por_sincronizar,a.tipo_contraste,MAX(IFNULL(p._id, 0)) = 0 AS semPlano,IFNULL(COUNT(DISTINCT tp1000.animal), 0) AS total_planeados_no_efetivo,0 AS incluir_teste_prenhez FROM agendamento AS a INNER JOIN parametros AS tp ON a.tipo = tp._id INNER JOIN criadores AS c ON a.criador = c.nif AND a.expl = c.expl LEFT JOIN dados AS d ON d.criador = a.criador AND d.expl = a.expl AND d.tipo = a.tipo AND d.data_acont = a.data_acont LEFT JOIN planos AS p ON p.criador = a.criador AND p.expl = a.expl AND p.tipo = a.tipo AND p.data_acont = a.data_acont LEFT JOIN planos AS tp1000 ON tp1000.criador = p.criador AND tp1000.expl = p.expl AND tp1000.tipo = 1000 AND tp1000.animal = p.animal WHERE a.iduser = " + user.getId() + " AND a.estado = 2 AND DATE('now') <= DATE(a.data_acont) " + restricoes + " GROUP BY a.tipo, a.data_acont, a.expl, a.data_hora_inicio, a.data_hora_fim HAVING semPlano = 1 ORDER BY a.data_acont, a.data_hora_inicio, a.data_hora_fim");
		_fetch(cursor, 3);
	}
	
	private void fetchMarcacoes(final String nif, String marcaBrinco, int tipoAccao, String data)
	{
		// Runs only when user.isProject("ia", "cert") holds.
		if (!(user.isProject("ia", "cert")))
			return;
		
		String restricoes = "";
		final String AND = " AND ";
		
		if ((nif != null)
			&& (marcaBrinco != null)
			&& (tipoAccao > 0) && (tipoAccao != 1000)
			&& (data != null)
			)
		{
			restricoes += AND + "a.criador = '" + escapar(nif) + "' ";
			restricoes += AND + "a.expl = '" + escapar(marcaBrinco) + "' ";
			restricoes += AND + "a.tipo = " + tipoAccao + " ";
			restricoes += AND + "a.data_acont = '" + escapar(data) + "' ";
		}
		
		// Selects estado 2 appointments from one month back, dropping any whose servidor_id is
		// already used as a plan's idagenda. total_planeados_no_efetivo and incluir_teste_prenhez
		// are fixed at 0.
		final Cursor cursor = database.cursor(
					"SELECT tp.titulo,tp.tipo AS tipo_configuracao, a.tipo, a.data_acont, a.criador, a.expl, c.nome AS criador_nome, c.nome_normalizado AS criador_nome_normalizado, a.data_hora_inicio, a.data_hora_fim, a.total_planeado,a.servidor_id AS idagenda, SUM(IFNULL(d.status_sync, 0)) AS total_por_sincronizar, 0 AS total_planeados_no_efetivo, 0 AS incluir_teste_prenhez FROM agendamento AS a INNER JOIN parametros AS tp ON a.tipo = tp._id INNER JOIN criadores AS c ON a.criador = c.nif AND a.expl = c.expl LEFT JOIN dados AS d ON d.criador = a.criador AND d.expl = a.expl AND d.tipo = a.tipo AND d.data_acont = a.data_acont LEFT JOIN planos AS p ON p.idagenda = a.servidor_id WHERE a.iduser = " + user.getId() + " AND a.estado = 2 AND DATE('now', '-1 month') <= DATE(a.data_acont) " + restricoes + " GROUP BY a.tipo, a.data_acont, a.expl, a.data_hora_inicio, a.data_hora_fim HAVING MAX(IFNULL(p._id, 0)) = 0 ORDER BY a.data_acont, a.data_hora_inicio, a.data_hora_fim");
		_fetch(cursor, 2);
	}
	
	/**
	 * Builds one Plano per row, reading columns by name, so each query must alias its columns to
	 * these names. A null cursor adds nothing, and the cursor is closed after the loop.
	 */
	private void _fetch(Cursor cursor, int origem)
	{
		if (cursor == null)
			return;
		
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			
			final Plano plano = new Plano();
			plano.setNif(cursor.getString(cursor.getColumnIndex("criador")));
			plano.setMarca(cursor.getString(cursor.getColumnIndex("expl")));
			plano.setTipoAccao(cursor.getInt(cursor.getColumnIndex("tipo")));
			plano.setDataAcontecimento(cursor.getString(cursor.getColumnIndex("data_acont")));
			plano.setTitulo(cursor.getString(cursor.getColumnIndex("titulo")));
			plano.setTipoConfiguracao(cursor.getString(cursor.getColumnIndex("tipo_configuracao")));
			plano.setCriadorNome(cursor.getString(cursor.getColumnIndex("criador_nome")));
			plano.setCriadorNomeNormalizado(cursor.getString(cursor.getColumnIndex("criador_nome_normalizado")));
			plano.setDataHoraInicio(cursor.getString(cursor.getColumnIndex("data_hora_inicio")));
			plano.setDataHoraFim(cursor.getString(cursor.getColumnIndex("data_hora_fim")));
			plano.setTotalPlaneados(cursor.getInt(cursor.getColumnIndex("total_planeado")));
			plano.setIdAgenda(cursor.getInt(cursor.getColumnIndex("idagenda")));
			plano.setOrigem(origem);
			plano.setTotalPlaneadosNoEfetivo(cursor.getInt(cursor.getColumnIndex("total_planeados_no_efetivo")));
			plano.podePedirTestePrenhez(cursor.getInt(cursor.getColumnIndex("incluir_teste_prenhez")));
			
			// The index is checked so that a query lacking this column leaves the plan's default
			// count.
			final int idx = cursor.getColumnIndex("total_por_sincronizar");
			
			if (idx >= 0)
				plano.setTotalPorSincronizar(cursor.getInt(idx));
			
			final int tipoAccao = plano.getTipoAccao();
			
			if (this.permissoes.containsKey(tipoAccao))
				plano.setTipoAccaoPermissoes(this.permissoes.get(tipoAccao));
			
			// Origem 3 rows only get a contrast type, with tipo 24 forced to A4_2. Every other row
			// runs setInformacaoDados, which costs one extra query per plan.
			if (origem == 3)
			{
				if (plano.isTipo(24))
					plano.setTipoContraste(TipoContraste.A4_2);
				else
				{
					final int idxTipoContraste = cursor.getColumnIndex("tipo_contraste");
					
					if (idxTipoContraste >= 0)
						plano.setTipoContraste(TipoContraste.instance(cursor.getInt(idxTipoContraste)));
				}
			}
			else
				setInformacaoDados(plano);
			
			// add also files the plan under its date in dataEstados.
			add(plano);
		}
		
		cursor.close();
	}
	
	public Estados getEstados(CalendarDay day)
	{
		// The lookup only succeeds when this string matches the strDataAcontecimento keys stored
		// by add. A null or empty date returns null, as does a day with no plans.
		final String dataPlano = DateTimeLocal.instance(day).str().date();
		
		if (dataPlano == null || dataPlano.isEmpty())
			return null;
		
		return this.dataEstados.get(dataPlano);
	}
	
	public int indexOf(Plano plano)
	{
		return plano != null ? list.indexOf(plano) : -1;
	}
	
	/**
	 * list is never null here; an out-of-range position throws from List.get.
	 */
	public Plano get(int position)
	{
		return list != null ? list.get(position) : null;
	}
	
	public void add(Plano plano)
	{
		if (plano == null)
			return;
		
		this.list.add(plano);
		
		// The first plan of a day creates that day's Estados; later plans of the same day join it.
		final String dataPlano = plano.strDataAcontecimento();
		
		if (this.dataEstados.containsKey(dataPlano))
			this.dataEstados.get(dataPlano).add(plano);
		else
		{
			Estados estado = new Estados();
			estado.add(plano);
			this.dataEstados.put(dataPlano, estado);
		}
	}
	
	public void remover(Plano plano)
	{
		if (plano == null)
			return;
		
		this.list.remove(plano);
		
		// The bucket is found by the plan's current date string; an unknown date leaves
		// dataEstados unchanged.
		final String dataPlano = plano.strDataAcontecimento();
		
		if (this.dataEstados.containsKey(dataPlano))
			this.dataEstados.get(dataPlano).remover(plano);
	}
	
	public int size()
	{
		return list != null ? list.size() : 0;
	}
	
	/**
	 * Fills in registration progress and the concluded flag. Milk contrast types get per-milking
	 * counts from planos joined to dados per animal. Other types count dados rows by appointment
	 * id when one is set, otherwise by date.
	 */
	public void setInformacaoDados(Plano plano)
	{
		if (plano == null || !plano.valido())
			return;
		
		if (plano.isTipo(Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS))
		{
			final TipoContraste zeroTipoContraste = TipoContraste.EMPTY;
			final ContrasteMomento zeroContrasteMomento = ContrasteMomento.EMPTY;
			
			// Aggregates to a single row with these values: total data rows, latest data date,
			// contrast type from plan campo9 and moment from data campo100. It also counts rows
			// whose per-milking summary field is '1', counts occurrences with campo74 = '1', and
			// flags whether any rever_campos is non-empty.
			final String queryRegistos = "SELECT COUNT(d._id) AS total_registos, MAX(d.data) AS ultimo_registo, " +
						"CAST(MAX(p.campo9) AS INTEGER) AS tipo_contraste, " +
						"CAST(MAX(d.campo100) AS INTEGER) AS contraste_momento, " +
						"CAST(SUM(d." + FormularioSeparadorOrdenha.MANHA.campoSumario + " = '1') AS INTEGER) AS manha, " +
						"CAST(SUM(d." + FormularioSeparadorOrdenha.INTERMEDIO.campoSumario + " = '1') AS INTEGER) AS intermedio, " +
						"CAST(SUM(d." + FormularioSeparadorOrdenha.TARDE.campoSumario + " = '1') AS INTEGER) AS tarde, " +
						"CAST(SUM(d." + FormularioSeparadorOrdenha.DIA.campoSumario + " = '1') AS INTEGER) AS dia, " +
						"CAST(SUM(d.campo74 = '1') AS INTEGER) AS ocorrencias, MAX(d.rever_campos) != '' AS campos_por_rever FROM planos AS p " +
						"LEFT JOIN dados AS d ON p.criador = d.criador AND p.expl = d.expl AND p.data_acont = d.data_acont AND p.tipo = d.tipo AND p.animal = d.animal " +
						"WHERE p.criador = '" + escapar(plano.getNif()) + "' AND p.expl = '" + escapar(plano.getMarca()) + "' AND p.data_acont = '" + escapar(plano.strDataAcontecimento()) + "' AND p.tipo = " + plano.getTipoAccao();
			
			final Cursor cursor = database.cursor(queryRegistos);
			
			if (cursor == null)
				return;
			
			// An aggregate with no GROUP BY yields one row even when no plan matches, with counts
			// of 0.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				final int totalRegistos = cursor.getInt(cursor.getColumnIndex("total_registos"));
				plano.setDataHoraUltimoRegisto(cursor.getString(cursor.getColumnIndex("ultimo_registo")));
				final int tipoContraste = cursor.getInt(cursor.getColumnIndex("tipo_contraste"));
				final int contrasteMomento = cursor.getInt(cursor.getColumnIndex("contraste_momento"));
				final int manha = cursor.getInt(cursor.getColumnIndex("manha"));
				final int intermedio = cursor.getInt(cursor.getColumnIndex("intermedio"));
				final int tarde = cursor.getInt(cursor.getColumnIndex("tarde"));
				final int dia = cursor.getInt(cursor.getColumnIndex("dia"));
				final int ocorrencias = cursor.getInt(cursor.getColumnIndex("ocorrencias"));
				final int camposPorRever = cursor.getInt(cursor.getColumnIndex("campos_por_rever"));
				
				final TipoContraste tipo = plano.isTipo(24)
					? TipoContraste.A4_2
					: TipoContraste.instance(tipoContraste);
				final ContrasteMomento momento = ContrasteMomento.instance(contrasteMomento);
				// An unset moment falls back to the first moment of the contrast type.
				final ContrasteMomento momentoAtual = momento == zeroContrasteMomento ? tipo.getFirstContrasteMomento() : momento;
				
				plano.setTipoContraste(tipo);
				plano.setContrasteMomento(momentoAtual);
				plano.setCamposPorRever(camposPorRever != 0);
				
				switch (tipo)
				{
					// A single-milking type counts occurrences plus that milking's records; for
					// example, 3 occurrences and 7 morning records reach 10 planned and mark the
					// plan concluded.
					case AT4_MANHA:
						
						plano.setTotalRegistos(ocorrencias + manha);
						plano.setContrasteEncerrado(camposPorRever == 0 && plano.getTotalPlaneado() == 0);
						plano.setConcluido((ocorrencias + manha) == plano.getTotalPlaneado());
						
						break;
					
					case AT4_TARDE:
						
						plano.setTotalRegistos(ocorrencias + tarde);
						plano.setContrasteEncerrado(camposPorRever == 0 && plano.getTotalPlaneado() == 0);
						plano.setConcluido((ocorrencias + tarde) == plano.getTotalPlaneado());
						
						break;
					
					case A4_2:
						
						// Starts from all data rows and narrows to the milking still in progress.
						// With 10 planned, manha 6, ocorrencias 2 and tarde 0, the first branch
						// gives 8. With manha 8, tarde 8 and ocorrencias 2, no branch applies:
						// total stays totalRegistos, and concluido is true because both milkings
						// reach 10.
						int total = totalRegistos;
						
						// Tem manhã mas ainda faltam registar de tarde
						if (manha > 0 && ocorrencias + manha < plano.getTotalPlaneado())
							total = ocorrencias + manha;
						// Tem tarde mas ainda faltam registar de manhã
						else if (tarde > 0 && ocorrencias + tarde < plano.getTotalPlaneado())
							total = ocorrencias + tarde;
						// Para fazer uma primeira contagem
						else if (manha + tarde == 0 && ocorrencias > 0 && ocorrencias < plano.getTotalPlaneado())
							total = ocorrencias;
						// Sem registos de manhã nem de tarde
						else if (manha <= 0 && tarde <= 0 && (manha + tarde != 0 || ocorrencias <= 0))
							total = 0;
						
						// The last branch fires only when manha, tarde and ocorrencias are all 0,
						// since the sums are never negative. With no milking records and
						// occurrences at or above the planned total, totalRegistos is kept.
						plano.setTotalRegistos(total);
						plano.setContrasteEncerrado(camposPorRever == 0 && total == plano.getTotalPlaneado());
						plano.setConcluido(
							((manha + ocorrencias) == plano.getTotalPlaneado()
							&& (tarde + ocorrencias) == plano.getTotalPlaneado())
							|| ocorrencias == plano.getTotalPlaneado()
						);
						
						break;
					
					case A4_3:
						
						// The same narrowing is applied over three milkings; for example, 10
						// planned, manha 0, intermedio 5 and ocorrencias 1 gives 6.
						total = totalRegistos;
						
						// Tem manhã mas ainda faltam registar de intermedio e tarde
						if (manha > 0 && ocorrencias + manha < plano.getTotalPlaneado())
							total = ocorrencias + manha;
						// Tem intermedio mas ainda faltam registar de manhã e tarde
						else if (intermedio > 0 && ocorrencias + intermedio < plano.getTotalPlaneado())
							total = ocorrencias + intermedio;
						// Tem tarde mas ainda faltam registar de manhã e intermedio
						else if (tarde > 0 && ocorrencias + tarde < plano.getTotalPlaneado())
							total = ocorrencias + tarde;
						// Para fazer uma primeira contagem
						else if (manha + intermedio + tarde == 0 && ocorrencias > 0 && ocorrencias < plano.getTotalPlaneado())
							total = ocorrencias;
						// Sem registos de manhã, intermedio nem tarde
						else if (manha <= 0 && intermedio <= 0 && tarde <= 0 && (manha + tarde + intermedio != 0 || ocorrencias <= 0))
							total = 0;
						
						plano.setTotalRegistos(total);
						// Unlike A4_2, closing here does not depend on campos_por_rever.
						plano.setContrasteEncerrado(total == plano.getTotalPlaneado());
						plano.setConcluido(
							((manha + ocorrencias) == plano.getTotalPlaneado()
							&& (intermedio + ocorrencias) == plano.getTotalPlaneado()
							&& (tarde + ocorrencias) == plano.getTotalPlaneado())
							|| ocorrencias == plano.getTotalPlaneado()
						);
						
						break;
					
					case A4_TOTAL:
						
						// For the whole-day type, 10 planned, dia 4 and ocorrencias 1 give a total
						// of 5; with dia 0 and ocorrencias 3, the first count gives 3.
						total = totalRegistos;
						
						if (dia > 0 && ocorrencias + dia < plano.getTotalPlaneado())
							total = ocorrencias + dia;
						// Para fazer uma primeira contagem
						else if (dia == 0 && ocorrencias > 0 && ocorrencias < plano.getTotalPlaneado())
							total = ocorrencias;
						// Sem registos do dia
						else if (dia <= 0 && (dia != 0 || ocorrencias <= 0))
							total = 0;
						
						plano.setTotalRegistos(total);
						plano.setContrasteEncerrado(total == plano.getTotalPlaneado());
						plano.setConcluido(
							(dia + ocorrencias) == plano.getTotalPlaneado()
							|| ocorrencias == plano.getTotalPlaneado()
						);
						
						break;
					
					// Other contrast types keep the type and moment set above but get no counts or
					// concluded flag.
					default:
						break;
				}
			}
			
			cursor.close();
		}
		else
		{
			final String condicao = "d.criador = '" + escapar(plano.getNif()) + "' " +
						"AND d.expl = '" + escapar(plano.getMarca()) + "' " +
						"AND d.tipo = " + plano.getTipoAccao() + " ";
			
			// A linked appointment id takes precedence over the date, so records are counted for
			// that appointment whatever their date.
			final String where = plano.getIdAgenda() > 0
				? condicao + "AND d.idagenda = " + plano.getIdAgenda()
				: condicao + "AND d.data_acont = '" + escapar(plano.strDataAcontecimento()) + "'";
			
			final String queryRegistos = "SELECT COUNT(d._id) AS total_registos, MAX(d.data) AS ultimo_registo, MAX(d.rever_campos) != '' AS campos_por_rever FROM dados AS d WHERE " + where;
			
			final Cursor cursor = database.cursor(queryRegistos);
			
			if (cursor == null)
				return;
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				final int totalRegistos = cursor.getInt(cursor.getColumnIndex("total_registos"));
				final String ultimoRegisto = cursor.getString(cursor.getColumnIndex("ultimo_registo"));
				final int camposPorRever = cursor.getInt(cursor.getColumnIndex("campos_por_rever"));
				
				plano.setTotalRegistos(totalRegistos);
				plano.setDataHoraUltimoRegisto(ultimoRegisto);
				// Here the flag needs exactly 1, while the contrast branch accepts any non-zero
				// value.
				plano.setCamposPorRever(camposPorRever == 1);
				// The plan is concluded once records reach or exceed the planned total, so zero
				// planned counts as concluded at once.
				plano.setConcluido(plano.getTotalPlaneado() <= plano.getTotalRegistos());
			}
			
			cursor.close();
		}
	}
	
	// Duplica as plicas para o valor poder ser usado num literal SQL
	private static String escapar(String valor)
	{
		return valor == null ? null : valor.replace("'", "''");
	}
}
