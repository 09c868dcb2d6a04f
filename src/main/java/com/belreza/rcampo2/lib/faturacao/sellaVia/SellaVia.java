/*
 * Static checks for an external billing app, and for whether insemination records may be deleted.
 * isAvailable needs both a matching service and the installed package with activities, while
 * podeEliminarRegistos counts rows in the local dados table to decide. No state is kept between
 * calls.
 */
package com.belreza.rcampo2.lib.faturacao.sellaVia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.ListUtil;

import java.util.List;

public class SellaVia
{
	public static boolean isAppInstalled(Context context)
	{
		boolean result = false;
		if(context != null)
		{
			try
			{
				String appName = "com.sellavia.erp.retail";
				// A missing package throws, and the catch turns that, like any other exception,
				// into false; a package that declares no activities also counts as not installed.
				PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
				if (pkgInfo != null)
				{
					ActivityInfo[] activities = pkgInfo.activities;
					if (activities != null && activities.length > 0)
					{
						result = true;
					}
				}
			}
			catch (Exception e)
			{

			}
		}
		return result;
	}

	public static boolean isServiceAvailable(Context context)
	{
		boolean result = false;
		if(context != null)
		{
			try
			{
				String serviceName = "com.sellavia.erp.retail.services.ERPSyncHandler.SYNC_ALL";
				Intent intent = new Intent(serviceName);
				// Any service matching this action, from any package, makes the result true.
				List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(intent, 0);
				if (resolveInfo != null && resolveInfo.size() > 0)
				{
					result = true;
				}
			}
			catch (Exception e)
			{

			}
		}
		return result;
	}

	public static boolean isAvailable(Context context)
	{
		return isServiceAvailable(context) && isAppInstalled(context);
	}

	public static boolean podeEliminarRegistos(Context context, String criador, String expl, int tipo, String data_acont)
	{
		boolean pode = true;

		// Other action types, a null context, or a user outside the checked project and entity
		// keep the default of true.
		if(ListUtil.in(tipo, Const.TIPOS_ACCAO.INSEMINACOES_ARTIFICIAIS))
		{
			if(context != null)
			{
				User user = User.instance(context);
				if(user.isProjetoEntidade("ia", "LUSOGENES"))
				{
					Database db = user.getDatabase();
					String condicao = null;
					// Without creator, holding and a positive type other than 1000, no condition
					// is built and deletion is refused; the condition matches rows with
					// status_sync 1 and a doc_id, or status_sync 0 and no doc_id.
					if(criador != null && expl != null && tipo > 0 && tipo != 1000)
					{
						condicao = "criador = " + DatabaseUtils.sqlEscapeString(criador) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl) + " AND tipo = " + tipo + " AND (status_sync = 1 AND IFNULL(doc_id, '') <> '' OR status_sync = 0 AND IFNULL(doc_id, '') = '' )";
						// A blank or zero date is left out, so the count covers every date.
						if(data_acont != null && !data_acont.isEmpty() && !data_acont.startsWith("0000-00-00"))
						{
							condicao += " AND data_acont = " + DatabaseUtils.sqlEscapeString(data_acont) + " ";
						}
					}
					if(condicao != null)
					{
						Record record = db.simple("SELECT COUNT(*) AS total FROM dados WHERE " + condicao);
						if(record != null)
						{
							// An empty result leaves true; otherwise any matching row blocks
							// deletion, e.g. total 2 gives false.
							if(record.size() > 0)
							{
								pode = record.getAsInt("total") == 0;
							}
						}
						else
						{
							pode = false;
						}
					}
					else
					{
						pode = false;
					}
				}
			}
		}

		return pode;
	}
}
