/*
 * Runs a MediaMetadataRetriever on AsyncTask's background thread against the one uri given to
 * execute. FetchResult.of's result, or null, then reaches the listener through TaskBase on the
 * main thread.
 */
package com.ixlerel.dev470543.app678250;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads what a remote file says of itself (its tags). Executed with the file's uri; a file that
 * cannot be read gives a null result.
 */
public class RemoteInfoTask extends TaskBase<String, FetchResult> {

    public RemoteInfoTask(TaskCompleteListener<FetchResult> listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map makes this the overload for network sources. An unreachable or
            // unreadable source throws a RuntimeException, which becomes the null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return FetchResult.of(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on success and failure alike, after the return value has been
                // computed, so FetchResult.of must have read everything it needs before it
                // returns.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
