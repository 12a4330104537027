/*
 * Drives AudioCacheService through start intents against a local HTTP server, then checks the
 * cache state and the local broadcasts it sends. setUp starts a server with two paths and
 * registers a receiver that records every cache broadcast into received. It also takes the service
 * instance from a ServiceHost. Each step goes through send, which starts the service and calls
 * host.run so the intent is handled before the assertions. last then picks the newest broadcast of
 * a given name. tearDown stops the server started in setUp.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache service driven by its intents, its helper services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name used below.
     */
    private static final String P = "com.velvevex.sidhumoosewala.";
    /**
     * Extra key prefix, so E + "FROM_URI" is the full key of the source URL extra.
     */
    private static final String E = P + "extra.";
    /**
     * Body served by /song.mp3; the download test compares the cached file byte for byte against
     * it.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; it is never cleared within a test, so last can
     * still see earlier broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build base; a backlog of 0
        // selects the system default.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        // Same .mp3 ending as the song but an HTML content type, so a refusal has to come from the
        // response header, not the URL.
        this.server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only these six cache broadcasts are recorded; last can find nothing else.
        for (String b : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioCacheServiceTest.this.received.add(intent);
            }
        }, filter);
        // cache is the instance the started intents reach, so its getters and fields can be
        // asserted directly.
        this.host = new ServiceHost();
        this.cache = this.host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /**
     * Replies 200 with the given content type and a Content-Length of exactly body.length, then
     * closes the body stream to complete the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Builds an explicit intent with one string extra, starts the service and runs the host, so
     * the intent has been handled on return; work the service moves to other threads is not waited
     * for.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, this.app, AudioCacheService.class);
        intent.putExtra(E + extra, value);
        this.app.startService(intent);
        this.host.run();
    }

    /** The last broadcast of that name, or null. */
    private Intent last(String name) {
        // Scans from the end so the newest broadcast of that name wins, e.g. the SAVED of the
        // latest save when several were sent.
        for (int i = this.received.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + name).equals(this.received.get(i).getAction())) {
                return this.received.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadsIntoTheCacheAndDeletes() throws Exception {
        String url = this.base + "/song.mp3";
        // the screens switch to the shared cache file when they connect
        this.cache.switchCache("audio_cache.dat");
        // Lets the work started by switchCache finish before the first download intent arrives.
        this.host.run();
        send("DOWNLOAD", "FROM_URI", url);

        // DOWNLOADED echoes the source URL and names the local file, which must hold exactly SONG.
        Intent downloaded = last("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(url, downloaded.getStringExtra(E + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(E + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(this.cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getCacheItem(url).state);
        // the finished download saved the map through AudioCacheSaver
        assertTrue(new File(this.app.getFilesDir(), "audio_cache.dat").exists());
        assertNotNull(last("SAVED"));

        // A second download of the same URL is answered with ALREADY_IN_CACHE, pointing at the
        // same file.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        // nothing is downloading, so the download notification is not up
        assertTrue(shadowOf(this.cache).isForegroundStopped());

        send("DELETE", "FROM_URI", url);
        // FileDeleteTask works on a background thread
        for (int i = 0; i < 200 && last("DELETED") == null; i++) {
            // At most 200 rounds of 10 ms, about two seconds, each followed by idle so results
            // posted back from the task are delivered.
            Thread.sleep(10);
            ServiceHost.idle();
        }
        assertEquals(file.getPath(), last("DELETED").getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(url));
    }

    @Test
    public void refusesAnHtmlAnswer() {
        String url = this.base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // The ERROR broadcast's FILE extra mentions the received content type; the item is then in
        // ERROR state, not cached, and nothing is left at its cache path.
        assertTrue(last("ERROR").getStringExtra(E + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, this.cache.getCacheItem(url).state);
        assertFalse(this.cache.isCached(url));
        assertFalse(new File(this.cache.getCachePath(url)).exists());
    }

    @Test
    public void loadsASavedMapBack() {
        String url = this.base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // SAVE_CACHE writes the current map under copy.dat, and SAVED echoes that file name.
        send("SAVE_CACHE", "FILENAME", "copy.dat");
        assertEquals("copy.dat", last("SAVED").getStringExtra(E + "FILENAME"));

        send("LOAD_CACHE", "FILENAME", "copy.dat");
        // getCacheMap returns a different map object read from copy.dat, yet it must resolve the
        // URL to the same path as the live cache.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        assertNotSame(this.cache.cacheMap, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(this.cache.getCachePath(url), loaded.getPath(url));
    }
}
