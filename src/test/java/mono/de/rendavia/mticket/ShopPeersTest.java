/*
 * For each event listener peer, registers the peer with the shop library, triggers the matching
 * event and expects the peer's forward to throw. It then removes the peer, so a listener that
 * always fails does not reach later steps. Product sync and ticket download deliver their events
 * only while ShopHost.settle runs, so the error is expected from settle. The other tests pass
 * product-data peers to purchaseableProduct and install a back-press peer on the activity.
 */
package mono.de.rendavia.mticket;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import quasalin.EOSProductData;
import quasalin.EOSSimpleProductData;

/**
 * The shop library hands its events to the app's peers where it takes them; each forwards to the
 * managed side, which no Mono runtime runs here (UnsatisfiedLinkError).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class ShopPeersTest {

    /** No signed-in user from another test, and none left for the next. */
    @Before
    @After
    public void signedOut() {
        // Runs before and after each test, so no session crosses between tests.
        ShopHost.logout();
    }
    // Field initialisers run when JUnit constructs the test instance, which happens before
    // signedOut.
    private final Context app = ShopHost.app();

    @Test
    public void theSdkListenerPeersGetTheLibrarysEvents() {
        // Sets up the library with the application context before any listener is added.
        TickeosLibraryFacade.initialize(app);
        TickeosLibraryLoginEventListenerImplementor login = new TickeosLibraryLoginEventListenerImplementor();
        TickeosLibrary.addLoginEventListener(login);
        assertThrows(UnsatisfiedLinkError.class,
                () -> SessionManager.loginWithAuthorization(app, "anna", Collections.emptyList(), false));
        TickeosLibrary.removeLoginEventListener(login);

        TickeosLibraryProductSyncEventListenerImplementor sync = new TickeosLibraryProductSyncEventListenerImplementor();
        TickeosLibrary.addProductSyncEventListener(sync);
        // The return value is ignored. The sync runs as queued work, and its event arrives during
        // settle.
        TickeosLibrary.syncProducts(app, true);
        assertThrows(UnsatisfiedLinkError.class, () -> ShopHost.settle(10000));
        // Each peer is removed after its step, so its failing forward cannot interrupt the next
        // event.
        TickeosLibrary.removeProductSyncEventListener(sync);

        TickeosLibraryTicketDownloadEventListenerImplementor download = new TickeosLibraryTicketDownloadEventListenerImplementor();
        TickeosLibrary.addTicketDownloadEventListener(download);
        // Works like the sync step: the download runs as queued work, so its event and the error
        // arrive during settle.
        TickeosLibrary.downloadTicketTemplates(app);
        assertThrows(UnsatisfiedLinkError.class, () -> ShopHost.settle(10000));
        TickeosLibrary.removeTicketDownloadEventListener(download);

        TickeosLibraryPurchaseEventListenerImplementor purchase = new TickeosLibraryPurchaseEventListenerImplementor();
        TickeosLibrary.addPurchaseEventListener(purchase);
        // This call notifies the purchase listeners directly, so the error comes straight out of
        // it.
        assertThrows(UnsatisfiedLinkError.class, TickeosLibraryFacade::notifyPurchaseInterrupted);
        TickeosLibrary.removePurchaseEventListener(purchase);
    }

    @Test
    public void theProductDataPeersAreReadWhereTheLibraryMatchesAProduct() {
        // The library reads the product-data peer while matching a product, so both product-data
        // types reach their unbound forwards.
        assertThrows(UnsatisfiedLinkError.class, () -> TickeosLibrary.purchaseableProduct(app, new EOSProductData()));
        assertThrows(UnsatisfiedLinkError.class, () -> TickeosLibrary.purchaseableProduct(app, new EOSSimpleProductData()));
    }

    @Test
    public void theBackPressPeerIsAskedFirst() {
        // setup takes the activity through its lifecycle, so it is resumed before back is pressed.
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        activity.setLocalOnBackPressedListener(new TickeosActivity_OnBackPressedListenerImplementor());
        // Back press consults the local listener, and that listener's forward throws.
        assertThrows(UnsatisfiedLinkError.class, activity::onBackPressed);
    }
}
