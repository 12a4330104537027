/*
 * Holds an ordered list of AudioItems with a current index and repeat and shuffle modes, and moves
 * through it with next and previous over a play order. Only the main thread may read or change it,
 * as checkState reports. PlaylistExpander builds one from parallel string arrays and can be
 * cancelled from another thread; build() then copies the items in. PlaylistLoader reads and writes
 * one as a JSON file in the app's private files. add keeps the stored order sequential, shuffle
 * replaces it, and playOrder decides which order next and previous use.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. The play order is a permutation of the
 * item indexes: sequential, or while shuffleMode is SHUFFLE the order made by shuffle(), which
 * runs on its own the first time a SHUFFLE list's order is read, unless it was called before.
 */
public class Playlist {
    /**
     * One generator is shared by all playlists for shuffle().
     */
    static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String owner;
    public String coverArt;
    public String created;
    /** Asset folder of the ASSET tracks (the expander's path, which is also the id). */
    public String folder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indexes in the order shuffle() made, or in the order add() appended them, with one
     * entry per item; next and previous read it only through playOrder.
     */
    private int[] order = new int[0];
    /**
     * False until shuffle() runs. playOrder shuffles lazily only once, so reading a SHUFFLE list
     * twice gives the same order.
     */
    private boolean shuffled;
    /**
     * Only setCurrentIndex, next and previous change it, and setCurrentIndex keeps it at -1 or a
     * valid index.
     */
    private int currentIndex = -1;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum UpdateMode { AUTOMATIC }

    Playlist() {
    }

    /** Appends an item at the end of the sequential order (used while building or loading). */
    private void add(AudioItem item) {
        this.items.add(item);
        // A new array one slot longer is made on each call, and the new item's index, size()-1,
        // goes last; after three adds the order is {0, 1, 2}.
        int[] newOrder = new int[this.order.length + 1];
        System.arraycopy(this.order, 0, newOrder, 0, this.order.length);
        newOrder[this.order.length] = this.items.size() - 1;
        this.order = newOrder;
    }

    public int size() {
        return this.items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** An invalid index clears the current track (-1). */
    public void setCurrentIndex(int index) {
        // With 3 items, 2 is kept while 3 or -5 become -1.
        this.currentIndex = this.isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == this.currentIndex;
    }

    /** Index of the first item that is the same track (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (AudioItem.areSame(this.items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing, so the result is -1 rather than an item whose uri is
            // null.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    /** The order next() and previous() follow: the shuffled order while SHUFFLE, else sequential. */
    private int[] playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            if (!this.shuffled) {
                this.shuffle();
            }
            return this.order;
        }
        // This is not the stored order: while SEQUENTIAL, a fresh 0..size-1 array is built on
        // every call. An earlier shuffle therefore has no effect until SHUFFLE is set again, and
        // then its order is reused.
        int[] sequential = new int[this.items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * A linear search that returns -1 when the index, such as -1 for no current track, is not in
     * the order.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order; with no current track, to the first. At the end
     * it wraps to the first track for MANUAL or with repeat ALL_TRACKS, else it returns false and
     * the current track stays.
     */
    public boolean next(AdvanceType advanceType) {
        int[] playOrder = this.playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        // With no current track, position is -1, so position + 1 is 0 and the first track of the
        // order is chosen.
        int position = positionOf(playOrder, this.currentIndex);
        if (position + 1 < playOrder.length) {
            this.currentIndex = playOrder[position + 1];
            return true;
        }
        // At the end of the order, take order {2, 0, 1} with 1 current. MANUAL or ALL_TRACKS move
        // to 2, while AUTOMATIC with OFF or ONE_TRACK returns false and leaves 1 current.
        if (advanceType == AdvanceType.MANUAL || this.repeatMode == RepeatMode.ALL_TRACKS) {
            this.currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /** Moves to the previous track of the play order, wrapping from the first to the last. */
    public boolean previous() {
        int[] playOrder = this.playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = positionOf(playOrder, this.currentIndex);
        // A position of 0 or -1 (first track, or none current) goes to the last track; with order
        // {0, 1, 2} and no current track, previous gives 2.
        this.currentIndex = position > 0 ? playOrder[position - 1] : playOrder[playOrder.length - 1];
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        int[] newOrder = new int[this.items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            // This is the inside-out Fisher–Yates method: each i goes to a random slot j in 0..i,
            // and the value that was there moves to slot i, giving a uniform permutation. When j
            // equals i, the first write is overwritten by i.
            int j = RANDOM.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // The current track is swapped to the front so the new order begins with it. With no
        // current track, or one already first, the random order stays as it is.
        int position = positionOf(newOrder, this.currentIndex);
        if (position > 0) {
            newOrder[position] = newOrder[0];
            newOrder[0] = this.currentIndex;
        }
        this.order = newOrder;
        this.shuffled = true;
    }

    /** True when both lists follow the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Both playOrder calls may shuffle a SHUFFLE list that was not yet shuffled, so this check
        // can change the lists' orders. Two SEQUENTIAL lists of the same size always match.
        return other != null && Arrays.equals(this.playOrder(), other.playOrder());
    }

    /** The same list: non-null with the same id (its tracks may differ, e.g. after an expansion). */
    public boolean isSame(Playlist other) {
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist) || !this.isSame((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != this.size()) {
            return false;
        }
        for (int i = 0; i < this.size(); i++) {
            // Items are compared position by position in item order, not in play order.
            if (!AudioItem.areSame(this.items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Playlists are shared between the screens and AudioService without locks: they may be read
     * and changed on the main thread only. Returns true when called on it.
     */
    public static boolean checkState() {
        // The check compares loopers, so a background thread with no looper also gets false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * A playlist is expandable when any of its tracks is remote (type "web" or "stream"): its
     * list can change and is refreshed by the playlist manager. A list of assets only is static.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        // Only indexes present in both arrays are checked; types listed beyond the last file are
        // ignored.
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            // Any type other than ASSET is enough, so one remote entry among many assets makes the
            // list expandable.
            if (AudioItem.Type.fromString(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] array, int index) {
        // A missing or short array gives null for that field, so titles may be shorter than files;
        // the index is never negative here.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist: the screens set path and modes, the managers copy a placeholder's id and
     * metadata, then expand() appends the tracks and build() makes the Playlist.
     */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String description;
        public String owner;
        public String coverArt;
        public String created;
        public String ownerClassName;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Marked volatile so that a cancel() from another thread is seen by a running expand() at
         * its next item.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen: the owner defaults to the screen's class. */
        public PlaylistExpander(Context context) {
            // ownerClassName is the owner that build() falls back to when owner is null.
            this.ownerClassName = context.getClass().getName();
        }

        /** For a manager: expands the playlist with this id, which is also its path. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Reads the four string arrays and expands them. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return this.expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Appends one track per file; stops early when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the first call wins: expand() then returns without adding anything
            // and leaves the state CANCELLED.
            if (this.state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            this.state = PlaylistLoader.LoaderState.RUNNING;
            // Each call appends, so two calls give the tracks of both in turn. files sets the
            // count, and the other arrays may be shorter.
            for (int i = 0; i < files.length; i++) {
                if (this.isCancelled()) {
                    return this;
                }
                this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromString(at(types, i))));
            }
            // A cancel during the loop keeps the state CANCELLED and leaves the items added so far
            // in place; build() would still copy them.
            if (!this.isCancelled()) {
                this.state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.path;
            // folder is set from the path as well, so an expanded playlist's id and folder are
            // always equal.
            playlist.folder = this.path;
            playlist.title = this.title;
            playlist.description = this.description;
            // owner takes precedence over ownerClassName, which the manager constructor leaves
            // null.
            playlist.owner = this.owner != null ? this.owner : this.ownerClassName;
            playlist.coverArt = this.coverArt;
            playlist.created = this.created;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            // add() also sets the order to 0..n-1 in the same pass, and currentIndex stays -1.
            for (AudioItem item : this.items) {
                playlist.add(item);
            }
            return playlist;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Loads a playlist from, or saves it to, a JSON file in the app's files dir. The file keeps
     * the time it was saved (timestamp), the playlist's id, metadata, modes and current index, and
     * every track's fields.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load() returns without reading the file and stays
            // CANCELLED.
            if (this.isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            try {
                // openFileInput reads filename from the app's private files dir, and read() closes
                // the stream.
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                Playlist loaded = new Playlist();
                // optString with a null fallback keeps a missing key as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.owner = json.optString("owner", null);
                loaded.coverArt = json.optString("coverArt", null);
                loaded.created = json.optString("created", null);
                loaded.folder = json.optString("folder", null);
                // getString and valueOf make these keys required. A missing key throws
                // JSONException, which is reported as an IOException, and an unknown enum name
                // throws IllegalArgumentException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                // A cancel stops the loop between items, and the partial list is then dropped
                // below.
                for (int i = 0; i < items.length() && !this.isCancelled(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    loaded.add(item);
                }
                // setCurrentIndex turns an index outside the loaded items into -1; a saved 5 with
                // only 3 tracks becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // Only a load that was not cancelled publishes playlist and timestamp; a cancelled
                // one keeps the previous values and its CANCELLED state.
                if (!this.isCancelled()) {
                    this.timestamp = json.getLong("timestamp");
                    this.playlist = loaded;
                    this.state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                // The JSON error is wrapped so callers handle a single exception type; both
                // catches set the state to FAILED before rethrowing.
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The whole stream as UTF-8 text; closes it. */
        static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Bytes are collected first and decoded once, so a multibyte character split
                // across two reads still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /** The loaded playlist (or the one given to the constructor). */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // save ignores a CANCELLED state and sets RUNNING. It needs a playlist, either from
            // the constructor or from an earlier load.
            this.state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // The time written here is the same one kept in timestamp on success, so a later
                // load of this file gives the same value.
                json.put("timestamp", now);
                json.put("id", this.playlist.id);
                // put with a null value leaves the key out, and load's optString(..., null) turns
                // that back into null.
                json.put("title", this.playlist.title);
                json.put("description", this.playlist.description);
                json.put("owner", this.playlist.owner);
                json.put("coverArt", this.playlist.coverArt);
                json.put("created", this.playlist.created);
                json.put("folder", this.playlist.folder);
                json.put("shuffleMode", this.playlist.shuffleMode.name());
                json.put("repeatMode", this.playlist.repeatMode.name());
                // currentIndex is saved by value, but the shuffled order is not saved, so a loaded
                // SHUFFLE list makes a new order the first time it is read.
                json.put("currentIndex", this.playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                // The items list is read directly, in item order, not in play order.
                for (AudioItem item : this.playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // timestamp and DONE are set only after the write and the close have succeeded.
                this.timestamp = now;
                this.state = LoaderState.DONE;
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("cannot save playlist " + filename, e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }
    }
}
