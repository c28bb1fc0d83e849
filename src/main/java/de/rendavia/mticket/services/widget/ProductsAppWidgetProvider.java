/*
 * Home-screen widget provider for the products list: it starts the background rebuild, answers
 * clicks on list rows and builds the broadcast that triggers updates. updateProducts and onEnabled
 * hand work to ProductsWidgetUpdateService, which stores the rows that ProductsRemoteViewsFactory
 * shows. A row click carries the extras that the factory's fill-in intent set, and onItemClick
 * turns them into an activity start for a product, a favorite or a personal top seller.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.tickeos.mobile.android.R;

public class ProductsAppWidgetProvider extends BaseAppWidgetProvider {

    private static final String TAG = "ProductsAppWidgetProvider";

    public static final String ACTION_UPDATE_WIDGET = ProductsAppWidgetProvider.class.getName() + ".UPDATE_WIDGET";
    public static final String EXTRA_ITEM_TYPE = ProductsAppWidgetProvider.class.getName() + ".ITEM_TYPE";
    public static final String EXTRA_OBJECT_IDENTIFIER = ProductsAppWidgetProvider.class.getName() + ".OBJECT_IDENTIFIER";
    public static final String EXTRA_OBJECT_ID = ProductsAppWidgetProvider.class.getName() + ".OBJECT_ID";
    public static final String EXTRA_DATA = ProductsAppWidgetProvider.class.getName() + ".DATA";

    /**
     * Returns false without queuing work when no widget of this provider exists or the active
     * backend lacks the products widget; it returns true only after the update service has been
     * queued.
     */
    public static boolean updateProducts(Context context) {
        int widgetIds[] = getWidgetIds(context, ProductsAppWidgetProvider.class);
        if (widgetIds.length <= 0) {
            return false;
        }
        if (!BackendManager.getActiveBackend().hasProductsAppWidget()) {
            return false;
        }
        ProductsWidgetUpdateService.start(context);
        return true;
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        // type of the clicked item: product, favorite or personal top seller
        int type = intent.getIntExtra(EXTRA_ITEM_TYPE, -1);
        String objecIdentifier = intent.getStringExtra(EXTRA_OBJECT_IDENTIFIER);
        // Only product rows set the identifier extra, so for favorites and personal top sellers
        // the string read here is absent and the key is not used.
        ProductKey productKey = GsonHolder.getGson().fromJson(objecIdentifier, ProductKey.class);

        // Favorite and top-seller rows carry their id here; product rows do not, so they read the
        // default -1.
        long id = intent.getLongExtra(EXTRA_OBJECT_ID, -1);
        String data = intent.getStringExtra(EXTRA_DATA);

        TickeosIntentBuilder builder = new TickeosIntentBuilder();

        if (type == 1) {
            builder.privShowProduct(productKey, null, "widget");
        } else if (type == 2) {
            builder.privShowWidgetFavorite(id, data);
        } else if (type == 3) {
            builder.privShowWidgetPersonalTopSeller(id, data);
        } else {
            return;
        }
        Intent i = builder.create(context);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP drops
        // activities above an existing instance of the target.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Refreshes the widgets from the rows already stored, then queues a rebuild; when the
        // backend lacks the products widget, only the refresh happens.
        refreshProductsList(context);
        updateProducts(context);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, WidgetConfig data) {
        RemoteViews views = super.onCreateViews(context, data);
        views.setTextViewText(R.id.tickeos_tv_empty, context.getText(R.string.tickeos_widget_empty_products));
        return views;
    }

    public static void refreshProductsList(Context context) {
        refreshList(context, ProductsAppWidgetProvider.class);
    }

    @NonNull
    @Override
    protected PendingIntent createPendingIntentForBroadcast(Context context) {
        Intent intent = new Intent(context, ProductsAppWidgetProvider.class);
        // Widget type 2 matches getType below. FLAG_UPDATE_CURRENT keeps one PendingIntent and
        // replaces its extras on each call.
        intent.putExtra(ProductsWidgetUpdateService.EXTRA_WIDGET_TYPE, 2);
        intent.setAction(ACTION_UPDATE_WIDGET);
        return PendingIntent.getBroadcast(context, -531496958, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int getType() {
        return 2;
    }
}
