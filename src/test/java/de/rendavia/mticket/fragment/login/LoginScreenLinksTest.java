/*
 * Covers the login screen's forgot-password and registration flows against the shop backend. The
 * loginScreen helper starts the screen through the library and builds the started TickeosActivity.
 * The password test checks that a pre-filled reset dialog is shown, that the window stays on and
 * touchable while the request runs, and that the answer dialog appears. The registration test
 * waits for the four-field form, types into it with focus changes, submits, and expects the new
 * user to be signed in. A finally block then deletes that user from the shop data.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The login screen's links: forgot password and registration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LoginScreenLinksTest {

    // Runs before and after each test, so each one starts and ends with no signed-in user.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    // showLoginScreen leaves an intent on the plain activity, and TickeosActivity is built from
    // it. The 100 ms settle lets the screen finish its first work before fields are looked up.
    private static TickeosActivity loginScreen() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showLoginScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShopHost.settle(100);
        return screen;
    }

    // Focus is taken before the text is set and released after it, as with a user's edit, so that
    // any handling tied to the field losing focus sees the value.
    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    @Test
    public void forgotPasswordSendsTheResetRequestAndShowsTheAnswer() {
        TickeosActivity screen = loginScreen();
        ((EditText) screen.findViewById(R.id.tv_username)).setText("anna");
        // The dialog that opens should carry over the username already typed on the screen.
        screen.findViewById(R.id.btn_forgot_password).performClick();
        ShopHost.settle(100);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("anna", ((EditText) ask.findViewById(R.id.forgotpassword_username)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // while the request runs the screen stays on, and the window still takes touches
        int flags = screen.getWindow().getAttributes().flags;
        // The window must not have FLAG_NOT_TOUCHABLE set (the masked value is 0), and it must
        // keep the screen on while the request runs.
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The answer is a separate dialog, so the test waits until the latest dialog is no longer
        // the request dialog.
        assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != ask, 10000));
        TextView answer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A link to reset the password of anna was sent to anna@example.org", answer.getText().toString());
    }

    @Test
    public void aRegistrationCreatesAUserWhoIsThenSignedIn() {
        TickeosActivity screen = loginScreen();
        screen.findViewById(R.id.btn_register).performClick();
        View root = screen.getWindow().getDecorView();
        try {
            // The registration form is built after the click and may take a while, so the test
            // polls up to 20000 ms for exactly four edit fields.
            assertTrue(ShopHost.texts(root), ShopHost.until(() -> Screens.edits(root, new ArrayList<>()).size() == 4, 20000));
            String shown = ShopHost.texts(root);
            assertTrue(shown, shown.contains("first name\n") && shown.contains("password\n"));
            List<EditText> fields = Screens.edits(root, new ArrayList<>());
            // Fields are filled in order: first name, last name, email, password. The email
            // becomes the new user's key in the shop data.
            type(fields.get(0), "Clara");
            type(fields.get(1), "Neu");
            type(fields.get(2), "clara@example.org");
            type(fields.get(3), "clara-password");
            screen.findViewById(R.id.tickeos_navigation_button).performClick();
            assertTrue(ShopHost.until(() -> TickeosLibrary.isUserLoggedIn(screen), 15000));
            assertEquals("clara@example.org", TickeosLibrary.getCurrentUser(screen));
            // The last name ends up in the customer map of the user stored under the email.
            assertEquals("Neu", ShopHost.shop().data.users.get("clara@example.org").customer.get("last_name"));
        } finally {
            // Removes the registered user even if an assertion failed, so the shared shop data has
            // no extra account for later tests.
            ShopHost.shop().data.users.remove("clara@example.org");
        }
    }
}
