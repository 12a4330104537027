/*
 * Rotates a screen under Robolectric and checks that the track info dialog and the status line
 * come back. In the first case the dialog is already open; in the second, its load is still
 * running while the playlist reloads. Screens come up through Start.launch with a ServiceHost, and
 * dialogs are found through TrackInfoTest's helpers.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A rotation keeps the open track info dialog, a running info load and the status text. */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest {

    /**
     * Only used on dialogs that hold the info layout; any other view id would fail the cast or the
     * lookup.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheStatusText() throws InterruptedException {
        ServiceHost host = new ServiceHost();
        ActivityController<? extends Activity> screen = Start.launch(host, new Intent(RuntimeEnvironment.getApplication(), Audio358864.class));
        // Context group 6 on row 1 opens the info dialog for the second track.
        Dialog first = TrackInfoTest.info(screen.get(), 1);
        assertEquals("Second Track", text(first, R.id.title_text));

        screen.recreate();
        // Delivers the service intents and playlist work that the recreated screen started, so it
        // can rebind and reload before the dialog is shown again.
        host.run();
        // The system shows a managed dialog again after a rotation; Robolectric leaves that out.
        first.dismiss();
        // Dialog id 2 is the track info dialog, the same id TrackInfoTest removes between rows;
        // showing it asks the new screen to rebuild it from saved state.
        screen.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(first, restored);
        assertEquals("Second Track", text(restored, R.id.title_text));
        assertEquals("Another placeholder tone", text(restored, R.id.description_text));
        // Nothing is playing, so after recreation the status line still shows the no-track text.
        assertEquals(screen.get().getString(R.string.no_track), Start.textOf(screen.get().getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void anInfoLoadRestoredWhileTheListLoadsShowsTheTrack() throws InterruptedException {
        ServiceHost host = new ServiceHost();
        ActivityController<? extends Activity> screen = Start.launch(host, new Intent(RuntimeEnvironment.getApplication(), Audio359010.class));
        // Only starts the info load for row 0; the result is not waited for before the rotation.
        screen.get().onContextItemSelected(TrackInfoTest.item(6, 0));
        screen.recreate();
        // The new screen's playlist is still loading when the system shows the progress dialog again.
        screen.get().showDialog(3);
        // The restored load must end in the info dialog for the bundled track, once the playlist
        // arrives.
        assertEquals("Bundled Tone", text(TrackInfoTest.info(), R.id.title_text));
    }
}
