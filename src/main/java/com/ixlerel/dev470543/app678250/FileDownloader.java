/*
 * Downloads files in a background service and reports each stage through local broadcasts.
 * onStartCommand runs on the main thread, acts on a matching CANCEL request at once, and then
 * passes every intent to the IntentService queue. onHandleIntent takes queued requests one at a
 * time, reads the source URI, destination path and options from the extras, and calls
 * downloadFile. downloadFile holds a Wi-Fi lock, broadcasts DOWNLOADING and hands a
 * DownloadCallback to HttpDownloader; that callback sends PROGRESS broadcasts and carries
 * cancellation back. The volatile fields are written on one thread and read on the other, which is
 * how a cancel request reaches the running download.
 */
package com.ixlerel.dev470543.app678250;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by onHandleIntent before the download starts, so that onStartCommand can check whether a
     * cancel request names the current download.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; once downloadFile returns, onHandleIntent checks
     * it and broadcasts CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, and every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Callback of the current download; setting its flag makes onProgress return true to
     * HttpDownloader.
     */
    volatile DownloadCallback currentCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Nullable
    private File downloadFile(@Nullable String uriString, @Nullable String destPath, @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes, boolean overwrite, @Nullable Intent requestIntent) {
        File resultFile = null;
        if (uriString != null && destPath != null) {
            File destFile = new File(destPath);
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(uriString, null, null);
                if (filename != null) {
                    destFile = new File(destFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file is returned at once, with no DOWNLOADING broadcast, and the caller
            // then reports it as DOWNLOADED just like a fresh download.
            if (!overwrite && destFile.exists()) {
                return destFile;
            }

            // keep Wi-Fi awake for the duration of the download
            final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquire throws UnsupportedOperationException, the error is logged and
                        // the download goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) { e.printStackTrace(); }
                }

                final String destPathString = destFile.getAbsolutePath();
                final Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    final Bundle requestExtras = requestIntent.getExtras();
                    if (requestExtras != null) {
                        downloadingIntent.putExtras(requestExtras);
                    }
                }
                // These are put after putExtras so they replace the request's own FROM_URI and
                // TO_PATH; TO_PATH becomes the resolved absolute path, including any guessed file
                // name.
                downloadingIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", uriString);
                downloadingIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", destPathString);
                broadcastManager.sendBroadcast(downloadingIntent);

                // Published before download starts so that a cancel on the main thread can find
                // it; the callback keeps a copy of the request intent for its PROGRESS broadcasts.
                currentCallback = new DownloadCallback(uriString, new Intent(requestIntent));
                HttpDownloader.download(
                        uriString,
                        destFile,
                        acceptHeader,
                        unacceptableMimeTypes,
                        currentCallback
                );
                // Reached only when download returned without throwing, and this includes a
                // download stopped by cancellation, which onHandleIntent sorts out through the
                // cancelled flag.
                resultFile = destFile;

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(uriString, e.getMessage(), requestIntent);
            } finally {
                // isHeld covers the case where acquire threw, so release runs only on a lock that
                // was actually taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return resultFile;
    }

    /**
     * Called both from onStartCommand, with the cancel intent's extras, and from onHandleIntent,
     * with the download request's extras; it carries no TO_PATH.
     */
    private void broadcastCancelled(@Nullable String uriString, @Nullable Intent requestIntent) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            final Bundle requestExtras = requestIntent.getExtras();
            if (requestExtras != null) {
                cancelledIntent.putExtras(requestExtras);
            }
        }
        cancelledIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", uriString);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * ERROR carries the request's extras plus FROM_URI and the message, which may be null if the
     * exception had none.
     */
    private void broadcastError(@Nullable String uriString, @Nullable String errorMessage, @Nullable Intent requestIntent) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            final Bundle requestExtras = requestIntent.getExtras();
            if (requestExtras != null) {
                errorIntent.putExtras(requestExtras);
            }
        }
        errorIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", uriString);
        errorIntent.putExtra("com.ixlerel.dev470543.app678250.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread gets true from onProgress at its next
        // progress report, and onHandleIntent then broadcasts CANCELLED.
        cancelled = true;
        if (currentCallback != null) {
            currentCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // A cancel request was handled in onStartCommand and is no download.
        if ("com.ixlerel.dev470543.app678250.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A missing timestamp reads as 0, and matchesTimestamp in onStartCommand treats 0 as
        // matching any cancel.
        sourceUri = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ixlerel.dev470543.app678250.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev470543.app678250.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true, so an existing file is downloaded
        // again.
        final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev470543.app678250.extra.OVERWRITE", true);
        // A missing URI or path stops the request with an ERROR broadcast and no download.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // A null file here means ERROR has already been broadcast by downloadFile.
        if (downloadedFile != null) {
            final String fromUri = sourceUri;
            final String destPath = downloadedFile.getAbsolutePath();
            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                final Bundle requestExtras = intent.getExtras();
                if (requestExtras != null) {
                    downloadedIntent.putExtras(requestExtras);
                }
            }
            downloadedIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TO_PATH", destPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel has to be handled here on the main thread, because in the IntentService
            // queue it would wait behind the very download it is meant to stop.
            if (action != null && action.equals("com.ixlerel.dev470543.app678250.FileDownloader.action.CANCEL")) {
                final String uriString = intent.getStringExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev470543.app678250.extra.TIMESTAMP", 0L);
                // Example: a download with timestamp 1000 is cancelled by a cancel timestamp of
                // 1000 or 1500 but not by 900, which predates the request; a 0 on either side
                // always matches.
                final boolean matchesTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null URI cancels whatever download is current; an empty URI never matches; any
                // other URI must equal sourceUri.
                if (uriString == null || (!uriString.isEmpty() && uriString.equals(sourceUri) && matchesTimestamp)) {
                    cancelled = true;
                    if (currentCallback != null) {
                        currentCallback.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    // stopSelf without a start id stops the service even if other requests are
                    // still queued.
                    stopSelf();
                }
            }
        }
        // The intent is still queued, CANCEL included, and that is why onHandleIntent returns
        // early for that action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress listener for one download; it carries that download's URI and request copy into
     * PROGRESS broadcasts.
     */
    final class DownloadCallback implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        DownloadCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes stays 0, so the step is 2 MiB and TOTAL_BYTES is
            // sent as 0.
            this.totalBytes = totalBytes;
        }

        // report progress every 5% of the total size, but no more often than every 2 MiB
        @Override
        public final int getProgressStepBytes() {
            // Example: a total of 100 MiB gives 5 MiB (5242880), which beats 2 MiB; a total of 10
            // MiB gives 524288, so 2097152 is used.
            return Math.max((int)(0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Returns true once cancelled, and from then on no more PROGRESS is sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /**
     * PROGRESS carries the request's extras plus FROM_URI and the byte counts as long extras.
     */
    private void broadcastProgress(@Nullable String uriString, long progressBytes, long totalBytes, @Nullable Intent requestIntent) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction("com.ixlerel.dev470543.app678250.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            final Bundle requestExtras = requestIntent.getExtras();
            if (requestExtras != null) {
                progressIntent.putExtras(requestExtras);
            }
        }
        progressIntent.putExtra("com.ixlerel.dev470543.app678250.extra.FROM_URI", uriString);
        progressIntent.putExtra("com.ixlerel.dev470543.app678250.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.ixlerel.dev470543.app678250.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

}
