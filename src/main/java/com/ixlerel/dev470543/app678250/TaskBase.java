/*
 * Subclasses pass their listener to the constructor and implement only doInBackground. AsyncTask
 * calls onPostExecute on the main thread, so the listener runs there.
 */
package com.ixlerel.dev470543.app678250;

import android.os.AsyncTask;

/** A background task that hands its result to a listener on the main thread unless cancelled. */
public abstract class TaskBase<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface TaskCompleteListener<T> {
        void onTaskFinished(T result);
    }

    /**
     * Must not be null: onPostExecute calls it without a check. It is also called with a null
     * result, which the listener must accept.
     */
    private final TaskCompleteListener<Result> listener;

    protected TaskBase(TaskCompleteListener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        listener.onTaskFinished(result);
    }
}
