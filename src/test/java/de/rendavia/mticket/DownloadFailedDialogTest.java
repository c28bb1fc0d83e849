/*
 * Signs in a test user who has tickets and builds the download-failed dialog for the first ticket.
 * It compares the dialog's message and both button texts with the string resources. It then clicks
 * the positive button and waits for a download-finished event carrying that ticket's purchase id.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog for a ticket whose download failed: its texts, and its action downloading the ticket
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class DownloadFailedDialogTest {

    // Runs both before and after each test, so a session left by another test cannot change the
    // tickets seen here, and none is left behind.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void theDialogDownloadsTheTicketAgain() throws Exception {
        // Signs in and provides tickets through another test class's helper; get(0) below needs at
        // least one ticket.
        TicketListTabsJobTest.annaWithTickets();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // show returns the dialog, so its views can be looked up right away.
        AlertDialog dialog = TickeosLibrary.buildDownloadFailedTicketDialog(app, TickeosLibrary.getTickets(app).get(0)).show();
        assertEquals(app.getString(R.string.error_ticket_downlaod_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.error_ticket_downlaod_failed_button_download),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.error_ticket_downlaod_failed_button_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        List<String> downloaded = new ArrayList<>();
        // Only onTicketDownloadFinished records anything; starts, failures and the end of all
        // downloads are ignored.
        TickeosLibraryTicketDownloadEventListener listener = new TickeosLibraryTicketDownloadEventListener() {
            @Override
            public void onAllTicketDownloadsFinished() {
            }

            @Override
            public void onTicketDownloadFailed(String ticketId, int errorCode) {
            }

            @Override
            public void onTicketDownloadFinished(String ticketId) {
                downloaded.add(ticketId);
            }

            @Override
            public void onTicketDownloadStarted(String ticketId) {
            }
        };
        // Registered before the click so the finish event cannot be missed, and removed in finally
        // so it records nothing in later tests.
        TickeosLibrary.addTicketDownloadEventListener(listener);
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The listener reports ticket ids, and the wait matches them against the purchase id,
            // so for this ticket the two are expected to be the same.
            String purchaseId = TickeosLibrary.getTickets(app).get(0).getPurchaseId();
            assertTrue(ShopHost.until(() -> downloaded.contains(purchaseId), 10000));
        } finally {
            TickeosLibrary.removeTicketDownloadEventListener(listener);
        }
    }
}
