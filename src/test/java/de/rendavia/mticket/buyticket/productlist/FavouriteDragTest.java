/*
 * Checks that dragging favourites into a new order in the favourites tab changes both the shown
 * order and the stored order. The test empties the favourite store, inserts two favourites and
 * opens the list. It then simulates the drag with a direct long-click call followed by move and up
 * touch events over the first row. Finally it reads the store through FavoriteDao to confirm the
 * new order, and that a favourite inserted later goes last.
 */
package de.rendavia.mticket.buyticket.productlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Dragging a favourite above another in the favourites tab of the product list screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class FavouriteDragTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void aFavouriteDraggedAboveAnotherIsShownAndStoredFirst() {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // Clears existing favourites, so the list holds exactly the two inserted here.
        FavoriteDao favourites = ShopHost.noFavourites();
        favourites.insert(ShopHost.favourite("To work", 1));
        favourites.insert(ShopHost.favourite("Home", 2));
        Activity screen = ProductListScreenTest.openList();
        View window = screen.getWindow().getDecorView();
        assertTrue(ShopHost.until(() -> ShopHost.texts(window).contains("FAVOURITES"), 10000));
        assertTrue(Screens.tap(window, "FAVOURITES"));
        ListView list = window.findViewById(R.id.tickeos_favorite_listview);
        // Waits for both the adapter count and the laid-out rows, since rows are read by index
        // below.
        assertTrue(ShopHost.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 5000));
        assertTrue(ShopHost.texts(list.getChildAt(1)).startsWith("Home\n"));

        // a long press on "Home" starts the drag, the finger moves onto the first row and lifts
        View home = list.getChildAt(1);
        // Calls the long-click listener directly instead of timing a real long press.
        list.getOnItemLongClickListener().onItemLongClick(list, home, 1, list.getItemIdAtPosition(1));
        // One pixel below the first row's top falls inside that row, so the drop lands on position
        // 0.
        int y = list.getChildAt(0).getTop() + 1;
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp. The move puts the dragged row over the first row, and
        // the up ends the drag there.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        ShopHost.settle(1000);

        assertTrue(ShopHost.texts(list.getChildAt(0)).startsWith("Home\n"));
        assertTrue(ShopHost.texts(list.getChildAt(1)).startsWith("To work\n"));
        // The stored order may lag behind the view, so this waits up to 5 s.
        assertTrue(ShopHost.until(() -> names(favourites).equals(List.of("Home", "To work")), 5000));

        // a favourite added after the drag comes last
        favourites.insert(ShopHost.favourite("Away", 1));
        // The favourite inserted after the drag follows the two reordered ones.
        assertEquals(List.of("Home", "To work", "Away"), names(favourites));
    }

    // Favourite names in the order the DAO returns them.
    private static List<String> names(FavoriteDao favourites) {
        List<String> names = new ArrayList<>();
        for (Favorite favourite : favourites.getFavorites()) {
            names.add(favourite.getFavoriteName());
        }
        return names;
    }
}
