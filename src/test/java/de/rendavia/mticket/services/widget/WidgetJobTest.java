package de.rendavia.mticket.services.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class WidgetJobTest {

    @Test
    public void theProductsWidgetListsTheShopsProducts() {
        Context app = ShopHost.app();
        TickeosLibrary.syncProducts(app, true);
        ShopHost.until(TickeosLibrary::hasSyncedProducts, 10000);
        // the home screen binds a widget of the provider (Robolectric's own list host would read
        // the rows before onDataSetChanged, which the system's does not)
        int id = 7;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, ProductsAppWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
        TickeosLibrary.updateOverviewList(app);
        ShopHost.settle(3000);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(AppWidgetListService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetListService.EXTRA_WIDGET_ID, id));
        rows.onCreate();
        rows.onDataSetChanged();
        assertTrue(String.valueOf(rows.getCount()), rows.getCount() > 0);
        String row = ShopHost.texts(rows.getViewAt(0).apply(app, new FrameLayout(app)));
        System.out.println("WIDGET ROW: " + row);
    }
}
