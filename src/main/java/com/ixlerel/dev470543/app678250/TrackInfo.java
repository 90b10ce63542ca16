/*
 * A plain mutable holder; any field nobody sets stays null.
 */
package com.ixlerel.dev470543.app678250;

/** What a track's own tags tell: its artist, album and year. */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;
}
