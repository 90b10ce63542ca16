/*
 * Streams an HTTP response into a file in 8 KB chunks and reports progress to a listener that can
 * stop the transfer. The listener is told the total length once and asked for a step size, and
 * onProgress is called each time at least that many more bytes have arrived. A rejected content
 * type throws before any file is opened. A stopped or failed read deletes the file, and the
 * connection is always disconnected.
 */
package com.ixlerel.dev470543.app678250;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP. */
public final class HttpDownloader {

    public interface ProgressListener {
        /** The response's length, 0 when unknown; told before any progress. */
        void setTotalBytes(long totalBytes);

        /** How many bytes to read between two progress reports. */
        int getProgressStepBytes();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Sends acceptHeader as Accept and refuses a response whose type is listed. A download that
     * fails or is stopped leaves no file behind, so a file found at the target is a whole one.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Reading the content type sends the request, so the Accept header must be set before
            // this line.
            String type = connection.getContentType();
            // Parameters are cut off before comparing, e.g. "text/html; charset=UTF-8" is checked
            // as "text/html".
            if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown; it is clamped to 0, as the
            // listener expects.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                // The first report comes once at least one step has been read; a step of 0 reports
                // after every chunk.
                long nextReport = listener.getProgressStepBytes();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // For example, with a step of 100000 and full 8192-byte reads, the first
                    // report comes at 106496 bytes and the next once 100000 more have arrived.
                    if (progress >= nextReport) {
                        if (listener.onProgress(progress)) {
                            // Returning leaves complete false, so the finally block deletes the
                            // partial file.
                            return;
                        }
                        nextReport = progress + listener.getProgressStepBytes();
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                // Also reached when a read or write throws, so no partial file survives.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
