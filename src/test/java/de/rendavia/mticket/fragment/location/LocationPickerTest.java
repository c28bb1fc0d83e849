package de.rendavia.mticket.fragment.location;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.buyticket.product.BuyJobTest;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.peer.location.LocationDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The location picker of a product's location field lists the locations stored before. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LocationPickerTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void thePickerListsTheRecentLocations() throws Exception {
        Activity screen = BuyJobTest.showProduct("6", false);
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> Screens.find(window, "From") != null, 5000));
        // a location an earlier purchase stored
        Location2 stored = new Location2(1, "stop-1", "Dortmund Hbf", "Dortmund", "Dortmund Hbf, Dortmund", 51.5178f, 7.4593f);
        stored.setTimestamp(System.currentTimeMillis());
        new LocationDao(screen, DatabaseProvider.getInstance(screen)).insert(stored);
        assertTrue(Screens.tap(window, "From"));
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Dortmund Hbf\nDortmund Hbf, Dortmund\n"), 5000));
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("LocationFragment").isVisible());
    }
}
