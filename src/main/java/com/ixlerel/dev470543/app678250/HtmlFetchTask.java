/*
 * Fetches a stream server's status page in the background and turns it into a FetchResult for the
 * TaskBase listener. doInBackground resolves the page against the stream uri and reads all of its
 * lines. parse then strips the tags and splits the text into seven values. An IOException, a short
 * line or a non-numeric count all give null, which showTrackInfo treats as no metadata.
 */
package com.ixlerel.dev470543.app678250;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, "/7.html" beside the stream: one line of seven
 * comma-separated values, e.g. "12,1,40,100,9,128,Artist - Song" for current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and song title. Executed with the
 * stream's uri. A page that cannot be read or holds no such line gives a null result.
 */
public class HtmlFetchTask extends TaskBase<String, FetchResult> {

    /** The listener the screens' track info fetch helpers implement for a status page fetch. */
    public interface FetchListener {
        void onFetched(FetchResult result);

        void onError(String html, int code);
    }

    public HtmlFetchTask(TaskCompleteListener<FetchResult> listener) {
        super(listener);
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients other than browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    page.append(line);
                return parse(page.toString());
            } finally {
                // Runs whether reading succeeds or throws, so the connection is released before an
                // IOException reaches the catch.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static FetchResult parse(String html) {
        // The song title is last and may itself hold commas.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // For example, "<html><body>12,1,40,100,9,128,A - B</body></html>" strips down to seven
        // values; six or fewer give null.
        if (values.length < 7)
            return null;
        try {
            // Each number is trimmed first, so spaces after the commas are allowed; the title
            // keeps any inner commas, e.g. "A, B - C".
            return new FetchResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
