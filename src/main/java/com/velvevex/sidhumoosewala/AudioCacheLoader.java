/*
 * Background deserialiser for a saved download cache. onHandleIntent runs on the IntentService
 * worker thread and calls the static read to turn the JSON file into an AudioCacheMap. It then
 * hands the map to AudioCacheService under the file name and reports the outcome as a local
 * broadcast whose action ends in the result. AudioCacheUpdater reuses read for maps that are not
 * registered.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the app's file FILENAME (as AudioCacheSaver writes it) into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. Every broadcast echoes FILENAME and MERGE_AND_DELETE. The
 * file is left in place: for a merge, AudioCacheService deletes it once merged.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map without listeners. Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // Parses the file's whole text as one JSON object keyed by url; an empty or malformed file
        // raises JSONException.
        JSONObject json = new JSONObject(Playlist.PlaylistLoader.read(context.openFileInput(filename)));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown state name; onHandleIntent
            // catches it as a RuntimeException and reports ERROR.
            item.state = CacheItem.Status.valueOf(value.getString("state"));
            item.downloaded = value.getBoolean("downloaded");
            item.setPath(value.getString("path"));
            item.progress = value.getInt("progress");
            map.put(key, item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.velvevex.sidhumoosewala.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when the whole file parsed; a failure part way through
            // registers nothing.
            AudioCacheService.registerMap(filename, read(this, filename));
        }
        catch(FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | JSONException | RuntimeException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velvevex.sidhumoosewala.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velvevex.sidhumoosewala.extra.FILENAME", filename);
        // Defaults to false when the request did not set it.
        broadcast.putExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.velvevex.sidhumoosewala.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
