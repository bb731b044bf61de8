package com.Renrivo.android.utils.thread;

import android.os.AsyncTask;

/** Runs AsyncTasks side by side on the pool, not one after the other. */
public class TaskExecutor {

    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
