package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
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

/**
 * Checks the login screen's two outcomes in one run. A wrong password brings up a dialog with the
 * wrong-auth error string and leaves nobody signed in. After that dialog is dismissed, the right
 * password signs anna in. The screen is TickeosActivity, built from the intent that
 * showLoginScreen left on a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LoginScreenTest {

    /** No signed-in user from another test, and none left for the next. */
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showLoginScreen(app, true);
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The 100 ms settle lets the screen lay out before its fields are looked up by id.
        ShopHost.settle(100);
        EditText username = screen.findViewById(R.id.tv_username);
        EditText password = screen.findViewById(R.id.tv_password);
        View login = screen.findViewById(R.id.btn_login);

        username.setText("anna");
        password.setText("wrong");
        login.performClick();
        // The refusal arrives asynchronously as a dialog, polled for up to 10000 ms.
        assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog refusal = ShadowDialog.getLatestDialog();
        TextView message = refusal.findViewById(android.R.id.message);
        assertNotNull(message);
        // The text is compared with the app's string resource, so a change to the wording does not
        // break the test.
        assertEquals(screen.getString(R.string.error_wrong_auth), message.getText().toString());
        assertFalse(TickeosLibrary.isUserLoggedIn(screen));

        // The refusal is dismissed, and the same two fields and button are reused for the second
        // attempt.
        refusal.dismiss();
        password.setText("anna-password");
        login.performClick();
        assertTrue(ShopHost.until(() -> TickeosLibrary.isUserLoggedIn(screen), 10000));
        // The current user is reported by the login name typed on the screen.
        assertEquals("anna", TickeosLibrary.getCurrentUser(screen));
    }
}
