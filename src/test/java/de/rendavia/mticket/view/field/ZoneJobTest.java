/*
 * Opens product "16" the same way as the extras test and finds the zone entry view inside the
 * Zones dialog. It fills the two inputs, confirms, and checks the zones on the form row and on the
 * summary line after continuing. The find method walks the dialog's view tree to reach the
 * compound view that holds one ZoneEditText per zone.
 */
package de.rendavia.mticket.view.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.CatalogueQueryJobTest;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;
import de.rendavia.mticket.view.edittext.zone.ZoneEditText;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The zones of a product form: entered in their dialog, shown on the form and sent with the price check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class ZoneJobTest {

    // Runs before and after each test, so no session crosses between tests.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void enteredZonesShowOnTheFormAndReachThePriceCheck() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // Product "16" is the catalogue entry whose form has a Zones field.
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset("16"), true);
        View window = ShopHost.open(launcher).getWindow().getDecorView();
        assertTrue(ShopHost.texts(window), ShopHost.until(() -> ShopHost.texts(window).contains("Zones"), 5000));
        assertTrue(Screens.tap(window, "Zones"));
        ShopHost.settle(300);
        // The Zones tap opened this dialog, so it is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the stand-in's field: two zones, of one to three digits
        ZoneCompoundView zones = find(dialog.getWindow().getDecorView());
        // The casts to ZoneEditText below rely on exactly two children, one per zone. If find
        // returned null, this line fails with a NullPointerException.
        assertEquals(2, zones.getChildCount());
        // a four-digit entry keeps only the three digits that fit
        ((ZoneEditText) zones.getChildAt(0)).getAutoCompleteView().setText("2011");
        // The limit also applies to text set in code, not only to typing: "2011" is cut to its
        // first three characters, "201".
        assertEquals("201", ((ZoneEditText) zones.getChildAt(0)).getAutoCompleteView().getText().toString());
        ((ZoneEditText) zones.getChildAt(0)).getAutoCompleteView().setText("20");
        ((ZoneEditText) zones.getChildAt(1)).getAutoCompleteView().setText("11");
        // The inputs now hold "20" and "11", which replace the truncated "201", and the positive
        // button commits them to the form.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopHost.settle(300);
        // The form row lists the zones in input order, separated by ", ".
        assertTrue(ShopHost.texts(window), ShopHost.texts(window).contains("Zones\n20, 11\n"));
        window.findViewById(R.id.btn_continue).performClick();
        // the stand-in names the zones it received on the ticket's summary line
        assertTrue(ShopHost.texts(window), ShopHost.until(() -> ShopHost.texts(window).contains("Zone ticket, zones: 20, 11\n3,10"), 10000));
    }

    // Depth-first, pre-order search: a view is tested before its children, and children are
    // visited in index order. The first match wins.
    private static ZoneCompoundView find(View view) {
        // The search stops at the first match without looking inside it, so nested zone views are
        // never reached.
        if (view instanceof ZoneCompoundView) {
            return (ZoneCompoundView) view;
        }
        // Only a ViewGroup has children to search. Any other view that is not the target ends this
        // branch.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ZoneCompoundView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when neither this view nor any view below it matches, and the caller moves
        // on to the next sibling.
        return null;
    }
}
