package de.rendavia.mticket.fragment.tconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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

    /** The clickable view around the shown text, as the user taps it. */
    private static View tappable(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            View row = view;
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tappable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theConnectedClientsAreListedAndRevokingOneRemovesIt() throws Exception {
        assertEquals(0, ShopHost.login("ben", "ben-password"));
        Map<String, String> connected = ShopHost.shop().data.users.get("ben").connectedClients;
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showInfoScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShopHost.settle(200);
        View root = screen.getWindow().getDecorView();
        tappable(root, "Connected apps").performClick();
        assertTrue(ShopHost.until(() -> ShopHost.texts(root).contains("Bike share"), 10000));
        assertTrue(ShopHost.texts(root), ShopHost.texts(root).contains("Journey planner"));

        tappable(root, "Bike share").performClick();
        ShopHost.settle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ShopHost.until(() -> !ShopHost.texts(root).contains("Bike share"), 10000));
        assertTrue(ShopHost.texts(root), ShopHost.texts(root).contains("Journey planner"));
        assertFalse(connected.containsKey("bike-share"));
    }
}
