/*
 * Syncs the list of field names in parametros_animal_info, one row per campo, with update and
 * deletion dates. onReceive normalises the received campo through
 * FormularioFunctionsUtil.parseCampoNome and rejects an empty result. Otherwise it passes the row
 * to databaseHandle keyed by that name. After the base finishes, onFinish asks User for the animal
 * info fields again with true.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import org.json.JSONObject;

public class ParametrosAnimalExcluirInformacao extends SincronizacaoStepsHandler
{

	public ParametrosAnimalExcluirInformacao(Context context, User user, SincronizacaoContador sincronizacaoContador)
	{
		super(context, user, "parametros_animal_info", sincronizacaoContador);

		setGroupKey("grupo_parametros", "receber_parametros_animal_info");

		setStartMessage(R.string.a_preparar_definicoes_dos_animais);
		setProgressMessage(R.string.a_atualizar_definicoes_dos_animais);
	}


	@Override
	public boolean onReceive(JSONObject objectJSON) throws Exception
	{
		DateTimeLisbon lastUpdate = DateTimeLisbon.instance(objectJSON.optString("data"));
		DateTimeLisbon delete = DateTimeLisbon.instance(objectJSON.optString("data_delete"));

		String campo = FormularioFunctionsUtil.parseCampoNome(objectJSON.optString("campo"));

		// A null or empty normalised name returns false with nothing written.
		if (campo == null || campo.isEmpty()) return false;

		// Keyed on the normalised name, not an id, so two server records yielding the same name
		// share one where clause.
		String where = "campo = '" + campo + "'";

		ContentValues values = new ContentValues();
		values.put("campo", campo);
		values.put("data", lastUpdate.str().dateTime());
		values.put("timezone", lastUpdate.toString());

		// Values are built even when data_delete is set; databaseHandle receives both dates.
		return databaseHandle(values, where, lastUpdate, delete);
	}

	@Override
	public void onFinish(boolean successOrPartial)
	{
		super.onFinish(successOrPartial);

		// Runs after super.onFinish whatever successOrPartial is.
		user.getAnimalInfoCampos(true);
	}

}
