/*
 * Robolectric tests of the ticket screen for stored purchase P-1001. Each test signs out, loads
 * the backends and removes two licences both before and after it runs. It then opens
 * TickeosTicketActivity through TickeosLibrary.showTicket and ShopHost and reads the HTML of the
 * first WebView page in the screen's ViewPager. One test grants the licences, downloads the ticket
 * in full and checks the header, the brightness and the drawn code image. Another feeds a beacon
 * scan result into the scanner callback that the screen registered, and a third blanks the stored
 * template and expects the screen to stay open.
 */
package de.rendavia.mticket.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.beacon.BeaconInspector;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabsJobTest;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * One of anna's tickets shown by TickeosTicketActivity, with the backend's licences for the
 * dynamic Aztec code and full brightness, and an inspector's beacon seen while it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketScreenJobTest {
    // Both licences are off by default; only the first test adds them, and signedOut removes them
    // again so no test inherits them.
    private static final List<String> LICENCES = Arrays.asList("mobileShop.AztecContent", "mobileShop.TicketAlwaysFullBrightness");

    @Before
    @After
    public void signedOut() {
        // Runs before and after every test, so each one starts signed out and without the two
        // licences, whatever the previous test left behind.
        ShopHost.logout();
        // the backend list loaded, so that its licences can be set
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(ShopHost.app());
        BackendManager.getActiveBackend().getLicenses().removeAll(LICENCES);
    }

    // Opens the ticket the way an app would: a plain launcher activity asks the library for the
    // ticket screen, and ShopHost.open returns the started activity, cast to the ticket screen.
    private static TickeosTicketActivity showTicket(String purchaseId) throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicket(launcher, purchaseId);
        return (TickeosTicketActivity) ShopHost.open(launcher);
    }

    private static String page(TickeosTicketActivity ticket) {
        // The first page is the child at index 0 of the pager; the shadow keeps the HTML last
        // passed to loadDataWithBaseURL, and that HTML is what the tests inspect.
        WebView page = (WebView) ((ViewPager) ticket.findViewById(R.id.tickeos_ticket_view_pager)).getChildAt(0);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void theTicketShowsItsHeaderItsAztecCodeAndFullBrightness() throws Exception {
        BackendManager.getActiveBackend().getLicenses().addAll(LICENCES);
        TicketListTabsJobTest.annaWithTickets();
        // the ticket's full download, which asks for its Aztec content
        List<String> done = new java.util.ArrayList<>();
        // Only the finished callback does anything: it records ids so the wait below can poll for
        // P-1001.
        de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener listener = new de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener() {
            @Override
            public void onTicketDownloadStarted(String id) {
            }

            @Override
            public void onTicketDownloadFinished(String id) {
                done.add(id);
            }

            @Override
            public void onTicketDownloadFailed(String id, int error) {
            }

            @Override
            public void onAllTicketDownloadsFinished() {
            }
        };
        TickeosLibrary.addTicketDownloadEventListener(listener);
        assertTrue(TickeosLibrary.downloadTicketTemplates(ShopHost.app(), new java.util.ArrayList<>(Arrays.asList("P-1001"))));
        assertTrue(ShopHost.until(() -> done.contains("P-1001"), 15000));
        // Removed once the download has finished, so the listener cannot collect events in later
        // tests.
        TickeosLibrary.removeTicketDownloadEventListener(listener);
        TickeosTicketActivity ticket = showTicket("P-1001");

        String header = ShopHost.texts(ticket.findViewById(R.id.tickeos_ticket_header));
        assertTrue(header, header.contains("Day ticket"));
        // The full-brightness licence shows as the window's screenBrightness attribute set to 1,
        // the top of that field's range.
        assertEquals(1f, ticket.getWindow().getAttributes().screenBrightness, 0f);
        // the header as high as its template says (80dp), and below it the page with the code on screen
        assertEquals(GraphicUtils.dpToPx(80, ticket), ticket.findViewById(R.id.tickeos_ticket_header).getHeight());
        assertTrue(ticket.findViewById(R.id.tickeos_ticket_view_pager).getGlobalVisibleRect(new Rect()));
        // the code of the ticket's Aztec content, drawn on the device into the page once the
        // window with the loaded ticket gains focus
        ticket.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        // Polls until the {aztec_barcode} placeholder has disappeared from the page HTML, that is,
        // until the code has been put in its place.
        assertTrue(ShopHost.until(() -> !page(ticket).contains("{aztec_barcode}"), 15000));
        String html = page(ticket);
        // Cuts the text from just past "base64," (7 characters) up to the next double quote, where
        // the attribute value ends; for src="data:image/png;base64,QUJD" it yields QUJD.
        String png = html.substring(html.indexOf("base64,") + 7, html.indexOf('"', html.indexOf("base64,")));
        byte[] bytes = Base64.decode(png, Base64.DEFAULT);
        Bitmap code = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The decoded image must be non-empty and square.
        assertTrue(code.getWidth() > 0 && code.getWidth() == code.getHeight());
    }

    @Test
    public void aBeaconNearbyRecoloursTheCodeAndShowsItsSecurityNumber() throws Exception {
        // Resets BeaconInspector's static field named instance to null by reflection, so no
        // inspector from an earlier test carries over into this one.
        java.lang.reflect.Field inspector = BeaconInspector.class.getDeclaredField("instance");
        inspector.setAccessible(true);
        inspector.set(null, null);
        // Permission and an enabled adapter are set before the screen opens; the check for exactly
        // one registered scan callback below depends on them.
        shadowOf((android.app.Application) ShopHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        TicketListTabsJobTest.annaWithTickets();
        TickeosTicketActivity ticket = showTicket("P-1001");
        // Before any beacon is seen, the page has no background-color rule.
        assertFalse(page(ticket).contains("background-color"));

        // an inspector's iBeacon: Apple's manufacturer data with the inspection uuid, major 1 (red),
        // minor 4711, calibrated power -59
        ByteBuffer advertisement = ByteBuffer.allocate(27);
        // The 27 bytes: a length byte of 26 (everything after it), AD type 0xFF for manufacturer
        // data, company id 0x004C in little-endian order, then 0x02 and 0x15, where 0x15 = 21
        // counts the 16 + 2 + 2 + 1 bytes that follow.
        advertisement.put(new byte[] {26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        // Turns the 32 hex characters into 16 bytes, two characters per byte; the pair "1F" would
        // become 31.
        for (int i = 0; i < 32; i += 2) {
            advertisement.put((byte) Integer.parseInt("A77A1B6849A74DBF914C760D07FBB87B".substring(i, i + 2), 16));
        }
        // ByteBuffer writes big-endian by default, so major 1 becomes 00 01 and minor 4711 =
        // 0x1267 becomes 12 67; -59 is stored as one signed byte.
        advertisement.putShort((short) 1).putShort((short) 4711).put((byte) -59);
        // The scan result carries an RSSI of -65 and a timestamp of 0.
        ScanResult seen = new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement.array()), -65, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(bluetooth.getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());
        // Delivers the result straight to the callback, just as a real scan would.
        scanner.getScanCallbacks().iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        ShopHost.settle(100);
        String html = page(ticket);
        // Major 1 turns the beacon rule red (#FF0000) and minor 4711 appears in the page; on
        // failure the HTML is printed as the message.
        assertTrue(html, html.contains(".beacon { background-color: #FF0000; }") && html.contains("4711"));
    }

    @Test
    public void aTicketWhoseStoredTemplateIsEmptyStillOpens() throws Exception {
        TicketListTabsJobTest.annaWithTickets();
        // the ticket stored without a template it can parse
        DatabaseProvider.getInstance(ShopHost.app()).getWritableDatabase()
                .execSQL("UPDATE ticket SET template = '' WHERE purchase_id = 'P-1001'");
        // The screen is opened the same way as for a ticket with a valid template.
        TickeosTicketActivity ticket = showTicket("P-1001");

        // the screen is laid out and stays open, without a header or pages to show
        assertFalse(ticket.isFinishing());
        // The pager view exists, so the layout was inflated even though the template is empty.
        assertNotNull(ticket.findViewById(R.id.tickeos_ticket_pager));
    }
}
