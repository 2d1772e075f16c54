package com.renrovo.passenger.backgroundTask;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so a slow request does not hold up the others.
 */
public class AsyncUtil {

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
