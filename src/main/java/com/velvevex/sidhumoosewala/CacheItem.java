/*
 * Holds the changeable cache state of one url: a status, whether the whole file is present, its
 * path and file name, and a playback position. setPath keeps path and fileName in step, and
 * empty() hands out one shared idle item for lookups that find nothing.
 */
package com.velvevex.sidhumoosewala;

/**
 * One entry of an AudioCacheMap: the state of one url in the download cache. The map owns the
 * items; readers get the live item, so they see later changes.
 */
public class CacheItem {
    /**
     * NONE is an item nobody has acted on, READY one whose file was checked or removed; both mean
     * idle. QUEUED to CANCELLED/ERROR follow a download, PLAYING to STOPPED follow the player.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status state = Status.NONE;
    /** True while the file at path holds the whole download. */
    public boolean downloaded;
    /** Absolute path of the cached file, "" when none was chosen yet. */
    public String path = "";
    /** The last part of path, "" with no path. */
    public String fileName = "";
    /** Stored playback position of the track, in milliseconds. */
    public int progress;

    /**
     * One shared item for "no entry"; callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Sets path and, from it, fileName.
     */
    void setPath(String path) {
        // A null path is stored as "", which then makes fileName "" as well.
        this.path = (path == null) ? "" : path;
        // With no '/' lastIndexOf gives -1, so substring(0) makes fileName the whole path. For
        // "/a/b.mp3" pos is 2 and fileName is "b.mp3".
        int pos = this.path.lastIndexOf('/');
        this.fileName = this.path.substring(pos + 1);
    }
}
