/*
 * Shows the ticket overview as a list of current tickets followed by product order items, and
 * hides the whole view when the active backend has no in-app widget. onCreateView builds the
 * ListView and its TicketListAdapter. onResume and onPause register and unregister a local
 * broadcast receiver and two runnables posted on the ListView. One runnable reloads the adapter
 * every minute while tickets are listed; the other asks the library to rebuild product widget data
 * every 15 minutes, timed from an uptime kept in shared preferences. Library events, subscribed
 * between onAttach and onDetach, trigger list reloads, and taps open a ticket screen or a product
 * view.
 */
package de.rendavia.mticket.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.OrderItem;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * Acts as its own listener for four library event interfaces; most callbacks are empty, and only
 * completion, purchase and login events reload the list.
 */
public class TICKeosOverviewListFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        TickeosLibraryLoginEventListener,
        TickeosLibraryPurchaseEventListener,
        TickeosLibraryTicketDownloadEventListener,
        TickeosLibraryTicketSyncEventListener2
{
    /**
     * Set in onCreateView and cleared in onDestroyView, so code that can run without a view checks
     * for null before using them.
     */
    private ListView listView;
    private TicketListAdapter adapter;

    /**
     * Registered only between onResume and onPause. A widget state change reloads the list, while
     * a favorite change only asks the app widget provider to update its products.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if(ProductsWidgetUpdateService.ACTION_STATE_CHANGE.equals(action))
            {
                refreshList();
            } else if(FavoriteDao.CHANGE_ACTION.equals(action))
            {
                ProductsAppWidgetProvider.updateProducts(context);
            }
        }
    };
    /**
     * Runs every 900000 ms (15 minutes) while the view exists and stops once listView is null.
     * Calling removeCallbacks before postDelayed keeps at most one copy queued.
     */
    private final Runnable periodicUpdate = new Runnable()
    {
        @Override
        public final void run()
        {
            if(listView != null)
            {
                updateWidgetData();
                listView.removeCallbacks(this);
                listView.postDelayed(this, 900000L);
            }
        }
    };
    /**
     * Posted by refreshList one minute ahead, so validity texts and progress icons of listed
     * tickets are redrawn as time passes.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            refreshList();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        final View view = inflater.inflate(R.layout.tickeos_fragment_overview_list, container, false);

        listView = view.findViewById(R.id.listview);
        adapter = new TicketListAdapter(getContext());
        listView.setAdapter(adapter);
        // The empty view is shown whenever the adapter count is zero, for example before the first
        // refresh or when the backend has no in-app widget.
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both actions the receiver handles must be in the filter, or its matching branch never
        // runs.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ProductsWidgetUpdateService.ACTION_STATE_CHANGE);
        filter.addAction(FavoriteDao.CHANGE_ACTION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);

        // Reloads on every resume, so changes made while paused show up at once.
        refreshList();

        // -1 is the default when no update uptime has been stored yet.
        final long lastUpdUptime = SharedPrefStore.loadLong(getContext(), MobileShopPrefKey.WIDGET_UPDATE_UPTIME, -1L);
        // The next update is due 15 minutes after the stored uptime. Example: stored 1000000, now
        // 1600000, delay = 1000000 - 1600000 + 900000 = 300000 ms (5 minutes).
        long updateDelay = lastUpdUptime - SystemClock.uptimeMillis() + 900000L;
        // With no stored value, or less than 45 seconds left (which includes overdue updates with
        // a negative delay), the update runs now and the next one is a full 15 minutes away.
        if(lastUpdUptime < 0 || updateDelay < 45000L)
        {
            // immediate update
            updateDelay = 900000L;
            updateWidgetData();
        }

        listView.postDelayed(periodicUpdate, updateDelay);
    }

    @Override
    public void onPause()
    {
        // Both runnables are removed, so neither runs while the fragment is paused; onResume posts
        // periodicUpdate again and refreshList reposts refreshRunnable.
        listView.removeCallbacks(periodicUpdate);
        listView.removeCallbacks(refreshRunnable);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    public void onAttach(@NonNull final Context context)
    {
        super.onAttach(context);
        // Listeners stay registered from attach to detach, so events can arrive while paused or
        // after the view is gone; refreshList and refreshListLater check for that.
        TickeosLibraryFacade.addTicketDownloadListener(this);
        TickeosLibraryFacade.addTicketSyncListener(this);
        TickeosLibraryFacade.addPurchaseListener(this);
        TickeosLibraryFacade.addLoginListener(this);
    }

    @Override
    public void onDetach()
    {
        TickeosLibraryFacade.removeTicketDownloadListener(this);
        TickeosLibraryFacade.removeTicketSyncListener(this);
        TickeosLibraryFacade.removePurchaseListener(this);
        TickeosLibraryFacade.removeLoginListener(this);
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        // After this, queued runnables and library callbacks find null fields and do nothing.
        listView = null;
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // Guards against taps that arrive after the view has been torn down.
        if(adapter == null)
        {
            return;
        }
        final Object item = adapter.getItem(position);
        if(item instanceof BaseTicketMeta)
        {
            final BaseTicketMeta ticketMeta = (BaseTicketMeta) item;
            // Tickets without a template ignore the tap; the ticket screen receives the purchase
            // id under the extra key "ticket".
            if(ticketMeta.hasTemplate())
            {
                final Intent intent = new Intent(getContext(), TickeosTicketActivity.class);
                intent.putExtra("ticket", ticketMeta.getPurchaseId());
                startActivity(intent);
            }
        } else if(item instanceof OrderItem)
        {
            final OrderItem orderItem = (OrderItem) item;
            final TickeosIntentBuilder builder = new TickeosIntentBuilder();
            // Type 2 opens a widget favorite and type 3 a personal top seller, both with the
            // item's data string; any other type shows the product by its object identifier data,
            // tagged with the source "widget_timetable".
            if(orderItem.getType() == 2)
            {
                builder.privShowWidgetFavorite(orderItem.getId(), orderItem.getDataString());
            } else if(orderItem.getType() == 3)
            {
                builder.privShowWidgetPersonalTopSeller(orderItem.resolveObjectId(getContext()),
                        orderItem.getDataString());
            } else
            {
                builder.privShowProduct(orderItem.getObjectIdentifierData(), null,
                        "widget_timetable");
            }
            builder.startActivity(getContext());
        }
    }

    /**
     * Applies the same visibility rule as refreshList, then asks the library facade to rebuild
     * product widget data. It never reloads the adapter itself, and the adapter check skips the
     * call once the view is destroyed.
     */
    private void updateWidgetData()
    {
        if(getView() != null)
        {
            getView().setVisibility(BackendManager.getActiveBackend().hasInAppWidget() ? View.VISIBLE : View.GONE);
        }
        if(adapter != null)
        {
            final Context context = getContext();
            // getContext is null once the fragment is detached; the update is then skipped and
            // logged.
            if(context != null)
            {
                TickeosLibraryFacade.updateProductWidgets(context);
            } else
            {
                LogCat.e("TICKeosOverviewListFragment", "updateList: skipping update in background");
            }
        }
    }

    /**
     * Reloads the adapter and reschedules refreshRunnable. Removing it first leaves only one
     * pending refresh, and a new one is queued only while tickets are listed, so a list with only
     * products is not refreshed on a timer.
     */
    private void refreshList()
    {
        if(getView() != null)
        {
            getView().setVisibility(BackendManager.getActiveBackend().hasInAppWidget() ? View.VISIBLE : View.GONE);
        }
        if(adapter != null)
        {
            adapter.refresh();
            listView.removeCallbacks(refreshRunnable);
            if(adapter.hasTickets())
            {
                // refresh later in order to refresh validity status
                listView.postDelayed(refreshRunnable, 60000);
            }
        }
    }

    /**
     * Defers refreshList to a later pass of the list's message queue instead of running it inside
     * the login callback; nothing is queued if the view is gone.
     */
    private void refreshListLater()
    {
        if(listView != null)
        {
            listView.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    refreshList();
                }
            });
        }
    }

    @Override
    public void onTicketDownloadStarted(final String guid)
    {
        // noop
    }

    @Override
    public void onTicketDownloadFinished(final String guid)
    {
        // A finished ticket download can change a ticket's data, so the list is reloaded from the
        // database.
        refreshList();
    }

    @Override
    public void onTicketDownloadFailed(final String guid, final int statusCode)
    {
        // noop
    }

    @Override
    public void onAllTicketDownloadsFinished()
    {
        // noop
    }

    @Override
    public void onTicketMetaDownloadStarted(final int count)
    {
        // noop
    }

    @Override
    public void onTicketMetaDownloadFinished(final List<String> deletedPurchaseIds)
    {
        // The deleted purchase ids are not used, because a full reload already drops removed
        // tickets.
        refreshList();
    }

    @Override
    public void onTicketMetaDownloadStopped()
    {
        // noop
    }

    @Override
    public void onTicketMetaDownloadFailed(final HttpResponseStatus responseStatus, final List<String> purchaseIds)
    {
        // noop
    }

    @Override
    public void onTicketSyncFinished(final boolean online)
    {
        // noop
    }

    @Override
    public void onTicketSyncFailed(final HttpResponseStatus responseStatus)
    {
        // noop
    }

    @Override
    public void onPurchaseFinished(final boolean redirectPageShown, final boolean userLoggedOff)
    {
        // Only a purchase that showed the redirect page reloads the list; userLoggedOff is ignored
        // here and handled by onUserLoggedOut.
        if(redirectPageShown)
        {
            refreshList();
        }
    }

    @Override
    public void onPurchaseInterrupted()
    {
        // noop
    }

    @Override
    public void onUserLoggedIn()
    {
        // Logging in or out can change which tickets and items exist, so both reload the list
        // after a delay.
        refreshListLater();
    }

    @Override
    public void onUserLoggedOut()
    {
        refreshListLater();
    }
}
