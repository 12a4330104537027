/*
 * Fetches one url per queued intent over HttpURLConnection, writes it to a side file and renames
 * that onto the target, reporting each step by a local broadcast. onStartCommand runs on the main
 * thread and records cancellations in cancelTimes before any intent is queued. onHandleIntent runs
 * the download requests one after another on the worker and checks cancelTimes before connecting,
 * after each read and after the loop. Each request ends in CANCELLED, DOWNLOADED or ERROR, and a
 * fetched one is preceded by DOWNLOADING and throttled PROGRESS broadcasts.
 */
package com.velvevex.sidhumoosewala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on the worker thread. The data goes to
 * TO_PATH + ".part" first and is renamed when complete, so a file at TO_PATH is always whole; with
 * OVERWRITE false such a file counts as downloaded without a fetch. Every broadcast carries the
 * extras of its request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.velvevex.sidhumoosewala.FileDownloader.action.CANCEL";
    /**
     * Prefix of the broadcast actions; the status name (DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR) is appended to it.
     */
    private static final String BROADCAST = "com.velvevex.sidhumoosewala.FileDownloader.broadcast.";
    private static final String EXTRA = "com.velvevex.sidhumoosewala.extra.";
    /** At most one PROGRESS per this many milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * url to the TIMESTAMP of its last CANCEL: a request of that url made no later than that is
     * cancelled, whether it is running or still queued. Written on the main thread, read by the
     * worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, because the worker only sees queued intents after the current
        // download.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if(url != null) {
                // Without a TIMESTAMP the cancel time is now, which cancels every request of that
                // url sent before this moment.
                this.cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || intent.getAction() != null) {
            // CANCEL was handled in onStartCommand
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if(url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "no url or path");
            return;
        }
        if(isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        if(target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The connection gets 15 s to connect and 30 s between reads; hitting either limit
            // throws an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, such as 404 or 206, is reported as an error that carries
            // the code and the url.
            if(code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " for " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(type != null && refused != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mime = type.split(";")[0].trim().toLowerCase();
                if(refused.contains(mime)) {
                    broadcastError(intent, "Unacceptable content type " + mime + " for " + url);
                    return;
                }
            }
            broadcast("DOWNLOADING", intent);
            // getContentLength gives -1 when the length is unknown; clamping it to 0 makes
            // TOTAL_BYTES 0 mean unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int n;
                while((n = in.read(buffer)) != -1) {
                    // The check runs after each read, so a cancel takes effect within one 16 KB
                    // chunk or one read timeout, and the chunk just read is not written.
                    if(isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS. After
                    // that at most one is sent per 500 ms: with chunks at 100, 300 and 700 ms,
                    // PROGRESS goes out only at 100 and 700.
                    if(now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = newBroadcast("PROGRESS", intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // The check is repeated after the loop, so a cancel that broke the loop, or one that
            // came during the last reads, drops the partial file instead of renaming it.
            if(isCancelled(intent)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            // An existing target, present here only with OVERWRITE, is removed before the rename.
            // If the rename then fails, the old file is already gone and ERROR is sent.
            target.delete();
            if(!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", intent);
        }
        catch(IOException | RuntimeException ex) {
            part.delete();
            broadcastError(intent, ex.toString());
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = this.cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its url's cancel time is at or after the request's
        // TIMESTAMP. A cancel at 1000 stops requests stamped 1000 or 900 but not one stamped 1001.
        // A request without a TIMESTAMP counts as 0, so any cancel of its url stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so a receiver can match the broadcast to its
        // request by FROM_URI, TO_PATH and TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
