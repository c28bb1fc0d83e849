/*
 * Changes ben's password through the login-data screen. The form's answer is held back until the
 * screen exists, so its fields are only built after setup, as on a device. A wrong current
 * password is refused and the stored password stays as it was. The right current password stores
 * the new one, and after that only the new password signs ben in. A finally block restores ben's
 * password in the shared shop data.
 */
package de.rendavia.mticket.fragment.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LoginDataScreenTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    @Test
    public void theNewPasswordIsTakenWithTheRightCurrentOneAndThenLogsIn() throws Exception {
        // ben must be signed in first, because the screen changes the current user's password.
        assertEquals(0, ShopHost.login("ben", "ben-password"));
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showLoginData(app, true);
        List<Runnable> held = new ArrayList<>();
        // the form's answer comes after the screen is shown, as on a device (it drops one before)
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // Any async task the screen starts during setup goes into held instead of running.
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Puts back the normal executor once setup has queued its tasks, so tasks started later
        // run normally.
        ShadowPausedAsyncTask.reset();
        // The held tasks run on their own thread, so their results reach the screen after setup
        // has returned.
        new Thread(() -> held.forEach(Runnable::run)).start();
        View root = screen.getWindow().getDecorView();
        try {
            // The form is expected to have exactly two fields: the current password, then the new
            // one.
            assertTrue(ShopHost.texts(root), ShopHost.until(() -> Screens.edits(root, new ArrayList<>()).size() == 2, 10000));
            List<EditText> fields = Screens.edits(root, new ArrayList<>());
            type(fields.get(0), "not-bens-password");
            type(fields.get(1), "ben-new-password");
            screen.findViewById(R.id.tickeos_navigation_button).performClick();
            assertTrue(ShopHost.texts(root), ShopHost.until(() -> ShopHost.texts(root).contains("The current password is wrong"), 10000));
            // The refused change must leave the stored password untouched.
            assertEquals("ben-password", ShopHost.shop().data.users.get("ben").password);

            // Only the current-password field is retyped; the new-password field keeps its earlier
            // value.
            type(fields.get(0), "ben-password");
            screen.findViewById(R.id.tickeos_navigation_button).performClick();
            assertTrue(ShopHost.until(() -> "ben-new-password".equals(ShopHost.shop().data.users.get("ben").password), 10000));
            ShopHost.logout();
            // 401 is the result for the old password after the change; 0 is a successful login.
            assertEquals(401, ShopHost.login("ben", "ben-password"));
            assertEquals(0, ShopHost.login("ben", "ben-new-password"));
        } finally {
            // Restores ben's original password even on failure, so other tests that log in as ben
            // still work.
            ShopHost.shop().data.users.get("ben").password = "ben-password";
        }
    }
}
