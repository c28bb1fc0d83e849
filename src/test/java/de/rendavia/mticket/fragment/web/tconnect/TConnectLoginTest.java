/*
 * Opens the login screen after a product sync, which brings the backend's connect servers, and
 * checks that tapping a listed server loads its authorization URL in a WebView. The server's row
 * is found by its visible label, and then the nearest ancestor with a click listener is tapped.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TConnectLoginTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The first shown view of the type, or with the text. */
    private static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theLoginScreensConnectServerOpensItsWebLogin() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // the manifest brings the backend's T-Connect servers
        assertTrue(TickeosLibrary.syncProducts(app, true));
        ShopHost.settle(2000);
        TickeosLibrary.showLoginScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View root = screen.getWindow().getDecorView();
        // The screen's whole text is the assertion message, so that a failure shows which servers
        // were listed.
        assertTrue(ShopHost.texts(root), ShopHost.until(() -> find(root, TextView.class, "Stand-in Connect") != null, 5000));
        View row = find(root, TextView.class, "Stand-in Connect");
        // The label itself has no click listener, so this climbs to the nearest parent that has
        // one, the row that reacts to taps.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShopHost.settle(300);
        // A null text matches any shown WebView.
        WebView web = (WebView) find(root, WebView.class, null);
        assertEquals("https://connect.example.org/authorize?client=standin", shadowOf(web).getLastLoadedUrl());
    }
}
