package com.weltavia.media.imageutil;

/**
 * The project's AsyncTask base: the platform AsyncTask with its THREAD_POOL_EXECUTOR (on which
 * the plugin tasks run), the static execute(Runnable), execute(...), executeOnExecutor(...) and
 * the doInBackground / onPostExecute steps, all inherited unchanged.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
