/*
 * Checks, under Robolectric, the hooks through which a host app takes over parts of the library's
 * screens: its own drawer and tab bar views, a page tracker, and intents for the journey planner,
 * product list and ticket list. Several hooks depend on licences, so tests add HOOK_LICENSES to
 * the active backend's licence list, which is shared and changed in place. unhook runs after every
 * test to undo the session, handlers, intent registry, licences and tracker, so that one test does
 * not see another's hooks. Tests drive real screens opened from a plain launcher activity and
 * check the next intent Robolectric records as started: its action and an EXTRA_BACKEND of
 * standin. The two helpers click a shown text in the view tree and build a plain TextView.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's hooks into the library's screens: journey planner, product and ticket list, tracker, drawer and tab bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class IntegrationHooksTest {
    // The licences the hooks need; unhook removes exactly these again, so a test can add them
    // without cleaning up itself.
    private static final List<String> HOOK_LICENSES = Arrays.asList("mobileShop.JumpToJourneyPlannerOnDashboard",
            "mobileShop.JumpToJourneyPlannerOnPurchaseList", "mobileShop.Tracking", "mobileShop.MultipleCartProducts");
    private final Context context = ShopHost.app();
    // Page events the tracker receives, each prefixed with "page "; JUnit makes a new instance for
    // each test method, so every test starts with an empty list.
    private final List<String> events = new ArrayList<>();

    @After
    public void unhook() {
        // Runs after each test, failed or not, resetting session, handlers and registered intents
        // before the licences.
        ShopHost.logout();
        TickeosLibrary.setNavigationDrawerHandler(null);
        TickeosLibrary.setTabBarHandler(null);
        TickeosLibraryFacade.getIntentRegistry().clear();
        // Changes go straight into the list getLicenses returns, the same way the tests add to it.
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        licenses.removeAll(HOOK_LICENSES);
        // ShowProductList is added back only when missing, because the cart test removes it and an
        // unconditional add could leave it in the list twice.
        if (!licenses.contains("mobileShop.ShowProductList")) {
            licenses.add("mobileShop.ShowProductList");
        }
        // Registers null under standin in place of the tracker the dashboard test installs.
        de.rendavia.mticket.tracking.TrackerRegistry.getInstance().registerTracker("standin", null);
    }

    @Test
    public void theDashboardUsesTheAppsDrawerTabBarTrackerAndJourneyPlanner() {
        TickeosLibraryFacade.initialize(context);
        BackendManager.getActiveBackend().getLicenses().addAll(HOOK_LICENSES);
        // The drawer handler supplies both the view placed in the drawer and the toggle; the
        // toggle gets 0 for both of its description string resources.
        TickeosLibrary.setNavigationDrawerHandler(new TickeosLibraryNavigationDrawerHandler() {
            @Override
            public View getNavigationDrawerLayout(Activity activity, ViewGroup container, DrawerLayout drawerLayout) {
                return text(activity, "App menu");
            }

            @Override
            public ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
                return new ActionBarDrawerToggle(activity, drawerLayout, 0, 0);
            }
        });
        // The tab bar handler has a single method, so a lambda supplies the tab bar view.
        TickeosLibrary.setTabBarHandler((activity, container) -> text(activity, "App tabs"));
        // Only trackPageEvent is overridden, recording the page name for the assertion below.
        TickeosLibrary.setExternalTrackerForBackend(context, "standin", new TickeosLibraryExternalTracker() {
            @Override
            public void trackPageEvent(Activity activity, String name) {
                events.add("page " + name);
            }
        });
        Intent planner = new Intent("app.PLAN_JOURNEY");
        // True here because HOOK_LICENSES were added; the refusal test shows the same call
        // returning false without them.
        assertTrue(TickeosLibrary.setJourneyPlannerIntent(context, "standin", planner));

        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        Activity screen = ShopHost.open(launcher);
        // Waits until the dashboard shows "Single tickets" before reading the drawer and tab bar
        // containers.
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
        // the app's views sit in the screen's drawer and tab bar
        assertEquals("App menu", ((TextView) ((ViewGroup) screen.findViewById(R.id.tickeos_navigation_container)).getChildAt(0)).getText());
        assertEquals("App tabs", ((TextView) ((ViewGroup) screen.findViewById(R.id.tabViewStub)).getChildAt(0)).getText());
        // The dashboard's page name comes from the tickeos_tracking_view_dashboard string
        // resource; the event list is the failure message.
        assertTrue(events.toString(), events.contains("page " + context.getString(R.string.tickeos_tracking_view_dashboard)));

        View jump = screen.findViewById(R.id.tickeos_dashboard_journey_planner_button);
        // Asserted visible before the click, because performClick runs a view's listener even when
        // the view is hidden.
        assertEquals(View.VISIBLE, jump.getVisibility());
        jump.performClick();
        // Robolectric records started activities instead of launching them, so the next one is the
        // planner intent, which must carry the backend name as an extra.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("app.PLAN_JOURNEY", started.getAction());
        assertEquals("standin", started.getStringExtra(TickeosLibrary.EXTRA_BACKEND));
    }

    @Test
    public void theTicketListOffersTheJumpToTheAppsJourneyPlanner() {
        TickeosLibraryFacade.initialize(context);
        BackendManager.getActiveBackend().getLicenses().addAll(HOOK_LICENSES);
        assertTrue(TickeosLibrary.setJourneyPlannerIntent(context, "standin", new Intent("app.PLAN_JOURNEY")));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicketListScreen(launcher);
        Activity screen = ShopHost.open(launcher);
        View jump = screen.findViewById(R.id.tickeos_navigation_button_journey_planner);
        // Polled with a limit of 10000, so the button may become visible after the screen has
        // opened.
        assertTrue(ShopHost.until(() -> jump.getVisibility() == View.VISIBLE, 10000));
        jump.performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("app.PLAN_JOURNEY", started.getAction());
        assertEquals("standin", started.getStringExtra(TickeosLibrary.EXTRA_BACKEND));
    }

    @Test
    public void theCartSummaryAddsProductsThroughTheAppsProductList() throws Exception {
        // The sync result is not asserted here; the test waits for the product match below
        // instead.
        TickeosLibrary.syncProducts(context, true);
        assertTrue(ShopHost.until(() -> TickeosLibrary.purchaseableProduct(context, CatalogueQueryJobTest.preset("1")), 15000));
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        licenses.addAll(HOOK_LICENSES);
        // the app's own product list is taken only for a backend whose own list is hidden
        assertThrows(SecurityException.class, () -> TickeosLibrary.setProductListIntent(context, "standin", new Intent("app.PRODUCTS")));
        licenses.remove("mobileShop.ShowProductList");
        TickeosLibrary.setProductListIntent(context, "standin", new Intent("app.PRODUCTS"));
        // The cart path is reached while signed in; the test expects 0 from login.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset("1"), false);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // click is polled because the "Add to cart" view may not be in the tree yet; the screen's
        // texts are the failure message.
        assertTrue(ShopHost.texts(screen.getWindow().getDecorView()), ShopHost.until(() -> click(screen.getWindow().getDecorView(), "Add to cart"), 10000));
        assertTrue(ShopHost.until(() -> screen.getEosFragmentManager().getTopFragment() instanceof SummaryFragment, 10000));
        // Lets the summary finish before its toolbar menu is read.
        ShopHost.settle(300);
        Menu menu = ((Toolbar) screen.findViewById(R.id.tickeos_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_cart_add).isVisible());
        // clickMenuItem hands the item to the activity as a tap would, so the summary's handler is
        // the one that starts the product list intent.
        shadowOf(screen).clickMenuItem(R.id.action_cart_add);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("app.PRODUCTS", started.getAction());
        assertEquals("standin", started.getStringExtra(TickeosLibrary.EXTRA_BACKEND));
    }

    @Test
    public void aSimilarPurchaseShowsTheTicketsInTheAppsTicketList() throws Exception {
        TickeosLibrary.syncProducts(context, true);
        assertTrue(ShopHost.until(() -> TickeosLibrary.purchaseableProduct(context, CatalogueQueryJobTest.preset("2")), 15000));
        // Set without adding HOOK_LICENSES, and the intent is still started at the end of this
        // test.
        TickeosLibrary.setTicketListIntent(context, "standin", new Intent("app.TICKETS"));
        // anna holds a Day ticket already
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showProduct(launcher, CatalogueQueryJobTest.preset("2"), false);
        Activity screen = ShopHost.open(launcher);
        assertTrue(ShopHost.until(() -> click(screen.getWindow().getDecorView(), "Continue to summary"), 10000));
        // The import is the appcompat AlertDialog, so only a dialog of that class satisfies this
        // wait.
        assertTrue(ShopHost.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        AlertDialog similar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShopHost.texts(similar.getWindow().getDecorView()).contains(context.getString(R.string.dialog_similar_purchase_title)));
        // The positive button of the similar-purchase dialog is what starts the app's ticket list
        // here.
        similar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShopHost.settle(300);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("app.TICKETS", started.getAction());
        assertEquals("standin", started.getStringExtra(TickeosLibrary.EXTRA_BACKEND));
    }

    @Test
    public void anEntryDerivedFromAnotherBuildersDataLeavesThatBuildersScreenAlone() {
        TickeosLibraryFacade.initialize(context);
        // The ticket list must still open after a second builder is made from this builder's data
        // and set to the info screen.
        TickeosIntentBuilder tickets = new TickeosIntentBuilder().showTicketList();
        // the app derives an info entry from the ticket list entry's data, then opens the ticket list
        new TickeosIntentBuilder(tickets.createData()).showInfo();
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        tickets.startActivity(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        assertTrue(ShopHost.until(() -> screen.getEosFragmentManager().getTopFragment() instanceof TicketListPagerFragment, 10000));
    }

    @Test
    public void withoutTheirLicencesTheHooksAreRefused() {
        TickeosLibraryFacade.initialize(context);
        // Without HOOK_LICENSES the journey planner setter refuses by returning false, while the
        // tracker setter throws SecurityException, so both forms are checked.
        assertFalse(TickeosLibrary.setJourneyPlannerIntent(context, "standin", new Intent("app.PLAN_JOURNEY")));
        try {
            // An empty body compiles, so the tracker interface has no abstract methods.
            TickeosLibrary.setExternalTrackerForBackend(context, "standin", new TickeosLibraryExternalTracker() {
            });
            fail("tracker taken without the Tracking licence");
        } catch (SecurityException e) {
            // as the facade refuses it
        }
    }

    /** Clicks the shown view with the text (or its clickable parent); false if none is shown. */
    private static boolean click(View view, String text) {
        // A match needs the whole text to be equal and the view to be shown, so hidden copies of a
        // label are skipped.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            // Walks up from the label to its first clickable ancestor, since a label often sits
            // inside a clickable row or button; the walk stops where the parent is not a View, and
            // with no clickable ancestor the search carries on.
            for (View clicked = view; clicked != null; clicked = clicked.getParent() instanceof View ? (View) clicked.getParent() : null) {
                if (clicked.isClickable()) {
                    // Returns performClick's result, which is true when a click listener handled
                    // the click.
                    return clicked.performClick();
                }
            }
        }
        // Depth-first over the children in order; the first successful click ends the search, so a
        // later duplicate label is never clicked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // A plain TextView holding the text, used as the app's drawer and tab bar views whose text the
    // assertions read back.
    private static TextView text(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }
}
