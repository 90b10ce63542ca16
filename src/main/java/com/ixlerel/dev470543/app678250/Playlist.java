/*
 * Holds a player's tracks as AudioItems, with a current index, a play order array used under
 * SHUFFLE, and the shuffle and repeat modes. PlaylistBuilder creates a list from resource arrays
 * or from a PlaylistExpander's fetched tracks, and fills the order in build(). PlaylistLoader
 * writes a list as JSON to a private file with a timestamp and reads it back into a new Playlist.
 * next and previous walk positions in the play order and map them to track indexes through order,
 * so order must stay as long as items.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A player's list of tracks, with its current track and its shuffle and repeat modes. The tracks
 * keep the order of the resource arrays; under SHUFFLE, next and previous follow a shuffled play
 * order instead.
 *
 * A list is expandable when one of its remote tracks or live streams names a playlist file
 * (.m3u) rather than the audio itself. Such a list goes through the player's PlaylistManager,
 * whose expander fetches each playlist file and puts the tracks it lists in its place; the result
 * is saved as JSON in the app's files and read back from there while it is fresh.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum PlaylistAdvance {
        MANUAL
    }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    /** Asset tracks are read from folder/uri, or from uri alone when this is empty. */
    public String folder;
    /**
     * Build and read set both modes; setting shuffleMode to SHUFFLE later does not reshuffle order
     * by itself.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Index order is resource order; shuffle never reorders this list and only rewrites order.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The play order under SHUFFLE: order[position] is a track index. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex does not check its argument, and getItem returns
     * null for any index that is not valid.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * True if any resource track would need expanding; types and files are parallel arrays, and
     * types hold AudioItem.Type names.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        for (int i = 0; i < files.length; i++) {
            if (isPlaylistFile(AudioItem.Type.valueOf(types[i]), files[i]))
                return true;
        }
        return false;
    }

    private static boolean isPlaylistFile(AudioItem.Type type, String file) {
        return type != AudioItem.Type.ASSET && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index that is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Keeps an index of -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /** This very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The first track with this address, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // with no uri.
            if (TextUtils.equals(uri, items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, by id: a copy read back from its file counts. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameTracks(Playlist other) {
        // Only items and order are compared, not ids or modes; a SEQUENTIAL list and a shuffled
        // one with the same tracks differ unless the shuffle gave the identity order.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** A new play order. The current track leads it, so every other track follows it once. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        // Each call produces a new random order.
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), not remove(int index). For example, [2,0,1]
            // with currentIndex 0 becomes [0,2,1].
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        // Copies into the existing array, so build or read must already have sized order to match
        // items.
        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    /**
     * A manual step goes to the next track of the play order. With repeat OFF it stops at the
     * last track; ONE_TRACK and ALL_TRACKS wrap to the first. With no current track it goes to
     * the first.
     */
    public void next(PlaylistAdvance advance) {
        move(1);
    }

    /** The same backwards; with no current track it goes to the last. */
    public void previous() {
        move(-1);
    }

    private void move(int step) {
        int size = items.size();
        if (size == 0)
            return;
        // With no current track, the walk starts just outside the list, so one step lands on the
        // first or last position; otherwise it starts where the current track sits in the play
        // order.
        int position = currentIndex == -1 ? (step > 0 ? -1 : size) : positionOf(currentIndex);
        position += step;
        // Repeat is checked only when a step leaves the ends: OFF keeps the current track, so next
        // on the last track does nothing.
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF)
                return;
            // Adding size first makes -1 wrap around; with size 5, position 5 gives 0 and position
            // -1 gives 4.
            position = (position + size) % size;
        }
        // Under SHUFFLE the position is mapped through order, e.g. order [3,0,2,1,4] at position 0
        // gives track 3; otherwise the position is the index.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // In SEQUENTIAL mode the position is the index itself.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index)
                    return position;
            }
        }
        return index;
    }

    private static String readText(InputStream in) throws IOException {
        // Closes the stream in every case, so callers hand it over without closing it themselves.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
            // The bytes are decoded only after all of them are in, so a multi-byte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Collects the id and the modes, takes tracks from fromResources or an expander, and assembles
     * the list in build; every build call returns and updates the same Playlist instance.
     */
    public static class PlaylistBuilder {
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        /** Null when an expander could not fetch its tracks: then there is nothing to build. */
        private Playlist playlist = new Playlist();

        /**
         * The context is not used; PlaylistExpander passes null.
         */
        public PlaylistBuilder(Context context) {
        }

        /** Adds the tracks of four parallel string arrays as they stand, without expanding. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // titles, descriptions and types must be at least as long as files; an unknown type
            // name throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++)
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            return this;
        }

        public Playlist build() {
            // The null left by a failed expansion passes through to the caller.
            if (playlist == null)
                return null;
            playlist.id = id;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // order is sized here, after all tracks are added, and starts as the identity order 0
            // to size-1.
            playlist.order = new int[playlist.items.size()];
            for (int i = 0; i < playlist.order.length; i++)
                playlist.order[i] = i;
            // currentIndex is still -1 at this point, so shuffle makes the whole order random.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /** Writes a playlist to a JSON file in the app's files and reads one back. */
    public static class PlaylistLoader {

        public enum CancelMode {
            CANCEL
        }

        /** Set to CANCEL to stop a read before it parses the file. */
        public volatile CancelMode cancelMode;
        /** When the file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * pending turns false at the first read or write; running is true only while one is in
         * progress.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Set but never reset, so after one bad read the loader stays marked as failed.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        /** True after a read of a file that holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        /** A missing file throws FileNotFoundException. */
        public void read(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                // openFileInput reads from the app's private files, the same place write puts
                // them.
                String text = readText(context.openFileInput(filename));
                // A cancelled read keeps the previous playlist and leaves failed false.
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(text);
                // getLong, getString and getJSONArray throw JSONException when a key is missing,
                // which marks the read as failed; id, title and description may be absent and come
                // back as null.
                timestamp = json.getLong("timestamp");
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                // valueOf throws IllegalArgumentException for an unknown name, which is caught
                // below just like bad JSON.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type"))));
                }
                // order is restored exactly as it was written, so next and previous resume the
                // saved shuffle.
                JSONArray order = json.getJSONArray("order");
                result.order = new int[order.length()];
                for (int i = 0; i < result.order.length; i++)
                    result.order[i] = order.getInt(i);
                // The playlist is replaced only after the whole file has parsed, so a failed read
                // keeps the earlier one.
                playlist = result;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /** The playlist the last read gave. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of writing. */
        public void write(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                // The timestamp is also kept in the field, so the loader that wrote the file knows
                // its age without reading it back.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // put with a null value removes the key, so read gets the null back through
                // optString; title and description behave the same way.
                json.put("id", playlist.id);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                json.put("order", order);
                // MODE_PRIVATE replaces any earlier file with this name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }
    }

    /**
     * Builds a playlist from the four parallel arrays. Assets and tracks that name their audio
     * directly are taken as they stand. A remote track or live stream that names an .m3u playlist
     * file is fetched, and each address it lists becomes a track of the same type, titled by its
     * #EXTINF line if it has one. Relative addresses are taken from the playlist file's.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String genre;

        private final String id;
        private final String name;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /** A cancel stops it between tracks. A playlist file that cannot be fetched leaves nothing to build. */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending and running work as they do in PlaylistLoader; running stays true only while
            // the loop below runs.
            pending = false;
            running = true;
            // A null context is accepted because the builder's constructor ignores it.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            Playlist playlist = builder.playlist;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            try {
                // cancelled is checked before each source entry, so a fetch already in progress
                // finishes first and the builder keeps the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (isPlaylistFile(type, files[i]))
                        playlist.items.addAll(fetch(files[i], titles[i], descriptions[i], type));
                    else
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException e) {
                // One failed fetch discards the whole list, including the tracks already added.
                e.printStackTrace();
                builder.playlist = null;
            } finally {
                running = false;
            }
            return builder;
        }

        private static List<AudioItem> fetch(String file, String title, String description, AudioItem.Type type) throws IOException {
            URL base = new URL(file);
            URLConnection connection = base.openConnection();
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String trackTitle = title;
            // Split on \n only; the trim below removes the trailing \r that CRLF files leave.
            for (String line : readText(connection.getInputStream()).split("\n")) {
                line = line.trim();
                // The text after the first comma of an #EXTINF line becomes the next track's
                // title, e.g. "#EXTINF:-1,Morning Show" gives "Morning Show".
                if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                    trackTitle = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(new URL(base, line).toString(), trackTitle, description, type));
                    // The title falls back to the source entry's title, so an #EXTINF line applies
                    // only to the address that follows it.
                    trackTitle = title;
                }
            }
            return tracks;
        }
    }
}
