/*
 * Opens the personal data screen for a signed-in user and checks that its fields are filled from
 * the shop. It then edits them: an invalid e-mail must show an error and leave the shop's record
 * unchanged, and a valid one must save and show a confirmation. The visible helper controls timing
 * so that answers arrive only after the window is up. The finally block writes anna's original
 * values back into the shop's shared map.
 */
package de.rendavia.mticket.fragment.customerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class PersonalDataScreenTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /**
     * Starts the screen and holds the library's background requests until it is shown, as on a
     * device, where the answers come after the window is up (the form drops an answer it gets
     * while not visible).
     */
    static TickeosActivity visible(Intent intent) {
        // Background tasks queued during activity setup collect here instead of running.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class, intent).setup().get();
        // Restores the normal executor before the held tasks run, so any tasks they start are not
        // held as well.
        ShadowPausedAsyncTask.reset();
        // Runs the held tasks on a new thread after setup, so their answers reach a form that is
        // already visible. Callers then wait with ShopHost.until.
        new Thread(() -> held.forEach(Runnable::run)).start();
        return screen;
    }

    /** Types into a field as the user does: focus, text, on to the next. */
    private static void type(EditText field, String text) {
        // Focus first, then text, then clearing focus, so focus-change handling sees the new text.
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    @Test
    public void showsTheCustomersDataSavesItAndShowsARefusedField() throws Exception {
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showPersonalData(app, true);
        // showPersonalData only starts an intent on the launcher. The test takes that intent from
        // the shadow and starts it here through visible.
        TickeosActivity screen = visible(shadowOf(app).getNextStartedActivity());
        View root = screen.getWindow().getDecorView();
        // Waits for three fields. If they never show, the screen's text becomes the failure
        // message.
        assertTrue(ShopHost.texts(root), ShopHost.until(() -> Screens.edits(root, new ArrayList<>()).size() == 3, 10000));
        List<EditText> fields = Screens.edits(root, new ArrayList<>());
        assertEquals("Anna", fields.get(0).getText().toString());
        assertEquals("Berg", fields.get(1).getText().toString());
        // Fields are read in screen order: first name, last name, e-mail.
        assertEquals("anna@example.org", fields.get(2).getText().toString());
        // A live reference to the shop's stored customer map, so the checks below see saves as
        // they happen.
        Map<String, String> kept = ShopHost.shop().data.users.get("anna").customer;
        try {
            type(fields.get(0), "Annika");
            // Lacks an @, so the save must be refused.
            type(fields.get(2), "anna.example.org");
            screen.findViewById(R.id.tickeos_navigation_button).performClick();
            assertTrue(ShopHost.texts(root), ShopHost.until(() -> ShopHost.texts(root).contains("Not an e-mail address\n"), 10000));
            // The first-name change was not saved either, because the whole save was refused.
            assertEquals("Anna", kept.get("first_name"));

            type(fields.get(2), "annika@example.org");
            screen.findViewById(R.id.tickeos_navigation_button).performClick();
            assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != null, 10000));
            assertEquals("Customer data saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            assertEquals("Annika", kept.get("first_name"));
            assertEquals("annika@example.org", kept.get("email"));
        } finally {
            // Puts anna's values back even if an assertion fails.
            kept.put("first_name", "Anna");
            kept.put("email", "anna@example.org");
        }
    }
}
