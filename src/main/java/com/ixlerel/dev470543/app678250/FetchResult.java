/*
 * An immutable holder of stream metadata, built either by HtmlFetchTask from a status page line or
 * by of() from a MediaMetadataRetriever. One shared EMPTY instance stands for "no metadata", and
 * callers detect it with ==, so a newly built all-zero result does not count as empty.
 */
package com.ixlerel.dev470543.app678250;

import android.media.MediaMetadataRetriever;

/** What a live stream's status page, or a file's own tags, tell about a track. */
public class FetchResult {

    /**
     * Status 0 and an empty title, so it reads as offline with no song.
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 means the stream is offline. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    FetchResult(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no metadata"; callers compare it by identity. */
    public static FetchResult empty() {
        return EMPTY;
    }

    /** Never null; "" when nothing is known. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * What a file says of itself through its tags: "artist - title" (or the title alone) and its
     * bitrate, as a readable, so online, source with no listeners. empty() when it has neither.
     */
    static FetchResult of(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // An artist alone is not enough: with no title and no bitrate, the shared EMPTY is
        // returned.
        if (title == null && bitrate == null)
            return EMPTY;
        // For example, artist "A" and title "B" give "A - B", and title "B" alone gives "B"; with
        // no title the result is "" even when an artist is known.
        String song = title == null ? "" : artist == null ? title : artist + " - " + title;
        // METADATA_KEY_BITRATE is in bits per second, so "128000" becomes 128 kbps; status 1 marks
        // the file as online.
        return new FetchResult(0, 1, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000, song);
    }
}
