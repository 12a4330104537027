/*
 * Per-url download state. Getters never return null: getItem substitutes CacheItem.empty() for an
 * unknown key. Setters create entries lazily through itemFor and require a non-null key, since
 * ConcurrentHashMap.get throws NullPointerException for null. setStatus is the only method that
 * notifies statusListener. mergeFrom is the only one that deletes files, and it does so
 * asynchronously through FileDeleteTask.
 */
package com.velvevex.sidhumoosewala;

import android.net.Uri;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache: url (the key) to CacheItem. The setters create a missing entry. Concurrent,
 * because the saver writes it from its worker thread while the service changes it.
 * AudioCacheSaver and AudioCacheLoader write and read it as JSON.
 */
public class AudioCacheMap extends ConcurrentHashMap<String, CacheItem> {
    /** Stands for "no map"; AudioCacheService replaces it on create. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told about every file the map deletes (see mergeFrom). */
    public DeleteListener deleteListener;
    /** Told about every change of an item's status. */
    public CacheCallbacks.CacheStatusListener statusListener;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, "" while ConnectivityChecker knows no context.
     */
    public String getDirectory() {
        File dir = ConnectivityChecker.getCacheDirectory();
        return (dir == null) ? "" : dir.getAbsolutePath();
    }

    /**
     * A new file path in the cache folder for url: the hex hash of the url, then the last segment
     * of its path with anything but letters, digits, '.', '-' and '_' made '_'. For example
     * "http://host/a/My Song.mp3?x=1" gives "&lt;hash&gt;_My_Song.mp3" in the cache folder.
     */
    public String buildPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if(name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash prefix keeps two urls that end in the same file name apart; toHexString prints
        // a negative hash unsigned, so no '-' appears.
        name = Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public boolean hasItem(String key) {
        // containsKey would throw NullPointerException for null, hence the guard.
        return key != null && containsKey(key);
    }

    /**
     * The live item, or CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).state;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * The item's path for a key. A name that is no key (the screens pass CacheItem.fileName) is
     * taken as a file name in the cache folder.
     */
    public String getPath(String key) {
        // A null or empty key returns "" rather than the cache folder itself.
        if(key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = get(key);
        if(item != null) {
            return item.path;
        }
        // Only builds the path; the file may not exist.
        return new File(getDirectory(), key).getAbsolutePath();
    }

    public void setPath(String key, String path) {
        itemFor(key).setPath(path);
    }

    public void setCached(String key, boolean cached) {
        itemFor(key).downloaded = cached;
    }

    /** Stores the playback position (ms) of the track. */
    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /**
     * The status listener hears of real changes only.
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        if(item.state != status) {
            item.state = status;
            // Read into a local once, so a listener cleared by another thread between the check
            // and the call cannot cause a NullPointerException.
            CacheCallbacks.CacheStatusListener listener = this.statusListener;
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes the entries of other, which win over this map's, except that a cached entry is never
     * replaced by an uncached one. When both hold a cached file for a key at different paths, this
     * map's file is deleted and the deleteListener told. The items are moved, not copied: other is
     * dropped after a merge.
     */
    public void mergeFrom(AudioCacheMap other) {
        for(Map.Entry<String, CacheItem> entry : other.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = get(key);
            // The cases are: mine is missing or not downloaded, so theirs replaces it; mine is
            // downloaded and theirs is not, so mine is kept; both are downloaded at the same path,
            // so theirs replaces mine and no file is touched; both are downloaded at different
            // paths, so mine's file is deleted and theirs is stored.
            if(mine != null && mine.downloaded) {
                if(!theirs.downloaded) {
                    continue;
                }
                if(!mine.path.equals(theirs.path)) {
                    // Captured in final locals because the callback runs later, after mine has
                    // already been replaced in the map.
                    final String path = mine.path;
                    // The deletion runs asynchronously; the listener is read only when it
                    // finishes, so whichever listener is set at that time is told.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean deleted) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if(listener != null) {
                                listener.onDelete(key, path, deleted);
                            }
                        }
                    }).execute(new String[]{path});
                }
            }
            put(key, theirs);
        }
    }

    /**
     * putIfAbsent settles a race in which two threads create the same key: the loser adopts the
     * winner's item, so no update lands on a discarded object.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = get(key);
        if(item == null) {
            item = new CacheItem();
            CacheItem earlier = putIfAbsent(key, item);
            if(earlier != null) {
                item = earlier;
            }
        }
        return item;
    }
}
