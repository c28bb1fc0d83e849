/*
 * Lists and revokes ben's connected apps from the info screen. The test keeps a reference to ben's
 * connectedClients map in the shop data so it can check the result of a revoke later. The screen
 * is built from the intent that showInfoScreen left, and the connected-apps entry is tapped. The
 * test waits for both apps to be listed, taps one and confirms the dialog. After that it expects
 * only the other app to remain on screen, and the revoked key to be gone from the map.
 */
package de.rendavia.mticket.fragment.tconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.buyticket.Screens;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TConnectClientsJobTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void theConnectedClientsAreListedAndRevokingOneRemovesIt() throws Exception {
        // ben is signed in first, because the list shows the current user's connected apps.
        assertEquals(0, ShopHost.login("ben", "ben-password"));
        // The same map instance is read after the revoke, so a removal by the shop backend shows
        // up here.
        Map<String, String> connected = ShopHost.shop().data.users.get("ben").connectedClients;
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showInfoScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShopHost.settle(200);
        View root = screen.getWindow().getDecorView();
        Screens.tappable(root, "Connected apps").performClick();
        assertTrue(ShopHost.until(() -> ShopHost.texts(root).contains("Bike share"), 10000));
        // The second app is checked once the first has appeared, since both arrive with the same
        // answer.
        assertTrue(ShopHost.texts(root), ShopHost.texts(root).contains("Journey planner"));

        Screens.tappable(root, "Bike share").performClick();
        ShopHost.settle(100);
        // The positive button confirms the revoke in the dialog that tapping the app opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShopHost.until(() -> !ShopHost.texts(root).contains("Bike share"), 10000));
        assertTrue(ShopHost.texts(root), ShopHost.texts(root).contains("Journey planner"));
        // The map key differs from the label on screen: "bike-share" belongs to the app shown as
        // "Bike share".
        assertFalse(connected.containsKey("bike-share"));
    }
}
