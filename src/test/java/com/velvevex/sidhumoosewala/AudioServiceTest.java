/*
 * Exercises AudioService directly through onStartCommand, using Robolectric's fake MediaPlayer,
 * and checks player state, now-playing text and the local broadcasts. setUp makes every source
 * report TRACK_MS of length, creates the service and registers receiver. The receiver flattens
 * each broadcast into a string such as "STATE_CHANGED Playing", so whole sequences compare as one
 * list. playlist hands the service a four-item list of bundled assets, and send delivers one
 * action and idles the main looper so prepare and state callbacks have run. finishTrack advances
 * the clock past a track's end, so completion handling picks the next item by repeat and shuffle
 * mode.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService's intents, broadcasts and what it does when a track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extra key prefix shared by the service's extras.
     */
    private static final String E = "com.velvevex.sidhumoosewala.extra.";
    /**
     * Length in milliseconds that the fake player reports for every track; finishTrack idles 10 ms
     * beyond it so completion fires.
     */
    private static final int TRACK_MS = 1000;

    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Flattened broadcasts in arrival order; never cleared, so an assertion sees everything since
     * setUp.
     */
    private final List<String> events = new ArrayList<String>();
    // Records each broadcast as its name and extras, e.g. "STATE_CHANGED Playing".
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, e.g. the action ending in
            // broadcast.STATE_CHANGED becomes STATE_CHANGED.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // String extras are appended in this fixed order, each after a space; an empty value
            // still adds the space, giving "NOW_PLAYING_TEXT_CHANGED ".
            String[] extras = {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
            for (String extra : extras) {
                if (intent.hasExtra(E + extra)) {
                    name += " " + intent.getStringExtra(E + extra);
                }
            }
            // The seek position is an int extra, so it is read separately, e.g. "POSITION_CHANGED
            // 300".
            if (intent.hasExtra(E + "SEEK_POSITION")) {
                name += " " + intent.getIntExtra(E + "SEEK_POSITION", -1);
            }
            AudioServiceTest.this.events.add(name);
        }
    };

    @Before
    public void setUp() {
        // Duration TRACK_MS and no preparation delay for every data source, set before the service
        // creates any player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        this.controller = Robolectric.buildService(AudioService.class).create();
        this.service = this.controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.velvevex.sidhumoosewala.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this.receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver from the service context and then destroys the service created
        // in setUp.
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this.receiver);
        this.controller.destroy();
    }

    /** The bundled asset tracks of Audio358864, titled A, B, C, D. */
    private Playlist playlist(Playlist.RepeatMode repeat) {
        // The files repeat: A and C both play track_1.wav, and B and D both play track_2.wav, so
        // only the titles tell them apart; descriptions stay null.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio358864/playlist_826981_702461_358864", "test");
        expander.repeatMode = repeat;
        Playlist playlist = expander.expand(new String[] {"track_1.wav", "track_2.wav", "track_1.wav", "track_2.wav"},
                new String[] {"A", "B", "C", "D"}, new String[4], new String[] {"asset", "asset", "asset", "asset"}).build();
        this.service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * A negative index leaves TRACK_INDEX out of the intent; onStartCommand is called directly,
     * always with start id 1, and the main looper is idled afterwards.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) {
            intent.putExtra(E + "TRACK_INDEX", index);
        }
        this.service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing track run to its end (and the next one get prepared). */
    private void finishTrack() {
        // Idles 10 ms past TRACK_MS so the completion callback runs and the next track is
        // prepared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 10));
    }

    /**
     * State and text joined by a space; after a stop the text is empty, giving "Stopped ".
     */
    private String playing() {
        return this.service.getPlayerState() + " " + this.service.getNowPlayingText();
    }

    @Test
    public void playPauseResumeSeekStopAndBroadcasts() {
        this.playlist(Playlist.RepeatMode.OFF);
        // The binder keeps a reference back to the very service that returned it.
        assertSame(this.service, ((LocalBinder) this.service.onBind(new Intent())).serviceRef.get());
        this.send(this.service.getPlayAction(), 1);
        assertEquals("Playing B", this.playing());
        assertEquals(TRACK_MS, this.service.getDuration());
        this.send(this.service.getPauseAction(), -1);
        this.send(this.service.getPlayAction(), 1);
        this.service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        this.send(this.service.getStopAction(), -1);
        // Playing a new index emits TRACK_CHANGED, Preparing, the title and Playing. Resuming the
        // paused index emits only Playing, seekTo emits POSITION_CHANGED, and stop ends with an
        // empty now-playing text.
        assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED B", "STATE_CHANGED Playing",
                "STATE_CHANGED Paused", "STATE_CHANGED Playing", "POSITION_CHANGED 300", "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "),
                this.events);
        // After a stop the position reads -1.
        assertEquals(-1, this.service.getPosition());
        assertTrue(this.service.isStopped());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = this.playlist(Playlist.RepeatMode.OFF);
        // Index 2 is C; when it ends with repeat OFF, D follows, and when D, the last item, ends,
        // playback stops with an empty text.
        this.send(this.service.getPlayAction(), 2);
        this.finishTrack();
        assertEquals("Playing D", this.playing());
        this.finishTrack();
        assertEquals("Stopped ", this.playing());

        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end of D starts D again.
        this.send(this.service.getPlayAction(), 3);
        this.finishTrack();
        assertEquals("Playing D", this.playing());

        // setRepeatMode writes through to the playlist object; with ALL_TRACKS the end of D wraps
        // to A.
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        this.finishTrack();
        assertEquals("Playing A", this.playing());
    }

    @Test
    public void endOfTrackFollowsShuffleOrder() {
        Playlist playlist = this.playlist(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> expected = new ArrayList<Integer>();
        // Builds the order the playlist itself follows from index 0, shuffling again whenever it
        // happens to equal 0, 1, 2, 3 so that shuffle and sequence differ. next(AUTOMATIC)
        // returning false ends the order, which stays stored in the playlist for the service to
        // follow.
        do {
            playlist.setCurrentIndex(0);
            playlist.shuffle();
            expected.clear();
            do {
                expected.add(playlist.getCurrentIndex());
            } while (playlist.next(Playlist.AdvanceType.AUTOMATIC));
        } while (expected.equals(Arrays.asList(0, 1, 2, 3)));

        List<Integer> played = new ArrayList<Integer>();
        this.send(this.service.getPlayAction(), 0);
        // Records each index while playback runs; the end of the shuffled order stops playback and
        // the loop.
        while (this.service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            this.finishTrack();
        }
        assertEquals(expected, played);
    }

    @Test
    public void prevAndNextWrapAtTheEnds() {
        this.playlist(Playlist.RepeatMode.OFF);
        this.send(this.service.getPlayAction(), 0);
        // Prev from A wraps to D and next from D wraps to A, even with repeat OFF.
        this.send(this.service.getPrevAction(), -1);
        assertEquals("Playing D", this.playing());
        this.send(this.service.getNextAction(), -1);
        assertEquals("Playing A", this.playing());
        this.send(this.service.getNextAction(), -1);
        assertEquals("Playing B", this.playing());
        // An index past the end is ignored.
        this.send(this.service.getPlayAction(), 7);
        assertEquals("Playing B", this.playing());
    }

    @Test
    public void failuresBroadcastError() throws Exception {
        // Both web URLs point at a local port the test never serves. The fake player refuses the
        // first one, and the second stays in preparation.
        String bad = "http://127.0.0.1:9/bad.mp3";
        String slow = "http://127.0.0.1:9/slow.mp3";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("errors", "test");
        this.service.setPlaylist(expander.expand(new String[] {"missing.wav", bad, slow}, new String[] {"Gone", "Bad", "Slow"},
                new String[3], new String[] {"asset", "web", "web"}).build());
        // setDataSource on the bad URL throws this IOException in the fake player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("bad"));
        // A 60000 ms preparation delay keeps Slow in Preparing, so its error can be injected by
        // hand.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 60000));
        // Holds the shadow of the most recently created player, the one preparing Slow when the
        // error is fired.
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);

        // missing.wav cannot be opened from the assets and bad throws on its source; both report
        // ERROR broadcasts before Slow is tried.
        this.send(this.service.getPlayAction(), 0);
        this.send(this.service.getPlayAction(), 1);
        this.send(this.service.getPlayAction(), 2);
        assertEquals("Preparing Slow", this.playing());
        // Fires the player's error listener with the codes 1 and -1004, which the final error
        // message quotes as "(1, -1004)".
        created[0].invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        // errorCount counts all three failures: two that could not open and one that could not
        // play.
        assertEquals(3, this.service.errorCount);
        assertTrue(this.events.contains("ERROR Unable to open missing.wav"));
        assertTrue(this.events.contains("ERROR Unable to open " + bad));
        assertEquals("ERROR Unable to play Slow (1, -1004)", this.events.get(this.events.size() - 1));
        assertTrue(this.service.isStopped());
    }
}
