package de.rendavia.mticket.view.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountupSecurity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The security count-up of a ticket header: the text of the first interval the elapsed time fits
 * in, filled with the time; a copy shows its fixed limit, blinking.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketCountdownViewTest {

    /**
     * Up to 60 s shows "%ss% s", up to 3600 s shows "%mm%:%ss%", and beyond that "over an hour".
     * The 60 is the fixed limit a copy shows.
     */
    private static TicketCountdownView countUp(boolean copy, long startMillis) {
        TicketHeaderContentCountupSecurity security = GsonHolder.getGson().fromJson("{\"copy\":" + copy
                + ",\"schemata\":{\"60\":\"%ss% s\",\"3600\":\"%mm%:%ss%\"},\"schemata_default\":\"over an hour\"}",
                TicketHeaderContentCountupSecurity.class);
        TicketCountdownView view = new TicketCountdownView(RuntimeEnvironment.getApplication(), security, 60, startMillis, null);
        view.setTicking(true);
        return view;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theTextFollowsTheElapsedTimeAndACopyBlinksItsLimit() {
        // 30 s elapsed gives "30 s", 90 s gives "01:30", and 7200 s is past 3600 so it gives the
        // default. The copy's limit of 60 s gives "01:00".
        TicketCountdownView seconds = countUp(false, System.currentTimeMillis() - 30_000);
        TicketCountdownView minutes = countUp(false, System.currentTimeMillis() - 90_000);
        TicketCountdownView hours = countUp(false, System.currentTimeMillis() - 7_200_000);
        TicketCountdownView copy = countUp(true, System.currentTimeMillis() - 90_000);
        // One second lets the first tick run on the main looper.
        idle(1000);
        // the wall clock moves on meanwhile: the seconds, not the text, may differ by a few
        String counted = seconds.getText().toString();
        assertTrue(counted, counted.matches("3\\d s"));
        counted = minutes.getText().toString();
        assertTrue(counted, counted.matches("01:3\\d"));
        assertEquals("over an hour", hours.getText().toString());
        // the copy hides on its first tick, then shows the limit, not the elapsed time
        assertEquals(View.INVISIBLE, copy.getVisibility());
        // The copy toggles its visibility every half second.
        idle(500);
        assertEquals(View.VISIBLE, copy.getVisibility());
        assertEquals("01:00", copy.getText().toString());
        idle(500);
        assertEquals(View.INVISIBLE, copy.getVisibility());
    }

    @Test
    public void aCopyStartedAgainWhenItsWindowGainsFocusStillBlinks() {
        // Counts up from now; the ticking was already started in countUp.
        TicketCountdownView copy = countUp(true, System.currentTimeMillis());
        // the header started the ticking; the window gaining focus starts it once more
        copy.onWindowFocusChanged(true);
        idle(1000);
        assertEquals(View.INVISIBLE, copy.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, copy.getVisibility());
    }
}
