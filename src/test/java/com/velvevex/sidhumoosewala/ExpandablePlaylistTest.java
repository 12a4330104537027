/*
 * Launches the Audio359010 screen through Start.launch and checks how its playlist is expanded,
 * saved to Audio359010_playlist.json and loaded again. The first test edits the saved JSON between
 * two launches, which shows that the second launch reads the file rather than expanding again. The
 * second test deletes the file and selects refresh. The refresh item's action view stays expanded
 * while the manager works and collapses once host.run has delivered the result.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * The saved playlist in the app's files directory; both tests check that it exists.
     */
    private final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Audio359010_playlist.json");

    private ActivityController<? extends Activity> start() {
        return Start.launch(this.host, new Intent(RuntimeEnvironment.getApplication(), Audio359010.class));
    }

    private static int rows(Activity activity) {
        // Counts rows as the adapter reports them, not how many views are laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartExpandsAndSavesThenALaterStartLoadsTheSavedCopy() throws IOException {
        ActivityController<? extends Activity> first = this.start();
        assertEquals(4, rows(first.get()));
        assertTrue(this.saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio359010_PlaylistManager.getStatus(first.get()));
        // Tears down the first screen and runs the host so pending work is finished before the
        // second start.
        first.pause().stop().destroy();
        this.host.run();

        // A title changed in the saved copy shows only if the second start loads that copy.
        String json = new String(Files.readAllBytes(this.saved.toPath()), StandardCharsets.UTF_8);
        // Renames one title only in the file, so "Saved Tone" can appear only if the list is
        // loaded from it.
        Files.write(this.saved.toPath(), json.replace("Web Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        ActivityController<? extends Activity> second = this.start();
        assertEquals(4, rows(second.get()));
        assertEquals("Saved Tone", Audio359010_PlaylistManager.getLoadedPlaylist().getItem(2).title);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilExpanded() {
        ActivityController<? extends Activity> screen = this.start();
        Audio359010 activity = (Audio359010) screen.get();
        // Removing the file shows that refresh writes it again.
        this.saved.delete();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The spinner shows while expansion runs and is gone after host.run delivers the result.
        assertTrue(refresh.isActionViewExpanded());
        this.host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows(activity));
        assertTrue(this.saved.exists());
        assertFalse(Audio359010_PlaylistManager.isExpanding(activity));
    }
}
