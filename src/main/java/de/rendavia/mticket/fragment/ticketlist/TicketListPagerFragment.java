/*
 * Shows the user's tickets in a tab pager, or a login layout when the user is anonymous or not
 * authenticated and no anonymous tickets are stored. From attach to detach it listens for ticket
 * sync, ticket download and server time events, and from start to stop it listens for backend
 * changes. Those events drive the inherited progress bar, which refreshProgressViews first rebinds
 * to the visible page, and they reload every child list registered through addRefreshListener. A
 * Timer reloads the lists again at the earliest time the lists report, or after one day, and
 * re-arms itself each time. The selected tab is saved to shared preferences on stop and restored
 * on start, unless the arguments name a tab.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.common.ServerTimeListener;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.BackendChangeTask;
import de.rendavia.mticket.util.HapticFeedbackHandler;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TicketListPagerFragment extends BaseFragment
        implements View.OnClickListener, ViewPager.OnPageChangeListener, TickeosLibraryTicketDownloadEventListener, TickeosLibraryTicketSyncEventListener2,
        ServerTimeListener, BackendChangeTask.BackendChangeListener {

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    private static final String DID_SELECT_TAB_EXTRA = TicketListPagerFragment.class.getName() + ".DID_SELECT_TAB";
    /**
     * Child lists that are reloaded by notifyRefreshListeners and asked for a timestamp by
     * nextRefreshTime. An ArrayList keeps duplicates, so a list added twice is reloaded twice, and
     * each remove call takes out one entry.
     */
    private final ArrayList<BaseTicketListFragment> refreshListeners = new ArrayList<>();
    private ViewPager pager;
    private TicketListPagerAdapter pagerAdapter;
    /**
     * Tab in effect. onPageSelected compares against it so that tracking and argument writes
     * happen only when the tab really changes.
     */
    private TicketListTabId currentTab;
    private ViewGroup loginLayout;
    private Button registerButton;
    private Button changeBackendButton;
    private Button voucherButton;
    /**
     * Checked and dismissed in onDestroy and after all ticket downloads finish, but only if it is
     * showing.
     */
    private AlertDialog dialog;
    /**
     * The timer last created by scheduleRefresh, which cancels it before making a new one, so that
     * method keeps one pending refresh at a time.
     */
    private Timer refreshTimer;
    /**
     * Cleared when a sync finishes or when its failure dialog is confirmed. While it is set,
     * onStart starts a fresh sync instead of downloading, and a failed sync shows an error dialog.
     */
    private boolean awaitingBuySync;
    /**
     * Set on every resume and cleared by the next onAllTicketDownloadsFinished, which plays the
     * error haptic only when no resume came before it.
     */
    private boolean resumed;
    /**
     * Created in onCreateView. setupNavigation and onStart read it, so they must run after the
     * view is created.
     */
    private TicketMetaTable ticketStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts a ticket sync while the fragment is created, with the time check on and without
        // waiting for server time. pager is still null here, so refreshProgressViews leaves the
        // progress views unchanged.
        refreshTickets(true, false);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Built on each view creation from the activity's database provider. It is the source for
        // the ticket count and for the anonymous-ticket check.
        ticketStore = new TicketMetaTable(DatabaseProvider.getInstance(getLifecycleActivity()));
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);
        pager = viewGroup.findViewById(R.id.tickeos_ticketlist_pager);

        // bind adapter
        pagerAdapter = new TicketListPagerAdapter(getLifecycleActivity(), getChildFragmentManager());
        // Keeps up to two pages on each side of the current one alive instead of rebuilding them
        // on every swipe.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(pagerAdapter);
        // Lets onPageSelected track tab changes and store the chosen tab in the arguments.
        pager.addOnPageChangeListener(this);

        // login layout
        loginLayout = viewGroup.findViewById(R.id.tickeos_ticketlist_login);
        registerButton = loginLayout.findViewById(R.id.tickeos_ticketlist_login_register);
        changeBackendButton = loginLayout.findViewById(R.id.tickeos_ticketlist_login_change_backend);
        voucherButton = loginLayout.findViewById(R.id.tickeos_ticketlist_voucher_button);

        final Backend backend = BackendManager.getActiveBackend();
        // The voucher button is shown and clickable only for backends with product vouchers.
        // Otherwise it is removed from the layout and gets no listener.
        if (backend.hasProductVoucher()) {
            voucherButton.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(this);
        } else {
            voucherButton.setVisibility(View.GONE);
        }

        registerButton.setOnClickListener(this);
        // Hidden on every view creation, although onClick still handles this button's id.
        changeBackendButton.setVisibility(View.GONE);

        return viewGroup;
    }

    //region: Overrides

    @Override
    protected void setupNavigation() {
        // Builds the navigation from backend flags. If purchase is disabled, or the product list
        // is neither hidden nor routed, navigation is hidden. If there is a route, the buy button
        // opens a browser purchase. Otherwise, with the list hidden and no route, the buy button
        // opens the native product list.
        getNavigationController().setTitle(R.string.headline_purchases);

        Backend backend = BackendManager.getActiveBackend();

        boolean isPurchaseDisabled = backend.isPurchaseDisabled();
        if (isPurchaseDisabled || !(backend.isProductListHidden() || backend.hasProductListRoute())) {
            getNavigationController().hideNavigation();
        } else if (backend.hasProductListRoute()) {
            getNavigationController().clearButtons();
            getNavigationController().addButton(getString(R.string.button_buy_start), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read when the button is clicked, from the backend captured when
                    // setupNavigation ran.
                    String url = backend.getProductListUrl(getContext());
                    String title = getString(R.string.headline_product);
                    BrowserPurchaseFragment purchaseFragment = new BrowserPurchaseFragment(url, title);
                    // Request code 7777 sends the purchase result back to this fragment.
                    purchaseFragment.setTargetFragment(TicketListPagerFragment.this, 7777);
                    mActivity.getEosFragmentManager().addFragment(purchaseFragment, "BrowserPurchaseFragment");
                }
            });

            // The extra buy button is added only when at least one ticket is stored, and it gets
            // no click listener here.
            if (ticketStore.getAll().size() > 0) {
                getNavigationController().addButton(getString(R.string.button_buy_start_additional));
            }
            getNavigationController().setButtonsVisible(true);
        } else {
            getNavigationController().clearButtons();
            getNavigationController().addButton(getString(R.string.button_buy_start), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_buy_ticket));
                    // Backends with product favourites open the paged product list, and all others
                    // open the plain list. Both are tagged with origin "direct".
                    if (BackendManager.getActiveBackend().hasProductFavourites()) {
                        BaseFragment fragment = new ProductListPagerFragment();
                        fragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().addFragment(fragment, "ProductListPagerFragment");
                    } else {
                        BaseFragment fragment = new ProductListFragment();
                        fragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().addFragment(fragment, "ProductListFragment");
                    }
                }
            });

            if (ticketStore.getAll().size() > 0) {
                getNavigationController().addButton(getString(R.string.button_buy_start_additional));
            }
            getNavigationController().setButtonsVisible(true);
        }

        final Intent journeyPlannerIntent = TickeosLibraryFacade.getJourneyPlannerIntent();
        // When the journey planner jump is enabled and an intent exists, the buy buttons added
        // above are cleared. A single right button takes their place, and its visibility depends
        // on whether the product list is hidden.
        if (BackendManager.getActiveBackend().hasJumpToJourneyPlannerOnPurchaseList() && journeyPlannerIntent != null) {
            getNavigationController().clearButtons();
            getNavigationController().addRightButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the flag again when clicked, because the active backend can change
                    // after setup.
                    if (BackendManager.getActiveBackend().hasJumpToJourneyPlannerOnPurchaseList()) {
                        openBackendIntent(TickeosLibraryFacade.getJourneyPlannerIntent());
                    }
                }
            });

            if (BackendManager.getActiveBackend().isProductListHidden()) {
                getNavigationController().setLeftVisibility(View.GONE);
                getNavigationController().setRightVisibility(View.VISIBLE);
            } else {
                getNavigationController().setLeftVisibility(View.VISIBLE);
                getNavigationController().setRightVisibility(View.GONE);
            }
        } else {
            getNavigationController().setLeftVisibility(View.GONE);
            getNavigationController().setRightVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when an activity was started. It returns false for a null intent, and also
     * when no activity handles the intent, in which case the error is logged.
     */
    private boolean openBackendIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Extras go on a copy, so the intent returned by the facade is left unchanged.
        Intent backendIntent = new Intent(intent);
        backendIntent.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", BackendManager.getActiveBackend().getIdentifier());
        try {
            startActivity(backendIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace("TicketListPagerFragment", e);
        }
        return false;
    }
    //endregion

    //region: Lifecycle

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobileShopAuthType authType = SessionManager.getAuthType(getContext());
        // Example: an authenticated account user sees the pager. An anonymous user with stored
        // anonymous tickets also sees the pager. An anonymous user without them sees the login
        // layout.
        if (!ticketStore.hasAnonymous() && (authType == MobileShopAuthType.ANONYMOUS || !SessionManager.isAuthenticated(getContext()))) {
            loginLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            getNavigationController().hideNavigationBar();
            getNavigationController().hideMenu();
        } else {
            loginLayout.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);

            // restore last selected tab
            TicketListTabId selectedTab = TicketListTabId.fromInt(SharedPrefStore.loadInteger(getLifecycleActivity(),
                    MobileShopPrefKey.LAST_ACTIVE_TAB, TicketListTabId.VALID.toInt()));
            if (selectedTab == null) {
                selectedTab = TicketListTabId.VALID;
            }

            if (getArguments() != null) {
                // A tab in the arguments wins over the stored preference, and -1 means no tab was
                // given.
                int tab = getArguments().getInt("de.rendavia.mticket.TickeosLibrary.TICKETLIST_TAB", -1);
                if (tab != -1) {
                    selectedTab = TicketListTabId.fromInt(tab);
                }
            }

            // A negative position means the adapter has no page for the tab, so the first page is
            // used.
            int tabPosition = ((TicketListPagerAdapter) pager.getAdapter()).getTabPosition(selectedTab);
            if (tabPosition < 0) {
                tabPosition = 0;
            }
            // Set before setCurrentItem, so onPageSelected sees no change and does not track a tab
            // switch or rewrite the arguments.
            currentTab = selectedTab;
            pager.setCurrentItem(tabPosition);

            // sync tickets if needed
            boolean isRunning = false;
            if (getLifecycleActivity() != null) {
                Context applicationContext = getLifecycleActivity().getApplicationContext();
                isRunning = TicketSyncService.isRunning(applicationContext);
            }

            // A sync that is already running is shown with the progress bar right away.
            if (isRunning) {
                updateProgressBar(true, "");
            }

            // download pending tickets unless a fresh ticket sync has to be started
            if (!awaitingBuySync && !ServerTime.needsTicketSync(getLifecycleActivity().getApplicationContext()) || isRunning) {
                syncTicketsIfNeeded();
            } else {
                this.refreshTickets(true, true);
            }
            getNavigationController().showNavigationBar();
            getNavigationController().showMenu();
            // The refresh timer is armed only when the pager is shown.
            scheduleRefresh();
        }

        // Registered in both branches and removed again in onStop.
        BackendChangeTask.addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // The tab is taken from the pager's actual page rather than currentTab, and saved as its
        // int for the next start.
        int tabIndex = pager.getCurrentItem();
        TicketListTabId tabId = ((TicketListPagerAdapter) pager.getAdapter()).getTab(tabIndex);

        // save current tab
        SharedPrefStore.saveInteger(getLifecycleActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, tabId.toInt());
        BackendChangeTask.removeListener(this);

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These stay registered until detach, so events also arrive while the fragment is stopped.
        TickeosLibraryFacade.addTicketSyncListener(this);

        TickeosLibraryFacade.addTicketDownloadListener(this);

        ServerTime.addListener(this);
    }

    @Override
    public void onDetach() {
        TickeosLibraryFacade.removeTicketSyncListener(this);
        TickeosLibraryFacade.removeTicketDownloadListener(this);
        ServerTime.removeListener(this);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // dismiss a dialog that is still showing
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }
    //endregion

    //region: Option Menu
    @SuppressLint("ResourceType")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem cartMenuItem = menu.findItem(R.id.action_cart);
        if (cartMenuItem != null) {
            CartContextStorage cartContextStorage = CartContextStorage.getInstance(getContext());
            CartState cartState = cartContextStorage.getCart().getCartPriceRequestBody();

            // Each step short-circuits, so cartState is known to be non-null before getCart is
            // called. The cart shows only for multi-product backends, authenticated users, and a
            // cart with products or credits.
            boolean isCartVisible = BackendManager.getActiveBackend().hasMultipleCartProducts();
            isCartVisible = isCartVisible && SessionManager.isAuthenticated(getLifecycleActivity());
            isCartVisible = isCartVisible && cartState != null;
            isCartVisible = isCartVisible && (cartState.getCart().getProducts().size() > 0 || cartState.getCart().hasCredits());

            if (isCartVisible) {
                View actionView = cartMenuItem.getActionView();

                final TextView quantityText = actionView.findViewById(R.id.tickeos_menu_item_cart_quantity);
                // The badge and spoken count are set only when there are products, so a cart with
                // only credits leaves the badge text unchanged. With 3 products, for example, the
                // badge reads "3" and the plural form for 3 is used.
                if (quantityText != null && cartState.getCart().getProducts().size() > 0) {
                    quantityText.setText(String.valueOf(cartState.getCart().getProducts().size()));
                    actionView.setContentDescription(getContext().getResources().getQuantityString(R.plurals.tickeos_talkback_cart_menu, cartState.getCart().getProducts().size(), cartState.getCart().getProducts().size()));
                }
                // A menu item with a custom action view does not get item selection on click by
                // itself, so the click is forwarded here.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOptionsItemSelected(cartMenuItem);
                    }
                });
                cartMenuItem.setVisible(true);
            } else {
                cartMenuItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticketlist, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_cart) {
            // If this fragment was opened from the summary, it goes back there instead of stacking
            // a second summary.
            if (getTargetFragment() instanceof SummaryFragment) {
                getEosFragmentManager().popBackStack();
            } else {
                startFragment(new SummaryFragment(), "SummaryFragment");
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    //region Refresh Tickets
    private void scheduleRefresh() {
        // The earlier timer is cancelled first, so a stale refresh cannot fire alongside the new
        // one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        Date date = nextRefreshTime();
        // A task is scheduled only when the computed time is after the server time, and then the
        // new timer stays idle.
        if (date.after(ServerTime.getServerDate())) {
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread. It stops when the fragment is detached,
                    // and otherwise hands the reload and re-arm to the UI thread.
                    if (getLifecycleActivity() == null) {
                        return;
                    }
                    getLifecycleActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyRefreshListeners();
                            // Re-arms with the lists' new timestamps after each timed reload.
                            scheduleRefresh();
                        }
                    });
                }
            }, date);
        }
    }

    protected final void notifyRefreshListeners() {
        for (BaseTicketListFragment listener : refreshListeners) {
            listener.reload();
        }
    }

    private Date nextRefreshTime() {
        // Starts from now plus one day on the device clock. Each list's timestamp other than -1
        // can bring it earlier. Example: lists reporting -1 and now+2h give now+2h, and all -1
        // gives one day.
        Calendar tomorrow = Calendar.getInstance(Locale.getDefault());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        long nextRefresh = tomorrow.getTimeInMillis();
        for (BaseTicketListFragment listener : refreshListeners) {
            long next = listener.getDefaultTimestamp();
            if (next != -1 && next < nextRefresh) {
                nextRefresh = next;
            }
        }

        return new Date(nextRefresh);
    }

    private boolean refreshTickets(boolean checkTime, boolean awaitServerTime) {
        // Passes checkTime and awaitServerTime through with the third flag false. Progress is
        // shown and true is returned only when the facade really started a sync.
        boolean ticketSyncStarted = TickeosLibraryFacade.syncTickets(getLifecycleActivity(), checkTime, false, awaitServerTime);

        if (ticketSyncStarted) {
            refreshProgressViews();
            updateProgressBar(true, "");
        }

        return ticketSyncStarted;
    }

    private boolean syncTicketsIfNeeded() {
        boolean downloadingTickets = false;

        if (getLifecycleActivity() != null) {
            // All tickets are downloaded only when the sync service is not running, or its result
            // is ignored. With no activity, nothing starts and false is returned.
            boolean Started = TicketSyncService.isRunning(getLifecycleActivity());
            if (!Started || TicketSyncService.isResultIgnored()) {
                downloadingTickets = TickeosLibraryFacade.downloadAllTickets(getLifecycleActivity());
            }
        }
        return downloadingTickets;
    }
    //endregion

    //region: View.OnCLickListener

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tickeos_ticketlist_login_register) {
            TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_login));
            getEosFragmentManager().addFragment(new LoginFragment(), "LoginFragment");
        } else if (id == R.id.tickeos_ticketlist_login_change_backend) {
            androidx.appcompat.app.AlertDialog dialog = TickeosLibrary.getBackendSelectionDialog(getContext(), true);
            dialog.show();
        } else if (id == R.id.tickeos_ticketlist_voucher_button) {
            BaseFragment fragment = new ProductVoucherFragment();
            fragment.initArguments().putString("origin", "direct");
            mActivity.getEosFragmentManager().addFragment(fragment, "ProductFragment");
        }
    }

    //endregion

    //region: Progressbar


    private void refreshProgressViews() {
        if (pager != null) {
            int currentItem = pager.getCurrentItem();
            int childCount = pager.getChildCount();
            TicketListPagerAdapter adapter = (TicketListPagerAdapter) pager.getAdapter();
            // Rebinds the inherited progress fields to the views inside the adapter's current
            // page, so updateProgressBar acts on the visible tab. Without a pager or page view,
            // they are left unchanged.
            View currentView = adapter.getCurrentView();
            if (currentView != null) {
                mProgressbarText = currentView.findViewById(R.id.progressbar_text);
                mProgressbarHorizontal = currentView.findViewById(R.id.progressbar_horizontal);
            }
        }
    }
    //endregion

    //region: TickeosLibraryTicketSyncEventListener
    @Override
    public void onTicketSyncFinished(boolean ticketsChanged) {
        // After a sync the progress bar is hidden and the buy-sync wait ends. The lists are
        // reloaded and pending ticket downloads are started.
        refreshProgressViews();
        updateProgressBar(false, "");
        awaitingBuySync = false;
        notifyRefreshListeners();
        syncTicketsIfNeeded();

    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus httpResponseStatus) {
        // A null status is only logged, and handling goes on as for any failure.
        if (httpResponseStatus == null)
            LogCat.w("TicketListPagerFragment","onTicketSyncFailed status is null");

        refreshProgressViews();
        updateProgressBar(false, "");

        // The dialog cannot be cancelled, and awaitingBuySync is cleared only when its button is
        // tapped. Until then, onStart keeps starting fresh syncs.
        if (awaitingBuySync) {
            String title = getLifecycleActivity().getString(R.string.error_network_unreachable_title);
            String message = getLifecycleActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);

            AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    awaitingBuySync = false;
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();

            TrackerRegistry.getTracker().trackErrorEvent("global", getString(R.string.error_network_sync_after_buy_tiemout_failed));
        }
    }

    //endregion

    //region: TickeosLibraryTicketDownloadEventListener

    @Override
    public void onTicketDownloadStarted(String tickeosId) {
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // The first completion after a resume only clears the flag. Later completions play the
        // error haptic.
        if (resumed) {
            resumed = false;
        } else {
            HapticFeedbackHandler.performErrorHaptic(getView());
        }
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onTicketDownloadFailed(String tickeosId, int errorCode) {
        HapticFeedbackHandler.performErrorHaptic(getView());
    }

    @Override
    public void onTicketDownloadFinished(String tickeosId) {
    }

    @Override
    public void onTicketMetaDownloadStarted(int txCount) {
        refreshProgressViews();
        // Metadata download reuses the same progress bar as the sync.
        updateProgressBar(true, "");
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> tickeosIds) {
        // Lists reload as soon as metadata arrives, so new tickets appear before their downloads
        // finish.
        notifyRefreshListeners();
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        refreshProgressViews();
        updateProgressBar(false, "");
        // Re-armed because new tickets can change the earliest timestamp the lists report.
        scheduleRefresh();
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> tickeosIds) {
    }
    //endregion

    public final void addRefreshListener(BaseTicketListFragment listener) {
        // Nothing here checks for duplicates or removes entries on its own, so each list must
        // remove itself again.
        this.refreshListeners.add(listener);
    }

    public final void removeRefreshListener(BaseTicketListFragment listener) {
        this.refreshListeners.remove(listener);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Unauthenticated users are handled here by the login layout, not by the base fragment.
        return false;
    }

    //region:  ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Maps the page index back to its tab through the adapter.
        TicketListTabId tab = pagerAdapter.getTab(i);
        if (tab != currentTab) {
            currentTab = tab;

            switch (currentTab) {
                case VALID:
                    TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_valid));
                    break;
                case CREDIT:
                    TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_credit));
                    break;
                case EXPIRED:
                    TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_history));
                    break;
            }

            // The tab is stored in the arguments, which onStart reads before the preference, so
            // the fragment reopens on this tab.
            Bundle arguments = getArguments();
            arguments.putInt("de.rendavia.mticket.TickeosLibrary.TICKETLIST_TAB", this.currentTab.toInt());
            setArguments(arguments);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
    //endregion

    @Override
    public void onServerTimeChanged(long l) {
        // Server time changes reload the lists only while resumed.
        if (isResumed()) {
            notifyRefreshListeners();
        }
    }

    public final void reloadTickets() {
        // A manual reload skips the time check and waits for server time.
        this.refreshTickets(false, true);
    }

    @Override
    public void onBackendChangeProgressUpdate(int progress) {
        refreshProgressViews();
        // Progress below 100 shows the backend-change text, and 100 or more hides the bar.
        if (progress < 100) {
            this.updateProgressBar(true, this.getString(R.string.progress_backend_change));
        } else {
            this.updateProgressBar(false, null);
        }
    }

    @Override
    public void onBackendChanged(String previousBackend, String newBackend) {
    }
}
