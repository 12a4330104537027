/*
 * Holds the seven values of a SHOUTcast 7.html page as immutable fields. RemoteInfoTask.parse
 * builds one for each page it can read, and RemoteInfoTask falls back to the shared empty instance
 * when a fetch or parse fails.
 */
package com.velvevex.sidhumoosewala;

/**
 * A live stream's station info from its SHOUTcast 7.html page. status 0 means offline, any other
 * value online. empty() is the one instance meaning "no station info"; compare it by identity.
 */
public class StreamInfo {
    /**
     * All zeros and "": an offline station with no title has the same values but is a different
     * object, so only identity tells the two apart.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the 7.html fields.
     */
    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
            String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "", which is why getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song playing now; "" when the station names none, never null.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
