/*
 * Background writer for a registered cache map. Each start first enters the foreground with a
 * notification that AudioCacheUpdater also uses. The IntentService queue then runs onHandleIntent
 * on its worker thread, which looks up the map by file name, serialises it with write and
 * broadcasts the result. write is static, so other services can save a map without starting this
 * one.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, then broadcasts SAVED; CANCELLED when no map is registered under the name any more,
 * ERROR when the write fails. Started as a foreground service, so each start shows a small
 * notification until the service stops.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.velvevex.sidhumoosewala.extra.FILENAME";
    /**
     * A fixed id, so repeated starts update one notification instead of stacking new ones;
     * AudioCacheUpdater uses a different id, so both can show at once.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service working in the foreground, on AudioCacheService's
     * channel "audio_cache".
     */
    static Notification foregroundNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with the same id from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setOnlyAlertOnce(true)
            .build();
    }

    /**
     * The file is one JSON object: url to {"state", "downloaded", "path", "progress"}.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a ConcurrentHashMap is weakly consistent: entries changed during the write may
        // or may not appear, but no ConcurrentModificationException is thrown.
        for(Map.Entry<String, CacheItem> entry : map.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("state", item.state.name());
            value.put("downloaded", item.downloaded);
            value.put("path", item.path);
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent for
        // onHandleIntent.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // Null means nothing is registered under the name any more; then nothing is written and
        // any existing file keeps its old content.
        if(map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
            }
            catch(IOException | JSONException ex) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.velvevex.sidhumoosewala.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
