/*
 * Stand-in for the SellaVia app's sync service (package com.sellavia.erp.retail, action
 * com.sellavia.erp.retail.services.ERPSyncHandler.SYNC_ALL), another app on the device that RCampo
 * asks to sync with its ERP at the end of its own sync. Written from the client's side of the
 * contract: lib/sincronizacao/models/SellaVia.
 */
package stubs.sellavia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * On SYNC_ALL, broadcasts com.sellavia.erp.retail.services.SYNC_INFO as its sync goes: one with
 * SYNC_INFO_START, one per table synced with SYNC_INFO_TOTAL (the number of tables),
 * SYNC_INFO_PROGRESS (the tables done) and SYNC_INFO_MSG (what it is doing), and one with
 * SYNC_INFO_END; then stops. While erro is set (its ERP out of reach), the start is followed by
 * one broadcast with SYNC_INFO_ERROR and that message instead. Other actions are ignored.
 */
public class ERPSyncHandler extends Service {
    public static final String SYNC_ALL = "com.sellavia.erp.retail.services.ERPSyncHandler.SYNC_ALL";
    public static final String SYNC_INFO = "com.sellavia.erp.retail.services.SYNC_INFO";
    /** What the sync goes through, one broadcast each. */
    public static final String[] TABELAS = {"Artigos", "Clientes", "Documentos"};
    /** The message of the error the next syncs fail with; null: they succeed. */
    public static String erro;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SYNC_ALL.equals(intent.getAction())) {
            sendBroadcast(new Intent(SYNC_INFO).putExtra(SYNC_INFO + "_START", true));
            if (erro != null) {
                sendBroadcast(new Intent(SYNC_INFO).putExtra(SYNC_INFO + "_ERROR", true).putExtra(SYNC_INFO + "_MSG", erro));
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            for (int i = 0; i < TABELAS.length; i++) {
                sendBroadcast(new Intent(SYNC_INFO).putExtra(SYNC_INFO + "_TOTAL", TABELAS.length)
                        .putExtra(SYNC_INFO + "_PROGRESS", i + 1)
                        .putExtra(SYNC_INFO + "_MSG", "A sincronizar " + TABELAS[i]));
            }
            sendBroadcast(new Intent(SYNC_INFO).putExtra(SYNC_INFO + "_END", true));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
