/*
 * Checks that the dashboard shows the inline message synced for it and that its link opens in a
 * web view. A plain activity launches the dashboard, and ShopHost.open gives the activity it
 * started. The test polls the messages panel until the message text appears. It then clicks the
 * panel's button and reads the URL last loaded by the visible WebView, found by a recursive search
 * of the window.
 */
package de.rendavia.mticket.fragment.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.tickeos.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class DashboardMessageTest {

    // Walks the view tree depth-first and returns the first WebView whose isShown is true, which
    // means it and all its ancestors are visible. A WebView that is present but hidden is skipped,
    // and the result is null when no visible one exists.
    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theDashboardShowsTheSyncedInlineMessageAndItsLinkOpensTheWebInfo() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        Activity screen = ShopHost.open(launcher);
        View panel = screen.findViewById(R.id.messages_panel);
        // The message arrives only after an asynchronous sync, so the panel is polled for up to
        // 15000 ms, and the panel's texts become the failure message.
        assertTrue(ShopHost.texts(panel), ShopHost.until(() -> ShopHost.texts(panel).contains("Main station entrance closed\n"), 15000));
        // only the dashboard's message, not the inbox's
        assertTrue(ShopHost.texts(panel), !ShopHost.texts(panel).contains("Track works"));

        panel.findViewById(R.id.button1).performClick();
        // Gives the click's navigation 300 ms to run before the web view is looked up.
        ShopHost.settle(300);
        // The search starts at the decor view so the WebView is found wherever the opened screen
        // places it in the window.
        WebView web = webView(screen.getWindow().getDecorView());
        assertEquals("https://shop.example.org/messages/closure", shadowOf(web).getLastLoadedUrl());
    }
}
