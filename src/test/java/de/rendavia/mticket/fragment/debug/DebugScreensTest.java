/*
 * Makes two library calls and then opens the info screen, where a long press on the list footer
 * reveals a two-page debug pager. The first page must show app info with a revision line. The
 * second must list each recorded call by its method name. Because the calls come first, the
 * invocation log already holds them when the pager shows it.
 */
package de.rendavia.mticket.fragment.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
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
public class DebugScreensTest {

    @Test
    public void theInfoFootersLongPressShowsAppInfoAndTheInvocationLog() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // calls the log records, each under its own name
        TickeosLibrary.syncProducts(app, true);
        // This second call gives the log a second method name, and the test later finds it next to
        // syncProducts.
        TickeosLibrary.updateOverviewList(app);
        TickeosLibrary.showInfoScreen(app, true);
        // showInfoScreen only leaves an intent on the plain activity, so the test builds
        // TickeosActivity from that intent itself.
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShopHost.settle(500);

        // The footer reacts to a long click only, and that opens the debug pager.
        screen.findViewById(R.id.tickeos_listview_footer).performLongClick();
        ShopHost.settle(500);
        ViewPager pager = screen.findViewById(R.id.tickeos_debug_pager);
        // Two pages are expected: app info first, then the invocation log.
        assertEquals(2, pager.getAdapter().getCount());
        View root = screen.getWindow().getDecorView();
        String shown = ShopHost.texts(root);
        assertTrue(shown, shown.contains("Revision "));

        // Page index 1 is the log. Its entries may fill in asynchronously, so both method lines
        // are polled for up to 5000 ms.
        pager.setCurrentItem(1);
        assertTrue(ShopHost.texts(root), ShopHost.until(() -> ShopHost.texts(root).contains("Method: syncProducts\n")
                && ShopHost.texts(root).contains("Method: updateOverviewList\n"), 5000));
    }
}
