package com.fennolor.art.studio.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part of AsyncTask the app uses: onPreExecute runs on the calling thread, doInBackground on
 * a background thread (one at a time, in order), then onPostExecute on the main thread unless the
 * task was cancelled.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    /**
     * A task runs once; a second execute throws, as AsyncTask does.
     */
    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("The task has already been executed");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(() -> {
            final Result result = cancelled ? null : doInBackground(params);
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }
}
