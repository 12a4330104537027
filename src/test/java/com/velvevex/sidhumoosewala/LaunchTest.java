/*
 * Renders each launcher screen as text through Start.screens and checks that there are exactly
 * two. Each has its heading and numbered rows in the form "n. title - description", and the first
 * also shows the idle control line before anything plays.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherScreenShowsItsTracksAndControls() {
        List<String> screens = Start.screens(new ServiceHost());
        assertEquals(2, screens.size());
        assertTrue(screens.get(0), screens.get(0).startsWith("== Songs ==\n1. First Track - A short placeholder tone\n"));
        assertTrue(screens.get(0), screens.get(0).contains("3. Third Track - The last placeholder tone\n[no track] 0:00 / 0:00  (play)"));
        assertTrue(screens.get(1), screens.get(1).startsWith("== More Songs ==\n1. Bundled Tone"));
        assertTrue(screens.get(1), screens.get(1).contains("4. Live Radio - A live stream\n"));
    }
}
