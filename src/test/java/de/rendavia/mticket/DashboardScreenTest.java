/*
 * Opens the shop dashboard from a plain Activity and waits for the categories from the shadowed
 * backend to appear as screen text. It waits for one category for up to 15 seconds, then reads the
 * same screen for the other.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.rendavia.mticket.backend.ShadowBackendLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class DashboardScreenTest {

    @Test
    public void dashboardShowsTheShopsCategories() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // showDashboard must return zero or more before ShopHost looks for the screen it opened.
        assertTrue(TickeosLibrary.showDashboard(launcher) >= 0);
        Activity screen = ShopHost.open(launcher);
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
        String shown = ShopHost.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Season tickets"));
    }
}
