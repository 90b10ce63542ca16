/*
 * Deletes one file on AsyncTask's background thread, then reports File.delete's result to its
 * listener on the main thread.
 */
package com.ixlerel.dev470543.app678250;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and tells the listener on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file was missing or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the listener may touch views.
        listener.onFileDeleted(deleted);
    }
}
