/*
 * Robolectric tests that drive the product list screen through the TickeosLibrary entry points,
 * with ShadowBackendLoader and ShadowJobWork in place. Each case syncs products first so that the
 * screen has categories and products to show. It then opens the screen from a bare launcher
 * activity through ShopHost.open. Between steps it either settles or polls with ShopHost.until for
 * the expected text. The favourite case clears stored favourites before and after its checks, and
 * the licence case removes a licence from the active backend and restores it in a finally block.
 */
package de.rendavia.mticket.buyticket.productlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TICKeosCategoryIdentifier;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;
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
import java.util.Map;

/**
 * The product list screen against the stand-in shop: the synced categories, a category's products,
 * and a product marked as favourite in the favourites tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class ProductListScreenTest {

    // Annotated both before and after, so every case starts signed out and leaves no session for
    // the next one.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The product list screen as showProductListScreen opens it, for a backend with the ShowProductList licence. */
    public static Activity openList() {
        // A bare Robolectric activity serves only as the caller; ShopHost.open turns the start it
        // requests into the running screen that is returned.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProductListScreen(launcher, true);
        return ShopHost.open(launcher);
    }

    @Test
    public void theListShowsTheCategoriesProductsAndAMarkedFavourite() {
        // The sync fills the data the list reads, so the category and product names asserted below
        // depend on it.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // Clearing favourites up front makes the later count of exactly one come from this case
        // alone.
        ShopHost.noFavourites();
        Activity screen = openList();
        View window = screen.getWindow().getDecorView();
        // Polling, not a fixed settle, because the list fills asynchronously after opening.
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Season tickets"), 10000));
        assertTrue(Screens.tap(window, "Single tickets"));
        ShopHost.settle(1000);
        String shown = ShopHost.texts(window);
        // The trailing newline matters: the category "Single tickets" also begins with "Single
        // ticket", so only the product row matches "Single ticket\n"; the absent "Monthly pass"
        // shows that only the tapped category's products are listed.
        assertTrue(shown, shown.contains("Single ticket\n") && shown.contains("Day ticket\n") && !shown.contains("Monthly pass"));

        // the product's form marks it as favourite under its name
        assertTrue(Screens.tap(window, "Day ticket"));
        ShopHost.settle(2000);
        // The add-favourite menu item opens an AlertDialog, and its positive button is clicked
        // next to store the favourite.
        shadowOf(screen).clickMenuItem(R.id.action_favorite_add);
        ShopHost.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShopHost.settle(1500);
        // Going back returns to the list, where the favourites tab is reached.
        screen.onBackPressed();
        ShopHost.settle(1000);
        assertTrue(Screens.tap(window, "FAVOURITES"));
        ListView favouriteList = window.findViewById(R.id.tickeos_favorite_listview);
        // The adapter may still be null right after the tab switch, so the poll checks it before
        // counting.
        assertTrue(ShopHost.until(() -> favouriteList.getAdapter() != null && favouriteList.getAdapter().getCount() == 1, 5000));
        assertTrue(ShopHost.texts(favouriteList.getChildAt(0)).startsWith("Day ticket\n"));

        // opened from the favourites tab and saved again, the favourite keeps its ticket action
        FavoriteDao favourites = new FavoriteDao(DatabaseProvider.getInstance(screen));
        // The ticket action is present before the re-save, so the final check shows that saving
        // kept it.
        assertNotNull(favourites.getFavorites().get(0).getTicketAction());
        favouriteList.performItemClick(favouriteList.getChildAt(0), 0, favouriteList.getItemIdAtPosition(0));
        ShopHost.settle(2000);
        shadowOf(screen).clickMenuItem(R.id.action_favorite_save);
        ShopHost.settle(1500);
        // The list is read before the favourites are cleared, and the clearing runs before the
        // assertions, so a failed assertion still leaves no favourite behind.
        List<Favorite> stored = favourites.getFavorites();
        // later cases expect no favourite from this one
        ShopHost.noFavourites();
        // One entry, not two, shows that saving an opened favourite updates it instead of adding a
        // duplicate.
        assertEquals(1, stored.size());
        assertNotNull(stored.get(0).getTicketAction());
    }

    @Test
    public void aCategoryOpensOnItsOwnProducts() {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // Stays null if no category is named "Season tickets"; with several such names, the last
        // match wins.
        TICKeosCategoryIdentifier season = null;
        for (Map.Entry<TICKeosCategoryIdentifier, String> category : TickeosLibrary.getProductCategories(ShopHost.app()).entrySet()) {
            if (category.getValue().equals("Season tickets")) {
                season = category.getKey();
            }
        }
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProductListScreenByCategoryId(launcher, true, season);
        Activity screen = ShopHost.open(launcher);
        View window = screen.getWindow().getDecorView();
        // Waiting on "Monthly pass\n" and then ruling out "Day ticket" shows the screen opened on
        // that category only.
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("Monthly pass\n"), 10000));
        assertTrue(!ShopHost.texts(window).contains("Day ticket"));
    }

    @Test
    public void withoutTheLicenceTheListIsRefused() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialising the facade makes a backend active, so its licences can be read.
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(launcher);
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        // Both entry points are checked with this licence missing; finally adds it back even if an
        // assertion fails.
        licenses.remove("mobileShop.ShowProductList");
        try {
            assertThrows(IllegalArgumentException.class, () -> TickeosLibrary.showProductListScreen(launcher, true));
            assertThrows(IllegalArgumentException.class, () -> TickeosLibrary.showProductListScreenByCategoryId(launcher, true,
                    new de.rendavia.mticket.SimpleCategoryIdentifier("category", "season")));
        } finally {
            licenses.add("mobileShop.ShowProductList");
        }
        // Neither refused call started an activity from the launcher.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
