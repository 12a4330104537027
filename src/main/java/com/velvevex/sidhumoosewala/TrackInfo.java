/*
 * Immutable holder for a track's artist, album and year tags, with the year kept as text rather
 * than a number.
 */
package com.velvevex.sidhumoosewala;

/**
 * A file's tags as read by AssetInfoTask or HttpInfoTask. A tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
