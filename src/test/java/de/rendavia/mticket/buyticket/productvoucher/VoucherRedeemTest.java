/*
 * Exercises voucher entry on the product list screen. A typed code the shop does not know must
 * bring up a dialog that names it. A code delivered by the barcode scanner must fill the field
 * and, once sent, open the product form. The camera never runs: the test grants the camera
 * permission and opens the scanner fragment. It then hands the fragment a result Intent holding a
 * URL and pops it off the back stack, as the scanner does itself. Login state is cleared before
 * and after the test.
 */
package de.rendavia.mticket.buyticket.productvoucher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.buyticket.productlist.ProductListScreenTest;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.barcodescanner.BarcodeScannerFragment;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/** Redeeming a voucher code, typed or scanned, against the stand-in's vouchers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class VoucherRedeemTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void anUnknownCodeIsRefusedAndAScannedOneOpensItsProduct() {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        Activity screen = ProductListScreenTest.openList();
        View window = screen.getWindow().getDecorView();
        // Waits for the list to show a known category before the voucher button is used.
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Season tickets"), 10000));
        // Opens the voucher input; settle lets it appear.
        window.findViewById(R.id.tickeos_product_voucher_button).performClick();
        ShopHost.settle(1000);

        ((EditText) window.findViewById(R.id.tickeos_product_voucher_edittext)).setText("NO-SUCH-CODE");
        window.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        // The refusal arrives as a dialog once the shop answers.
        assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(ShopHost.texts(refused.getWindow().getDecorView()).contains("Unknown voucher code NO-SUCH-CODE"));
        refused.dismiss();

        // the scanner hands its code back as its result, then leaves
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        window.findViewById(R.id.tickeos_scan_credit_card).performClick();
        ShopHost.settle(1000);
        BaseFragment scanner = (BaseFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("BarcodeScannerFragment");
        // The result is a URL on the shop's host. The check below expects the field to hold only
        // its last path part, FREE-DAY.
        Intent scanned = new Intent().putExtra(BarcodeScannerFragment.SCAN_RESULT,
                "http://" + ShopHost.shop().getHost() + "/vouchers/FREE-DAY");
        scanner.deliverResult(Activity.RESULT_OK, scanned);
        // Pops the scanner off the back stack so the voucher input is shown again with the code.
        scanner.getEosFragmentManager().popBackStack();
        ShopHost.settle(1000);
        assertEquals("FREE-DAY", ((EditText) window.findViewById(R.id.tickeos_product_voucher_edittext)).getText().toString());
        window.findViewById(R.id.button_product_voucher_button_proceed).performClick();
        // redeemed for the stand-in's day ticket: its form opens
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).startsWith("Product\nDay ticket\n"), 10000));
        // The product form's fragment, found by tag, must be visible and not merely added.
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("ProductFragment").isVisible());
    }
}
