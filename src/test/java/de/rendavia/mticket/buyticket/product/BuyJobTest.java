/*
 * Checks the product form and the purchase flow for the group day ticket under Robolectric: a
 * refused field value, the summary, the password prompt and the declined payment, and the quick
 * checkout buttons. showProduct replays the app's start: it syncs products, waits, logs in if
 * asked, and opens the product screen from a plain launcher, and every test builds on it.
 * signedOut runs before and after each test so that no session carries over. Quick checkout
 * licences are added to the active backend's shared list and removed again in finally blocks, and
 * the swipe test holds back AsyncTask work by swapping the executor.
 */
package de.rendavia.mticket.buyticket.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.CatalogueQueryJobTest;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.view.container.QuickCheckOutContainer;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** A product's form and its purchase against the stand-in shop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class BuyJobTest {

    // With both annotations on one method, logout runs before and after each test.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The group day ticket's form (see showProduct). */
    public static Activity showGroupTicket(boolean signedIn) throws Exception {
        // Product 5 is the group day ticket that each test in this class opens.
        return showProduct("5", signedIn);
    }

    /** The app's start (the first sync), anna signed in or not, and the form of this product. */
    public static Activity showProduct(String id, boolean signedIn) throws Exception {
        // The sync's start is asserted, and a fixed settle then gives it time, where the other
        // tests poll for a product match instead.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        if (signedIn) {
            assertEquals(0, ShopHost.login("anna", "anna-password"));
        }
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset(id), true);
        return ShopHost.open(launcher);
    }

    /** Types into the field under the label and leaves it, as a user does. */
    private static void enter(View window, String label, String value) {
        // Goes from the label's view to its parent and takes the first EditText below it in
        // depth-first order, so the label and its input must share that parent.
        EditText input = (EditText) first((View) Screens.find(window, label).getParent(), EditText.class);
        // Focus is taken before the text is set and dropped afterwards, matching a user entering
        // and leaving the field.
        input.requestFocus();
        input.setText(value);
        input.clearFocus();
    }

    @Test
    public void theFormShowsTheProductsFieldsAndRefusesABadValue() throws Exception {
        Activity screen = showGroupTicket(false);
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Passengers"), 5000));
        assertTrue(ShopHost.texts(window).contains("Group day ticket"));
        // the stand-in's field allows at most 5
        enter(window, "Passengers", "9");
        window.findViewById(R.id.btn_continue).performClick();
        ShopHost.settle(1000);
        String shown = ShopHost.texts(window);
        // The texts come one per line, so the label, the value and the error must appear as
        // consecutive lines.
        assertTrue(shown, shown.contains("Passengers\n9\nAt most 5\n"));
        // The form is still visible, so the refused value did not move on to the summary.
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("ProductFragment").isVisible());
    }

    @Test
    public void aSignedInUserBuysAndTheStandInLeavesItUnpaid() throws Exception {
        Activity screen = showGroupTicket(true);
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Passengers"), 5000));
        enter(window, "Passengers", "2");
        window.findViewById(R.id.btn_continue).performClick();
        // the summary with the stand-in's price
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Total\nTotal\n15,90"), 10000));
        assertTrue(ShopHost.texts(window).contains("Group day ticket\nGroup day ticket\n15,90"));
        List<String> told = new ArrayList<>();
        // Records each callback so that the test can assert none arrived.
        TickeosLibraryPurchaseEventListener listener = new TickeosLibraryPurchaseEventListener() {
            public void onPurchaseFinished(boolean success, boolean ticketsChanged) {
                told.add("finished");
            }

            public void onPurchaseInterrupted() {
                told.add("interrupted");
            }
        };
        TickeosLibrary.addPurchaseEventListener(listener);
        try {
            assertTrue(Screens.tap(window, "Confirm"));
            // the purchase asks for the password once more
            assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Buy for 15,90"), 5000));
            ((EditText) window.findViewById(R.id.tv_password)).setText("anna-password");
            window.findViewById(R.id.btn_login).performClick();
            // Waits for any shown dialog; the next line checks that it holds the payment error.
            assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
            // unpaid: the payment error on the summary, and no finished purchase for the app
            assertTrue(ShopHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The payment was declined"));
            assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("SummaryFragment").isVisible());
            assertTrue(told.toString(), told.isEmpty());
        } finally {
            // Removed even when an assertion fails, so later purchases do not call back into this
            // list.
            TickeosLibrary.removePurchaseEventListener(listener);
        }
    }

    @Test
    public void theQuickCheckoutSwipeWaitsForThePriceAndThenFillsTheButton() throws Exception {
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        // Both quick checkout licences are added before showProduct opens the form and are removed
        // in finally.
        licenses.add("mobileShop.QuickCheckout");
        licenses.add("mobileShop.QuickCheckoutSwipeToBuy");
        List<Runnable> requests = new ArrayList<>();
        try {
            Activity screen = showGroupTicket(true);
            View window = screen.getWindow().getDecorView();
            assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Passengers"), 5000));
            enter(window, "Passengers", "2");
            View swipe = window.findViewById(R.id.btn_quickbuy_swipe);
            assertTrue(ShopHost.until(swipe::isShown, 10000));
            // Settles so that the price for 2 passengers has arrived before the executor is
            // swapped.
            ShopHost.settle(1000);
            // a new value: while its price is on the way (held here) the swipe is disabled, and swiping does nothing
            ShadowPausedAsyncTask.overrideExecutor(requests::add);
            enter(window, "Passengers", "3");
            ShopHost.settle(1000);
            assertFalse(swipe.isEnabled());
            swipe(swipe);
            // The executor is restored first, then each held task is run on this thread in
            // submission order.
            ShadowPausedAsyncTask.overrideExecutor(null);
            requests.forEach(Runnable::run);
            ShopHost.settle(1000);
            // Once the held price has arrived the form is still shown, so the earlier swipe
            // started nothing.
            assertTrue(ShopHost.texts(window), ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("ProductFragment").isVisible());
            // with the price, the thumb fills the button and the purchase asks for its confirmation
            swipe(swipe);
            // The drag only reached 3/4 of the width, yet the thumb's layout width now equals the
            // button's, so the button completed the fill itself.
            assertEquals(swipe.getWidth(), swipe.findViewById(R.id.thumb).getLayoutParams().width);
            assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Confirm purchase"), 5000));
        } finally {
            // Restored here too, in case an assertion failed while tasks were still being held.
            ShadowPausedAsyncTask.overrideExecutor(null);
            licenses.remove("mobileShop.QuickCheckout");
            licenses.remove("mobileShop.QuickCheckoutSwipeToBuy");
        }
    }

    @Test
    public void aPayPalPreviewThisDeviceCannotUseLeavesNoPaymentButton() throws Exception {
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        licenses.add("mobileShop.QuickCheckout");
        try {
            Activity screen = showGroupTicket(true);
            View window = screen.getWindow().getDecorView();
            assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Passengers"), 5000));
            enter(window, "Passengers", "2");
            // anna's invoice: the quick buy button
            assertTrue(ShopHost.until(() -> window.findViewById(R.id.btn_quickbuy).isShown(), 10000));
            // then PayPal, which needs a Custom Tabs browser that this device lacks (its branch reads no price or product)
            PaymentMethod payPal = GsonHolder.getGson().fromJson(
                    "{\"id\":\"paypal\",\"type\":\"paypal\",\"name\":\"PayPal\",\"needed_features\":[\"browser\"]}", PaymentMethod.class);
            ((QuickCheckOutContainer) window.findViewById(R.id.eos_quickcheckout_container)).showPaymentOption(null, payPal, null);
            // Each of the six listed buttons must be hidden; a button's resource entry name is the
            // failure message.
            for (int button : new int[] {R.id.btn_quickbuy, R.id.btn_quickbuy_swipe, R.id.btn_google_pay, R.id.btn_buy_paypal_logo_left,
                    R.id.btn_proceed_paypal_logo_left, R.id.btn_proceed_paypal_logo_right}) {
                assertFalse(window.getResources().getResourceEntryName(button), window.findViewById(button).isShown());
            }
        } finally {
            licenses.remove("mobileShop.QuickCheckout");
        }
    }

    /** Drags the swipe button's thumb with a finger to 3/4 of the button's width, lets go and lets the thumb settle. */
    private static void swipe(View button) {
        View thumb = button.findViewById(R.id.thumb);
        // The target is 3/4 of the width: for a 400-pixel button the finger ends at x = 300.
        float x = button.getWidth() * 0.75f;
        long t = SystemClock.uptimeMillis();
        // Down at (10, 10) on the thumb, a move to the target at the same height, then up there,
        // with event times t, t + 100 and t + 200.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 10, 0));
        // The settle between move and up lets the thumb follow the drag before the finger is
        // lifted.
        ShopHost.settle(100);
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10, 0));
        ShopHost.settle(1000);
    }

    // Depth-first search that returns the root if it matches, otherwise the first match among
    // descendants in child order, or null if there is none.
    private static View first(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = first(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
