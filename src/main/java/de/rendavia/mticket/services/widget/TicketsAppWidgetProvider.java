/*
 * Home-screen widget provider for the tickets list; it refreshes the widgets and turns row clicks
 * into a ticket view or a login screen. updateTickets and onEnabled refresh every tickets widget
 * when the active backend supports one. onItemClick reads the extras set on the clicked row. The
 * broadcast built here carries ACTION_RELOAD_TICKETS back to this provider.
 */
package de.rendavia.mticket.services.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.widget.WidgetConfig;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

public class TicketsAppWidgetProvider extends BaseAppWidgetProvider {

    private static final String TAG = "TicketsAppWidgetProvider";

    public static final int ITEMTYPE_LOGIN = 1;
    public static final int ITEMTYPE_TICKET = 2;

    public static final String ACTION_RELOAD_TICKETS = TicketsAppWidgetProvider.class.getName() + ".ACTION_RELOAD_TICKETS";
    public static final String EXTRA_TYPE = TicketsAppWidgetProvider.class.getName() + ".TYPE";
    public static final String EXTRA_TICKET_ID = TicketsAppWidgetProvider.class.getName() + ".TICKET_ID";

    /**
     * Nothing happens when the backend lacks the tickets widget or no instance of it is placed.
     */
    public static void updateTickets(Context context) {
        if (BackendManager.getActiveBackend().hasTicketsAppWidget()) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int widgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, TicketsAppWidgetProvider.class));
            if (widgetIds.length > 0) {
                refreshList(appWidgetManager, widgetIds);
            }
        }
    }

    @Override
    protected void onItemClick(Context context, Intent intent) {
        // check if item is a ticket or a login button
        int type = intent.getIntExtra(EXTRA_TYPE, -1);
        Intent i;
        // A ticket row without a ticket id is ignored, as is any type other than ticket or login;
        // a missing type reads as -1.
        if (type == ITEMTYPE_TICKET) {
            String id = intent.getStringExtra(EXTRA_TICKET_ID);
            if (id == null) {
                return;
            }
            i = new Intent(context, TickeosTicketActivity.class);
            i.putExtra("ticket", id);
        } else if (type == ITEMTYPE_LOGIN) {
            i = new TickeosIntentBuilder().showLogin().create(context);
        } else {
            return;
        }
        // NEW_TASK is needed because the start comes from a non-activity context; CLEAR_TOP drops
        // activities above an existing instance of the target.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        updateTickets(context);
    }

    @Override
    protected RemoteViews onCreateViews(Context context, WidgetConfig data) {
        RemoteViews views = super.onCreateViews(context, data);
        views.setTextViewText(R.id.tickeos_tv_empty, context.getText(R.string.tickeos_widget_empty_tickets));
        return views;
    }

    @NonNull
    @Override
    protected PendingIntent createPendingIntentForBroadcast(Context context) {
        Intent intent = new Intent(context, TicketsAppWidgetProvider.class);
        // Unlike the products broadcast, it carries no widget-type extra, and its request code
        // differs from the products provider's.
        intent.setAction(ACTION_RELOAD_TICKETS);
        return PendingIntent.getBroadcast(context, -531496959, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int getType() {
        // Type 1 here; the products provider uses 2.
        return 1;
    }
}
