/*
 * Starts the launcher through LauncherHost and checks that the tracking foreground service came
 * up. The texts on the launcher's screen must report that service's creation and its start event,
 * and show that the shop part was refused.
 */
package com.belteria.companion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.belteria.tracking.io.TrackingForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void theLauncherSetsTrackingGoingAndShowsItsStartEvent() {
        // without a licensed backend the shop library refuses, and tracking runs on
        LauncherHost host = new LauncherHost();
        LauncherActivity launcher = host.start();
        assertNotNull(host.service(TrackingForegroundService.class));
        String screen = LauncherHost.texts(launcher.getWindow().getDecorView(), new StringBuilder()).toString();
        // The full screen text is the assertion message, so a failure shows what the launcher
        // displayed instead.
        assertTrue(screen, screen.contains("Tracking service created"));
        assertTrue(screen, screen.contains("Tracking event: Start"));
        assertTrue(screen, screen.contains("Shop: refused"));
    }
}
