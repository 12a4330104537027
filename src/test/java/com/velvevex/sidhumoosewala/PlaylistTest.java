/*
 * Checks Playlist's expandable test and its play order, using the resource lists of the two
 * screens. A bundled three-track list is built, and next() and previous() are driven under both
 * repeat modes, then with shuffle on.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /** Remote tracks make a list expandable; next() follows the play order and wraps as the modes say. */
    @Test
    public void expandableAndPlayOrder() {
        Context c = RuntimeEnvironment.getApplication();
        // Audio358864's track types give false and Audio359010's give true, as the test asserts.
        assertFalse(Playlist.isExpandable(c, R.array.Audio358864_track_types, R.array.Audio358864_track_files));
        assertTrue(Playlist.isExpandable(c, R.array.Audio359010_track_types, R.array.Audio359010_track_files));
        Playlist p = new Playlist.PlaylistExpander(c).fromResources(c, R.array.Audio358864_track_files,
                R.array.Audio358864_track_titles, R.array.Audio358864_track_descriptions, R.array.Audio358864_track_types).build();
        // Index 2 is the last of the three tracks, so the default repeat mode has nowhere to
        // advance to.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS set, an automatic advance from the last track wraps to 0, and previous()
        // from 0 wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC) && p.getCurrentIndex() == 0);
        assertTrue(p.previous() && p.getCurrentIndex() == 2);

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        // The current index is recorded before each step, so three manual steps must visit all
        // three tracks. The third step, with ALL_TRACKS still set, lands back on track 2, where
        // the shuffle started.
        for (int i = 0; i < 3; i++) {
            seen.add(p.getCurrentIndex());
            p.next(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(3, seen.size());
        assertEquals(2, p.getCurrentIndex());
    }
}
