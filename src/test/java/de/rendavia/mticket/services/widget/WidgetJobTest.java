/*
 * Runs the home-screen widgets as the system would. bind registers a widget id with a provider in
 * the shadow AppWidgetManager, and rows builds the list service's factory for that id and loads
 * its data. row applies one entry as a collection child, and tap replays the click broadcast a
 * host would send. The products widget is checked against a saved favourite and the tickets widget
 * against the signed-in user's synced tickets. Reflection reaches framework members that are not
 * public API, such as the fill-in intent kept on a row's tag.
 */
package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The home-screen widgets as the system runs them: a widget bound to its provider, the update,
 * the list rows its RemoteViewsFactory gives, and the screen a row's click opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class WidgetJobTest {

    // Runs before and after each test, so no session outlasts it.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The home screen places a widget of the provider under id. */
    private static void bind(int id, Class<? extends BaseAppWidgetProvider> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(ShopHost.app(), provider);
        shadowOf(AppWidgetManager.getInstance(ShopHost.app())).addBoundWidget(id, info);
    }

    /** The widget's list rows as its host reads them after a data change. */
    private static RemoteViewsService.RemoteViewsFactory rows(int id) {
        // The extra carries the widget id, so the factory serves the data bound to that widget.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AppWidgetListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetListService.EXTRA_WIDGET_ID, id));
        // onCreate and then onDataSetChanged is the order a host calls them in; getCount is read
        // only after the data change.
        rows.onCreate();
        rows.onDataSetChanged();
        return rows;
    }

    /** Row position of the widget's list as its host shows it: as a collection's child. */
    private static View row(RemoteViewsService.RemoteViewsFactory rows, int position) throws Exception {
        RemoteViews row = rows.getViewAt(position);
        // addFlags and the flag constant are not public API, so they are reached by reflection.
        // The flag marks the row as a list child, so its click is kept as a fill-in intent that
        // tap then reads.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(row,
                RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
        return row.apply(ShopHost.app(), new FrameLayout(ShopHost.app()));
    }

    /** Taps row: the provider gets the list's click broadcast with the row's fill-in intent. */
    private static Intent tap(View row, Class<? extends BaseAppWidgetProvider> provider) throws Exception {
        // The tag key under which the framework keeps a collection row's click response; the id
        // sits in the internal R class.
        int tag = Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null);
        // The click is read from the list-row view when the layout has one, otherwise from the
        // row's root.
        View clickable = row.findViewById(R.id.tickeos_widget_listrow) != null ? row.findViewById(R.id.tickeos_widget_listrow) : row;
        // Mirrors the host's broadcast: the list-click action addressed to the provider, with the
        // row's intent merged in below.
        Intent click = new Intent(ShopHost.app(), provider).setAction(BaseAppWidgetProvider.ACTION_LIST_ITEM_CLICK);
        // The stored response holds the fill-in intent in a private field, read by reflection.
        java.lang.reflect.Field fillIn = RemoteViews.RemoteResponse.class.getDeclaredField("mFillIntent");
        fillIn.setAccessible(true);
        // fillIn with flags 0 copies only the fields the click intent lacks, plus the extras, so
        // the action and component set above are kept.
        click.fillIn((Intent) fillIn.get(clickable.getTag(tag)), 0);
        // A new provider instance receives the broadcast directly, as the system creates one for
        // each broadcast.
        provider.getDeclaredConstructor().newInstance().onReceive(ShopHost.app(), click);
        // Whatever activity the provider started is queued on the application's shadow.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theProductsWidgetListsTheFavouritesAndARowOpensItsProduct() throws Exception {
        Context app = ShopHost.app();
        TickeosLibrary.syncProducts(app, true);
        // Waits for products to be synced before the favourite is inserted and the widget is
        // updated.
        ShopHost.until(TickeosLibrary::hasSyncedProducts, 10000);
        // Starting from ShopHost.noFavourites, one favourite is inserted; the single-row count
        // below relies on this.
        ShopHost.noFavourites().insert(ShopHost.favourite("To work", 2));
        bind(7, ProductsAppWidgetProvider.class);

        TickeosLibrary.updateOverviewList(app);
        ShopHost.settle(2000);
        // a second update replaces the rows rather than adding to them
        TickeosLibrary.updateOverviewList(app);
        ShopHost.settle(2000);
        RemoteViewsService.RemoteViewsFactory rows = rows(7);
        assertEquals(1, rows.getCount());
        View row = row(rows, 0);
        assertEquals("To work", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());

        Intent opened = tap(row, ProductsAppWidgetProvider.class);
        // The started intent targets TickeosActivity, which is built from it to check that the
        // product screen shows.
        TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class, opened).setup().get();
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Day ticket"), 10000));
    }

    @Test
    public void theTicketsWidgetListsTheUsersTicketsAndARowOpensTheTicket() throws Exception {
        Context app = ShopHost.app();
        TickeosLibrary.syncProducts(app, true);
        ShopHost.settle(2000);
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        TickeosLibrary.syncTickets(app, true);
        // Both tickets must be stored before the factory reads them.
        assertTrue(ShopHost.until(() -> TickeosLibrary.getTickets(app).size() == 2, 15000));
        bind(8, TicketsAppWidgetProvider.class);

        RemoteViewsService.RemoteViewsFactory rows = rows(8);
        assertEquals(2, rows.getCount());
        View row = row(rows, 0);
        String title = ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
        // Either ticket title is accepted for the first row, so the test does not depend on row
        // order.
        assertTrue(title, title.equals("Day ticket") || title.equals("Monthly pass"));

        Intent opened = tap(row, TicketsAppWidgetProvider.class);
        // A ticket row opens TickeosTicketActivity with the ticket id in the "ticket" extra.
        assertEquals(TickeosTicketActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("ticket"), opened.getStringExtra("ticket").startsWith("P-100"));
    }
}
