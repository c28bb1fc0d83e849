/*
 * Exercises the ticket list against tickets synced from the shop data for anna or ben. The
 * annaWithTickets helper runs the product sync, the login and the ticket sync, and it is also used
 * by ReceiptScreenTest. Helpers open the list on a tab through the library and return the current
 * page. They find a row by purchase id and pick a row action from the status icon's menu by its
 * label. Licences and ticket devices are shared state, so the setup method clears the ones a test
 * may set both before and after each test. Each action gets its own freshly opened list.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.monitor.SessionMonitor;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;

import shopbackend.ShopData;

/**
 * The ticket list's tabs and row actions (buy again, favourite, show, notification, transfer to
 * this device) with anna's tickets synced from the stand-in shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketListTabsJobTest {

    // Runs before and after each test so that licences added and tickets moved by one test do not
    // leak into the next.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
        // the backend list loaded, so that its licences can be set
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(ShopHost.app());
        BackendManager.getActiveBackend().getLicenses().removeAll(Arrays.asList("mobileShop.DeviceRestrictedTickets",
                "mobileShop.RepurchaseTicket", "mobileShop.CreateFavouriteFromPurchase"));
        // Moving a ticket sets its device in the shop data, so every ticket is detached again
        // here.
        for (ShopData.OwnedTicket ticket : ShopHost.shop().data.tickets) {
            ticket.device = null;
        }
    }

    /** The app's start, anna signed in, and her tickets synced with their templates. */
    public static void annaWithTickets() throws Exception {
        // Products are synced and settled before the login so that the tickets synced afterwards
        // can get their templates.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(1000);
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        assertTrue(TickeosLibrary.syncTickets(ShopHost.app(), true));
        // Both of anna's tickets must be stored and have templates, because the tab and row checks
        // need their full rows.
        assertTrue(ShopHost.until(() -> {
            List<BaseTicketMeta> tickets = TickeosLibrary.getTickets(ShopHost.app());
            return tickets.size() == 2 && tickets.get(0).hasTemplate() && tickets.get(1).hasTemplate();
        }, 15000));
    }

    /** The ticket list opened on the tab. */
    private static FragmentActivity list(TicketListTabId tab) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicketListScreen(launcher, tab);
        return (FragmentActivity) ShopHost.open(launcher);
    }

    /** The tab the list shows. */
    private static View shown(Activity list) {
        // The adapter tracks the current page's view, so the pager's own children are not
        // searched.
        ViewPager pager = list.findViewById(R.id.tickeos_ticketlist_pager);
        return ((TicketListPagerAdapter) pager.getAdapter()).getCurrentView();
    }

    private static View open(TicketListTabId tab) {
        return shown(list(tab));
    }

    /** Picks the action from the menu of the row's status icon. */
    private static void choose(View row, int label) {
        // The status icon area opens an alert dialog menu of row actions.
        row.findViewById(R.id.tickeos_ticket_row_status_icon_area).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are matched against the resolved label string, and the first match is clicked.
            // After the click, 300 ms are allowed for the action to start.
            if (items[i].toString().equals(ShopHost.app().getString(label))) {
                shadowOf(menu).clickOnItem(i);
                ShopHost.settle(300);
                return;
            }
        }
        throw new AssertionError("no " + ShopHost.app().getString(label) + " in " + Arrays.toString(items));
    }

    /** The product screen the list opened, and the texts it shows. */
    private static String product(FragmentActivity list) {
        // The buy-again action puts the product screen into the list's own activity under the tag
        // "ProductFragment".
        ProductFragment product = (ProductFragment) list.getSupportFragmentManager().findFragmentByTag("ProductFragment");
        return ShopHost.texts(product.getView());
    }

    private static String tab(TicketListTabId tab) {
        return ShopHost.texts(open(tab));
    }

    /** The row of the ticket in the tab. */
    private static View row(View tab, String purchaseId) {
        // RecyclerView children are only the rows that are laid out, so a ticket scrolled out of
        // view would not be found. The AssertionError prints the tab's texts for diagnosis.
        RecyclerView rows = tab.findViewById(R.id.tickeos_ticketlist_listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (ShopHost.texts(rows.getChildAt(i)).contains(purchaseId)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(purchaseId + " not in " + ShopHost.texts(tab));
    }

    // Searches the tickets the library has stored and returns null when none has the id, so
    // callers can poll until it appears.
    private static BaseTicketMeta stored(String purchaseId) {
        for (BaseTicketMeta meta : TickeosLibrary.getTickets(ShopHost.app())) {
            if (meta.getPurchaseId().equals(purchaseId)) {
                return meta;
            }
        }
        return null;
    }

    @Test
    public void eachTabShowsItsTickets() throws Exception {
        annaWithTickets();
        String valid = tab(TicketListTabId.VALID);
        assertTrue(valid, valid.contains("P-1001") && valid.contains("P-1002"));
        View creditTab = open(TicketListTabId.CREDIT);
        // the credit comes from the backend after the tab opens
        ShopHost.until(() -> ShopHost.texts(creditTab).contains("12.50"), 10000);
        String credit = ShopHost.texts(creditTab);
        // The credit tab shows the credit amount but no tickets, and "P-100" would match either of
        // anna's purchase ids.
        assertTrue(credit, credit.contains("Credit") && credit.contains("12.50") && !credit.contains("P-100"));
        // both of anna's tickets run for 30 days more: none has expired
        String expired = tab(TicketListTabId.EXPIRED);
        assertFalse(expired, expired.contains("P-100"));
        // The tab's own plural title still shows when it holds no ticket.
        assertTrue(expired, expired.contains(ShopHost.app().getString(R.string.tab_name_expired_plural)));
    }

    @Test
    public void anExpiredTicketShowsInTheExpiredTabOnly() throws Exception {
        // Uses ben instead of annaWithTickets, since ben's tickets include an expired one.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(1000);
        assertEquals(0, ShopHost.login("ben", "ben-password"));
        assertTrue(TickeosLibrary.syncTickets(ShopHost.app(), true));
        // ben's P-2002 ran for 31 days from 40 days ago
        assertTrue(ShopHost.until(() -> stored("P-2002") != null && stored("P-2002").hasTemplate(), 15000));
        String expired = tab(TicketListTabId.EXPIRED);
        // The expired ticket appears only in the expired tab, and the valid one only in the valid
        // tab.
        assertTrue(expired, expired.contains("P-2002") && !expired.contains("P-2001"));
        String valid = tab(TicketListTabId.VALID);
        assertTrue(valid, valid.contains("P-2001") && !valid.contains("P-2002"));
    }

    @Test
    public void aTicketOnAnotherDeviceIsTransferredHere() throws Exception {
        // The licence turns on device-restricted tickets. The shop ticket at index 1, which the
        // later checks show to be P-1002, is then placed on another device before the sync.
        BackendManager.getActiveBackend().getLicenses().add("mobileShop.DeviceRestrictedTickets");
        ShopHost.shop().data.tickets.get(1).device = "another-phone";
        annaWithTickets();
        assertFalse(stored("P-1002").isTicketForThisDevice(ShopHost.app()));

        // A click on a ticket held by another device asks to move it rather than showing it.
        row(open(TicketListTabId.VALID), "P-1002").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(ShopHost.app().getString(R.string.tickeos_dialog_transfer_ticket_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result arrives as a new dialog once the transfer has run, so the test waits for a
        // different, showing dialog.
        assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals("The ticket P-1002 is now on this device.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The session monitor's current id is the device id that the shop records for a
        // transferred ticket.
        String here = SessionMonitor.getInstance(ShopHost.app()).getCurrentId();
        assertEquals(here, ShopHost.shop().data.tickets.get(1).device);
        BaseTicketMeta moved = stored("P-1002");
        assertTrue(moved.isTicketForThisDevice(ShopHost.app()) && moved.hasTemplate());
    }

    @Test
    public void rowActionsBuyAgainSaveAFavouriteAndShow() throws Exception {
        // These two licences enable the buy-again and save-as-favourite row actions.
        BackendManager.getActiveBackend().getLicenses().addAll(Arrays.asList("mobileShop.RepurchaseTicket",
                "mobileShop.CreateFavouriteFromPurchase"));
        annaWithTickets();
        FragmentActivity list = list(TicketListTabId.VALID);
        choose(row(shown(list), "P-1001"), R.string.tickeos_btn_buy_again);
        // The copy is final for the lambda, because list is reassigned for the next actions.
        FragmentActivity rebuy = list;
        assertTrue(ShopHost.texts(list.getWindow().getDecorView()), ShopHost.until(() -> product(rebuy).contains("Day ticket"), 20000));

        // A new list is opened for each action, since the previous action replaced the screen's
        // content.
        list = list(TicketListTabId.VALID);
        choose(row(shown(list), "P-1002"), R.string.tickeos_btn_save_as_fav);
        // the product loads unseen and asks for the favourite's name
        assertTrue(ShopHost.until(() -> ShopHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(ShopHost.app().getString(R.string.fav_prod_save_title)), 20000));
        String favourite = ShopHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(favourite, favourite.contains("Monthly pass"));

        list = list(TicketListTabId.VALID);
        choose(row(shown(list), "P-1002"), R.string.tickeos_btn_show_ticket);
        // Showing a ticket starts the ticket activity, and the purchase id travels as the "ticket"
        // extra.
        Activity ticket = ShopHost.open(list);
        assertEquals("P-1002", ticket.getIntent().getStringExtra("ticket"));
        assertTrue(ticket instanceof de.rendavia.mticket.ticket.TickeosTicketActivity);
    }

    @Test
    public void aTicketsNotificationIsPostedFromItsRow() throws Exception {
        // a fresh notifier for this test's application
        java.lang.reflect.Field notifier = TicketNotifier.class.getDeclaredField("instance");
        notifier.setAccessible(true);
        notifier.set(null, null);
        annaWithTickets();
        choose(row(open(TicketListTabId.VALID), "P-1001"), R.string.tickeos_btn_show_notification);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) ShopHost.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification is expected, polled because posting happens asynchronously.
        assertTrue(ShopHost.until(() -> notifications.size() == 1, 10000));
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Day ticket", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification has to carry a picture extra, not only a title.
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        // Tapping the notification opens the ticket, because its content intent carries the
        // purchase id as the "ticket" extra.
        assertEquals("P-1001", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("ticket"));
    }
}
