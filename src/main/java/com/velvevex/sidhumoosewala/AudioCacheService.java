/*
 * Runs an Android service that owns the active audio cache map, starts worker services to download
 * files and to load, save and update cache files, and turns their local broadcasts into map
 * updates and its own AudioCache broadcasts. A static registry keyed by cache filename lets those
 * workers and this service hand maps to each other, while currentFilename names the map held in
 * cacheMap. One save and one load are tracked at a time through savingFilename and
 * loadingFilename, and worker results are checked against them, or against currentFilename, before
 * anything is changed. Each download started by download() raises activeDownloads and keeps the
 * service in the foreground; when the count falls back to zero the map is saved if it changed and
 * the notification is removed. onCreate has to run first, because it sets up the broadcaster, the
 * notification channel and the receivers that every other path relies on.
 */
package com.velvevex.sidhumoosewala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the active map in cacheMap under the name currentFilename and uses the static registry to
 * swap, merge and save maps. The four inner receivers are registered on LocalBroadcastManager in
 * onCreate, which delivers on the main thread, so their updates to the counters and filename
 * fields run one at a time there.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    // Shared registry of cache maps by filename, so the saver and loader services can reach them.
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null or empty filename is ignored. The ConcurrentHashMap is created on the first call, and
     * a null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values. This is also how a name is unregistered.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if(cacheMaps == null) {
            return;
        }
        // Passing null here unregisters the filename, so a caller can drop a map without touching
        // the registry directly.
        if(map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    // CACHE MAP FILENAME
    private String currentFilename = "";

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name. activateCache relies on that null to decide between adopting a map
     * and creating a new one.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename == null || filename.length() == 0 ||
        cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    // NOTIFICATION BUILDER AND NOTIFICATION MANAGER
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and kept, so download start and progress updates
     * change one notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only in download() and lowered when a counted download arrives, is cancelled or
     * fails. Every decrement clamps it at zero. Reaching zero triggers saveIfChanged and
     * stopForeground(true), which ends the foreground state that download() began.
     */
    private int activeDownloads;

    // WHEN cacheMap FIRES A LISTENER, NOTIFY OTHERS
    private CacheCallbacks.CacheStatusListener listener;
    /**
     * Attached to whichever map becomes current, in onCreate and activateCache. Each status change
     * stamps lastChangeTime, so hasChanges() turns true and the next saveIfChanged writes the map.
     * The change is then broadcast as STATUS_CHANGE and passed to listener when that field is set.
     */
    private CacheCallbacks.CacheStatusListener statusListener = new CacheCallbacks.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // LOCAL BROADCASTER
    LocalBroadcastManager localBroadcast;

    // INTERNALLY TRACK PENDING DOWNLOADS UNTIL THEY ARRIVE, CANCELLED OR FAIL
    // THEN WE CAN STOP ALL FOREGROUND WHEN NOT NEEDED
    private Set<String> pendingDownloads;

    // FILENAME CURRENTLY IN THE PROCESS OF BEING SAVED (WE ARE SAVING TO THAT FILE) - MAX 1
    private String savingFilename;
    // FILENAME CURRENTLY IN THE PROCESS OF BEING LOADED - MAX 1
    private String loadingFilename;
    // FILENAME WAITING TO BE LOADED ONCE THE CURRENT SAVE IS DONE
    private String queuedFilename = "";

    // RECEIVERS FOR THE SAVER, LOADER AND UPDATER RESULTS
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // RECEIVER FOR FILE DOWNLOADER RESULTS
    private FileDownloaderReceiver downloaderReceiver;

    // WHEN THE MAP DELETES A FILE, BROADCAST THE RESULT
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Receives the outcome of a file deletion the map carries out itself. Success becomes a
        // DELETED broadcast with the key and path; failure becomes an ERROR broadcast that carries
        // the localized unable-to-delete message for that path.
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as an unnamed map whose statusListener is attached in onCreate. activateCache and a
     * completed merge replace it, and onDestroy sets it to null, after which the public accessors
     * return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Set to saveStartTime rather than to the finish time once a save succeeds, so a change made
     * while the file was being written still counts as unsaved.
     */
    private long lastSaveTime;
    // When the running save started: changes after it are not in the file it writes.
    private long saveStartTime;
    /**
     * Stamped on every status change and after each load or merge, and compared with lastSaveTime
     * in hasChanges().
     */
    private long lastChangeTime;

    /**
     * Sends the generic AudioCache ERROR broadcast, with an empty FILE extra and no ERROR_MESSAGE,
     * for save, load and download failures that have no detail to pass on.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The set is created on first use and set back to null whenever a removal empties it, so every
     * reader checks for null first. Adding a URL that is already present leaves the set unchanged.
     */
    private void trackPending(String url) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns false for a null URL or a null set, so it can be called before any download has been
     * tracked.
     */
    boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Skips a null or empty name, a null map, or a name that is already being saved, so two saves
     * to the same file cannot overlap. A different name simply replaces savingFilename, and only
     * the newer save's result is acted on afterwards.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename == null || filename.length() == 0 ||
        cacheMap == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // the saver looks the map up by filename
        registerMap(filename, cacheMap);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        // Recorded before the saver starts so that AudioCacheSaverReceiver can match the result's
        // FILENAME extra. A result for any other name is ignored.
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and above and plain startService
        // below that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores a null or empty name and a name that is already loading. Clearing queuedFilename
     * when it names this file stops the same file from being loaded a second time once a save
     * finishes.
     */
    final void loadCache(String filename) {
        if(filename == null || filename.length() == 0 ||
        filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if(filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Makes filename the current cache. If the registry already holds a map under that name, that
     * map takes over the listeners and becomes cacheMap, with the old current map optionally
     * merged into it. If not, a fresh map is registered and the file is loaded in the background.
     * For example, switching to "b" with no map for "b" registers an empty map, starts the loader
     * and sets currentFilename to "b".
     */
    private void activateCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if(map == null) {
            // no map with that name exists yet, so start a new one and load the file into it
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, cacheMap);
            // The result comes back as a LOADED broadcast. Its handler acts only when the name
            // equals currentFilename, which is set below, and it then calls activateCache again,
            // which this time finds the registered map.
            loadCache(filename);
        }
        else {
            // take over the existing map, optionally merging the current one into it
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check stops a map from being merged into itself. mergeCurrent is false
            // when switchCache has just saved the old map under its own name.
            if(mergeCurrent && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both branches so that later downloads are stamped with this name and load results
        // for it are accepted.
        currentFilename = filename;
    }

    /**
     * Always saves the current cacheMap, whatever name is given. The SAVE_CACHE action depends on
     * this to write the active map to a chosen file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Used when the last counted download ends and in onDestroy, so the map is only written when
     * something changed after the last successful save started.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Both times are wall-clock milliseconds. For example, a change at 1000 and a save started at
     * 1500 mean no changes; a later change at 2000 makes this true again.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. Ongoing and
     * alert-once keep the notification in place and quiet while repeated progress updates arrive.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(this.getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // separate path into filename
    private static String basenameOf(String path) {
        // For example, "/sdcard/cache/song.mp3" gives "song.mp3" and "C:\\dir\\a.mp3" gives
        // "a.mp3". A backslash is looked for only when the path has no forward slash, a name with
        // neither separator is returned unchanged, and null gives "".
        if(path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if(pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if(pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Handles the three possible saver outcomes. Each one acts only when the FILENAME extra equals
     * savingFilename, so a late result from an earlier save is dropped. Each then clears
     * savingFilename and loads queuedFilename if a name is waiting there.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Example: the save starts at 1500, a status change lands at 1700, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1500, so 1700 > 1500 and hasChanges()
                    // still reports the change made during the save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        // The waiting load starts only after the save has ended, so the loader
                        // reads a file that is no longer being written.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so hasChanges() keeps reporting the
            // unsaved work.
            if("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            // A failed save also leaves lastSaveTime unchanged and reports only the generic error,
            // without the filename.
            if("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from two kinds of load. A plain load (loadCache) replaces the current map. A
     * load flagged MERGE_AND_DELETE (mergeCache) folds another cache file into the current map and
     * then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            // just public
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path. The map loaded under the other name absorbs the entries of the
                    // current map, becomes cacheMap, and is registered under currentFilename. The
                    // source file is then deleted and flagged as not found. The LOADED broadcast
                    // is sent only when this actually happened.
                    if (intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // mergeCache: merge the loaded cache and delete the file
                        if (!filename.equals(currentFilename)) {
                            // get the map that was just loaded
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            // When nothing is registered under the loaded name, nothing is merged
                            // and no broadcast is sent.
                            if (map != null) {
                                map.deleteListener = mapListener;
                                map.statusListener = statusListener;
                                // Entries of the current map are copied into the loaded map. The
                                // loaded map, not the old one, becomes current.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                // switch cacheMap to the merged map
                                cacheMap = map;
                                // Registering under the current name lets the next save of
                                // currentFilename write the merged result.
                                AudioCacheService.registerMap(currentFilename, cacheMap);

                                // delete the merged file
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so the merge only deletes files there.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The callback ignores the result, so a failed deletion is not
                                    // reported. The not-found flag below still stops later merges
                                    // of this file.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                            // nothing to do once deleted
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }

                                // ensure we don't try to load this again
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // The merged map now lives under currentFilename, so its entry
                                // under the source name is removed.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }

                        }
                        if (merged) {
                            // Stamping the change makes the merged entries count as unsaved, so
                            // the next saveIfChanged writes them to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // loadCache: change the current map to the map in this file
                    if (filename.equals(currentFilename)) {
                        // Acts only when the load is for the file that is still current. A load
                        // for a file the service has since switched away from is ignored here. The
                        // map registered under this name becomes current, and the previous current
                        // map is merged into it.
                        activateCache(filename, true);
                        // if queued filename is the same one we just loaded, clear it
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Counts the newly loaded content as a change, so the next saveIfChanged
                        // writes it back together with anything merged in.
                        lastChangeTime = System.currentTimeMillis();
                        // notify others that the file has been loaded
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                // Matched against loadingFilename, so a cancel of a load that is no longer tracked
                // changes nothing.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                // A missing merge source is remembered through markNotFound, so mergeCache skips
                // that name from then on. A missing file in a plain load is reported as the
                // generic error instead.
                if (intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE", false)) {
                    // this load was for a merge: mark the file not found so we don't try to merge it again
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // this load was from a normal load operation: send an error
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
                return;
            }

            // Failures in merge loads produce no broadcast. A failure in the tracked plain load
            // sends the generic error and frees loadingFilename.
            if ("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
                // errors while merging are ignored
                if (!intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts to record a
     * download in a cache file that is not current. KEY holds the URL. The counter and pending set
     * are updated only for URLs this service is still tracking.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            // just public
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.KEY");
                if(url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.PATH");
                    // When the result asks for autoplay, the PendingIntent is fired before the
                    // counters are updated.
                    boolean autoplay = intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A PendingIntent that was cancelled throws CanceledException,
                                // which is ignored, so the download result is still processed.
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only a pending URL lowers activeDownloads, so a result for an untracked
                    // download cannot end the foreground state that other downloads still need.
                    // Either way, DOWNLOADED is broadcast.
                    if(isPending(url)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        // Clamped at zero. When the last tracked download ends, the map is saved
                        // if changed, and stopForeground(true) removes the progress notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(url, path);
                    }
                }
                return;
            }
            if("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.KEY");
                // Cancelled and failed updater results follow the same bookkeeping as SAVED, but
                // they broadcast nothing.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map updates, notification progress and AudioCache
     * broadcasts. A download counts as current when its AUDIO_CACHE_FILENAME equals
     * currentFilename, which download() stamps on each request. For example, a download started
     * under "a" that finishes after a switch to "b" is not current, and it is handled here only if
     * b's map already has that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            // just public
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.AUDIO_CACHE_FILENAME");
            // whether the download belongs to the current cache map
            boolean current = (filename != null && filename.equals(currentFilename));

            if("com.velvevex.sidhumoosewala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // just tell listeners it's downloading
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    // Non-current downloads are still applied when the active map already has an
                    // entry for the URL.
                    if(current || cacheMap.hasItem(url)) {
                        String dest = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        // Tracking here also covers downloads this service did not start.
                        // isPending then lets their later result lower activeDownloads.
                        trackPending(url);
                        broadcastDownloading(url, dest);
                    }
                }
            }

            if("com.velvevex.sidhumoosewala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(current || cacheMap.hasItem(url)) {
                        String dest = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.TO_PATH");
                        // The cached flag is set before the status, so a status listener reacting
                        // to DOWNLOADED already sees the item as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // if we tracked this download, we added to the counter, so be sure to remove it
                        boolean decrement = current;
                        if(!decrement) {
                            // A download counted by download() always carried the then-current
                            // filename. A pending URL is used as a second test in case the current
                            // file changed since then.
                            decrement = isPending(url);
                        }
                        // The URL leaves the pending set whether or not the counter is lowered, so
                        // a later download of it is not treated as already running.
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, dest);
                        if(decrement) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is handed to the updater to record it there
                    if(!current) {
                        // Read again because the earlier dest belongs to the inner block. Every
                        // value must be non-empty before the updater is started.
                        String dest = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 && url != null && url.length() > 0 && dest != null && dest.length() > 0) {
                            // An explicit intent with the SET_DOWNLOADED action, sent to
                            // AudioCacheUpdater so it can record the downloaded file in the cache
                            // file named by filename.
                            Intent i = new Intent("com.velvevex.sidhumoosewala.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // copy all the incoming extras to the outgoing Intent
                                i.putExtras(intent.getExtras());
                            }
                            // Set after copying the incoming extras, so these three values
                            // override anything with the same key, while AUTOPLAY and
                            // AUTOPLAY_INTENT still travel along with the request.
                            i.putExtra("com.velvevex.sidhumoosewala.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.velvevex.sidhumoosewala.extra.KEY", url);
                            i.putExtra("com.velvevex.sidhumoosewala.extra.PATH", dest);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }

            if("com.velvevex.sidhumoosewala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(current || cacheMap.hasItem(url)) {
                        // Missing extras default to 0. Both counts are narrowed to int for
                        // setProgress, so 1048576 of 4194304 bytes shows a bar a quarter full.
                        long bytes = intent.getLongExtra("com.velvevex.sidhumoosewala.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velvevex.sidhumoosewala.extra.TOTAL_BYTES", 0);
                        String dest = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.TO_PATH");
                        String text = "";
                        if(dest != null) {
                            text = basenameOf(dest);
                        }
                        // update the notification
                        Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)totalBytes, (int)bytes, false)
                            .build();
                        // Uses the same id as startForeground in download(), so each update
                        // replaces the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if("com.velvevex.sidhumoosewala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    // Unlike DOWNLOADED, the URL is removed from the pending set only when the
                    // counter is lowered.
                    if(current || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        // did we track this download (did we add one to the counter for it)?
                        boolean decrement = current;
                        if(!decrement) {
                            decrement = isPending(url);
                        }
                        if(decrement) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if("com.velvevex.sidhumoosewala.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    if(current || cacheMap.hasItem(url)) {

                        // it's an error
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        // A specific message is put in the FILE extra of the ERROR broadcast.
                        // Without one, sendError is used.
                        String message = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            // broadcast the error message
                            Intent i = new Intent();
                            i.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.velvevex.sidhumoosewala.extra.FILE", message);
                            localBroadcast.sendBroadcast(i);
                        }
                        else {
                            // broadcast generic error
                            sendError();
                        }

                        // did we track this download (did we add one to the counter for it)?
                        boolean decrement = current;
                        if(!decrement) {
                            decrement = isPending(url);
                        }
                        if(decrement) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All of these helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process, with a filter that includes that category, get the
     * results.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the FROM_URI and TO_PATH keys, the same as the downloader broadcasts, so listeners read
     * the URL and local path in the same way.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", url);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", from);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    // BROADCAST RESULT: STATUS CHANGE
    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The enum constant's name is sent as a string, so a listener can turn it back with
        // Status.valueOf.
        intent.putExtra("com.velvevex.sidhumoosewala.extra.STATUS", status.name());
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", key);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Unlike sendError, this carries both ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastError(String key, String err) {
        Intent intent = new Intent();
        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.ERROR_MESSAGE", err);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Prefix for the not-found flags in the private "AudioCacheService" preferences. For example,
     * the file "old.cache" is flagged under "notfound_old.cache".
     */
    final static private String LEAP_NOT_FOUND_PREFS_KEY = "notfound_";

    // when you don't find a file, mark it so you don't look for it again
    static private void markNotFound(Context ctx, String filename) {
        if(filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences preferences = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                String key = LEAP_NOT_FOUND_PREFS_KEY + filename;
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    // SHORTCUT:
    // load the given file, merge it into the current map and delete it,
    // unless it was already marked as not found
    public void mergeCache(String filename) {
        // An empty name returns at once. A name flagged by markNotFound, or the current file, is
        // skipped. Otherwise the loader is started with MERGE_AND_DELETE, and the work finishes in
        // AudioCacheLoaderReceiver. loadingFilename is not set, so a merge load never blocks or
        // answers a plain load.
        if(filename.length() <= 0) {
            return;
        }
        boolean found = true;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(preferences != null) {
            String key = LEAP_NOT_FOUND_PREFS_KEY + filename;
            found = !preferences.getBoolean(key, false);
        }
        // Merging the current file would delete the file that backs the active map.
        if(!found || filename.equals(currentFilename)) {
            // don't merge current filename, you'll delete it
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        intent.putExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // SHORTCUT:
    // switch to another cache file, saving the current one first
    public void switchCache(String filename) {
        // Example: switching from "a" to "b" registers the map under "a", saves it to "a", then
        // makes "b" current without merging. When the current map has no name, it is merged into
        // "b" instead, since there is no file to save it to. With no map at all, "b" is simply
        // activated.
        if(filename.length() <= 0) {
            return;
        }
        if(cacheMap != null) {
            if(filename.equals(currentFilename)) {
                // already loaded
                return;
            }
            if(currentFilename == null || currentFilename.length() <= 0) {
                // no save to do
                activateCache(filename, true);
                return;
            }
            // The map has to be registered under its own name before saving, because the saver
            // finds it through the registry.
            AudioCacheService.registerMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        activateCache(filename, false);
    }
    /**
     * These accessors delegate to the active map and fall back to defaults, such as "", false or
     * CacheItem.empty(), while cacheMap is null after onDestroy.
     */
    public void setProgress(String url, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }
    public void setStatus(String url, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }
    public void setReady(String key, boolean ready) {
        if(cacheMap != null) {
            cacheMap.setCached(key, ready);
        }
    }
    public String getCachePath(String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }
    public boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    public boolean hasItem(String key) {
        if(cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }
    public CacheItem getCacheItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    /**
     * Returns false when there is no map, the key is empty, the device is offline or the item is
     * not cached. Returns true without doing anything when the item has no path. Otherwise true
     * means the deletion was accepted: the flags are reset at once if the file is already gone, or
     * else only after the background delete succeeds.
     */
    public boolean deleteItem(final String key) {
        if(cacheMap == null || key == null || key.length() <= 0 ||
        !ConnectivityChecker.isConnected() ||
        !cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        if(path == null || path.length() <= 0) {
            return true;
        }
        File f = new File(path);
        final boolean exists = f.exists();
        // No DELETED broadcast is sent on this branch, only the status change, which is broadcast
        // through statusListener.
        if(!exists) {
            // file already gone, just clear the cached flag
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
        }
        else {
            // file exists, start the process of deleting it and handling the results
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean result) {
                    if(result) {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    } else {
                        // broadcast "unable to delete" message
                        broadcastError(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(new String[]{path});
        }
        return true;
    }

    // SERVICE METHOD
    // starts a download into the cache and reports the result via broadcasts;
    // returns true if already pending, already cached or queued, false otherwise
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a URL that is already downloading is never started
        // twice, even with overwrite set.
        if(isPending(url)) {
            // already downloading
            return true;
        }
        if(cacheMap != null && url != null && url.length() > 0) {
            if(!overwrite) {
                // The cached flag alone is not trusted. If the file is missing, the method falls
                // through and downloads it again.
                if(cacheMap.isCached(url)) {
                    String dest = cacheMap.getPath(url);
                    // check actually if file is present
                    File f = new File(dest);
                    if(f.exists()) {
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        // already in cache, so just broadcast that fact
                        Intent intent = new Intent();
                        intent.setAction("com.velvevex.sidhumoosewala.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", url);
                        intent.putExtra("com.velvevex.sidhumoosewala.extra.TO_PATH", dest);
                        localBroadcast.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // When offline, the method returns false and leaves the item's status as it was.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // The cache directory is created before the destination path is built, and the
                // path is stored in the map first, so getCachePath returns it while the download
                // is still running.
                new File(cacheMap.getDirectory()).mkdirs();
                String dest = cacheMap.buildPath(url);
                cacheMap.setPath(url, dest);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", url);
                intent.putExtra("com.velvevex.sidhumoosewala.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.velvevex.sidhumoosewala.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", autoplay);
                // This name is what FileDownloaderReceiver compares with currentFilename to decide
                // whether the result belongs to the active map.
                intent.putExtra("com.velvevex.sidhumoosewala.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.velvevex.sidhumoosewala.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.velvevex.sidhumoosewala.extra.OVERWRITE", overwrite);
                // HTML responses are listed as unacceptable for an audio download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.velvevex.sidhumoosewala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().
                setContentText("").
                build();
                // counted here, released when the download arrives, is cancelled or fails
                activeDownloads++;
                // startForeground uses the same id that the progress updates later replace.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // track this as pending so we don't do it twice
                trackPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download that keeps a cached copy and has no autoplay. The return value follows
     * download().
     */
    public boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    // SERVICE METHOD
    // CANCEL A QUEUED OR RUNNING DOWNLOAD
    public void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items are sent to the downloader. The counter and pending set
        // are adjusted later, when its CANCELLED broadcast arrives.
        if(cacheMap != null && url != null && url.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.velvevex.sidhumoosewala.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvevex.sidhumoosewala.extra.FROM_URI", url);
                intent.putExtra("com.velvevex.sidhumoosewala.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvevex.sidhumoosewala.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    // START SERVICE METHODS
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" matches the one used
        // by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // hide the notification on the lock screen
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Guarantees a map to attach statusListener to, even if cacheMap is null or the shared
        // EMPTY map.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // if none, create a new one so we at least have a map around
            cacheMap = new AudioCacheMap(mapListener);
        }
        // cacheMap will exist here
        cacheMap.statusListener = statusListener;

        // register receiver for file downloader callbacks
        if(downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.velvevex.sidhumoosewala.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velvevex.sidhumoosewala.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velvevex.sidhumoosewala.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.velvevex.sidhumoosewala.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velvevex.sidhumoosewala.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                // Each receiver is registered only once, guarded by its null check, and onDestroy
                // unregisters each one and sets it back to null.
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // register receiver for cache saver callbacks
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Any save or load state from earlier is cleared when the result receivers start
                // listening.
                savingFilename = "";
            }
        }
        // register receiver for cache loader callbacks
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // register receiver for cache updater callbacks
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the final saveIfChanged starts the saver but this
        // instance never handles its result.
        if(downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map is detached from this service's listeners before being dropped, because it can
        // stay in the static registry after the service is gone.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later binds call onRebind instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START only brings the service up, and the switch ends in START_NOT_STICKY, so the system
        // does not recreate the service after a kill unless a start is still pending.
        if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.START")) {
            // nothing to do, the service is just started

        }
        else if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.SAVE_CACHE")) {
            String saveFilename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
            // A missing name falls back to the current file. With ONLY_IF_CHANGED set and no
            // change since the last save started, nothing is written.
            if((saveFilename == null || saveFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                saveFilename = currentFilename;
            }
            if(!intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(saveFilename);
            }
        }
        else if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.LOAD_CACHE")) {
            String loadFilename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
            // A missing name falls back to the current file. loadCache ignores it if that file is
            // already loading.
            if((loadFilename == null || loadFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                loadFilename = currentFilename;
            }
            loadCache(loadFilename);
        }
        else if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY", false);
            // Handled the same way as a direct call to download(). The boolean result is not used
            // here.
            download(url, overwrite, autoplay, intent.getParcelableExtra("com.velvevex.sidhumoosewala.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.velvevex.sidhumoosewala.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FROM_URI");
            // Handled the same way as a direct call to deleteItem(). The boolean result is not
            // used here.
            deleteItem(url);
        }

        return START_NOT_STICKY;
    }
}
