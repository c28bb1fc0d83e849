package de.rendavia.mticket.fragment.location;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A product's location field: its picker lists the locations stored before, and where the device
 * is located the field takes the nearest stop the backend finds there and the picker lists the
 * stops near it with their distances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LocationPickerTest {

    // Signed out before and after each test, so stored sessions do not leak between tests.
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
        // Stamped with the current time, like a location just used.
        stored.setTimestamp(System.currentTimeMillis());
        // Stored after the field shows but before the picker opens, so the picker has to read it
        // when it opens.
        new LocationDao(screen, DatabaseProvider.getInstance(screen)).insert(stored);
        assertTrue(Screens.tap(window, "From"));
        // A row's texts are joined by newlines: the stop's name, then its full label.
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Dortmund Hbf\nDortmund Hbf, Dortmund\n"), 5000));
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("LocationFragment").isVisible());
    }

    @Test
    public void theFieldTakesTheStopNearestToWhereTheDeviceIs() throws Exception {
        // Granted before the product screen opens, so the screen finds the permission already
        // given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // a few metres from the stand-in's Stadthaus stop
        here.setLatitude(51.5137);
        here.setLongitude(7.4655);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is set as last known before the screen opens and simulated again once the field
        // shows, so it reaches the screen either way.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Activity screen = BuyJobTest.showProduct("6", false);
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> Screens.find(window, "From") != null, 5000));
        shadowOf(locations).simulateLocation(here);
        // the stand-in's stops near it, nearest first: the field takes that one
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("From\nDortmund Stadthaus\n"), 10000));
        // the picker opened there lists that stop with its distance from the device
        assertTrue(Screens.tap(window, "From"));
        // 18m is the distance shown for this fix, so moving the fix changes the expected text.
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Dortmund Stadthaus\nDortmund Stadthaus, Dortmund\n18m\n"), 10000));
    }
}
