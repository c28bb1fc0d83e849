package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketUserScreenTest {

    // A passenger written straight to the user table shows up as the list's only row, and tapping
    // its icon opens the editor with the stored last name.
    @Test
    public void storedUsersAreListedAndOpenInTheEditor() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        // The cast holds only if the dashboard opens on a TickeosActivity; any other activity
        // makes it throw.
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        HashMap<String, String> data = new HashMap<>();
        data.put("first_name", "Erika");
        data.put("last_name", "Muster");
        // The row is inserted before the list fragment is shown, so the list's first load already
        // has it. The count of 1 below also needs the table to have no other users.
        new UserTable(screen, DatabaseProvider.getInstance(screen)).insert(new Passenger(data));

        screen.getEosFragmentManager().showFragment(new TicketUserListFragment(-1), "TicketUserListFragment");
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.listview_ticket_user) != null, 10000));
        ListView list = screen.findViewById(R.id.listview_ticket_user);
        // The test also waits for the child count because getChildAt(0) below needs the row view
        // to be laid out, not just the adapter to be filled.
        assertTrue(ShopHost.until(() -> list.getCount() == 1 && list.getChildCount() == 1, 10000));
        assertEquals("Erika Muster", ((Passenger) list.getItemAtPosition(0)).getDisplayName().toString());

        list.getChildAt(0).findViewById(R.id.tickeos_img_icon).performClick();
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.grp_fields) != null
                && ShopHost.texts(screen.findViewById(R.id.grp_fields)).contains("Muster"), 10000));
    }
}
