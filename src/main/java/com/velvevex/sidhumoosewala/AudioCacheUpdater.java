/*
 * Foreground IntentService that records one downloaded file in a named cache and saves the result,
 * reusing AudioCacheLoader.read and AudioCacheSaver.write. It takes the map from AudioCacheService
 * first, so a registered map is also changed in memory. Otherwise it reads the file, and a missing
 * file starts an empty map.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download in a cache file other than the current one: KEY becomes
 * cached at PATH in the map of AUDIO_CACHE_FILENAME (the map registered under that name, else the
 * file's contents, else a new map), and the map is written back to the file. SAVED carries the
 * extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...); ERROR carries KEY. Started as
 * a foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.velvevex.sidhumoosewala.extra.";
    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and sends no broadcast.
        if(intent == null || !"com.velvevex.sidhumoosewala.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null) {
                // Only FileNotFoundException is caught here, so a first download creates the file;
                // any other read failure falls through to ERROR.
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch(FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path and cached flag are set before the status, so a status listener on a registered
            // map sees a complete item; that listener is called on this worker thread.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch(IOException | JSONException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velvevex.sidhumoosewala.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get back whatever the
        // requester put in.
        if("SAVED".equals(result)) {
            broadcast.putExtras(intent);
        }
        // Set after the copy, so ERROR broadcasts also carry the key.
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
