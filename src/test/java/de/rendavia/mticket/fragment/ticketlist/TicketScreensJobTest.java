/*
 * Drives the ticket list and single-ticket screens end to end under Robolectric, with the backend
 * loader and job work replaced by shadows. The test first syncs products and then signs in through
 * the real login screen. It syncs tickets and waits until both have their templates, and only then
 * opens the list on the valid tab and one ticket from it. It checks the texts shown, the signature
 * error dialog and the ticket pager, and the hook run before and after each test logs out.
 */
package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.rendavia.mticket.ticket.header.TicketHeaderViewEos;
import de.rendavia.mticket.ticket.pager.TicketPager;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The ticket screens against the stand-in shop: the ticket list with the signed-in user's synced
 * tickets, and one ticket shown from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketScreensJobTest {

    /** No signed-in user from another test, and none left for the next. */
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    // showLoginScreen only starts an intent from a throwaway activity, so the next started intent
    // is taken from that activity's shadow and built into a TickeosActivity here.
    private static void logIn(String user, String password) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showLoginScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Lets queued work run before the username and password fields are filled.
        ShopHost.settle(100);
        ((EditText) screen.findViewById(R.id.tv_username)).setText(user);
        ((EditText) screen.findViewById(R.id.tv_password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        // Login finishes asynchronously, so the assertion waits up to 10000 for isUserLoggedIn
        // rather than checking once.
        assertTrue(ShopHost.until(() -> TickeosLibrary.isUserLoggedIn(screen), 10000));
    }

    @Test
    public void theListShowsTheSyncedTicketsAndATicketOpensFromIt() throws Exception {
        // the app's start: the first sync marks this backend as the current one
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        logIn("anna", "anna-password");
        assertTrue(TickeosLibrary.syncTickets(ShopHost.app(), true));
        // The ticket sync is also asynchronous; the wait needs exactly two tickets, both with a
        // template, because the list and ticket screens below render from templates.
        assertTrue(ShopHost.until(() -> {
            List<BaseTicketMeta> tickets = TickeosLibrary.getTickets(ShopHost.app());
            return tickets.size() == 2 && tickets.get(0).hasTemplate() && tickets.get(1).hasTemplate();
        }, 15000));

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicketListScreen(launcher, TicketListTabId.VALID);
        // ShopHost.open hands back the activity that the launcher was asked to start; this test's
        // screens are built from it.
        Activity list = ShopHost.open(launcher);
        // All texts under the decor view as one string, also passed as the assertion message so
        // that a failure shows what was on screen.
        String shown = ShopHost.texts(list.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Day ticket") && shown.contains("P-1001"));
        assertTrue(shown, shown.contains("Monthly pass") && shown.contains("P-1002"));

        // Opens the ticket by its purchase id, launched from the list activity, the same way as a
        // tap in the list.
        TickeosLibrary.showTicket(list, "P-1001");
        TickeosTicketActivity ticket = (TickeosTicketActivity) ShopHost.open(list);
        assertNotNull(ticket);
        // the stand-in signs no ticket: the signature check, in force since the backend's date,
        // blocks the screen with its message while the ticket still renders underneath
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must exist before its message is compared with the app's signature error
        // string.
        assertNotNull(dialog);
        assertEquals(ticket.getString(R.string.error_ticket_signature_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(ticket.findViewById(R.id.tickeos_ticket_header) instanceof TicketHeaderViewEos);
        TicketPager pager = ticket.findViewById(R.id.tickeos_ticket_pager);
        // Exactly one page in the inner ViewPager's adapter for this ticket.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) pager.findViewById(R.id.tickeos_ticket_view_pager)).getAdapter().getCount());
    }
}
