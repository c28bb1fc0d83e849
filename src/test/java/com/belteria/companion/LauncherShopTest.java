/*
 * With the backend loader and the job work replaced by shadows, starts the launcher and opens the
 * shop from it through ShopHost. It checks that the shop's first fragment is the dashboard, then
 * prints the shop screen's texts for inspection.
 */
package com.belteria.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LauncherShopTest {

    @Test
    public void behindTheLicenceTheStartOpensTheDashboard() {
        LauncherActivity launcher = new LauncherHost().start();
        TickeosActivity shop = (TickeosActivity) ShopHost.open(launcher);
        assertNotNull(shop);
        // Only the first fragment in the manager is checked; an empty fragment list fails here
        // with an exception rather than an assertion.
        assertEquals(DashboardFragment.class, shop.getSupportFragmentManager().getFragments().get(0).getClass());
        System.out.println(ShopHost.texts(shop.getWindow().getDecorView()));
    }
}
