/*
 * Reads the tags of the first asset descriptor it is executed with, off the main thread; only
 * files[0] is used.
 */
package com.ixlerel.dev470543.app678250;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads what an asset file says of itself (its tags). Executed with the opened asset, which it
 * closes; a file that cannot be read gives a null result.
 */
public class AssetInfoTask extends TaskBase<AssetFileDescriptor, FetchResult> {

    public AssetInfoTask(TaskCompleteListener<FetchResult> listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws a RuntimeException for data it cannot read, which becomes the
            // null result.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            // FetchResult.of runs before the finally block releases the retriever, so it must take
            // everything it needs here.
            return FetchResult.of(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
