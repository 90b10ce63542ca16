/*
 * A value type for one track, passed between the player screens and AudioService. Its identity is
 * its uri alone, its type decides where playback reads it from, and the Parcelable code writes and
 * reads all seven fields in one fixed order.
 */
package com.ixlerel.dev470543.app678250;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * One track of a playlist: its address, its texts and its type. It is Parcelable because the
 * player screens put it in intents and in their saved state.
 */
public class AudioItem implements Parcelable {

    /** The track types the *_track_types arrays name, one constant name per entry. */
    public enum Type {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A file at a web address, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream at a web address. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * artist, album and year start null and are set afterwards by whoever builds the item.
     */
    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track, for example when the service plays another list. */
    public static AudioItem empty() {
        // Its type is null, so isAsset and isRemote are both false.
        return new AudioItem(null, null, null, null);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same track: the same address, whichever object holds it. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so two empty items count as the same.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and live streams; live streams are told apart through type. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    /** A web address can be shared; an asset's file name cannot. */
    public boolean hasShareableUri() {
        // isNetworkUrl holds for http and https addresses.
        return URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels as its constant name, or null when there is none.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri, title and description are read in
            // the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that no constant has, so constant names must match between
            // the writing and the reading side.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
