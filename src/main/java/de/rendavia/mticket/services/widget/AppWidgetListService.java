/*
 * Serves the list adapters of home-screen widgets. For each widget id it loads or creates the
 * stored WidgetConfig and returns a tickets or products RemoteViewsFactory. A widget with no
 * stored config gets its type from the class name of its provider, and it is saved with width and
 * height -1 before a factory is chosen. Unknown providers or types raise IllegalArgumentException.
 */
package de.rendavia.mticket.services.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.widget.WidgetConfig;

@TargetApi(11)
public class AppWidgetListService extends RemoteViewsService {
    public static final String EXTRA_WIDGET_ID = AppWidgetListService.class.getName() + ".WIDGET_ID";
    private static final String TAG = AppWidgetListService.class.getSimpleName();
    private AppWidgetPeer mWidgetPeer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs the same library initialisation that the widget provider does in onReceive, before
        // the peer is built.
        TickeosLibraryFacade.initialize(this);
        mWidgetPeer = new AppWidgetPeer(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The id comes from the extra that the provider puts on the adapter intent. 0 is used when
        // the extra is missing.
        int widgetId = intent.getIntExtra(EXTRA_WIDGET_ID, 0);
        int type;
        WidgetConfig config = mWidgetPeer.queryById(widgetId);
        // This is the first request for a widget that has no row yet. Its type is taken from the
        // provider class, and the new config is stored so later requests read it from the table.
        if (config == null) {
            ComponentName provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId).provider;
            if (provider == null) {
                throw new IllegalArgumentException("onGetViewFactory: missing provider: id=" + widgetId);
            }
            type = getTypeFromProvider(widgetId, provider);
            config = new WidgetConfig(widgetId, -1 /* width unknown */, -1 /* height unknown */, type);
            mWidgetPeer.insert(config);
        } else {
            type = config.getType();
        }

        return choseFactory(widgetId, config, type);
    }

    /**
     * Factories get the application context rather than the service, together with the shared peer
     * and the config.
     */
    private RemoteViewsService.RemoteViewsFactory choseFactory(int id, WidgetConfig config, int type) {
        RemoteViewsService.RemoteViewsFactory factory;
        switch (type) {
            case BaseAppWidgetProvider.TYPE_TICKETS:
                factory = new TicketsRemoteViewsFactory(getApplicationContext(), mWidgetPeer, config);
                break;
            case BaseAppWidgetProvider.TYPE_PRODUCTS:
                factory = new ProductsRemoteViewsFactory(getApplicationContext(), mWidgetPeer, config);

                break;
            default:
                throw new IllegalArgumentException("onGetViewFactory: invalid widget type: id=" + id + " type=" + type);
        }
        return factory;
    }

    private int getTypeFromProvider(int id, ComponentName provider) {
        int type;
        // Fully qualified class names are compared, so only these two provider classes map to a
        // type. Any other provider throws.
        if (ProductsAppWidgetProvider.class.getName().equals(provider.getClassName())) {
            type = BaseAppWidgetProvider.TYPE_PRODUCTS;
        } else if (TicketsAppWidgetProvider.class.getName().equals(provider.getClassName())) {
            type = BaseAppWidgetProvider.TYPE_TICKETS;
        } else {
            throw new IllegalArgumentException("onGetViewFactory: unknown provider: id=" + id + " provider=" + provider);
        }
        return type;
    }
}
