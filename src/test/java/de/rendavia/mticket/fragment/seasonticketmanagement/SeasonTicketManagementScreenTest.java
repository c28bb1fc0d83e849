/*
 * Robolectric tests for the season ticket management screen, run with the same shadows and
 * signed-out setup as the other screen tests. Both cases sync products first. The first signs a
 * user in through the login screen, opens the management screen and deletes a season ticket by
 * long press. It then checks that the user's storage on the shop side is empty and that the row is
 * gone. The second opens the add list and recreates the activity to check that the list's content
 * survives.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SeasonTicketManagementScreenTest {

    // Signed out before and after each case, so a login from one case never carries into another.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void theUsersSeasonTicketsAreListedAndOneIsDeletedAtTheShop() throws Exception {
        // the app's start: the first sync marks this backend as the current one
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // signing in on the login screen brings the user's customer storage to the device
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showLoginScreen(app, true);
        Activity login = ShopHost.open(app);
        ((EditText) login.findViewById(R.id.tv_username)).setText("carla");
        ((EditText) login.findViewById(R.id.tv_password)).setText("carla-password");
        // Sign-in completes asynchronously, so the next line polls isUserLoggedIn instead of
        // asserting right away.
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(ShopHost.until(() -> TickeosLibrary.isUserLoggedIn(login), 10000));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showSeasonTicketManagementScreen(launcher, false);
        Activity screen = ShopHost.open(launcher);
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Monthly pass to work"), 10000));

        // a long press on the row offers to delete it
        RecyclerView list = screen.findViewById(R.id.tickeos_season_ticket_recycler);
        // The long press goes to the row view inside the first recycler child, which opens the
        // confirm dialog clicked next.
        list.getChildAt(0).findViewById(R.id.tickeos_season_ticket_row).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checked on the shop's own data for user "carla": the "season_ticket" storage must end
        // empty, so the delete reached the shop and did not just change the view.
        assertTrue(ShopHost.until(() -> ShopHost.shop().data.users.get("carla").storages.get("season_ticket").isEmpty(), 10000));
        // The row vanishing from the list is checked separately from the shop state.
        assertTrue(ShopHost.until(() -> !ShopHost.texts(list).contains("Monthly pass to work"), 10000));
    }

    @Test
    public void theAddListKeepsTheSeasonTicketManifestWhenTheScreenIsRecreated() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showSeasonTicketManagementScreen(launcher, false);
        // The started intent is built into an ActivityController, not opened through
        // ShopHost.open, so that recreate can be called on it later.
        ActivityController<TickeosActivity> screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        // the add button, enabled once the manifest is loaded, opens the manifest's product list
        assertTrue(ShopHost.until(() -> Screens.tappable(screen.get().getWindow().getDecorView(), "Add") != null
                && Screens.tappable(screen.get().getWindow().getDecorView(), "Add").isEnabled(), 10000));
        assertTrue(Screens.tap(screen.get().getWindow().getDecorView(), "Add"));
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.get().getWindow().getDecorView()).contains("Add season ticket"), 10000));

        // a rotation recreates the activity and the list through its no-argument constructor: still the manifest's list
        screen.recreate();
        // After recreation the view tree is new, so the text is polled again on screen.get().
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.get().getWindow().getDecorView()).contains("Season tickets"), 10000));
        String shown = ShopHost.texts(screen.get().getWindow().getDecorView());
        // Starting with "Add season ticket\n" shows that the add list still heads the screen after
        // recreation.
        assertTrue(shown, shown.startsWith("Add season ticket\n"));
    }
}
