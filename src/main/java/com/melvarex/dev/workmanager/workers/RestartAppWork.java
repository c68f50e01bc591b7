/*
 * Ends the app's process from a background job. doWork starts a separate thread that calls
 * Runtime.exit(0) and reports success straight away, so the worker returns its result while the
 * exit is still pending on the other thread.
 */
package com.melvarex.dev.workmanager.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RestartAppWork extends Worker {
    Context context;

    public RestartAppWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public Result doWork() {
        Log.d("@@@", "System.exit(); cagiriliyor");
        Thread restartAppThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runtime.getRuntime().exit(0);
            }
        });
        restartAppThread.start();

        return Result.success();
    }
}
