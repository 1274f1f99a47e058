/*
 * Subclasses call executeInParallel instead of execute, which runs them on AsyncTask's shared
 * THREAD_POOL_EXECUTOR so several tasks overlap rather than queue one after another.
 */
package com.giao.lib.common.youtube;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs beside the others on the shared thread pool instead of one at a time.
 */
public abstract class AsyncTaskParallel<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @SafeVarargs
    public final void executeInParallel(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
