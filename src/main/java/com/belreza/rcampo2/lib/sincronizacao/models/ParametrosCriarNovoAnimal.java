/*
 * Syncs parametros_criar_animal_campos, the per-tipo field settings (enti, campo, is_id,
 * is_obrigatorio) keyed by numeric id. This class overrides no onTotal and clears nothing. Each
 * record goes to databaseHandle with the clause id = n, its update date and its deletion date.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class ParametrosCriarNovoAnimal extends SincronizacaoStepsHandler
{

	public ParametrosCriarNovoAnimal(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		super(context, user, "parametros_criar_animal_campos", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_parametros_criar_animal_campos");

		setStartMessage(R.string.a_preparar_definicoes_de_novos_animais);
		setProgressMessage(R.string.a_atualizar_definicoes_de_novos_animais);
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		// Read once and reused for the where clause and the row; 0 when missing.
		int id = objectJSON.optInt("id");
		String where = "id = " + id;
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
		DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("tipo", objectJSON.optInt("tipo"));
		values.put("enti", objectJSON.optString("enti"));
		values.put("campo", objectJSON.optString("campo"));
		// is_id and is_obrigatorio are kept as the strings sent, not converted to numbers or
		// booleans.
		values.put("is_id", objectJSON.optString("is_id"));
		values.put("is_obrigatorio", objectJSON.optString("is_obrigatorio"));
		// data holds the formatted date-time, timezone the full DateTimeLisbon string.
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// Values are passed even for a deleted record; databaseHandle gets the deletion date
		// alongside them.
		return databaseHandle(values, where, lastUpdate, delete);
	}

}
