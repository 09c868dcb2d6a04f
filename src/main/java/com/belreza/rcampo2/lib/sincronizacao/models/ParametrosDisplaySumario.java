/*
 * Runs two sync steps in turn for report summary settings: rows of parametros_display_sumario
 * (ref, ordem, titulo, funcao, condicao), then rows of parametros_display_sumario_campo linking a
 * campo to an id_sumario. The outer class is not a handler itself; it keeps the context, user and
 * counter and creates each inner handler in receive(). Both inner handlers build one row per JSON
 * object and pass it to databaseHandle keyed by id = n with the update and deletion dates.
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

public class ParametrosDisplaySumario
{
	/**
	 * Kept only to construct the two inner handlers in receive().
	 */
	private Context context;
	private User user;
	private SincronizacaoContador sincronizacaoContador;


	public ParametrosDisplaySumario(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		this.context = context;
		this.user = user;
		this.sincronizacaoContador = sincronizacaoContador;
	}


	/**
	 * The second step runs even when the first fails, since the right side of &= is always
	 * evaluated; true only if both receive() calls return true.
	 */
	public boolean receive()
	{
		boolean success = true;
		success &= new SumarioSincronizacao(context, user, sincronizacaoContador).receive();
		success &= new SumarioCamposSincronizacao(context, user, sincronizacaoContador).receive();
		return success;
	}



	/**
	 * Non-static inner class, so each instance also holds a reference to the enclosing
	 * ParametrosDisplaySumario.
	 */
	private class SumarioSincronizacao extends SincronizacaoStepsHandler
	{
		public SumarioSincronizacao(Context context, User user, SincronizacaoContador sincronizacaoContador)
		{
			super(context, user, "parametros_display_sumario", sincronizacaoContador);

			setGroupKey("grupo_parametros", "receber_parametros_display_sumario");

			setStartMessage(R.string.a_preparar_definicoes_de_relatorios);
			setProgressMessage(R.string.a_atualizar_definicoes_de_relatorios);
		}


		@Override
		public boolean onReceive(JSONObject objectJSON) throws Exception
		{
			int id = objectJSON.optInt("id");
			// optInt gives 0 for a missing id, giving the clause id = 0.
			String where = "id = " + id;
			DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
			DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("id_param", objectJSON.optString("id_param"));
			values.put("ref", objectJSON.optString("ref"));
			values.put("ordem", objectJSON.optString("ordem"));
			values.put("titulo", objectJSON.optString("titulo"));
			values.put("funcao", objectJSON.optString("funcao"));
			values.put("condicao", objectJSON.optString("condicao"));
			values.put("data", lastUpdate.str().dateTime());
			values.put("timezone", lastUpdate.toString());

			// Values are passed even when data_delete is set; databaseHandle gets both dates.
			return databaseHandle(values, where, lastUpdate, delete);
		}
	}


	/**
	 * Second step, run after SumarioSincronizacao in receive(), also non-static.
	 */
	private class SumarioCamposSincronizacao extends SincronizacaoStepsHandler
	{

		public SumarioCamposSincronizacao(Context context, User user, SincronizacaoContador sincronizacaoContador)
		{
			super(context, user, "parametros_display_sumario_campo", sincronizacaoContador);

			setGroupKey("grupo_parametros", "receber_parametros_display_sumario_campos");

			// Uses the a_atualizar message for both start and progress, where the first step has a
			// separate a_preparar start message.
			setStartMessage(R.string.a_atualizar_definicoes_de_relatorios);
			setProgressMessage(R.string.a_atualizar_definicoes_de_relatorios);
		}


		@Override
		public boolean onReceive(JSONObject objectJSON) throws Exception
		{
			int id = objectJSON.optInt("id");
			String where = "id = " + id;
			DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
			DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

			ContentValues values = new ContentValues();
			values.put("id", id);
			// id_sumario is read with optString, so it is kept as text although the summary's own
			// id is read with optInt.
			values.put("id_sumario", objectJSON.optString("id_sumario"));
			values.put("campo", objectJSON.optString("campo"));
			values.put("data", lastUpdate.str().dateTime());
			values.put("timezone", lastUpdate.toString());

			// Same call shape as the first step: where clause by id, update date, deletion date.
			return databaseHandle(values, where, lastUpdate, delete);
		}
	}

}
