/*
 * Applies server records that renumber an animal, mapping a tracking number (animal_rc) to an ear
 * tag (animal) within a criador and expl, to the local planos, dados and dados_fotografias tables.
 * For each JSON object, onReceive first finds the animal row (tipo 1000 in planos) for the
 * tracking number. If that row belongs to a different criador and expl, it moves the row there. It
 * then picks one of four cases: same number, tag already present in the same holding (merge), tag
 * present elsewhere (rename only), or tag unknown (rename in place). Each case that completes
 * passes the record date to greatest, and Exploracao.updateTotalAnimais is called after the animal
 * is moved or its row deleted.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class NovosAnimais extends SincronizacaoStepsHandler
{

	/**
	 * Gives the base handler the name user_criar_novo_animal and the group pair grupo_planos /
	 * receber_novos_animais, plus the start and progress message resources.
	 */
	public NovosAnimais(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		super(context, user, "user_criar_novo_animal", sincronizacaoContador);

		setGroupKey("grupo_planos", "receber_novos_animais");

		setStartMessage(R.string.a_preparar_novos_animais);
		setProgressMessage(R.string.a_atualizar_novos_animais);
	}


	//Escapa as plicas para uso dentro de uma string SQL
	private static String sqlEscape(String valor)
	{
		// Doubling each single quote turns O'Neil into O''Neil, so the value stays one literal
		// inside the quoted SQL built below; a null value throws NullPointerException here.
		return valor.replace("'", "''");
	}


	/**
	 * True only when both records are non-empty and their criador and expl match ignoring case; an
	 * empty Record, as getAnimal returns for no match, always gives false.
	 */
	public boolean naMesmaExploracao(Record animalA, Record animalB)
	{
		return
			(animalA != null && animalA.size() > 0) &&
			(animalB != null && animalB.size() > 0) &&
			(animalA.getOpt("criador").equalsIgnoreCase(animalB.getOpt("criador"))) &&
			(animalA.getOpt("expl").equalsIgnoreCase(animalB.getOpt("expl")));
	}

	/**
	 * Same test against plain strings: false for a null or empty record or a null criador or expl,
	 * otherwise a case-insensitive match on both fields.
	 */
	public boolean naMesmaExploracao(Record animalA, String criador, String expl)
	{
		return
			(animalA != null && animalA.size() > 0) &&
			(criador != null) &&
			(expl != null) &&
			(animalA.getOpt("criador").equalsIgnoreCase(criador)) &&
			(animalA.getOpt("expl").equalsIgnoreCase(expl));
	}

	/**
	 * Returns one animal row (tipo 1000) whose animal equals the number, or an empty Record when
	 * any argument is null or nothing matches. The ORDER BY sorts on the 1/0 result of "same
	 * criador and expl" descending, so a row in the requested holding wins LIMIT 1; otherwise a
	 * row from another holding is returned.
	 */
	public Record getAnimal(String animalRastreio, String criador, String exploracao)
	{
		if (animalRastreio != null && criador != null && exploracao != null)
		{
			String query =  "SELECT _id, criador, expl, animal FROM planos " +
					"WHERE tipo = 1000 AND animal = '" + sqlEscape(animalRastreio) + "' " +
					"ORDER BY criador = '" + sqlEscape(criador) + "' AND expl = '" + sqlEscape(exploracao) + "' DESC LIMIT 1";
			Record animal = database.simple(query);
			// A null from database.simple becomes an empty Record, so callers can test size()
			// alone.
			return (animal == null) ? new Record() : animal;
		}
		return new Record();
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		// optString gives an empty string for a missing key, so none of these locals is null and
		// the null checks in getAnimal pass.
		String criador = objectJSON.optString("criador");
		String expl = objectJSON.optString("expl");
		String animalRastreio = objectJSON.optString("animal_rc");
		String animalBrinco = objectJSON.optString("animal");
		String data = objectJSON.optString("data");

		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(data);

		Record animalRastreioData = getAnimal(animalRastreio, criador, expl);
		boolean animalAntigoExiste = animalRastreioData != null && animalRastreioData.size() > 0;

		// An unknown tracking number has nothing local to rename; the date still goes to greatest
		// and true is returned.
		if (!animalAntigoExiste)
		{
			//grava como sincronizado
			greatest(lastUpdate);
			return true;
		}

		// Because getAnimal prefers a row in the received holding, reaching here means no animal
		// row with this number has exactly this criador and expl.
		if (!naMesmaExploracao(animalRastreioData, criador, expl))
		{
			//Se não estiver na mesma exploração, é retirado da antiga (Criador + Exploração)
			//É então atualizada a tabela "planos" "dados" e "dados_fotografias"

			ContentValues datab = new ContentValues();
			datab.put("criador", criador);
			datab.put("expl", expl);
			// No tipo condition, so every planos row for the number, animal row and plans alike,
			// moves to the new holding.
			String whereSQL = "animal = '" + sqlEscape(animalRastreio) + "'";
			database.update("planos", whereSQL, datab);
			database.update("dados", whereSQL, datab);
			database.update("dados_fotografias", whereSQL, datab);

			// The old holding is read from the record fetched before the update, so
			// updateTotalAnimais runs on the holding left and then on the one joined.
			new Exploracao(user, animalRastreioData.getOpt("criador"), animalRastreioData.getOpt("expl")).updateTotalAnimais(null);
			new Exploracao(user, criador, expl).updateTotalAnimais(null);

			// Reloaded so the same-holding comparison below sees the moved row.
			animalRastreioData = getAnimal(animalRastreio, criador, expl);
		}

		Record animalBrincoData = getAnimal(animalBrinco, criador, expl);
		boolean animalNovoExiste = (animalBrincoData != null && animalBrincoData.size() > 0);

		// Compared ignoring case, so pt123 and PT123 count as unchanged.
		boolean animalIgual = animalRastreio.equalsIgnoreCase(animalBrinco);
		boolean animalNaMesmaExploracao = naMesmaExploracao(animalRastreioData, animalBrincoData);

		// Same number: nothing to rename; any move above is already applied, so only the date is
		// recorded.
		if (animalIgual)
		{
			greatest(lastUpdate);
		}
		else if (animalNovoExiste && animalNaMesmaExploracao)
		{
			//Os dados serão passados do animal antigo para o novo

			int eliminar = database.delete("planos", "tipo = 1000 AND animal = '" + sqlEscape(animalRastreio) + "'");
			// Merge case: the tag already has its own animal row in this holding, so the old
			// number's animal row was just deleted; a negative count returns false before any plan
			// is touched.
			if (eliminar < 0) return false;
			new Exploracao(user, animalRastreioData.getOpt("criador"), animalRastreioData.getOpt("expl")).updateTotalAnimais(null);


			// Picks the old number's plans that have no plan of the same tipo and data_acont under
			// the new tag; the LEFT JOIN plus nb._id IS NULL keeps only non-duplicates. If both
			// have a tipo 5 plan on the same data_acont, the new tag's copy is kept.
			String query =  "SELECT rc.* FROM planos as rc " +
							"LEFT JOIN planos as nb ON nb.tipo = rc.tipo AND nb.data_acont = rc.data_acont AND nb.animal = '" + sqlEscape(animalBrinco) + "' " +
							"WHERE rc.tipo <> 1000 AND rc.animal = '" + sqlEscape(animalRastreio) + "' AND nb._id IS NULL " +
							"ORDER BY rc._id";
			for (Record plano : database.query(query))
			{
				// Each kept plan is renamed by its _id, one row at a time.
				String where = "_id = " + plano.getAsInt("_id");
				ContentValues dados = new ContentValues();
				dados.put("animal", animalBrinco);
				database.update("planos", where, dados);
			}
			// What remains under the old number are only the duplicates skipped above, and they
			// are dropped.
			database.delete("planos", "tipo <> 1000 AND animal = '" + sqlEscape(animalRastreio) + "'");

			// dados and dados_fotografias rows are renamed wholesale, with no duplicate check.
			ContentValues dadosAnimal = new ContentValues();
			dadosAnimal.put("animal", animalBrinco);
			database.update("dados", "animal = '" + sqlEscape(animalRastreio) + "'", dadosAnimal);

			ContentValues dataFotografias = new ContentValues();
			dataFotografias.put("animal", animalBrinco);
			database.update("dados_fotografias", "animal = '" + sqlEscape(animalRastreio) + "'", dataFotografias);

			greatest(lastUpdate);
		}
		else if (animalNovoExiste)
		{
			//Apenas é alterado o brinco nas tabelas "planos", "dados" e "dados_fotografias"

			ContentValues datab = new ContentValues();
			// Tag exists but in another holding: every row with the old number in the three tables
			// takes the new tag, animal row included, and no holding total is updated.
			datab.put("animal", animalBrinco);
			database.update("planos", "animal = '" + sqlEscape(animalRastreio) + "'", datab);
			database.update("dados", "animal = '" + sqlEscape(animalRastreio) + "'", datab);
			database.update("dados_fotografias", "animal = '" + sqlEscape(animalRastreio) + "'", datab);

			greatest(lastUpdate);
		}
		else
		{
			// Tag unknown locally: the animal row is renamed in place and created_on_app set to 3.
			ContentValues novoAnimal = new ContentValues();
			novoAnimal.put("animal", animalBrinco);
			novoAnimal.put("created_on_app", 3);

			int atualizarNovoAnimal = database.update("planos", "tipo = 1000 AND animal = '" + sqlEscape(animalRastreio) + "'", novoAnimal);
			// A negative update count returns false before plans, dados and photos are renamed.
			if (atualizarNovoAnimal < 0) return false;

			//É atualizado o número anterior para o novo
			ContentValues soUmaCelula = new ContentValues();
			soUmaCelula.put("animal", animalBrinco);
			database.update("planos", "tipo <> 1000 AND animal = '" + sqlEscape(animalRastreio) + "'", soUmaCelula);
			database.update("dados", "animal = '" + sqlEscape(animalRastreio) + "'", soUmaCelula);
			database.update("dados_fotografias", "animal = '" + sqlEscape(animalRastreio) + "'", soUmaCelula);

			greatest(lastUpdate);
		}

		return true;
	}

}
