/*
 * Tests the track info dialog and sharing through the screens' menus. A local HTTP server answers
 * the /7.html status page for live streams, and `status`, `page` and `fetches` let a test set its
 * reply and count its requests. The screen helper injects a playlist the way Audio359010's
 * playlist manager hands one over. The info helpers wait for the dialog a background load ends in.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info and share, through the screens' context and options menus. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Incremented on the server's thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    /**
     * Status and body of the next 7.html reply; tests set them before the screen's load makes the
     * request.
     */
    private int status = 200;
    private String page = "";
    private String live;

    /** A local SHOUTcast server: its 7.html answers with status and page. */
    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; `live` is built from the port actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/7.html", exchange -> {
            this.fetches.incrementAndGet();
            byte[] body = this.page.getBytes("UTF-8");
            // The declared length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(this.status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // Only /7.html has a handler; the stream URL itself serves nothing.
        this.live = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/live";
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    /** The screens bind AudioService as they start. */
    static void bindAudioService() {
        // Constructing a ServiceHost registers AudioService's binder; the host is otherwise unused
        // here.
        new ServiceHost();
    }

    /** Audio359010 showing these tracks, handed over as its playlist manager does after LOAD. */
    static Audio359010 screen(String[] files, String[] titles, String[] types) {
        bindAudioService();
        Audio359010 activity = Robolectric.buildActivity(Audio359010.class).setup().get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        // Relative file names resolve in this asset folder, such as track_1.wav.
        expander.path = "Audio359010/playlist_826981_702461_359010";
        // Titles are passed as the descriptions too, so each row's description equals its title.
        Audio359010_PlaylistManager.setLoadedPlaylist(expander.expand(files, titles, titles, types).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio359010_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // Delivers the PLAYLIST_LOADED broadcast, so the screen shows the tracks before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The item id is the row position and the group id picks the action: 6 is info, 4 share, 1 to
     * 3 the sound settings.
     */
    static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The row's info dialog, waited for 5 s at most. Robolectric prepares a dialog only when it creates it. */
    static Dialog info(Activity activity, int position) throws InterruptedException {
        activity.onContextItemSelected(item(6, position));
        return info();
    }

    /** The info dialog that the running load ends in. */
    static Dialog info() throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so the
        // load's posted result gets shown. The title_text check skips the progress dialog, which
        // has no such view.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null for a hidden view, so asserting null means that section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsStationStatus() throws Exception {
        // As the assertions show, the fields give 12 current and 9 unique listeners, status
        // online, peak 30, max 100 and bitrate 128. The song is everything after the sixth comma,
        // its own comma included.
        this.page = "<html><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>";
        Audio359010 activity = screen(new String[]{this.live}, new String[]{"Live Radio"}, new String[]{"stream"});
        Dialog dialog = info(activity, 0);
        String sep = System.getProperty("line.separator");
        // The title line is the track title, a blank line, then the current song.
        assertEquals("Live Radio" + sep + sep + "Band - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals(String.join(sep, activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 12, 9), activity.getString(R.string.metadata_peak_listeners, 30),
                activity.getString(R.string.metadata_max_listeners, 100), activity.getString(R.string.metadata_bitrate, 128)),
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aFailed7HtmlIsNotFetchedAgain() throws Exception {
        this.status = 404;
        Audio359010 activity = screen(new String[]{this.live}, new String[]{"Live Radio"}, new String[]{"stream"});
        // A 404 hides the station section but still shows the dialog.
        assertEquals(null, text(info(activity, 0), R.id.shoutcast_text));
        // Removed so the next info call creates, and so prepares, a fresh dialog.
        activity.removeDialog(2);
        assertEquals("Live Radio", text(info(activity, 0), R.id.title_text));
        // One request in total: the failed status page is remembered and not fetched again.
        assertEquals(1, this.fetches.get());
    }

    @Test
    public void fileTagsShowAndEmptySectionsHide() throws Exception {
        String tagged = "http://127.0.0.1:9/tagged.mp3";
        // The shadow retriever returns these tags only for this exact URL; the plain track gets
        // none.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio359010 activity = screen(new String[]{tagged, "http://127.0.0.1:9/plain.mp3", "track_1.wav"},
                new String[]{"Tagged", "", "Bundled"}, new String[]{"web", "web", "asset"});
        Dialog dialog = info(activity, 0);
        assertEquals("Tagged", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        activity.removeDialog(2);

        dialog = info(activity, 1);
        // An empty title falls back to the no-title text, and the empty description hides its
        // section.
        assertEquals(activity.getString(R.string.track_has_no_title), text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.description_text));
        activity.removeDialog(2);

        dialog = info(activity, 2);
        assertEquals("Bundled", text(dialog, R.id.title_text));
        // The bundled asset's description is its title, as passed in screen().
        assertEquals("Bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void shareSendsTheListeningToText() {
        bindAudioService();
        // Built without an injected playlist, so it shows its own resource list, where row 1 is
        // the second track.
        Audio358864 activity = Robolectric.buildActivity(Audio358864.class).setup().get();
        String expected = activity.getString(R.string.listening_to, "Second Track");
        activity.onContextItemSelected(item(4, 1));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(expected, sent.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(expected, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
