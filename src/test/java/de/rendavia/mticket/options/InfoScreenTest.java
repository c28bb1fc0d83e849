/*
 * Drives the info screen that the library opens from a plain host activity, and checks what it
 * shows and what it launches, both signed out and signed in. Each test starts and ends signed out
 * through signedOut, so no login state passes from one test to the next. The infoScreen helper
 * takes the intent the library started and boots TickeosActivity from it. Clicks on option rows
 * are checked by reading the next started intent from the Robolectric shadow, in the order the
 * clicks happen.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.backend.ShadowBackendLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class InfoScreenTest {

    // Runs both before and after each test, so the signed-out state holds at the start and is
    // restored even when an assertion fails midway.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    private static TickeosActivity infoScreen() {
        // Robolectric does not launch activities that are started, so the intent fired by
        // showInfoScreen is taken from the host's shadow and the real screen is built from it by
        // hand.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showInfoScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets pending work progress before the caller reads the view tree; ShopHost decides how
        // long 200 means.
        ShopHost.settle(200);
        return screen;
    }

    @Test
    public void optionsFromTheOptionFileOpenTheBrowserAndTheMailApp() {
        TickeosActivity screen = infoScreen();
        View root = screen.getWindow().getDecorView();
        String shown = ShopHost.texts(root);
        // Each label is matched with a trailing line break, so it counts only where it ends a text
        // and not where it is the start of a longer one.
        for (String option : Arrays.asList("Account", "Sign in", "Service", "Terms of service", "Write to us")) {
            assertTrue(shown, shown.contains(option + "\n"));
        }
        // the account's own options only for a signed-in user
        assertFalse(shown, shown.contains("Login data"));

        Screens.tappable(root, "Terms of service").performClick();
        // getNextStartedActivity removes the intent it returns, so each click must be followed by
        // exactly one read, in the same order.
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example.org/terms", browser.getDataString());

        Screens.tappable(root, "Write to us").performClick();
        // The mail app is reached through a chooser, so the real send intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("service@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void signingOutOnTheInfoScreenLogsOutAndTheListenerHearsIt() throws Exception {
        // 0 is the result the test expects from a successful login before it opens the screen.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        List<String> heard = new ArrayList<>();
        TickeosLibraryLoginEventListener listener = new TickeosLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
                heard.add("in");
            }

            @Override
            public void onUserLoggedOut() {
                heard.add("out");
            }
        };
        // The listener is added before the screen opens and removed in finally, so a failed
        // assertion does not leave it attached for later tests.
        TickeosLibrary.addLoginEventListener(listener);
        try {
            TickeosActivity screen = infoScreen();
            View root = screen.getWindow().getDecorView();
            assertTrue(ShopHost.texts(root), ShopHost.texts(root).contains("anna\n"));
            Screens.tappable(root, "Sign out").performClick();
            // Sign-out finishes asynchronously, so the test polls until the listener has heard it,
            // with a bound of 10000, before it checks the stored login state.
            assertTrue(ShopHost.until(() -> heard.contains("out"), 10000));
            assertFalse(TickeosLibrary.isUserLoggedIn(screen));
            // The Sign in row comes back only when the screen rebuilds its options after the
            // click, so it needs a poll of its own.
            assertTrue(ShopHost.until(() -> Screens.tappable(root, "Sign in") != null, 5000));
        } finally {
            TickeosLibrary.removeLoginEventListener(listener);
        }
    }
}
