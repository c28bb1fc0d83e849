/*
 * Base for the tickets and products home-screen widgets. Broadcasts arrive in onReceive, which
 * initialises the library and handles the boot, locale, reload, update and list-click actions. It
 * then hands over to the platform dispatch that calls onUpdate, onDeleted, onRestored and
 * onAppWidgetOptionsChanged. Each widget has a WidgetConfig row in AppWidgetPeer that holds its
 * size and type. Updates create that row when it is missing and build the layout whose list
 * AppWidgetListService fills, while size changes decide whether the layout or only the list is
 * rebuilt. A static listener registered by init refreshes the widgets on login, purchase, download
 * and backend events, and subclasses supply the type, the reload intent and item clicks.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.util.BackendChangeTask;
import de.tickeos.mobile.android.R;

import java.util.List;

public abstract class BaseAppWidgetProvider extends AppWidgetProvider {
    /**
     * Request codes for PendingIntents. Each constant ORs a different offset onto the shared base,
     * so intents for different purposes do not replace one another.
     */
    public static final int PI_BASE = 0xe0500000;
    public static final int PI_UPDATE = PI_BASE | 0x10000;
    public static final int PI_BTN_RELOAD = PI_BASE | 0x20000;
    public static final int PI_LIST = PI_BASE | 0x30000;
    /**
     * Width in dp from which the reload button shows its text label. Narrower widgets show an
     * empty label.
     */
    public static final int WIDTH_MEDIUM_DP = 250;
    /**
     * Type values stored in WidgetConfig and matched by AppWidgetListService to pick the list
     * factory.
     */
    public static final int TYPE_TICKETS = 1;
    public static final int TYPE_PRODUCTS = 2;
    public static final String ACTION_LIST_ITEM_CLICK = "ACTION_WIDGET_LIST_ITEM_CLICK";
    private static final String TAG = BaseAppWidgetProvider.class.getSimpleName();
    private AppWidgetPeer mAppWidgetPeer;

    /**
     * Registers one listener object for login, product sync, purchase, ticket sync, ticket
     * download and backend change events. The listener holds the given context for later widget
     * updates.
     */
    public static void init(Context context) {
        WidgetEventListener l = new WidgetEventListener(context);
        TickeosLibraryFacade.addLoginListener(l);
        TickeosLibraryFacade.addProductSyncListener(l);
        TickeosLibraryFacade.addPurchaseListener(l);
        TickeosLibraryFacade.addTicketSyncListener(l);
        TickeosLibraryFacade.addTicketDownloadListener(l);
        BackendChangeTask.addListener(l);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The facade is initialised before any action is handled, since the branches below call
        // into it.
        TickeosLibraryFacade.initialize(context);

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // After a reboot the WIDGET_UPDATE_UPTIME value is removed, then both widget kinds are
            // refreshed.
            SharedPrefStore.removeValue(context, MobileShopPrefKey.WIDGET_UPDATE_UPTIME);
            ProductsAppWidgetProvider.updateProducts(context);
            TicketsAppWidgetProvider.updateTickets(context);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            // Only a widget kind with at least one placed widget resets its server time and
            // resyncs. Kinds with no widgets trigger no sync.
            int[] ids = getWidgetIds(context, TicketsAppWidgetProvider.class);
            if (ids.length > 0) {
                ServerTime.resetTickets(context);
                TickeosLibraryFacade.syncTickets(context, true, true, false);
            }

            ids = getWidgetIds(context, ProductsAppWidgetProvider.class);
            if (ids.length > 0) {
                ServerTime.resetManifest(context);
                TickeosLibraryFacade.syncManifest(context, true, false);
            }
        } else if (ProductsAppWidgetProvider.ACTION_UPDATE_WIDGET.equals(action)) {
            ProductsAppWidgetProvider.updateProducts(context);
        } else if (TicketsAppWidgetProvider.ACTION_RELOAD_TICKETS.equals(intent.getAction())) {
            TicketsAppWidgetProvider.updateTickets(context);
        } else if (ACTION_LIST_ITEM_CLICK.equals(action)) {
            onItemClick(context, intent);
        }

        // The base class still receives every broadcast. That is how the update, delete, restore
        // and options-changed callbacks below get called.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        update(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Any widget not yet stored gets a config row with unknown size and this provider's type, then
     * each id gets freshly built views. The event listener also calls this directly on new
     * provider instances.
     */
    public void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppWidgetPeer peer = getAppWidgetPeer(context);
        for (int id : appWidgetIds) {
            WidgetConfig widget = peer.queryById(id);
            if (widget == null) {
                widget = new WidgetConfig(id, -1 /* width unknown */, -1 /* height unknown */, getType());
                peer.insert(widget);
            }
            RemoteViews rv = createViews(context, widget);
            appWidgetManager.updateAppWidget(widget.getWidgetId(), rv);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // Only the new ids are kept: every stored config whose id is not in newWidgetIds is
        // deleted. The old ids are not used.
        getAppWidgetPeer(context).deleteByIds(newWidgetIds, true);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        getAppWidgetPeer(context).deleteByIds(appWidgetIds, false);
    }

    /**
     * When the active backend offers neither widget kind, every widget shows the empty layout
     * instead of the list.
     */
    public final RemoteViews createViews(Context context, WidgetConfig widget) {
        if (!BackendManager.getActiveBackend().hasProductsAppWidget() && !BackendManager.getActiveBackend().hasTicketsAppWidget()) {
            return new RemoteViews(context.getPackageName(), R.layout.tickeos_widget_empty);
        } else {
            return onCreateViews(context, widget);
        }
    }

    protected RemoteViews onCreateViews(Context context, WidgetConfig widget) {
        int appWidgetId = widget.getWidgetId();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.tickeos_widget);
        final Intent intent = new Intent();
        intent.setClassName(context, AppWidgetListService.class.getName());
        intent.putExtra(AppWidgetListService.EXTRA_WIDGET_ID, appWidgetId);
        // Intents that differ only in extras compare as equal. This per-widget data URI keeps each
        // widget bound to its own list factory.
        Uri uri = Uri.parse("content://widgetprovider.example/widget/" + appWidgetId);
        intent.setData(uri);
        rv.setRemoteAdapter(R.id.tickeos_listview, intent);
        rv.setEmptyView(R.id.tickeos_listview, R.id.tickeos_tv_empty);

        final Intent itemActionIntent = new Intent(context, getClass());
        itemActionIntent.setAction(ACTION_LIST_ITEM_CLICK);
        // The request code combines PI_LIST with the widget type, so tickets and products widgets
        // keep separate templates. FLAG_MUTABLE lets the list fill in per-item extras at click
        // time.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, PI_LIST | getType(), itemActionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setPendingIntentTemplate(R.id.tickeos_listview, pendingIntent);

        int minWidth = widget.getWidth();
        // An unknown width (-1) counts as wide. The label shows until a real width below 250 dp is
        // stored.
        if (minWidth >= 0 && minWidth < WIDTH_MEDIUM_DP) {
            rv.setTextViewText(R.id.tickeos_tv_reload, "");
        } else {
            rv.setTextViewText(R.id.tickeos_tv_reload, context.getText(R.string.tickeos_widget_reload));
        }
        PendingIntent itemIntent = createPendingIntentForBroadcast(context);
        rv.setOnClickPendingIntent(R.id.tickeos_reload, itemIntent);
        return rv;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The maximum width and height options become the new size. If either option is missing,
        // nothing changes.
        int newMinWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
        int newMinHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, -1);
        if (newMinWidth == -1 || newMinHeight == -1) {
            return;
        }

        AppWidgetPeer peer = getAppWidgetPeer(context);
        WidgetConfig widget = peer.queryById(appWidgetId);

        // Both stay -1 when no config exists. minHeight is only read when the width is unchanged,
        // and an unchanged size returns early.
        int minWidth = -1;
        int minHeight = -1;
        if (widget != null) {
            minWidth = widget.getWidth();
            if (newMinWidth == minWidth) {
                minHeight = widget.getHeight();
                if (newMinHeight == minHeight) {
                    return;
                }
            }
        }

        if (widget == null) {
            widget = new WidgetConfig(appWidgetId, newMinWidth, newMinHeight, getType());
        } else {
            widget.setWidth(newMinWidth);
            widget.setHeight(newMinHeight);
        }
        // The same insert call is used for a new config and for one whose size was just changed.
        peer.insert(widget);

        // The layout is rebuilt when the width was unknown or crossed 250 dp. For example, stored
        // 200 and new 300 gives true != false, so it rebuilds, while 260 to 300 stays wide and
        // skips the rebuild.
        boolean changeSmallMedium = minWidth < 0 || (minWidth < WIDTH_MEDIUM_DP) != (newMinWidth < WIDTH_MEDIUM_DP);
        if (changeSmallMedium) {
            appWidgetManager.updateAppWidget(appWidgetId, createViews(context, widget));
        }

        // The list is refreshed only when BaseRemoteViewsFactory gives different size modes for
        // the old and new width. The heights are passed along, but this base check ignores them.
        boolean listChangeForSize = isSizeChangeRefreshNeeded(newMinWidth, newMinHeight, minWidth, minHeight);
        if (listChangeForSize) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.tickeos_listview);
        }
    }

    protected boolean isSizeChangeRefreshNeeded(int newMinWidth, int newMinHeight, int minWidth, int minHeight) {
        return BaseRemoteViewsFactory.getSizeMode(newMinWidth) != BaseRemoteViewsFactory.getSizeMode(minWidth);
    }

    /**
     * Asks the host to reload the list of every placed widget of the given provider class.
     */
    public static void refreshList(Context context, Class<? extends BaseAppWidgetProvider> widgetClass) {
        ComponentName widget = new ComponentName(context, widgetClass);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        refreshList(manager, manager.getAppWidgetIds(widget));
    }

    public static void refreshList(AppWidgetManager manager, int[] ids) {
        // Nothing is sent when no widget of that kind is placed.
        if (ids.length > 0) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.tickeos_listview);
        }
    }

    protected static int[] getWidgetIds(Context context, Class<? extends BaseAppWidgetProvider> widgetClass) {
        AppWidgetManager agrWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName agrWidget = new ComponentName(context, widgetClass);
        return agrWidgetManager.getAppWidgetIds(agrWidget);
    }

    @NonNull
    private AppWidgetPeer getAppWidgetPeer(Context context) {
        // The peer is created on first use and reused by later callbacks on the same instance.
        AppWidgetPeer peer = this.mAppWidgetPeer;
        if (peer == null) {
            this.mAppWidgetPeer = peer = new AppWidgetPeer(context);
        }
        return peer;
    }

    @NonNull
    protected abstract PendingIntent createPendingIntentForBroadcast(Context context);

    public abstract int getType();

    protected abstract void onItemClick(Context context, Intent intent);

    /**
     * Receives library and backend events for all widgets. It rebuilds ticket widgets after login,
     * logout, successful purchases and ticket downloads, and checks for a backend switch on login,
     * logout, failed product syncs and interrupted purchases.
     */
    private static final class WidgetEventListener implements TickeosLibraryLoginEventListener, TickeosLibraryProductSyncEventListener, TickeosLibraryPurchaseEventListener, TickeosLibraryTicketDownloadEventListener, TickeosLibraryTicketSyncEventListener2, BackendChangeTask.BackendChangeListener {
        private Context mContext;
        /**
         * Key of the backend seen at the last check. It stays null until the first check, which
         * only records it.
         */
        private String mLastBackendKey = null;

        public WidgetEventListener(Context context) {
            mContext = context;
        }

        @Override
        public final void onProductSyncFinished() {
        }

        @Override
        public final void onProductSyncFailed(int errorCode) {
            checkBackend();
        }

        @Override
        public final void onTicketSyncFinished(boolean success) {
        }

        @Override
        public final void onTicketSyncFailed(HttpResponseStatus responseView) {
        }

        @Override
        public final void onUserLoggedIn() {
            TicketsAppWidgetProvider.updateTickets(mContext);
            checkBackend();
        }

        @Override
        public final void onUserLoggedOut() {
            TicketsAppWidgetProvider.updateTickets(mContext);
            checkBackend();
        }

        @Override
        public final void onPurchaseFinished(boolean success, boolean ticketsChanged) {
            // Ticket widgets are updated only when the purchase succeeded.
            if (success) {
                TicketsAppWidgetProvider.updateTickets(mContext);
            }
        }

        @Override
        public final void onPurchaseInterrupted() {
            checkBackend();
        }

        @Override
        public final void onTicketMetaDownloadStarted(int ticketsCount) {
        }

        @Override
        public final void onTicketMetaDownloadFailed(HttpResponseStatus http, List<String> ticketIds) {
        }

        @Override
        public final void onTicketMetaDownloadFinished(List<String> intTicketNumbers) {
            TicketsAppWidgetProvider.updateTickets(mContext);
        }

        @Override
        public final void onTicketDownloadStarted(String ticketNumber) {
        }

        @Override
        public final void onTicketDownloadFailed(String intTicketNumber, int error) {
        }

        @Override
        public final void onTicketDownloadFinished(String intTicketNumber) {
            TicketsAppWidgetProvider.updateTickets(mContext);
        }

        @Override
        public final void onAllTicketDownloadsFinished() {
        }

        @Override
        public final void onTicketMetaDownloadStopped() {
        }

        @Override
        public final void onBackendChangeProgressUpdate(int progress) {
        }

        /*
         * If the active backend has changed since the last check,
         * rebuild all product and ticket widgets.
         */
        private void checkBackend() {
            final String currentBackendKey = BackendManager.getActiveBackend().getKey();
            // The first check has nothing to compare with. Widgets are rebuilt only when a
            // previously recorded key differs from the current one.
            if (mLastBackendKey != null && !mLastBackendKey.equals(currentBackendKey)) {
                final AppWidgetManager managerInstance = AppWidgetManager.getInstance(mContext);
                int[] ids = BaseAppWidgetProvider.getWidgetIds(mContext, ProductsAppWidgetProvider.class);
                if (ids != null) {
                    // Fresh provider instances are enough here, because update only needs the
                    // context, manager and ids. Each instance creates its own peer.
                    new ProductsAppWidgetProvider().update(mContext, managerInstance, ids);
                }
                ids = BaseAppWidgetProvider.getWidgetIds(mContext, TicketsAppWidgetProvider.class);
                if (ids != null) {
                    new TicketsAppWidgetProvider().update(mContext, managerInstance, ids);
                }
            }

            // The key is recorded after every check, so one backend switch causes one rebuild.
            mLastBackendKey = currentBackendKey;
        }


        /* BackendChangeTask Listener
         *
         * Product data is refreshed for the new backend.
         */
        @Override
        public final void onBackendChanged(String newBackendKey, String oldBackendKey) {

            // Only the product widgets are refreshed here. The old and new keys are not used.
            ProductsAppWidgetProvider.updateProducts(mContext);
        }
    }
}
