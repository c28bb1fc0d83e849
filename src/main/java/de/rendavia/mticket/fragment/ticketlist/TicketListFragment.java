/*
 * Shows the tickets of one tab (valid or expired) in a swipe-to-refresh recycler list and keeps
 * their per-ticket download state current. A background loader is started from onStart, reload,
 * logout and pager refreshes; setTickets refills the single shared tickets list that the adapter
 * also holds, then redraws. Download, sync and login listeners are registered in onStart and
 * removed in onStop, and download events flip the flags of the matching ticket. scheduleRefresh
 * posts a delayed redraw on the root view, timed to the earliest ticket end date, so tickets
 * change state on screen as time passes. Transfer callbacks show a progress strip and a result or
 * error dialog on the UI thread.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketDateUtils;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.shortcut.ShortcutUpdater;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TicketListFragment extends BaseTicketListFragment implements
        SwipeRefreshLayout.OnRefreshListener, TickeosLibraryLoginEventListener,
        TickeosLibraryTicketDownloadEventListener,
        TickeosLibraryTicketSyncEventListener2,
        TicketListCallback2,
        TicketRowListener,
        DownloadCallback {

    private View rootView;
    private RelativeLayout progressBar;
    private TextView progressText;
    /**
     * Final and handed to the adapter by reference, so it is cleared and refilled in place rather
     * than replaced; the adapter sees every change after a notify.
     */
    private final List<BaseTicketMeta> tickets = new ArrayList<>();
    private TicketListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so that a new load or onStop can cancel the running loader (with interruption) before
     * it delivers stale results.
     */
    private AsyncTask<?, ?, ?> loadTask;
    private boolean visible = true;

    @SuppressWarnings("unused")
    public TicketListFragment() {
        // default constructor for instantiate
    }

    public TicketListFragment(TicketListTabId tabId) {
        super(tabId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        progressBar = (RelativeLayout) rootView.findViewById(R.id.progressbar_horizontal);
        progressText = (TextView) rootView.findViewById(R.id.progressbar_text);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.tickeos_swipe_to_refresh_ticketlist_layout);
        swipeRefresh.setColorSchemeColors(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));
        swipeRefresh.setOnRefreshListener(this);

        // The fragment is passed twice because it implements both TicketRowListener and
        // DownloadCallback.
        adapter = new TicketListAdapter(tickets,
                getString(R.string.tickeos_tracking_ticket_list_listitem_purchase),
                this,
                this);
        getRecyclerView().setAdapter(adapter);
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getContext()));

        if (visible) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        TickeosLibraryFacade.addTicketDownloadListener(this);
        TickeosLibraryFacade.addTicketSyncListener(this);
        TickeosLibrary.addLoginEventListener(this);

        // Listeners are registered before the load starts, so download events during loading still
        // reach this fragment.
        loadTickets();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleRefresh();
    }

    @Override
    public void onStop() {
        // Cancelled first, so no result arrives after the listeners below are gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        TickeosLibraryFacade.removeTicketDownloadListener(this);
        TickeosLibraryFacade.removeTicketSyncListener(this);
        TickeosLibrary.removeLoginEventListener(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // stop pending refresh callbacks
        if (getView() != null) {
            // refreshRunnable is posted on this view, so it must be removed here or it would run
            // after the view is torn down.
            getView().removeCallbacks(refreshRunnable);
        }
        // Nulling the adapter makes every adapter != null guard in the event handlers skip UI work
        // until a new view is created.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        if (getContext() != null) {
            // The progress strip is shown only while attached; the ticket flags below are updated
            // either way.
            showProgress(true, getString(R.string.dialog_purchase_Confirmation_message));
        }
        // Only the first ticket with a matching purchase id is updated; null entries are skipped.
        for (BaseTicketMeta currentTicket : tickets) {
            if (currentTicket == null || !currentTicket.getPurchaseId().equals(purchaseId)) {
                continue;
            }
            currentTicket.setTemplate(false);
            currentTicket.setLoading(true);
            currentTicket.setDownloadError(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                scheduleRefresh();
            }
            break;
        }
    }

    /**
     * Marks the matching ticket as finished (template true, loading and error false), copies
     * ticket actions from the stored meta, and may show a notification.
     */
    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        for (BaseTicketMeta currentTicket : tickets) {
            if (!currentTicket.getPurchaseId().equals(purchaseId)) {
                continue;
            }
            // Rereads the stored meta by purchase id; the in-memory ticket keeps its old actions
            // if nothing is stored or the stored actions are null.
            TicketMetaTable ticketMetaTable = new TicketMetaTable(DatabaseProvider.getInstance(getLifecycleActivity()));
            BaseTicketMeta meta = ticketMetaTable.getByPurchaseId(purchaseId);
            if (meta != null && meta.getTicketActions() != null) {
                currentTicket.setTicketActions(meta.getTicketActions());
            }
            currentTicket.setTemplate(true);
            currentTicket.setLoading(false);
            currentTicket.setDownloadError(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                scheduleRefresh();
            }
            if (BackendManager.getActiveBackend().hasTicketNotifications()) {
                TicketNotifier.getInstance(getLifecycleActivity()).show(currentTicket);
            }
            break;
        }
    }

    /**
     * Marks the matching ticket as failed: not a template, not loading, download error set. The
     * serverError code is not used here.
     */
    @Override
    public void onTicketDownloadFailed(String purchaseId, int serverError) {
        for (BaseTicketMeta currentTicket : tickets) {
            if (!currentTicket.getPurchaseId().equals(purchaseId)) {
                continue;
            }
            currentTicket.setTemplate(false);
            currentTicket.setLoading(false);
            currentTicket.setDownloadError(true);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                scheduleRefresh();
            }
            break;
        }
    }

    /**
     * With start false the text argument is ignored: the label is reset to the default
     * confirmation message and both views are hidden. Nothing happens before the views exist.
     */
    private void showProgress(boolean start, String text) {
        if (progressText != null && progressBar != null) {
            if (start) {
                beginProgressTransition();
                progressText.setText(text);
                progressText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressText.setText(R.string.dialog_purchase_Confirmation_message);
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Swaps the empty view and the list according to the adapter's item count, so exactly one of
     * them is visible.
     */
    private void updateEmptyState() {
        if (adapter.getItemCount() > 0) {
            getEmptyView().setVisibility(View.GONE);
            getRecyclerView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.VISIBLE);
            getRecyclerView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Hides the progress views directly, without the delayed transition used when showing
        // them.
        if (progressText != null) {
            progressText.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        ShortcutUpdater.refreshTickets(getContext());
    }

    @Override
    public void onTicketMetaDownloadStarted(int numberOfTicketsToDownload) {
        // intentionally blank
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus code, List<String> exceptionList) {
        // intentionally blank
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // intentionally blank
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> downloadedTicketList) {
        // intentionally blank
    }

    private void beginProgressTransition() {
        TransitionManager.beginDelayedTransition((ViewGroup) progressBar.getParent());
    }

    /**
     * Asks TicketDateUtils for the earliest end date among the current tickets, passing a point
     * one day after the current server time, and returns it in epoch milliseconds; scheduleRefresh
     * uses it as the next redraw time.
     */
    @Override
    public final long getDefaultTimestamp() {
        Calendar c = ServerTime.getServerCalendar();
        c.add(Calendar.DATE, 1);
        Date tomorrow = new Date(c.getTimeInMillis());
        Date d = TicketDateUtils.getEarliestEndDate(getContext(), tickets, tomorrow);
        return d.getTime();
    }

    @Override
    public final void reload() {
        loadTickets();
    }

    @Override
    public void onTicketSyncFinished(boolean ticketSyncStarted) {
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus code) {
        updateFooter();
    }

    @Override
    public void onUserLoggedIn() {
        // intentionally blank
    }

    @Override
    public void onUserLoggedOut() {
        // Hops to the UI thread before reloading, so the load starts there whatever thread
        // delivers the logout event.
        getLifecycleActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTickets();
            }
        });
    }

    /**
     * @return text to display when list of tickets is empty
     */
    @Override
    protected final CharSequence getEmptyText() {
        final CharSequence part1 = getText(R.string.ticketlist_empty);
        final TicketListTabId tabId = getTabId();
        final CharSequence type;
        switch (tabId) {
            case VALID:
                type = getText(R.string.tab_name_current_plural);
                break;
            case EXPIRED:
                type = getText(R.string.tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabId);
        }
        final CharSequence part2 =
                (BackendManager.getActiveBackend().isProductListHidden()) ? getText(R.string.ticketlist_empty_hint_without_product_list) : "";

        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(part1);
        ssb.append(part2);

        final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(ssb);

        // substitute the type placeholder
        final int typePlaceHolderIndex = spannableStringBuilder.toString().indexOf("%type");
        final int typePlaceHolderEndIndex = typePlaceHolderIndex + "%type".length();
        if (typePlaceHolderIndex >= 0) {
            spannableStringBuilder.replace(typePlaceHolderIndex, typePlaceHolderEndIndex, type);
        }
        return spannableStringBuilder;
    }

    /**
     * Starts a new loader with the application context, passing this fragment, which implements
     * setTickets; when detached, the old task is still cancelled but no new one starts.
     */
    private void loadTickets() {
        TicketListTabId tabId = getTabId();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (getContext() != null) {
            loadTask = new TicketListLoader(this, getContext().getApplicationContext(), tabId).execute(new Void[0]);
        }
    }

    @Override
    public final void setTickets(@NonNull List<BaseTicketMeta> list) {
        tickets.clear();

        List<BaseTicketMeta> ticketList = tickets;
        // Without a login (NONE or ANONYMOUS) only anonymous tickets are kept; for example, three
        // tickets of which one is anonymous leave one row.
        if (SessionManager.getAuthType(getLifecycleActivity()) == MobileShopAuthType.NONE
                || SessionManager.getAuthType(getLifecycleActivity()) == MobileShopAuthType.ANONYMOUS) {
            List<BaseTicketMeta> temp = new ArrayList<>();
            for (BaseTicketMeta meta : list) {
                if (meta.isAnonymous()) {
                    temp.add(meta);
                }
            }

            list = temp;
        }

        ticketList.addAll(list);

        // Before the view exists, the list is still filled but nothing is redrawn; the spinner is
        // stopped here, which ends a pull-to-refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scheduleRefresh();
            updateFooter();
            swipeRefresh.setRefreshing(false);
        }
    }

    // set callback to update the list if one of the tickets should be invalid
    private void scheduleRefresh() {
        // Only one redraw is pending at a time: the old one is removed before the next delay is
        // computed.
        if (getView() != null) {
            // remove maybe existing callback
            getView().removeCallbacks(refreshRunnable);

            // calculate next runnable
            long timeout = getDefaultTimestamp() - ServerTime.currentServerTimeMillis();
            if (timeout > 0) {
                getView().postDelayed(refreshRunnable, timeout);
            }
            updateEmptyState();
        }
    }

    /**
     * Redraws and reschedules itself, forming a chain of redraws while a future end date remains.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                scheduleRefresh();
            }
        }
    };

    @Override
    public final void openReceipt(ReceiptFragment fragment) {
        // The cast requires this fragment to be hosted as a child of TicketListPagerFragment.
        TicketListPagerFragment parent = (TicketListPagerFragment) getParentFragment();
        parent.startFragment(fragment, "ReceiptFragment");
    }

    @Override
    public final void openProduct(ProductFragment fragment) {
        TicketListPagerFragment parent = (TicketListPagerFragment) getParentFragment();
        parent.getEosFragmentManager().showFragment(fragment, "ProductFragment");
    }

    @Override
    public void onRefresh() {
        // With no parent the pull is ignored and the spinner keeps running until a later
        // setTickets call.
        TicketListPagerFragment parent = (TicketListPagerFragment) getParentFragment();
        if (parent != null) {
            parent.reloadTickets();
        }
    }

    @Override
    public final void openExternalProduct(ExternalProductFragment fragment) {
        TicketListPagerFragment parent = (TicketListPagerFragment) getParentFragment();
        parent.getEosFragmentManager().showFragment(fragment, "ExternalProductFragment");
    }

    @Override
    public final void onStarted() {
        // Posts to the UI thread because this callback may come from elsewhere; it is skipped when
        // detached.
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        showProgress(true, getContext().getString(R.string.tickeos_dialog_transfer_ticket_running_message));
                    }
                }
            });
        }
    }

    @Override
    public final void onResult(final String message, final String error) {
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false, "");

                    if (getContext() != null) {
                        // An error takes precedence over a message and is also tracked under
                        // "global"; if both are null, only the progress strip is hidden.
                        if (error != null) {
                            ErrorDialog.buildMessageDialog(getContext(), error).show();

                            TrackerRegistry.getTracker().trackErrorEvent("global", error);
                        } else if (message != null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.tickeos_dialog_transfer_ticket_result_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }
            });
        }
    }
}
