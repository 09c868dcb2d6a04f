/*
 * Background work unit that runs VersionManager.check with the application context and always
 * reports success, since check swallows its own failures.
 */
package com.belreza.rcampo2.lib.version;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class VersionWorker extends Worker {

    public VersionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Context context = getApplicationContext();
        VersionManager.check(context);

        return Result.success();
    }
}
