/*
 * Drives a product form end to end under Robolectric. It syncs the catalogue, signs in, opens
 * product "12" from a bare activity, picks the first item in the Extras dialog and checks that
 * both the form and the summary show it with its price. Signing out before and after each test
 * keeps a session from leaking between tests.
 */
package de.rendavia.mticket.view.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.CatalogueQueryJobTest;
import de.rendavia.mticket.ShopHost;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The subproducts of a product form: chosen in their dialog, priced on the summary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SubproductJobTest {

    // Runs both before and after each test, so every test starts signed out and leaves no session
    // behind.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void aChosenExtraShowsOnTheFormAndAddsItsPrice() throws Exception {
        // The catalogue must be synced first, because product "12" is looked up in it. The
        // assertion requires syncProducts to return true.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // The test treats a login result of 0 as success and stops if any other code comes back.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // A plain activity serves as the context that showProduct starts from. ShopHost.open then
        // gives the screen it opened, and the test searches that screen's decor view.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset("12"), true);
        View window = ShopHost.open(launcher).getWindow().getDecorView();
        // The failure message is the window's texts, so a timeout shows what was on screen instead
        // of a bare false.
        assertTrue(ShopHost.texts(window), ShopHost.until(() -> ShopHost.texts(window).contains("Extras"), 5000));
        assertTrue(Screens.tap(window, "Extras"));
        ShopHost.settle(300);
        // The tap just made opened the Extras choice, so the latest dialog is that choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        String offered = ShopHost.texts(list);
        // The expected string has one item text per line in list order, so it also checks that
        // Bike pass comes before Dog pass.
        assertTrue(offered, offered.contains("Bike pass\nDog pass\n"));
        // Clicking child 0 checks the first offered item, Bike pass. The positive button then
        // confirms the choice.
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopHost.settle(300);
        assertTrue(ShopHost.texts(window), ShopHost.texts(window).contains("Extras\nBike pass\n"));
        window.findViewById(R.id.btn_continue).performClick();
        // the stand-in's summary: the ticket, the extra, and both in the total
        assertTrue(ShopHost.texts(window), ShopHost.until(() -> ShopHost.texts(window).contains("Total\nTotal\n11,10"), 10000));
        // The extra's own line carries its price of 2,50, next to the total of 11,10 already
        // waited for. Amounts use a decimal comma.
        assertTrue(ShopHost.texts(window).contains("Bike pass\nBike pass\n2,50"));
    }
}
