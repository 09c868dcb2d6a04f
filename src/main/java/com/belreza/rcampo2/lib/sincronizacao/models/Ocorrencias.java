/*
 * Synchronises occurrence records (vaca, codigo_ocorrencia, touro fields and dates) from the
 * server, keyed by numeric id. onReceive builds one row per JSON object and hands it to
 * databaseHandle with the clause id = n, the record date and the deletion date. A record carrying
 * data_delete is passed with no values at all. onTotal also feeds the base's last total-request
 * time into dataUltimaSincronizacao.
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

public class Ocorrencias extends SincronizacaoStepsHandler
{
	public Ocorrencias(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		super(context, user, "ocorrencias", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_ocorrencias");

		setStartMessage(R.string.a_preparar_ocorrencias);
		setProgressMessage(R.string.a_atualizar_ocorrencias);
	}


	@Override
	public void onTotal(int total){
		super.onTotal(total);

		// A negative total is skipped; a total of 0 or more, even 0, advances
		// dataUltimaSincronizacao to the total-request time.
		if (total >= 0)
		{
			DateTimeLisbon lastUpdate = getDateTimeLisbonLastTotalRequest();
			dataUltimaSincronizacao.setGreatest(lastUpdate);
		}
	}



	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		// optInt gives 0 for a missing id, producing the clause id = 0.
		String where = "id = " + objectJSON.optInt("id");
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
		DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

		// With a deletion date the row values are never built; databaseHandle gets null values
		// with the where clause and both dates.
		if (delete.hasDateTime()) return databaseHandle(null, where, lastUpdate, delete);

		ContentValues values = new ContentValues();
		values.put("id", objectJSON.optInt("id"));
		values.put("vaca", objectJSON.optString("vaca"));
		values.put("codigo_ocorrencia", objectJSON.optString("codigo_ocorrencia"));
		values.put("data_ocorrencia", objectJSON.optString("data_ocorrencia"));
		values.put("touro", objectJSON.optString("touro"));
		values.put("touro_nick", objectJSON.optString("touro_nick"));
		values.put("touro_nome", objectJSON.optString("touro_nome"));
		values.put("touro_id_raca", objectJSON.optInt("touro_id_raca"));
		// The raw data string is stored as received, unlike the parameter handlers, which store a
		// formatted date-time plus a timezone column.
		values.put("data", objectJSON.optString("data"));

		return databaseHandle(values, where, lastUpdate, delete);
	}

}
