/*
 * Drives the screen that links an external entitlement code to the signed-in user. The dashboard
 * opens first so that the first product sync runs. Then anna signs in and the link fragment is
 * pushed onto the activity's own fragment manager. The test types an unknown code, submits it and
 * expects a refusal with nothing recorded. It then submits a known code and polls the shop's
 * externalEntitlements map until that code is mapped to anna.
 */
package de.rendavia.mticket.fragment.linkexternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class LinkExternalEntitlementScreenTest {

    // Runs both before and after each test, so no session is carried in from another test or left
    // for the next one.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    // Returns the first EditText in depth-first order, or null. Unlike a visibility-checked
    // search, it also matches hidden fields.
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theShopLinksAKnownEntitlementAndRefusesAnUnknownOne() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        // The cast gives access to getEosFragmentManager, which the plain Activity type lacks.
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // the app's start: the first sync marks this backend as the current one
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
        // 0 is what a successful login returns here; LoginDataScreenTest gets 401 for a refused
        // one.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // as the service options' entitlement item opens it
        LinkExternalEntitlementFragment link = new LinkExternalEntitlementFragment();
        screen.getEosFragmentManager().showFragment(link, "LinkExternalEntitlementFragment");
        // The fragment inflates its input into this area later, so the area is polled until it
        // holds an EditText.
        assertTrue(ShopHost.until(() -> input(screen.findViewById(R.id.tickeos_external_inflation_area)) != null, 10000));
        EditText code = input(screen.findViewById(R.id.tickeos_external_inflation_area));

        // typed into the field, the keyboard moving on to the next
        code.setText("EXT-0000");
        code.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // Calls the fragment's click handler directly, with no view, to submit the typed code.
        link.onClick(null);
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Unknown entitlement code"), 10000));
        // The refused attempt must leave no mapping for the known code either, so the later link
        // is shown to come from the second submit.
        assertNull(ShopHost.shop().data.externalEntitlements.get("EXT-4711"));

        code.setText("EXT-4711");
        code.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        link.onClick(null);
        // A successful link records the signed-in user's name as the value for the code.
        assertTrue(ShopHost.until(() -> "anna".equals(ShopHost.shop().data.externalEntitlements.get("EXT-4711")), 10000));
    }
}
