/*
 * Asks for an email receipt for anna's ticket P-1002 and checks the answer dialog. annaWithTickets
 * signs anna in and syncs her tickets. The ticket screen is then opened through the library. A
 * click on its menu item starts the receipt screen, and ShopHost.open returns each newly started
 * activity. Choosing email, typing an address and continuing leads to an alert dialog whose
 * message names the ticket and the address.
 */
package de.rendavia.mticket.fragment.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabsJobTest;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A receipt for one of anna's tickets, asked for from the ticket screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class ReceiptScreenTest {

    // Runs before and after each test so anna's session does not carry over.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void aReceiptByEmailIsRequestedAndItsAnswerShown() throws Exception {
        // Syncs products, signs anna in and waits until both of her tickets have templates, so
        // P-1002 can be shown.
        TicketListTabsJobTest.annaWithTickets();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicket(launcher, "P-1002");
        Activity ticket = ShopHost.open(launcher);
        // The menu item starts the receipt screen from the ticket activity, which is why the next
        // open is called on ticket.
        shadowOf(ticket).clickMenuItem(R.id.action_request_receipt);
        Activity screen = ShopHost.open(ticket);

        ((RadioButton) screen.findViewById(R.id.rad_email)).setChecked(true);
        ((EditText) screen.findViewById(R.id.tv_email)).setText("anna@example.org");
        screen.findViewById(R.id.btn_continue).performClick();
        // The dialog must exist and also be showing, and it is polled because the request answers
        // asynchronously.
        assertTrue(ShopHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The receipt for P-1002 has been sent to anna@example.org.",
                ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
    }
}
