/*
 * Launches the Audio358864 and Audio359010 screens and drives them by clicks, menu items and seek
 * bar callbacks, then checks both the AudioService they bind to and what the screens show. The
 * ServiceHost creates the service that the screens' bindService reaches. deliver runs the host so
 * that intents a screen started are handled before the next assertion. Every source reports 65000
 * ms. Shuffle and repeat modes live in the preferences file
 * com.velvevex.sidhumoosewala.AudioActivity, which later launches read back.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The screens playing their tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        this.newService();
        // 65000 ms for every source: the total time reads 1:05, and idling 65 seconds plays a
        // track out.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /** A fresh AudioService that the screens' bindService connects to. */
    private void newService() {
        // Replaces both host and service, so the next launch binds to the new instance.
        this.host = new ServiceHost();
        this.service = this.host.service(AudioService.class);
    }

    private Audio358864 launch(Intent intent) {
        // A null intent means a plain launch with no extras.
        return (Audio358864) Start.launch(this.host, (intent != null) ? intent : new Intent(this.app, Audio358864.class)).get();
    }

    /** Hands the intents the screen started to the service, as the system would. */
    private void deliver() {
        this.host.run();
    }

    private void click(Audio358864 activity, int id) {
        activity.findViewById(id).performClick();
        this.deliver();
    }

    private String text(Audio358864 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio358864 activity = this.launch(null);
        assertEquals(activity.getString(R.string.no_track), this.text(activity, R.id.track_title));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The first screen's list lays out three rows, one per track.
        assertEquals(3, list.getChildCount());
        assertEquals("Second Track", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        // The row tap starts the service, and deliver hands the intent over, after which the
        // service plays index 1.
        list.getChildAt(1).performClick();
        this.deliver();
        assertTrue(this.service.isPlaying());
        assertEquals("Second Track", this.text(activity, R.id.track_title));
        assertEquals("1:05", this.text(activity, R.id.time_total));
        // While playing, pause is shown and play is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        this.click(activity, R.id.pause);
        assertTrue(this.service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        this.click(activity, R.id.next);
        // Next from the second track plays the third, and the title label follows.
        assertEquals("Playing Third Track", this.service.getPlayerState() + " " + this.text(activity, R.id.track_title));
    }

    @Test
    public void playOnAFreshScreenPlaysTheFirstTrack() {
        Audio358864 activity = this.launch(null);
        // Play with no track chosen yet starts the first one.
        this.click(activity, R.id.play);
        assertTrue(this.service.isPlaying());
        assertEquals("First Track", this.text(activity, R.id.track_title));
    }

    @Test
    public void shuffleFromPreferencesIsFollowedOnTheExpandedList() {
        // Modes stored as enum names before launch; the Audio359010 screen reads them when it
        // builds its list.
        this.app.getSharedPreferences("com.velvevex.sidhumoosewala.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        View play = Start.launch(this.host, new Intent(this.app, Audio359010.class)).get().findViewById(R.id.play);
        // Seeds the shared random source just before play; the same seed is set again below before
        // shuffle, so both runs start from the same random state.
        Playlist.RANDOM.setSeed(1);
        play.performClick();
        this.deliver();
        Playlist playlist = this.service.getPlaylist();
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            played.add(playlist.getCurrentIndex());
            // Sixty-five seconds is one full track, so each round moves on by exactly one item in
            // the stored order.
            ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        }
        // The order must differ from plain sequence, or the comparison below would not show that
        // shuffle was followed.
        assertNotEquals(Arrays.asList(0, 1, 2, 3), played);

        // The order that seed makes from the first track.
        playlist.setCurrentIndex(0);
        Playlist.RANDOM.setSeed(1);
        playlist.shuffle();
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            shuffled.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(shuffled, played);
    }

    @Test
    public void pausedTimeBlinksDragSeeksAndMenuStops() {
        // AutoPlayTrack 0 starts the first track as soon as the screen is bound.
        Audio358864 activity = this.launch(new Intent(this.app, Audio358864.class).putExtra("AutoPlayTrack", 0));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 30000 ms; the service position and
        // the 0:30 label must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, this.service.getPosition());
        assertEquals("0:30", this.text(activity, R.id.time_current));

        this.click(activity, R.id.pause);
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // Stop from the menu resets the time label to 0:00 and brings back the play button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        this.deliver();
        assertTrue(this.service.isStopped());
        assertEquals("0:00", this.text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void blinkingStopsWithTheScreenAndStartsAgainWithIt() {
        // Each screen must stop blinking while stopped and resume when started; a new service for
        // each round keeps the two rounds apart.
        for (Class<?> screen : new Class<?>[] {Audio358864.class, Audio359010.class}) {
            ActivityController<? extends Activity> controller = Start.launch(this.host, new Intent(this.app, screen).putExtra("AutoPlayTrack", 0));
            View time = controller.get().findViewById(R.id.time_current);
            controller.get().findViewById(R.id.pause).performClick();
            this.deliver();
            // Paused, then stopped: 500 ms later the time is still visible, so blinking has ended
            // with the screen.
            controller.pause().stop();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());

            // Restarting and delivering the rebind intent makes the time disappear 500 ms later,
            // so blinking has resumed.
            controller.start();
            this.deliver();
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.INVISIBLE, time.getVisibility());
            this.newService();
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysOnceBound() {
        // AutoPlayTrack 2 plays the third track once bound, with no click.
        this.launch(new Intent(this.app, Audio358864.class).putExtra("AutoPlayTrack", 2));
        assertTrue(this.service.isPlaying());
        assertEquals("Third Track", this.service.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndPersist() {
        Audio358864 activity = this.launch(null);
        // One shuffle click turns shuffle on, and two repeat clicks end at ALL_TRACKS; each change
        // is announced by a toast.
        this.click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        this.click(activity, R.id.indicator_repeat);
        this.click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
        SharedPreferences prefs = this.app.getSharedPreferences("com.velvevex.sidhumoosewala.AudioActivity", Context.MODE_PRIVATE);
        // Both modes are persisted under their enum names.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // A later start builds its list with the stored modes and hands it to a new service.
        this.newService();
        this.launch(null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service.getRepeatMode());
    }
}
