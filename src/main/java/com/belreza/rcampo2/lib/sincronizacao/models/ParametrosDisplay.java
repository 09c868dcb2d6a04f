/*
 * Syncs parametros_display_user with display settings per field: reference, size, styles, titles,
 * data type and ordering. This class clears nothing and overrides no onTotal. Each JSON object
 * becomes one row passed to databaseHandle with the clause id = n, the update date and the
 * deletion date.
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

public class ParametrosDisplay extends SincronizacaoStepsHandler
{

	public ParametrosDisplay(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		// Only one name goes to the base, unlike OpcoesSelecao and Parametros, which pass a
		// second.
		super(context, user, "parametros_display_user", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_parametros_display");

		setStartMessage(R.string.a_preparar_definicoes_de_visualizacao);
		setProgressMessage(R.string.a_atualizar_definicoes_de_visualizacao);
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		int id = objectJSON.optInt("id");
		// optInt gives 0 for a missing id, so such records all use id = 0.
		String where = "id = " + id;
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
		DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("id_param", objectJSON.optString("id_param"));
		values.put("tipo_val", objectJSON.optString("tipo_val"));
		values.put("campo", objectJSON.optString("campo"));
		values.put("ref", objectJSON.optString("ref"));
		// Every display attribute, including ordem and tamanho, is read with optString and kept as
		// the text sent.
		values.put("tamanho", objectJSON.optString("tamanho"));
		values.put("estilo", objectJSON.optString("estilo"));
		values.put("titulo", objectJSON.optString("titulo"));
		values.put("titulo_estilo", objectJSON.optString("titulo_estilo"));
		values.put("tipo_dado", objectJSON.optString("tipo_dado"));
		values.put("ordem", objectJSON.optString("ordem"));
		values.put("ordem_vertical", objectJSON.optString("ordem_vertical"));
		values.put("ordem_vertical_sort", objectJSON.optString("ordem_vertical_sort"));
		// data holds the formatted date-time and timezone the full DateTimeLisbon string.
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// Values are built even when data_delete is set; databaseHandle receives both dates.
		return databaseHandle(values, where, lastUpdate, delete);
	}

}
