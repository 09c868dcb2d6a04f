/*
 * Rebuilds parametros_campos_ordem, field positions per tipo, from the server. When a non-negative
 * total arrives, onTotal empties the table. onReceive then builds each row with id, tipo, campo
 * and posicao. It passes that row to databaseHandle with the clause id = n plus the update and
 * deletion dates.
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

public class ParametrosCamposOrdem extends SincronizacaoStepsHandler
{
	public ParametrosCamposOrdem(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		super(context, user, "parametros_campos_ordem", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_parametros_campos_ordem");

		setStartMessage(R.string.a_preparar_ordenacao_dos_campos);
		setProgressMessage(R.string.a_atualizar_ordenacao_dos_campos);
	}


	@Override
	public void onTotal(int total){
		super.onTotal(total);

		// Even a total of 0 empties the table; a negative one keeps it.
		if (total >= 0)
		{
			database.delete("parametros_campos_ordem", null);
		}
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		// optInt gives 0 for a missing id, so such records share the clause id = 0.
		String where = "id = " + objectJSON.optInt("id");
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
		DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

		ContentValues values = new ContentValues();
		values.put("id", objectJSON.optInt("id"));
		values.put("tipo", objectJSON.optInt("tipo"));
		values.put("campo", objectJSON.optString("campo"));
		values.put("posicao", objectJSON.optInt("posicao"));
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// Unlike Ocorrencias, values are built and passed even when data_delete is set;
		// databaseHandle gets both dates.
		return databaseHandle(values, where, lastUpdate, delete);
	}

}
