/*
 * Robolectric test of a product form's validity-start field. Products are synced, and the product
 * for preset "11" is shown through a launcher activity. The field's row text, and the text of the
 * dialog that tapping the field opens, are read through ShopHost. Signing out before and after
 * keeps the test independent of others.
 */
package de.rendavia.mticket.view.dateslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.CatalogueQueryJobTest;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The date slider of a product form's validity-start field, and the bounds of its interval modes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class DateSliderJobTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    // Formats today plus daysAhead as the field shows it: abbreviated weekday, then day, month and
    // year, in the default locale.
    private static String day(int daysAhead) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysAhead);
        return new SimpleDateFormat("EEE, dd.MM.yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    @Test
    public void theValidityStartOpensTheSliderWithinTheProductsDays() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        // Gives the product sync time to store the catalogue before the product is shown.
        ShopHost.settle(2000);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset("11"), true);
        View window = ShopHost.open(launcher).getWindow().getDecorView();
        // the stand-in's field: a day from today to 6 days ahead, today chosen at first
        assertTrue(ShopHost.texts(window), ShopHost.until(() -> ShopHost.texts(window).contains("Valid from"), 5000));
        // The label and its value are separate lines in the collected text, hence the surrounding
        // newlines.
        assertTrue(ShopHost.texts(window), ShopHost.texts(window).contains("Valid from\n" + day(0) + "\n"));
        assertTrue(Screens.tap(window, "Valid from"));
        ShopHost.settle(300);
        // The slider is the latest dialog Robolectric has seen; it must exist and be showing.
        Dialog slider = ShadowDialog.getLatestDialog();
        assertNotNull(slider);
        assertTrue(slider.isShowing());
        View dialog = slider.getWindow().getDecorView();
        // no day before today
        assertTrue(Screens.tap(dialog, "\u2039"));
        assertTrue(ShopHost.texts(dialog).contains(day(0)));
        // up to 6 days ahead, not 7
        for (int i = 0; i < 7; i++) {
            assertTrue(Screens.tap(dialog, "\u203A"));
        }
        ShopHost.settle(200);
        assertTrue(ShopHost.texts(dialog), ShopHost.texts(dialog).contains(day(6)));
        // Confirming closes the dialog and writes the chosen day back into the field, as the last
        // check reads.
        assertTrue(Screens.tap(dialog, "OK"));
        ShopHost.settle(300);
        assertFalse(slider.isShowing());
        assertTrue(ShopHost.texts(window), ShopHost.texts(window).contains("Valid from\n" + day(6) + "\n"));
    }
}
