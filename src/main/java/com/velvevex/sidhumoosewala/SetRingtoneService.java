/*
 * Makes an audio track a system sound on IntentService's worker thread, one intent at a time.
 * onHandleIntent reads the item, folder and type extras and maps the type to a public directory.
 * It then calls save, which registers a MediaStore entry and fills it through copy, from an asset
 * or from an HTTP download. The entry uri that save returns is made the default for the type.
 * Exactly one local broadcast then reports success or error.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (an ASSET item from
 * the playlist's asset folder, or a WEB file fetched over HTTP) is entered in
 * MediaStore.Audio.Media as a sound of that type, copied into the public folder of that type
 * (Ringtones, Notifications, Alarms) under its own file name, and set as the default.
 * Broadcasts RINGTONE_SET when done and ERROR when it cannot (both local, category DEFAULT).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys: the item is a Parcelable AudioItem, the folder a string, and the type a
     * RingtoneManager TYPE_ constant.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.velvevex.sidhumoosewala.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.velvevex.sidhumoosewala.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions; exactly one of them is broadcast for each handled intent.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.velvevex.sidhumoosewala.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.velvevex.sidhumoosewala.SetRingtoneService.ERROR";

    /**
     * Connect and read timeout for downloading a web file.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type extra is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = getDirectory(type);
        boolean done = false;
        // A missing item or an unsupported type skips the work and goes straight to the ERROR
        // broadcast.
        if ((item != null) && (directory != null)) {
            try {
                Uri uri = this.save(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
                // Reached only after save returned, so the default never points at an entry whose
                // copy failed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            } catch (Exception e) {
                // A failed copy, a refused MediaStore entry or a settings write without
                // WRITE_SETTINGS all end in ERROR.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // A receiver's filter must include CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Null for a type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Returns the new MediaStore entry. From Android 10 (Q) the entry names the public folder
     * (RELATIVE_PATH) and the copy is written through the entry; before it the copy is written to
     * Environment.getExternalStoragePublicDirectory and the entry names that file (DATA). A copy
     * that fails takes its entry away again.
     */
    private Uri save(AudioItem item, String folder, String directory, int type) throws IOException {
        // The file name is the uri's last path segment, so "tones/bell.mp3" gives "bell.mp3"; a
        // uri with no segment falls back to "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        name = name != null ? name : "sound";
        // The MIME type comes from the name's extension; an unknown or absent extension gives
        // null, which becomes "audio/mpeg" below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three type flags is true, because getDirectory has already limited
        // type to these three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Stays null on Q and later, which later makes the copy go through the content resolver
        // instead of a FileOutputStream.
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // A directory that is missing and cannot be created throws before any MediaStore entry
            // exists, so nothing needs undoing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // A file of the same name already in the folder is overwritten by the copy.
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }
        try {
            // The output stream is opened inside the try, so a failure to open it also removes the
            // entry; copy closes whichever stream it is given.
            this.copy(item, folder, file != null ? new FileOutputStream(file) : this.getContentResolver().openOutputStream(uri));
        } catch (IOException e) {
            // Removes the half-filled entry so no broken sound stays listed; the exception still
            // reaches onHandleIntent and ends in ERROR.
            this.getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /**
     * An asset is read from folder + "/" + uri (the uri alone when the folder is empty), anything
     * else from its web uri. Closes out.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = this.getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; a status other than 200 aborts before any
                // byte is written, and save then deletes the entry.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            try {
                // Streams in 8 KiB chunks, so the whole file is never held in memory.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            // The outer finally closes out even when opening the input failed, then disconnects
            // any web connection.
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
