/*
 * Runs the same checks against three IntentService playlist managers. Each one answers actions
 * under its own prefix and keeps its playlist in a static field, set and read here through method
 * references. managers builds a Manager per class, registers a receiver for its five broadcasts,
 * creates the service and clears the playlist. send starts one command, idles every non-main
 * looper so the worker thread handles it, then idles the main looper so broadcasts arrive, and
 * returns the newest one. assertBroadcast also checks the STATUS stored in the manager's shared
 * preferences, so broadcast and stored status must agree after each step.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The three playlist managers, driven through their intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by the managers' action and broadcast names.
     */
    private static final String P = "com.velvevex.sidhumoosewala.";
    /**
     * Extra key prefix shared by all three managers.
     */
    private static final String X = P + "PlaylistManager.extra.";

    /** One manager: its class, action prefix and static playlist setter and getter. */
    private static class Manager {
        final Class<? extends IntentService> cls;
        final String prefix;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        /**
         * Broadcasts for this manager only; send clears it before each command.
         */
        final List<Intent> received = new ArrayList<Intent>();
        ServiceController<? extends IntentService> controller;
        /**
         * Incremented before each command, so every start gets a new id.
         */
        int startId;

        Manager(Class<? extends IntentService> cls, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.cls = cls;
            // Class name with underscores turned into dots, e.g. Audio358864_PlaylistManager gives
            // the prefix P + "Audio358864.PlaylistManager.".
            this.prefix = P + cls.getSimpleName().replace('_', '.') + ".";
            this.set = set;
            this.get = get;
        }
    }

    private static List<Manager> managers() {
        List<Manager> list = new ArrayList<Manager>();
        list.add(new Manager(Audio358864_PlaylistManager.class, Audio358864_PlaylistManager::setCurrentPlaylist, Audio358864_PlaylistManager::getCurrentPlaylist));
        list.add(new Manager(Audio358954_PlaylistManager.class, Audio358954_PlaylistManager::setLoadedPlaylist, Audio358954_PlaylistManager::getLoadedPlaylist));
        list.add(new Manager(Audio359010_PlaylistManager.class, Audio359010_PlaylistManager::setLoadedPlaylist, Audio359010_PlaylistManager::getLoadedPlaylist));
        for (final Manager m : list) {
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    m.received.add(intent);
                }
            }, filter);
            m.controller = Robolectric.buildService(m.cls).create();
            // Each manager starts with no playlist set, so LOAD and EXPAND behave as on a first
            // run.
            m.set.accept(null);
        }
        return list;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the action on the worker thread, delivers the broadcasts and returns the last one. */
    private static Intent send(Manager m, String action, Intent extras) {
        Intent intent = new Intent(m.prefix + "action." + action, null, context(), m.cls);
        // A null extras argument becomes an empty intent, so putExtras adds nothing.
        intent.putExtras(extras != null ? extras : new Intent());
        m.received.clear();
        // IntentService queues the intent for its worker looper rather than handling it here.
        m.controller.withIntent(intent).startCommand(0, ++m.startId);
        // Idles every looper but the main one, the worker among them, so handling has finished
        // before the main looper delivers the broadcasts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the command sent no broadcast.
        return m.received.isEmpty() ? null : m.received.get(m.received.size() - 1);
    }

    private static void assertBroadcast(Manager m, Intent intent, String broadcast, PlaylistStatus status) {
        assertNotNull(m.prefix + broadcast, intent);
        assertEquals(m.prefix + "broadcast." + broadcast, intent.getAction());
        // The STATUS extra is checked only when present, but the stored STATUS is always checked.
        if (intent.hasExtra(X + "STATUS")) {
            assertEquals(status.name(), intent.getStringExtra(X + "STATUS"));
        }
        // The preferences file name is the prefix without its trailing dot.
        String prefs = m.prefix.substring(0, m.prefix.length() - 1);
        assertEquals(status.name(), context().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private static Intent file(String filename, long maxAge) {
        Intent extras = new Intent().putExtra(X + "FILENAME", filename);
        // A negative maxAge leaves MAX_AGE_MILLISECS out of the extras.
        return maxAge < 0 ? extras : extras.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * LOAD finds no file, EXPAND fills the placeholder, hands it to the player and saves it, SAVE
     * writes it again with a new title and modes, and LOAD reads the same list back.
     */
    @Test
    public void loadExpandSaveRoundTrip() {
        for (Manager m : managers()) {
            String filename = m.cls.getSimpleName() + ".json";
            // LOAD of a file not yet written reports NOT_FOUND.
            assertBroadcast(m, send(m, "LOAD", file(filename, -1)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            // A list built without expansion; EXPAND fills this placeholder in.
            Playlist placeholder = new Playlist.PlaylistExpander("Audio359010/playlist_826981_702461_359010", "t").build();
            m.set.accept(placeholder);
            // The player holds the placeholder and, after EXPAND, must hold the expanded list
            // itself.
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            player.setPlaylist(placeholder);
            // Resource arrays for files, titles, descriptions and types, plus a request to save
            // once expanded.
            Intent expand = file(filename, -1).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(X + "FILES_RES_ID", R.array.Audio359010_track_files)
                    .putExtra(X + "TITLES_RES_ID", R.array.Audio359010_track_titles)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio359010_track_descriptions)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio359010_track_types);
            send(m, "EXPAND", expand);
            // EXPAND sends two broadcasts, expanded and then saved, but send returns only the
            // last, so both are read from received.
            assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.received.get(0).getAction());
            assertBroadcast(m, m.received.get(1), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            assertTrue(context().getFileStreamPath(filename).exists());
            Playlist expanded = m.get.get();
            assertEquals(4, expanded.size());
            assertSame(expanded, player.getPlaylist());
            // The fourth item is typed as a stream.
            assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);

            // The title and both modes are changed before SAVE so the next LOAD can show that they
            // were written.
            expanded.title = "Radio";
            expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertBroadcast(m, send(m, "SAVE", file(filename, -1)), "PLAYLIST_SAVED", PlaylistStatus.SAVED);

            // With the static playlist cleared, LOAD must rebuild the list from the file; no max
            // age was given, so it is FRESH.
            m.set.accept(null);
            Intent loaded = send(m, "LOAD", file(filename, -1));
            assertBroadcast(m, loaded, "PLAYLIST_LOADED", PlaylistStatus.FRESH);
            assertEquals(expanded.id, loaded.getStringExtra(X + "PLAYLIST_ID"));
            Playlist copy = m.get.get();
            // The loaded copy must be both the same list and matching in content.
            assertTrue(copy.isSame(expanded) && copy.matches(expanded));
            assertEquals("Radio", copy.title);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
            assertEquals("A live stream", copy.getItem(3).description);
        }
    }

    /** Max age, the error broadcasts (no file name, nothing to expand) and CANCEL. */
    @Test
    public void rules() throws Exception {
        for (Manager m : managers()) {
            m.set.accept(new Playlist.PlaylistExpander("p", "t").build());
            assertBroadcast(m, send(m, "SAVE", file("p.json", -1)), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
            // After 5 ms the file is older than a max age of 1 ms, so LOAD reports STALE, while a
            // max age of 0 still loads it as FRESH.
            Thread.sleep(5);
            assertBroadcast(m, send(m, "LOAD", file("p.json", 1)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            assertBroadcast(m, send(m, "LOAD", file("p.json", 0)), "PLAYLIST_LOADED", PlaylistStatus.FRESH);

            // Without FILENAME, LOAD and SAVE fail, and EXPAND with no playlist set fails too,
            // each with its own status.
            assertBroadcast(m, send(m, "LOAD", null), "ERROR", PlaylistStatus.ERROR_LOADING);
            assertBroadcast(m, send(m, "SAVE", null), "ERROR", PlaylistStatus.ERROR_SAVING);
            m.set.accept(null);
            assertBroadcast(m, send(m, "EXPAND", null), "ERROR", PlaylistStatus.ERROR_EXPANDING);

            // After CANCEL, the next LOAD reports CANCELLED_LOADING even though the file exists.
            send(m, "CANCEL", null);
            assertBroadcast(m, send(m, "LOAD", file("p.json", 0)), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        }
    }
}
