/*
 * Refills parametros_val with validation parameters (id_param, campo, tipo_val, val, nivel) from
 * the server. When a non-negative total is reported, onTotal empties the table. Each record then
 * goes to databaseHandle with no where clause and no deletion date, and its date is kept both as a
 * formatted date-time and as the full zoned string.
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

public class Parametros extends SincronizacaoStepsHandler
{
	public Parametros(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		// As with OpcoesSelecao, the second name matches the table onTotal clears.
		super(context, user, "parametros_val_user", "parametros_val", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_parametros_validacao");

		setStartMessage(R.string.a_preparar_configuracoes_dos_tipos_de_acao);
		setProgressMessage(R.string.a_atualizar_configuracoes_dos_tipos_de_acao);
	}


	@Override
	public void onTotal(int total){
		super.onTotal(total);

		// A total of 0 still clears the table; a negative total leaves it as it was.
		if (total >= 0)
		{
			database.delete("parametros_val", null);
		}
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));

		ContentValues values = new ContentValues();
		values.put("id_param", objectJSON.optString("id_param"));
		values.put("campo", objectJSON.optString("campo"));
		// Lower-cased with the default locale, so Int and INT are stored alike.
		values.put("tipo_val", objectJSON.optString("tipo_val").toLowerCase());
		values.put("val", objectJSON.optString("val"));
		values.put("nivel", objectJSON.optInt("nivel"));
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// Null where clause and null deletion date: each record is only added after the clear.
		return databaseHandle(values, null, lastUpdate, null);
	}

}
