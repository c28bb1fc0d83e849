/*
 * Exercises the ticket user editor, reached from the dashboard. The test opens the user list
 * fragment and adds a user through the options menu. It checks that an empty last name keeps the
 * form open with a required hint, then saves and looks for the new user in the list view and in
 * the user table. Finally it deletes the user again through the editor and a confirm dialog. Every
 * wait goes through ShopHost.until, because fragment changes and database writes take effect
 * asynchronously.
 */
package de.rendavia.mticket.fragment.ticketuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.user.UserTable;
import de.tickeos.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketUserEditJobTest {

    // Collects each EditText under view in depth-first order into out; the test relies on that
    // order to treat the first field as the first name and the second as the last name.
    private static void editTexts(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void aNewUserIsSavedListedAndDeletedFromTheEditor() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // Shown straight through the activity's fragment manager instead of by navigating from the
        // dashboard.
        screen.getEosFragmentManager().showFragment(new TicketUserListFragment(-1), "TicketUserListFragment");
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.listview_ticket_user) != null, 10000));

        // The shadow fires the add action of the options menu as a tap on it would.
        shadowOf(screen).clickMenuItem(R.id.action_add_ticketuser);
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.grp_fields) != null, 10000));
        List<EditText> fields = new ArrayList<>();
        editTexts(screen.findViewById(R.id.grp_fields), fields);
        // typed as the user does, each field left with the keyboard's Next
        fields.get(0).setText("Max");
        // IME_ACTION_NEXT is sent as the keyboard would send it, so the field's editor-action
        // handling runs as well as setText.
        fields.get(0).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // the last name is required: left empty, the form stays and says so
        screen.findViewById(R.id.btn_apply).performClick();
        ShopHost.settle(200);
        assertTrue(ShopHost.texts(screen.findViewById(R.id.grp_fields)).contains("Required\n"));
        fields.get(1).setText("Mustermann");
        fields.get(1).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        screen.findViewById(R.id.btn_apply).performClick();

        // Reads the user table directly from the database, so the saved data is checked apart from
        // the list view.
        UserTable users = new UserTable(screen, DatabaseProvider.getInstance(screen));
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.grp_fields) == null, 10000));
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.findViewById(R.id.listview_ticket_user)).contains("Max Mustermann"), 10000));
        ListView list = screen.findViewById(R.id.listview_ticket_user);
        Passenger saved = null;
        // Keeps the last stored user whose last name matches; if none matches, saved stays null
        // and the assertion below throws instead of comparing.
        for (Object user : users.queryAll(null, true, null)) {
            if ("Mustermann".equals(((Passenger) user).getData().get("last_name"))) {
                saved = (Passenger) user;
            }
        }
        assertEquals("Max", saved.getData().get("first_name"));

        // The adapter position of the new user is searched because other users can come before it;
        // the loop has no bound of its own and relies on the user being listed.
        int row = 0;
        while (!"Mustermann".equals(((Passenger) list.getItemAtPosition(row)).getData().get("last_name"))) {
            row++;
        }
        // getChildAt uses the adapter index as a child index, which matches only while the list
        // shows its first row at the top; the icon tap opens the editor for that user.
        list.getChildAt(row).findViewById(R.id.tickeos_img_icon).performClick();
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.btn_delete) != null && screen.findViewById(R.id.btn_delete).isShown(), 10000));
        screen.findViewById(R.id.btn_delete).performClick();
        // Confirms the delete with the alert dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The id is taken before the delete so that the wait below can look the row up by it.
        long id = saved.getId();
        assertTrue(ShopHost.until(() -> users.findById(id) == null, 10000));
        assertTrue(ShopHost.until(() -> screen.findViewById(R.id.listview_ticket_user) != null
                && !ShopHost.texts(screen.findViewById(R.id.listview_ticket_user)).contains("Max Mustermann"), 10000));
    }
}
