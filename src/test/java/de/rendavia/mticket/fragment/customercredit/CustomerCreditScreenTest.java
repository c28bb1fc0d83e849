package de.rendavia.mticket.fragment.customercredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
public class CustomerCreditScreenTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void theCreditScreenShowsTheSignedInUsersCredit() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // the app's start: the first sync marks this backend as the current one
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // as the service options' credit item opens it
        screen.getEosFragmentManager().addFragment(new CustomerCreditFragment(), null, true, "CustomerCreditFragment");
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("12.50 EUR"), 10000));
    }
}
