/*
 * Refills parametros_select with selection options (tipo, campo, val, label) from the server. When
 * a non-negative total is reported, onTotal empties the table. Each record is then passed to
 * databaseHandle with no where clause and no deletion date, its date kept as a formatted date-time
 * and as the full zoned string.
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

public class OpcoesSelecao extends SincronizacaoStepsHandler
{
	public OpcoesSelecao(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		// Two names go to the base: parametros_select_user and parametros_select, the same name as
		// the table onTotal clears.
		super(context, user, "parametros_select_user", "parametros_select", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_select_options");

		setStartMessage(R.string.a_preparar_opcoes_de_selecao);
		setProgressMessage(R.string.a_atualizar_opcoes_de_selecao);
	}


	@Override
	public void onTotal(int total){
		super.onTotal(total);

		// A total of 0 still clears the table; only a negative total leaves it untouched.
		if (total >= 0)
		{
			database.delete("parametros_select", null);
		}
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));

		ContentValues values = new ContentValues();
		values.put("tipo", objectJSON.optInt("tipo"));
		values.put("campo", objectJSON.optString("campo"));
		values.put("val", objectJSON.optString("val"));
		values.put("label", objectJSON.optString("label"));
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// No where clause and no deletion date: rows are only added to the table cleared in
		// onTotal.
		return databaseHandle(values, null, lastUpdate, null);
	}

}
