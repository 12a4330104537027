/*
 * A single track, passed between components as a Parcelable. For playback, two tracks are the same
 * when uri and title match (areSame), not when they are the same object. That way a reloaded
 * playlist's copy of a track still matches the one playing. The type decides whether the uri is
 * opened from assets or by url, and whether the track may be cached.
 */
package com.velvevex.sidhumoosewala;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an ASSET track the uri is a file name inside the playlist's asset
 * folder; for WEB and STREAM tracks it is a full url.
 */
public class AudioItem implements Parcelable {
    /**
     * A shared instance: changing the fields of the object empty() returns changes it for every
     * caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Never null. */
    public Type type;

    /** The track types, spelled in the track-type resource arrays as "asset", "web" and "stream". */
    public enum Type {
        ASSET, WEB, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by s, ignoring case; an unknown or null name is ASSET. */
        public static Type fromString(String s) {
            if (s != null) {
                for (Type type : values()) {
                    // trim lets " web " match; the comparison uses the constant names, so the
                    // resource spelling must match them apart from case.
                    if (type.name().equalsIgnoreCase(s.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Null falls back to ASSET, keeping the non-null rule that writeToParcel relies on when it
        // calls type.name().
        this.type = type != null ? type : Type.ASSET;
    }

    /** One shared empty item (uri "", title ""), standing in for "no current track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /** Only a WEB file may be downloaded into the audio cache. */
    public boolean isCacheable() {
        return this.type == Type.WEB;
    }

    public boolean hasWebUri() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    /** Null-safe: two items are the same track when uri and title are equal. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same; a null and an item are not.
            return a == b;
        }
        return equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel exactly, because a Parcel keeps
        // no field names.
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.album);
        dest.writeString(this.artist);
        dest.writeString(this.year);
        dest.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads give uri, title and
            // description in writing order; the null type becomes ASSET and is overwritten below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf rather than fromString: the parcel always holds an exact constant name
            // written by type.name().
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
