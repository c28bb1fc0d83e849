/*
 * Checks the ticket user screens under Robolectric: a user stored directly in the database is
 * listed and opens in its editor, and a user is deleted only through its own context menu entry.
 * Each test opens the dashboard from a plain launcher, inserts the user through UserTable, then
 * shows TicketUserListFragment and waits for its single row. pick replays a long press: it opens
 * the row's context menu, finds the entry by title and passes that MenuItem to the activity as a
 * context menu choice, so the test reaches the same dispatch as a real selection.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.ticketuser.TicketUserListFragment;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.user.UserTable;
import de.tickeos.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketUserScreenTest {

    @Test
    public void storedUsersAreListedAndOpenInTheEditor() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // The user is inserted after the screen is open and before the list is shown.
        new UserTable(screen, DatabaseProvider.getInstance(screen)).insert(erika());

        ListView list = showUsers(screen);
        // The display name joins first and last name with a space.
        assertEquals("Erika Muster", ((Passenger) list.getItemAtPosition(0)).getDisplayName().toString());

        // Clicking the row's icon opens the editor, whose field group must then contain the last
        // name.
        list.getChildAt(0).findViewById(R.id.tickeos_img_icon).performClick();
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.grp_fields) != null
                && ShopHost.texts(screen.findViewById(R.id.grp_fields)).contains("Muster"), 10000));
    }

    private static Passenger erika() {
        // A Passenger is built from a map of field names to values; only first_name and last_name
        // are set.
        HashMap<String, String> data = new HashMap<>();
        data.put("first_name", "Erika");
        data.put("last_name", "Muster");
        return new Passenger(data);
    }

    /** Shows the ticket user list and returns it once it lists its one user. */
    private static ListView showUsers(TickeosActivity screen) {
        // Shown through the activity's own fragment manager, tagged with the fragment's class
        // name.
        screen.getEosFragmentManager().showFragment(new TicketUserListFragment(-1), "TicketUserListFragment");
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.listview_ticket_user) != null, 10000));
        ListView list = screen.findViewById(R.id.listview_ticket_user);
        // Both the adapter count and the laid-out children must be 1, because the tests call
        // getChildAt(0) and need a created row view, not only adapter data.
        assertTrue(ShopHost.until(() -> list.getCount() == 1 && list.getChildCount() == 1, 10000));
        return list;
    }

    /**
     * Long-presses the row as Android does and picks the entry titled title of the context menu it
     * shows, as the menu hands it to the activity; true when a fragment took it.
     */
    private static boolean pick(Activity screen, View row, String title) {
        row.showContextMenu();
        // The menu shown by the long press is read back as the latest dialog and cast to the
        // platform AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each adapter entry is the MenuItem itself, so its title and the item can be used
            // directly.
            MenuItem item = (MenuItem) entries.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Dispatched as a context menu selection; the result tells whether a handler took
                // the item.
                boolean taken = screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                menu.dismiss();
                return taken;
            }
        }
        // Reached only when no entry has the title, and it fails the test.
        throw new AssertionError("no context menu entry " + title);
    }

    @Test
    public void onlyTheDeleteEntryOfTheUsersContextMenuDeletesTheUser() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        UserTable users = new UserTable(screen, DatabaseProvider.getInstance(screen));
        // The returned id lets the test check the database row itself, not only the list.
        long id = users.insert(erika());
        ListView list = showUsers(screen);

        // an entry with another id from another list's context menu on the screen deletes no user
        ListView other = new ListView(screen);
        // A second list on the same activity with one row, whose context menu has a single entry
        // with id 1 titled "Set as default"; its choice goes through the same activity dispatch as
        // the user list's menu.
        other.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, new String[] {"Invoice"}));
        other.setOnCreateContextMenuListener((menu, view, info) -> menu.add(0, 1, 1, "Set as default"));
        screen.addContentView(other, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        assertTrue(ShopHost.until(() -> other.getChildCount() == 1, 10000));
        // The return value is ignored; the test only checks that no user is deleted.
        pick(screen, other.getChildAt(0), "Set as default");
        ShopHost.settle(500);
        // After the other list's entry, both the list and the table still hold the user.
        assertEquals(1, list.getCount());
        assertNotNull(users.findById(id));

        // the user's own Delete entry is taken and removes the user
        assertTrue(pick(screen, list.getChildAt(0), "Delete"));
        // Polled with a limit of 10000 until both the list and the table no longer hold the user.
        assertTrue(ShopHost.until(() -> list.getCount() == 0 && users.findById(id) == null, 10000));
    }
}
