/*
 * Static entry point for the ticketing library: it sets up shared services once, starts the sync
 * and download services, and passes their results on to the registered listener sets. Services
 * report back through private receiver classes. These turn numeric result codes into listener
 * calls and set the process-wide done flags that isProductSyncDone and its siblings read. Resource
 * files are opened from the active backend's store, or queued as pending requests while the
 * resource service is working and answered when its local broadcast arrives. A Bundle keyed by an
 * action prefix plus a backend id holds host-app intents, and launch bundles are turned into
 * fragment screens on a TickeosActivity.
 */
package de.rendavia.mticket.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.InvocationCleanupTask;
import de.rendavia.mticket.MessageDownloadListener;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryExternalTracker;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.buyticket.product.ProductClickHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.imagecache.DrawableCache;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidator;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketIdentifier;
import de.rendavia.mticket.model.ticket.TicketResponse;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.model.ticket.entry.TickeosProductTicket;
import de.rendavia.mticket.options.InfoOptionFragment;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.peer.resource.ResourcePeer;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.peer.backendkey.ProductListSynchronizer;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.backendkey.TicketStorageHelper;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.productdata.ProductDataLoader;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataRequest;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.request.ticket2.TicketRequest;
import de.rendavia.mticket.services.BaseResultReceiver;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.services.widget.BaseAppWidgetProvider;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;
import de.rendavia.mticket.session.SessionListener;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ResourceUtils;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * All state here is static, so the listener sets, done flags, pending resource requests and the
 * intent registry are shared by every caller in the process.
 */
public final class TickeosLibraryFacade {

    /**
     * Takes TicketSyncService results and maps each result code to calls on every entry of
     * ticketSyncListeners; codes without a case are ignored. silent suppresses the error dialog,
     * and downloadOnStop starts a full ticket download when the service reports a stop.
     */
    @SuppressLint("ParcelCreator")
    private static final class TicketSyncReceiver extends BaseResultReceiver {
        /**
         * The context is used both to show error dialogs and as the context for downloadAllTickets
         * when downloadOnStop is set.
         */
        private Context context;
        private boolean silent;
        private boolean downloadOnStop;

        TicketSyncReceiver(Handler handler, Context context, boolean silent, boolean downloadOnStop) {
            super(handler);
            this.context = context;
            this.silent = silent;
            this.downloadOnStop = downloadOnStop;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1: {
                    // A missing "changed" key reads as false, per Bundle.getBoolean, and the flag
                    // is passed to listeners unchanged.
                    boolean newData = resultData.getBoolean("changed");
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketSyncFinished(newData);
                    }
                    // The flag is set after the listeners run, so a listener that reads
                    // isTicketSyncDone inside onTicketSyncFinished on the first sync still sees
                    // false.
                    ticketSyncDone = true;
                    break;
                }
                case -1: {
                    HttpResponseStatus status = convertResultDataToHttpResponseStatus(resultData);
                    LogCat.w("TicketSyncResultReceiver",
                            "onReceiveResult RESULT_ERROR(-1) status=" + status);
                    // A dialog needs a live window, so it is shown only when not silent and the
                    // context is an Activity that is not finishing; the same resolved message is
                    // also tracked as a global error event.
                    if (!silent && context != null && context instanceof Activity
                            && !((Activity) context).isFinishing()) {
                        ErrorDialog.buildErrorDialog(context, status).show();
                        TrackerRegistry.getTracker()
                                .trackErrorEvent("global",
                                        ErrorDialog.resolveErrorMessage(context, status, null).toString());
                    }
                    // Listeners are told of the failure whether or not a dialog was shown, so
                    // silent affects only the UI and not the listener calls.
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketSyncFailed(status);
                    }
                    break;
                }
                case 2: {
                    // When the service sent no count, listeners receive -1, the default given
                    // here.
                    int count = resultData.getInt("TicketSyncServicemeta_count", -1);
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadStarted(count);
                    }
                    break;
                }
                case 3: {
                    // getStringArrayList returns null when the key is absent, and that null is
                    // passed to the listeners as it is.
                    ArrayList<String> tickets = resultData.getStringArrayList("TicketSyncServicemeta_ticket_list");
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFinished(tickets);
                    }
                    break;
                }
                case 4: {
                    // The failed ids are read from the same list key that the successful meta
                    // download uses.
                    ArrayList<String> ids = resultData.getStringArrayList("TicketSyncServicemeta_ticket_list");
                    LogCat.w("TickeosLibraryInternal",
                            "onReceiveResult RESULT_META_DOWNLOAD_FAILED(4) ids=" + ids);
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFailed(convertResultDataToHttpResponseStatus(resultData), ids);
                    }
                    break;
                }
                case 5: {
                    LogCat.w("TickeosLibraryInternal", "onReceiveResult RESULT_META_STOPPED(5)");
                    // downloadAllTickets runs before the stop listeners are told and uses the
                    // stored context, so with downloadOnStop every stop report is followed by a
                    // download service start.
                    if (downloadOnStop) {
                        TickeosLibraryFacade.downloadAllTickets(context);
                    }
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadStopped();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Maps TicketDownloadService results to ticketDownloadListeners; one receiver class serves
     * both downloadAllTickets and downloadTicketsByIds.
     */
    @SuppressLint("ParcelCreator")
    private static final class TicketDownloadReceiver extends BaseResultReceiver {

        TicketDownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The ticket id is read before the switch for every code, so for the all-finished code
            // it is read but not passed on and may be null.
            String requestTicketId = resultData.getString("ticket_id");
            switch (resultCode) {
                case -1: {
                    // Listeners receive only the numeric status code, not the whole status object.
                    HttpResponseStatus status =
                            convertResultDataToHttpResponseStatus(resultData);
                    for (TickeosLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onTicketDownloadFailed(requestTicketId, status.getStatusCode());
                    }
                    break;
                }
                case 1: {
                    for (TickeosLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onTicketDownloadFinished(requestTicketId);
                    }
                    break;
                }
                case 2: {
                    for (TickeosLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onAllTicketDownloadsFinished();
                    }
                    break;
                }
                case 0: {
                    for (TickeosLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onTicketDownloadStarted(requestTicketId);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles ManifestSyncService results for both product sync and message download: codes 1, 20,
     * 21 and 22 have their own branches, and every other code is treated as a product-sync failure
     * with an optional error dialog.
     */
    @SuppressLint("ParcelCreator")
    private static final class ManifestSyncReceiver extends BaseResultReceiver {
        private Context context;
        private boolean silent;

        ManifestSyncReceiver(Handler handler, Context context, boolean silent) {
            super(handler);
            this.context = context;
            this.silent = silent;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode) {
                case 1: {
                    for (TickeosLibraryProductSyncEventListener listener : productSyncListeners) {
                        listener.onProductSyncFinished();
                    }
                    // As with ticket sync, the done flag is set only after the listeners have been
                    // called.
                    productSyncDone = true;
                    break;
                }
                case 20: {
                    // The flag is set before the delayed post, so isMessageDownloadDone already
                    // returns true during the 100 ms before the listeners hear of success.
                    messageDownloadDone = true;
                    // A no-argument Handler binds to the looper of the thread running
                    // onReceiveResult, so the delayed listener calls run on that same thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            for (MessageDownloadListener listener : messageListeners) {
                                listener.onMessageDownloadSuccessful();
                            }

                        }
                    }, 100);
                    break;
                }
                case 22: {
                    // Same result as code 20, but the listeners are called at once instead of
                    // after a delay.
                    messageDownloadDone = true;
                    for (MessageDownloadListener listener : messageListeners) {
                        listener.onMessageDownloadSuccessful();
                    }
                    break;
                }
                // A failed message download leaves messageDownloadDone unchanged, so
                // isMessageDownloadDone keeps its previous value.
                case 21: {
                    for (MessageDownloadListener listener : messageListeners) {
                        listener.onMessageDownloadFailed();
                    }
                    break;
                }
                default: {
                    // Any code not matched above lands here, so a new result code from the service
                    // is reported to listeners as a product-sync failure.
                    HttpResponseStatus status = convertResultDataToHttpResponseStatus(resultData);
                    if (!silent && context != null && context instanceof Activity
                            && !((Activity) context).isFinishing()) {
                        ErrorDialog.buildErrorDialog(context, status).show();
                        TrackerRegistry.getTracker()
                                .trackErrorEvent("global",
                                        ErrorDialog.resolveErrorMessage(context, status, null).toString());
                    }
                    // Product-sync listeners receive only the numeric status code, and
                    // productSyncDone is not changed on failure.
                    for (TickeosLibraryProductSyncEventListener listener : productSyncListeners) {
                        listener.onProductSyncFailed(status.getStatusCode());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Registered once by initialize with LocalBroadcastManager for the two ResourceService
     * actions; it answers pending runAsync requests and forwards each result to resourceListeners.
     */
    private static final class ResourceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ResourceService.ACTION_FINISHED.equals(intent.getAction())) {
                // A missing success extra counts as failure.
                boolean success = intent.getBooleanExtra(ResourceService.RESULT_SUCCESS, false);
                intent.getSerializableExtra("exception");

                for (FileCallback listener : resourceListeners) {
                    listener.onFinished(success);
                }
            } else if (ResourceService.ACTION_FILE_LOADED.equals(intent.getAction())) {
                String path = intent.getStringExtra(ResourceService.RESULT_PATH);
                // A null path becomes a null file, which the pending requests turn into a null
                // stream for their callbacks.
                File file = path == null ? null : new File(path);
                Resource resource = intent.getParcelableExtra(ResourceService.RESULT_RESOURCE);

                // Walking from the end lets matched entries be removed by index without skipping
                // any: with three entries where indexes 2 and 0 match, index 2 is removed, then
                // index 1 is checked, then index 0 is removed. Every request waiting for the same
                // identifier is answered by one broadcast.
                for (int i = pendingResources.size() - 1; i >= 0; --i) {
                    PendingResourceRequest request = pendingResources.get(i);

                    if (request.matches(resource)) {
                        request.onFileLoaded(file);
                        pendingResources.remove(i);
                    }
                }

                // The file-level listeners are called after the pending requests and get the file
                // even when no pending request matched.
                for (FileCallback listener : resourceListeners) {
                    listener.onFileSaved(resource, file);
                }

            }
        }
    }

    /**
     * Added to loginListeners once by initialize. Login needs no action here; on logout it resets
     * the purchase confirmation in SessionManager and stores false for the confirm-purchase
     * checkbox preference.
     */
    private static final class LoginSessionListener implements TickeosLibraryLoginEventListener {
        private final Context context;

        LoginSessionListener(Context context) {
            this.context = context;
        }

        @Override
        public void onUserLoggedIn() {

        }

        @Override
        public void onUserLoggedOut() {
            SessionManager.resetPurchaseConfirmed(context, true);
            SharedPrefStore.saveBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, Boolean.FALSE);
        }
    }

    /**
     * Created lazily by addExternalProductReceiver, so it stays null until the first receiver is
     * added; the methods that read it handle null.
     */
    private static CopyOnWriteArraySet<ExternalProductReceiver> externalProductReceivers;

    /**
     * CopyOnWriteArraySet gives each loop a snapshot, so a listener may add or remove itself
     * during a callback without a ConcurrentModificationException. Adding a listener that is
     * already present does nothing and returns false.
     */
    private static CopyOnWriteArraySet<TickeosLibraryLoginEventListener> loginListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<FileCallback> resourceListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryProductSyncEventListener> productSyncListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<MessageDownloadListener> messageListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryPurchaseEventListener> purchaseListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryTicketSyncEventListener2> ticketSyncListeners = new CopyOnWriteArraySet<>();
    private static CopyOnWriteArraySet<TickeosLibraryTicketDownloadEventListener> ticketDownloadListeners = new CopyOnWriteArraySet<>();

    /**
     * Holds requests queued by runAsync while ResourceService is working. An entry leaves the list
     * when a matching file-loaded broadcast arrives or when removePendingResource is called with
     * its tag.
     */
    private static ArrayList<PendingResourceRequest> pendingResources = new ArrayList<>();

    /**
     * These flags are set to true by the receivers and by syncManifest. Nothing in this class sets
     * them back to false, so once set each stays true for the rest of the process.
     */
    private static boolean productSyncDone = false;
    private static boolean ticketSyncDone = false;
    private static boolean messageDownloadDone = false;

    private static boolean featureEnabled = true;

    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * Delegates to ProductDataLoader on each call; this class keeps no copy of the result.
     */
    public static Collection<TICKeosMobileShopProductData> getProducts(Context context) {
        return ProductDataLoader.createProductData(context);
    }

    public static Collection<TICKeosMobileShopSimpleProductData> getSimpleProducts(Context context) {
        return ProductDataLoader.createSimpleProductData(context);
    }

    /**
     * Guards initialize; once it is true, later calls do nothing.
     */
    private static boolean initialized = false;

    public static void initialize(Context context) {
        // Every sync, download and widget entry point calls initialize first, so callers need not
        // call it themselves. The flag keeps the resource receiver and the logout listener from
        // being registered twice.
        if (!initialized) {
            // Each service set up below gets the application context rather than the caller's
            // context, which may be an Activity.
            final Context appContext = context.getApplicationContext();
            ServerTime.initServerTimeOffset(appContext);

            // Loads the AsyncTask class early; a missing class is ignored
            try {
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException cnfe) {
            }
            // createInstance must run before any CookieSyncManager.getInstance call, which would
            // otherwise throw IllegalStateException.
            CookieSyncManager.createInstance(appContext);
            TrackerRegistry.initialize(appContext);
            // Hands sessionListener to SessionManager, which is how SessionManager login and
            // logout events reach every entry of loginListeners.
            SessionManager.setSessionListener(sessionListener);
            BackendManager.initialize(appContext);
            DrawableCache.init(appContext);
            // Resource results arrive as local broadcasts. This single receiver serves the whole
            // process, and this class never unregisters it.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ResourceService.ACTION_FINISHED);
            intentFilter.addAction(ResourceService.ACTION_FILE_LOADED);
            localBroadcastManager.registerReceiver(new ResourceBroadcastReceiver(), intentFilter);
            initialized = true;
            BaseAppWidgetProvider.init(appContext);
            // This runs only on the first call, so this path adds at most one LoginSessionListener
            // per process.
            addLoginListener(new LoginSessionListener(appContext));
        }

    }

    /*
     * Library features and activation
     */

    public static boolean active;

    public static int openLibrary(Activity activity, Bundle bundle) {
        // The bundle passed in is changed: origin is set to "timetable", which replaces any origin
        // the caller set.
        bundle.putString("origin", "timetable");
        boolean insideLibraryActivity = activity instanceof TickeosActivity;
        // Inside a TickeosActivity the bundle is handled in place and 0 is returned. Otherwise a
        // TickeosActivity is started for result with the bundle under the DATA extra, and the
        // library request code is returned so the caller can match it in onActivityResult.
        if (insideLibraryActivity) {
            handleLaunchBundle((TickeosActivity) activity, bundle, false);
        } else {
            Intent intent = new Intent(activity, TickeosActivity.class);
            intent.putExtra("de.rendavia.mticket.TickeosLibrary.DATA", bundle);
            activity.startActivityForResult(intent, TickeosLibrary.LIBRARY_REQUEST_CODE);
            return TickeosLibrary.LIBRARY_REQUEST_CODE;
        }
        return 0;
    }

    /**
     * Passes SessionManager callbacks on to every entry of loginListeners. It is a static final
     * field, so it exists before initialize hands it to SessionManager.
     */
    private static final SessionListener sessionListener = new SessionListener() {
        @Override
        public void onLogout() {
            for (TickeosLibraryLoginEventListener listener : loginListeners) {
                listener.onUserLoggedOut();
            }
        }

        @Override
        public void onLogin() {
            for (TickeosLibraryLoginEventListener listener : loginListeners) {
                listener.onUserLoggedIn();
            }
        }
    };

	/*
     * Sync
	 */

    public static boolean isProductSyncDone() {
        // Once true, it stays true; see the done-flag fields.
        return productSyncDone;
    }

    public static boolean isTicketSyncDone() {
        return ticketSyncDone;
    }

    public static boolean isMessageDownloadDone() {
        return messageDownloadDone;
    }

    public static void updateProductWidgets(Context context) {
        // Initializes first, as every service-starting method here does, then starts the widget
        // update service.
        initialize(context);
        ProductsWidgetUpdateService.start(context);
    }

    /**
     * Sync methods
     */
    public static boolean syncManifest(Context context, boolean silent, boolean loadAllResources) {
        initialize(context);

        // Each call gets a fresh receiver, which holds this call's context and silent flag. The
        // locale string comes from the current resources.
        BaseResultReceiver receiver = new ManifestSyncReceiver(new Handler(), context, silent);
        boolean started = ManifestSyncService.start(context,
                receiver,
                loadAllResources,
                ResourceUtils.getLocaleString(context.getResources()).toString());

        // When the service does not start, message listeners hear "no changes" at once and
        // messageDownloadDone is set, so callers polling the flag still see it become true.
        // Product-sync listeners are not told anything in this case.
        if (!started) {
            messageDownloadDone = true;
            for (MessageDownloadListener listener : messageListeners) {
                listener.onMessageDownloadNoChanges();
            }
        }
        return started;
    }

    public static boolean addTicketSyncListener(TickeosLibraryTicketSyncEventListener2 listener) {
        // Null is refused with false, and a listener already present also yields false.
        return listener != null && ticketSyncListeners.add(listener);
    }

    public static boolean removeTicketSyncListener(TickeosLibraryTicketSyncEventListener2 listener) {
        return ticketSyncListeners.remove(listener);
    }

    public static boolean addTicketDownloadListener(TickeosLibraryTicketDownloadEventListener listener) {
        // Same rule as the ticket sync listeners: null or a duplicate returns false.
        return listener != null && ticketDownloadListeners.add(listener);
    }

    public static boolean removeTicketDownloadListener(TickeosLibraryTicketDownloadEventListener listener) {
        return ticketDownloadListeners.remove(listener);
    }

    /*
     * User listener
     */

    public static boolean addLoginListener(TickeosLibraryLoginEventListener listener) {
        // The LoginSessionListener added by initialize sits in this same set, so
        // removeLoginListener could remove it only if a caller held that instance.
        return listener != null && loginListeners.add(listener);
    }

    public static boolean removeLoginListener(TickeosLibraryLoginEventListener listener) {
        return loginListeners.remove(listener);
    }

    /*
     * Product Listeners
     */

    public static boolean addProductSyncListener(TickeosLibraryProductSyncEventListener listener) {
        // Null or an already registered listener returns false.
        return listener != null && productSyncListeners.add(listener);
    }

    public static boolean removeProductSyncListener(TickeosLibraryProductSyncEventListener listener) {
        return productSyncListeners.remove(listener);
    }

    public static boolean addMessageListener(MessageDownloadListener listener) {
        return messageListeners.add(listener);
    }

    public static boolean removeMessageListener(MessageDownloadListener listener) {
        return messageListeners.remove(listener);
    }

    /*
     * Purchase Listeners
     */

    public static boolean addPurchaseListener(TickeosLibraryPurchaseEventListener listener) {
        // Null or an already registered listener returns false.
        return listener != null && purchaseListeners.add(listener);
    }

    public static boolean removePurchaseListener(TickeosLibraryPurchaseEventListener listener) {
        return purchaseListeners.remove(listener);
    }

    public static boolean addResourceListener(FileCallback listener) {
        return resourceListeners.add(listener);
    }

    public static boolean removeResourceListener(FileCallback listener) {
        return resourceListeners.remove(listener);
    }

    /**
     * Notifies the purchase listeners that the purchase finished.
     */
    public static void notifyPurchaseFinished(boolean success, boolean data) {
        // Both flags are passed through to each listener unchanged.
        for (TickeosLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseFinished(success, data);
        }
    }

    public static void notifyPurchaseInterrupted() {
        // Every purchase listener is told, in the set's iteration order.
        for (TickeosLibraryPurchaseEventListener listener : purchaseListeners) {
            listener.onPurchaseInterrupted();
        }
    }

    /*
     * Ticket Synchronization and downloading
     */

    public static boolean syncTickets(Context context, boolean silent, boolean downloadOnStop, boolean forceDataRefresh) {
        // forceDataRefresh goes to the service, while silent and downloadOnStop stay in the
        // receiver and only change how results are handled here. The return value says whether the
        // service started; no listener is told when it did not.
        initialize(context);

        BaseResultReceiver receiver = new TicketSyncReceiver(new Handler(), context, silent, downloadOnStop);
        boolean started = TicketSyncService.start(context, receiver, forceDataRefresh);

        return started;
    }

    public static boolean downloadAllTickets(Context context) {
        initialize(context);

        // Results reach ticketDownloadListeners through TicketDownloadReceiver, with one receiver
        // made per call.
        BaseResultReceiver receiver = new TicketDownloadReceiver(new Handler());
        return TicketDownloadService.start(context, receiver);
    }

    public static boolean downloadTicketsByIds(Context context, ArrayList<String> tickets) {
        initialize(context);

        // The id list is handed to the service as given, and per-ticket results are reported by
        // the ticket_id extra of each result.
        BaseResultReceiver receiver = new TicketDownloadReceiver(new Handler());
        return TicketDownloadService.start(context, receiver, tickets);
    }

    /**
     * Download ticket meta data only.
     *
     * @param context    Context
     * @param ticketMeta BaseTicketMeta instance to download
     * @param callback   Callback to receive the download result
     */
    public static void downloadTicketMeta(final Context context, final BaseTicketMeta ticketMeta, @NonNull final DownloadCallback callback) {
        // onStarted is called synchronously, before the request is built or sent.
        callback.onStarted();

        final String purchaseId = ticketMeta.getPurchaseId();
        // The purchase id of the given meta is used as the ticket id of the request.
        TicketIdentifier reference = new TicketIdentifier();
        reference.setTicketId(purchaseId);

        // A server message takes precedence over an exception message. Both are reported as the
        // second argument with a null first argument, which is how this method reports failure.
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onError(HttpResponseStatus status) {
                LogCat.w("TickeosLibraryInternal", "onErrorOccured status=" + status);
                if (status.getServerMessage() != null) {
                    callback.onResult(null, status.getServerMessage());
                } else if (status.hasException()) {
                    callback.onResult(null, status.getExceptionMessage());
                }
            }
        };
        final TicketRequest request = TicketRequest.create(context, reference);
        final AsyncHttpRequest<TicketResponse> httpRequest = new AsyncHttpRequest<TicketResponse>(errorListener) {
            @Override
            protected void onSuccess(TicketResponse result) {
                // Only a response with tickets changes the database; the other two branches only
                // report a message.
                if (result.hasTickets()) {
                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        // Sync listeners are told how many tickets arrived, matching the count
                        // that a full sync sends at its start.
                        listener.onTicketMetaDownloadStarted(result.getTickets().size());
                    }

                    // Meta and ticket rows with the purchase id of the requested meta are deleted
                    // first, then the downloaded tickets are stored, and the product list is
                    // refreshed. The start, finish and stop events are sent to the sync listeners
                    // just as a full sync would send them.
                    List<BaseTicketMeta> ticketMetaList = ListUtils.newArrayList(ticketMeta);
                    // For the one-element list built above, this gives a single purchase id, for
                    // example [P1].
                    List<String> ticketMetaIds = new ArrayList<>(ticketMetaList.size());
                    for (BaseTicketMeta baseTicketMeta : ticketMetaList) {
                        ticketMetaIds.add(baseTicketMeta.getPurchaseId());
                    }
                    // Deleting before storing means that a ticket the server no longer returns for
                    // this purchase does not remain in either table.
                    new TicketMetaTable(DatabaseProvider.getInstance(context)).deleteByPurchaseIds(ticketMetaIds);
                    new TicketTable(DatabaseProvider.getInstance(context)).deleteByPurchaseIds(ticketMetaIds);
                    TicketStorageHelper.storeTickets(context, result.getTickets());
                    ProductListSynchronizer.refreshProductList(context);

                    for (TickeosLibraryTicketSyncEventListener2 listener : ticketSyncListeners) {
                        listener.onTicketMetaDownloadFinished(result.getTicketIds());
                        listener.onTicketMetaDownloadStopped();
                    }

                    // Download listeners hear all-finished even though no TicketDownloadService
                    // ran for this request.
                    for (TickeosLibraryTicketDownloadEventListener listener : ticketDownloadListeners) {
                        listener.onAllTicketDownloadsFinished();
                    }
                    // On success the response message goes in the first argument and the error is
                    // null.
                    callback.onResult(result.getMessage(), null);

                } else if (result.hasMessage()) {
                    callback.onResult(null, result.getMessage());
                } else {
                    // When the response has neither tickets nor a message, a generic localized
                    // error string is reported.
                    callback.onResult(null, context.getString(R.string.error_unknown_error_occured));
                }
            }
        };
        httpRequest.execute(request);
    }

    /**
     * Opens the resource with the given key and passes the opened stream to
     * {@link StreamCallback#onStreamReady(InputStream)}. While the resource service is working,
     * the request waits until the file has been loaded.
     *
     * @param context  A context to open the resource
     * @param tag      A tag to remove the pending request with {@link #removePendingResource(Object)}
     * @param valueKey The key of the resource
     * @param callback A callback to receive the opened stream.
     */
    public static void runAsync(Context context, final Object tag, @NonNull final String valueKey, @NonNull final StreamCallback callback) {
        // @NonNull is not checked at runtime, so this explicit check throws NullPointerException
        // with "key == null" before anything is queued or opened.
        Objects.requireNonNull(valueKey, "key == null");

        // In the queued case, the callback runs later from ResourceBroadcastReceiver when
        // LocalBroadcastManager delivers the broadcast on the main thread. Otherwise it runs
        // before runAsync returns, on the caller's thread.
        if (ResourceService.isWorking()) {
            pendingResources.add(
                    new PendingResourceRequest() {
                        @Override
                        public boolean matches(Resource resource) {
                            // Matching uses exact, case-sensitive equality between the broadcast
                            // resource's identifier and the requested key.
                            return valueKey.equals(resource.getIdentifier());
                        }

                        @Override
                        public Object getValue() {
                            // This tag is what removePendingResource compares against.
                            return tag;
                        }

                        @Override
                        public void onFileLoaded(File file) {
                            // The stream handed to the callback is not closed here, so closing it
                            // is the callback's job.
                            FileInputStream fin;
                            try {
                                fin = file == null ? null : new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                fin = null;
                            }
                            callback.onStreamReady(fin);
                        }
                    }
            );
        } else {
            callback.onStreamReady(openResourceStream(context, valueKey));
        }
    }

    /**
     * Opens the resource with the given key and creates a new drawable from it.
     *
     * @param context    A context to open the resource.
     * @param valueKey   The key of the resource.
     * @return A new drawable created from the resource or null if the key is null or no such
     *         resource was found.
     */
    public static Drawable loadDrawable(Context context, String valueKey) {
        // A null key returns null here, before openResourceStream, which would throw on null.
        if (valueKey == null)
            return null;

        InputStream stream = openResourceStream(context, valueKey);
        Drawable drawable = null;

        if (stream != null) {
            // Drawable.createFromStream returns null when the data cannot be decoded, so a null
            // result covers both a missing resource and unreadable data.
            drawable = Drawable.createFromStream(stream, null);

            try {
                // The stream is closed here because this method opened it. A failure to close is
                // only logged, and the decoded drawable is still returned.
                stream.close();
            } catch (IOException ioe) {
                LogCat.e("TickeosLibraryInternal", "IOException: " + ioe.getMessage());
            }
        }

        return drawable;
    }

    public static InputStream openResourceStream(Context context, String valueKey) {
        Objects.requireNonNull(valueKey, "key == null");
        // A new peer is built on every call for the active backend's identifier, so the same key
        // is looked up under whichever backend is active at that moment.
        ResourcePeer peer = new ResourcePeer(context, DatabaseProvider.getInstance(context), BackendManager.getActiveBackend().getIdentifier());

        return peer.openResourceStream(valueKey);
    }

	/*
     * Helper tools
	 */

    public static void removePendingResource(Object tag) {
        // Removes every request whose tag equals the given one. It walks backwards so that
        // removals do not shift entries not yet visited. The tag must not be null, since equals is
        // called on it. A request removed this way never gets its callback.
        for (int i = pendingResources.size() - 1; i >= 0; --i) {
            if (tag.equals(pendingResources.get(i).getValue()))
                pendingResources.remove(i);
        }
    }

    /*
     * Product list
     * Ticket list
     */

    private static final Bundle intentRegistry = new Bundle();

    /**
     * Registers the given intent to be used for starting the dedicated LocationPicker
     * given the specific backend.
     */
    public static void registerLocationPicker(Context context, String backendId, Intent intent) {
        // Checks run in order: a null id or an unknown backend throws IllegalArgumentException,
        // then a backend without the external station interface throws SecurityException.
        if (backendId == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        if (BackendManager.getBackend(context, backendId) == null) {
            throw new IllegalArgumentException("Backend " + backendId + " does not exist");
        }

        if (!BackendManager.getBackend(context, backendId).hasExternalStationInterface()) {
            throw new SecurityException("Feature is disabled");
        }

        // For backend id "b1" the key becomes
        // "de.rendavia.mticket.TickeosLibrary.LOCATIONPICKER.b1". putParcelable replaces any
        // intent registered earlier for that backend.
        intentRegistry.putParcelable("de.rendavia.mticket.TickeosLibrary.LOCATIONPICKER." + backendId, intent);
    }

    public static boolean registerJourneyPlanner(Context context, String backendId, Intent intent) {
        if (backendId == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        if (BackendManager.getBackend(context, backendId) == null) {
            throw new IllegalArgumentException("Backend " + backendId + " does not exist");
        }

        // Unlike the other registrations, a backend with neither journey-planner jump flag returns
        // false instead of throwing. The intent is stored only when at least one flag is set.
        if (!BackendManager.getBackend(context, backendId)
                .hasJumpToJourneyPlannerOnPurchaseList()
                && !BackendManager.getBackend(context, backendId)
                .hasJumpToJourneyPlannerOnDashboard()) {
            return false;
        }
        intentRegistry.putParcelable("de.rendavia.mticket.TickeosLibrary.JOURNEYPLANNER." + backendId, intent);
        return true;
    }

    /**
     * Returns the journey planner intent registered for the active backend.
     */
    public static Intent getJourneyPlannerIntent() {
        // The lookup uses the active backend, so an intent registered for another backend is not
        // returned. The result is null when nothing was registered, as Bundle.getParcelable gives
        // for a missing key.
        return getRegisteredIntent("de.rendavia.mticket.TickeosLibrary.JOURNEYPLANNER." + BackendManager.getActiveBackend().getIdentifier());
    }

    /**
     * Registers the given intent to be used for starting the dedicated ProductList
     * given the specific backend.
     */
    public static void registerProductList(Context context, String backendId, Intent intent) {
        if (backendId == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        if (BackendManager.getBackend(context, backendId) == null) {
            throw new IllegalArgumentException("Backend " + backendId + " does not exist");
        }

        // Registration is allowed only when the backend hides its own product list; otherwise a
        // SecurityException is thrown.
        if (!BackendManager.getBackend(context, backendId).isProductListHidden()) {
            throw new SecurityException("Product List Feature is enabled");
        }

        intentRegistry.putParcelable("de.rendavia.mticket.TickeosLibrary.PRODUCTLIST." + backendId, intent);
    }

    /**
     * Returns the product list intent registered for the active backend.
     */
    public static Intent getProductListIntent() {
        // Like the journey planner lookup, this is keyed by the active backend and returns null
        // when nothing was registered for it.
        return getRegisteredIntent("de.rendavia.mticket.TickeosLibrary.PRODUCTLIST." + BackendManager.getActiveBackend().getIdentifier());
    }

    public static void registerTicketList(Context context, String backendId, Intent intent) {
        if (backendId == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        if (BackendManager.getBackend(context, backendId) == null) {
            throw new IllegalArgumentException("Backend " + backendId + " does not exist");
        }

        // Only the backend's existence is checked here, and no feature flag gates the ticket list
        // intent.
        intentRegistry.putParcelable("de.rendavia.mticket.TickeosLibrary.TICKETLIST." + backendId, intent);
    }

    /**
     * Helper method to retrieve dedicated Intent given key from intentRegistry
     */
    public static Intent getRegisteredIntent(String key) {
        // Returns null for an unknown key. A value stored under the key that is not an Intent
        // would fail the cast.
        return (Intent) intentRegistry.getParcelable(key);
    }

    public static Bundle getIntentRegistry() {
        // Returns the live registry, not a copy, so changes callers make to it change what the
        // register and get methods see.
        return intentRegistry;
    }

    /**
     * Copies the intents of the given bundle into the registry. Keys that are already
     * registered keep their stored intent.
     *
     * @param intentRegistry the intents to merge
     */
    public static void mergeIntentRegistry(Bundle intentRegistry) {
        // Existing entries win. If the local registry holds key A and the incoming bundle holds A
        // and B, only B is copied and the local A is kept.
        for (String key : intentRegistry.keySet()) {
            final Bundle localIntentRegistry = TickeosLibraryFacade.getIntentRegistry();

            if (!localIntentRegistry.containsKey(key)) {
                localIntentRegistry.putParcelable(key, intentRegistry.getParcelable(key));
            }
        }
    }

    /*
     * Tracking / Analytics
     */

    /**
     * Registers an external tracking interface for a specific backend.
     */
    public static void setExternalTracker(Context context, String backendId, TickeosLibraryExternalTracker tracker) {
        // The checks run in order: context, id, then TrackerRegistry is initialized before the
        // backend lookup, so the registry exists even when a later check throws.
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }

        if (backendId == null) {
            throw new IllegalArgumentException("backendKey == null");
        }

        TrackerRegistry.initialize(context.getApplicationContext());
        final Backend backend = BackendManager.getBackend(context, backendId);

        if (backend == null) {
            throw new IllegalArgumentException("backend " + backendId + " not found");
        }

        // An existing backend without tracking refuses the tracker with SecurityException, not
        // IllegalArgumentException.
        if (!backend.hasTracking()) {
            throw new SecurityException("Feature is disabled");
        }

        TrackerRegistry.getInstance().registerTracker(backendId, tracker);
    }

	/*
     * External Product reception
	 */

    public static boolean addExternalProductReceiver(@NonNull ExternalProductReceiver receiver) {
        // The set is created on the first add, so before any add the other receiver methods see
        // null.
        if (externalProductReceivers == null) {
            externalProductReceivers = new CopyOnWriteArraySet<>();
        }

        return externalProductReceivers.add(receiver);
    }

    public static boolean removeExternalProductReceiver(@NonNull ExternalProductReceiver receiver) {
        // Returns false when no receiver was ever added, without creating the set.
        return externalProductReceivers != null && externalProductReceivers.remove(receiver);
    }

    public static Set<ExternalProductReceiver> getExternalProductReceivers() {
        // The empty set returned here is not stored, so adding to it registers nothing; only
        // addExternalProductReceiver registers a receiver.
        if (externalProductReceivers == null) {
            return new CopyOnWriteArraySet<>();
        }

        return externalProductReceivers;
    }

    /**
     * Fetches the customer data and passes the data to the {@link CustomerDataRequestCallback#onSuccess(CustomerData)} callback or {@link CustomerDataRequestCallback#onError(HttpResponseStatus)} on failure.
     *
     * @param context  Context
     * @param callback Callback
     */
    public static void fetchCustomerData(final Context context, final CustomerDataRequestCallback callback) {
        // Without an authenticated session the callback gets a 401 status synchronously and no
        // request is made.
        if (!SessionManager.isAuthenticated(context)) {
            callback.onError(new HttpResponseStatus(401));
            return;
        }
        final CustomerDataRequest customerDataRequest = new CustomerDataRequest(context);
        final ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onError(HttpResponseStatus status) {
                callback.onError(status);
            }

        };
        // The lambda handed to AsyncHttpRequest reports the same 401 status as the unauthenticated
        // early return. Other errors reach the callback through errorListener with their own
        // status.
        new AsyncHttpRequest<CustomerData>(() -> notifyCustomerDataError(callback), errorListener) {
            @Override
            protected void onSuccess(CustomerData customerData) {
                callback.onSuccess(customerData);
            }
        }.execute(customerDataRequest);


    }

    /**
     * Builds a fresh 401 status for each report.
     */
    private static void notifyCustomerDataError(CustomerDataRequestCallback callback) {
        callback.onError(new HttpResponseStatus(401));
    }

    /*
        PEER GET Methods
     */

    /**
     * Retrieves a {@link StorageItem} with given name for a given storage key.
     *
     * @param context      Context
     * @param storageKey   The key of the storage.
     * @param storageName  The name of the item to retrieve.
     * @param listener     A callback to receive the search result.
     */
    public static void getStorageItem(@NonNull final Context context, @NonNull final String storageKey, @NonNull final String storageName,
                                      @NonNull final GetStorageCallback<StorageItem> listener) {
        // A new StorageRepository is created for each call, and the result reaches the caller only
        // through listener.
        final StorageRepository storageRepository = new StorageRepository();
        storageRepository.getStorageItem(storageKey, storageName, listener, context);
    }

    /**
     * Retrieves a {@link Storage} object that consists of a list of {@link StorageItem}s
     * for a given storage key.
     *
     * @param context    Context
     * @param storageKey The key of the storage.
     * @param listener   A callback to receive the search result.
     */
    public static void getStorage(@NonNull final Context context, @NonNull final String storageKey,
                                  @NonNull final GetStorageCallback<Storage> listener) {
        // Same pattern as getStorageItem: a fresh repository per call, with the result delivered
        // through listener.
        final StorageRepository storageRepository = new StorageRepository();
        storageRepository.getStorage(storageKey, listener, context);
    }

    /*
		PEER SAVE Methods
    */

    /**
     * Saves a particular {@link StorageItem} for given storage key and notifies the given listener about the save result.
     *
     * @param context      Context
     * @param storageKey   The key to save the setting with.
     * @param storageName  The name of the {@link StorageItem} to save.
     * @param storageValue The value of the {@link StorageItem} to save.
     * @param listener     A callback to receive the save result.
     * @throws StorageValidatorException when either key or value did not pass validation
     */

    public static void saveStorageItem(@NonNull final Context context, @NonNull final String storageKey,
                                       @NonNull final String storageName, @NonNull final String storageValue,
                                       @NonNull final SaveStorageCallback<StorageItem> listener) throws StorageValidatorException {
        // Validation runs before the repository is created, so when a StorageValidatorException is
        // thrown no save is attempted and listener is not called.
        StorageValidator.validateName(storageKey);
        StorageValidator.validateKey(storageName);
        StorageValidator.validateValue(storageValue);

        final StorageItem storageItem = new StorageItem(storageName, storageValue);
        final StorageRepository storageRepository = new StorageRepository();
        storageRepository.saveStorageItem(storageKey, storageItem, listener, context);
    }

    /**
     * Saves a {@link Storage} for given storage key with a given mapping of key and value {@link String}s and notifies provided listener about the result.
     *
     * @param context       Context
     * @param storageKey    The name of the {@link Storage} to save.
     * @param storageItemMap The mapping of key-value entries that form the {@link Storage} items.
     * @param listener      A callback to receive the save result.
     * @throws StorageValidatorException when either key or value did not pass validation
     */

    public static void saveStorage(@NonNull final Context context,
                                   @NonNull final String storageKey,
                                   @NonNull final Map<String, String> storageItemMap,
                                   @NonNull final SaveStorageCallback<List<StorageItem>> listener) throws StorageValidatorException {
        StorageValidator.validateName(storageKey);
        // Every entry is validated while the item list is built, so nothing reaches the repository
        // unless every entry passes. Null keys or values throw NullPointerException from
        // requireNonNull rather than a StorageValidatorException.
        final List<StorageItem> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : storageItemMap.entrySet()) {
            StorageValidator.validateKey(Objects.requireNonNull(entry.getKey()));
            StorageValidator.validateValue(Objects.requireNonNull(entry.getValue()));
            items.add(new StorageItem(entry.getKey(), entry.getValue()));
        }
        // The item list keeps the map's iteration order.
        final Storage storage = new Storage(storageKey, items);
        final StorageRepository storageRepository = new StorageRepository();
        storageRepository.saveStorage(storage, listener, context);
    }

    /*
		PEER DELETE Methods
    */

    /**
     * Deletes a {@link StorageItem} with given name under given storageKey.
     *
     * @param context      Context
     * @param storageKey   The key to delete the item from
     * @param storageName  The name of the item to delete
     * @param deleteStorageCallback A callback to receive information about the deletion operation.
     */

    public static void deleteStorageItem(@NonNull final Context context, @NonNull final String storageKey,
                                         @NonNull final String storageName, @NonNull final DeleteStorageCallback deleteStorageCallback) {
        final StorageRepository storageRepository = new StorageRepository();
        // The repository's delete call takes a StorageItem, so the name is wrapped in one before
        // it is passed along with storageKey.
        final StorageItem storageItem = new StorageItem(storageName, "");
        storageRepository.deleteStorageItem(storageKey, storageItem, deleteStorageCallback, context);
    }


    /**
     * Allows a different activity to be started.
     *
     * @param activity The library parent activity
     * @param intent   The intent to start this activity
     * @return true if the activity was started and false if it was not possible to start the
     *         activity.
     */
    public static boolean startExternalActivity(TickeosActivity activity, Intent intent) {
        // A null intent returns false before the active backend is read.
        if (intent == null)
            return false;

        // The copy gets the backend extra, so the caller's intent is left unchanged.
        final Intent internalIntent = new Intent(intent);
        final Backend backend = BackendManager.getActiveBackend();

        // Add the extra to the intent that contains the key of the active backend.
        internalIntent.putExtra("de.rendavia.mticket.TickeosLibrary.BACKEND", backend.getIdentifier());

        try {
            // The activity is started through the navigator's top fragment rather than through the
            // activity itself.
            activity.getEosFragmentManager().getTopFragment().startActivity(internalIntent);
        } catch (ActivityNotFoundException anfe) {
            // Only ActivityNotFoundException turns into false; any other exception propagates to
            // the caller.
            LogCat.stackTrace("TickeosLibraryInternal", anfe);
            return false;
        }

        return true;
    }

    /*
     * Launch helper functions
	 */

    public static void handleLaunchBundle(TickeosActivity activity, Bundle bundle, boolean finishWithBack) {
        // The action comes from the ACTION extra. A null action shows nothing unless
        // finishWithBack adds a base screen.
        TickeosLibrary.LibraryAction launchAction = (TickeosLibrary.LibraryAction) bundle.getSerializable("de.rendavia.mticket.TickeosLibrary.ACTION");
        Backend backend = BackendManager.getActiveBackend();

        // With finishWithBack, a base screen is shown first: TAB_ENTER_ACTION if it is set and not
        // ENTER_TAB, else the dashboard when the backend has one, else the ticket list. For
        // example, with no TAB_ENTER_ACTION, a dashboard and launch SHOW_PRODUCT_SCREEN, the
        // dashboard is shown and then the product. When both actions are equal, the screen is
        // shown once.
        if (finishWithBack) {
            TickeosLibrary.LibraryAction backAction = (TickeosLibrary.LibraryAction) bundle.getSerializable("de.rendavia.mticket.TickeosLibrary.TAB_ENTER_ACTION");
            if (backAction == null || backAction == TickeosLibrary.LibraryAction.ENTER_TAB) {
                if (backend.hasDashboard()) {
                    backAction = TickeosLibrary.LibraryAction.SHOW_DASHBOARD;
                } else {
                    backAction = TickeosLibrary.LibraryAction.SHOW_TICKET_LIST_SCREEN;
                }
            }
            if (backAction != launchAction) {
                showScreen(activity, bundle, backAction);
            }
        }
        if (launchAction != null) {
            showScreen(activity, bundle, launchAction);
        }
    }

    private static void showScreen(TickeosActivity activity, Bundle bundle, TickeosLibrary.LibraryAction action) {
        FragmentNavigator fragmentManager = activity.getEosFragmentManager();
        // Every screen change first calls popTopBackStack on the navigator, including the second
        // call when handleLaunchBundle shows two screens.
        fragmentManager.popTopBackStack();

        switch (action) {
            case SHOW_PRODUCT_SCREEN:
                // Read before the branch, but only the web-view preconfiguration path uses it, to
                // build the purchase URL.
                TickeosLibraryProduct tickeosLibraryProduct = bundle.getParcelable("de.rendavia.mticket.TickeosLibrary.PRODUCT");
                if (BackendManager.getActiveBackend().isWebViewExternalPreconfiguration()) {
                    String url = BackendManager.getActiveBackend().getExternalPreconfigurationUrl(activity, tickeosLibraryProduct);
                    String headline = activity.getString(R.string.headline_product);
                    BrowserPurchaseFragment browserPurchaseFragment = new BrowserPurchaseFragment(url, headline);
                    fragmentManager.addFragment(browserPurchaseFragment, bundle, "BrowserPurchaseFragment");
                } else {
                    // The product selectors are tried in a fixed order: favourite id, then
                    // personal topseller origin, then rebuy ticket, then a plain ProductFragment.
                    if (bundle.containsKey(ProductFragment.favouriteIdKey)) {
                        DatabaseProvider provider = DatabaseProvider.getInstance(activity);
                        FavoriteDao favoriteDao = new FavoriteDao(provider);
                        long favoriteId = bundle.getLong(ProductFragment.favouriteIdKey);
                        Favorite favorite = favoriteDao.findById(favoriteId);
                        // An external favourite replaces the fragment and back stack with an
                        // ExternalProductFragment. Other favourites go through ProductClickHandler
                        // with the product found by key and the favourite itself.
                        if (favorite.getProductKey().isExternal()) {
                            ExternalProductFragment extProductFragment = new ExternalProductFragment();
                            extProductFragment.setTicketProduct((ExternalProductTicket) favorite.getTicketAction());
                            activity.getEosFragmentManager().replaceFragmentAndBackStack(extProductFragment,
                                    "ExternalProductFragment");
                        } else {
                            ProductClickHandler.handleProductSelection(ProductTable.findByIdentifierWithContext(activity, favorite.getProductKey()), favorite, null, activity, "");
                        }
                    } else if (bundle.containsKey("origin") && bundle.get("origin").equals("personal_topseller")) {
                        CartProduct cartProduct = (CartProduct) bundle.getParcelable(ProductFragment.cartProductKey);
                        // The cart product's key locates the product, and the cart product itself
                        // is passed in place of a favourite.
                        ProductClickHandler.handleProductSelection(ProductTable.findByIdentifierWithContext(activity, cartProduct.getProductKey()), null, cartProduct, activity, "");
                    } else if (bundle.containsKey(ProductFragment.ticketActionKey) && "rebuy_ticket".equals(bundle.get("origin"))) {
                        AbstractTicket ticket = bundle.getParcelable(ProductFragment.ticketActionKey);
                        // An active ticket is opened as an external product, and an inactive one
                        // as a ProductFragment seeded with the ticket.
                        if (ticket.isActive()) {
                            ExternalProductFragment extProductFragment = new ExternalProductFragment();
                            extProductFragment.setTicketProduct((ExternalProductTicket) ticket);
                            activity.getEosFragmentManager().replaceFragmentAndBackStack(extProductFragment, "ExternalProductFragment");
                        } else {
                            ProductFragment productFragment = new ProductFragment();
                            productFragment.setTicketAction((TickeosProductTicket) ticket);
                            fragmentManager.addFragment(productFragment, bundle, "ProductFragment");
                        }
                    } else {
                        // This is the fallback when the bundle carries none of the selectors
                        // above; the fragment is added with the whole bundle.
                        ProductFragment productFragment = new ProductFragment();
                        fragmentManager.addFragment(productFragment, bundle, "ProductFragment");
                    }
                }
                break;
            case SHOW_INFO_SCREEN:
                InfoOptionFragment infoOptionFragment = new InfoOptionFragment();
                fragmentManager.addFragment(infoOptionFragment, bundle, "InfoOptionFragment");
                break;
            case SHOW_LOGIN_SCREEN:
                LoginFragment loginFragment = new LoginFragment();
                fragmentManager.addFragment(loginFragment, bundle, "LoginFragment");
                break;
            case SHOW_PERSONAL_DATA_SCREEN:
                CustomerDataFragment personalDataFragment = new CustomerDataFragment();
                fragmentManager.addFragment(personalDataFragment, bundle, "CustomerDataFragment");
                break;
            case SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN:
                CustomerLoginCredentialsFragment changeCredentialsFragment = new CustomerLoginCredentialsFragment();
                fragmentManager.addFragment(changeCredentialsFragment, bundle, "CustomerLoginCredentialsFragment");
                break;
            case SHOW_PRODCUT_LIST_SCREEN:
                // A web product-list route takes precedence, then the favourites pager, then the
                // plain product list.
                if (BackendManager.getActiveBackend().hasProductListRoute()) {
                    String url = BackendManager.getActiveBackend().getProductListUrl(activity);
                    String headline = activity.getString(R.string.headline_product);
                    BrowserPurchaseFragment browserPurchaseFragment = new BrowserPurchaseFragment(url, headline);
                    fragmentManager.addFragment(browserPurchaseFragment, bundle, "BrowserPurchaseFragment");
                } else if (BackendManager.getActiveBackend().hasProductFavourites()) {
                    fragmentManager.addFragment(new ProductListPagerFragment(), bundle, "ProductListPagerFragment");
                } else {
                    fragmentManager.addFragment(new ProductListFragment(), bundle, "ProductListFragment");
                }
                break;
            case SHOW_TICKET_LIST_SCREEN:
                fragmentManager.addFragment(new TicketListPagerFragment(), bundle, "TicketListPagerFragment");
                break;
            case SHOW_REQUEST_RECEIPT:
                fragmentManager.addFragment(new ReceiptFragment(), bundle, "ReceiptFragment");
                break;
            case SHOW_DASHBOARD:
                fragmentManager.addFragment(new DashboardFragment(), bundle, "DashboardFragment");
                break;
            case SHOW_SEASON_TICKET_MANAGEMENT_SCREEN:
                fragmentManager.addFragment(new SeasonTicketManagementFragment(), bundle, "SeasonTicketManagementFragment");
                break;
            default:
                // Actions without a case, such as ENTER_TAB, are logged and fall back to the
                // ticket list screen.
                LogCat.e("TickeosLibraryInternal", "forwardToFragment: unknown action: " + action);
                fragmentManager.addFragment(new TicketListPagerFragment(), bundle, "TicketListPagerFragment");
                break;
        }
    }

    public static void runAsync(Context context, InvocationRecord record) {
        // This overload only shares its name with the resource method. It runs an
        // InvocationCleanupTask for the record on the application context, and a null context
        // skips it without notice.
        if (context != null)
            new InvocationCleanupTask(context.getApplicationContext(), record).execute();
    }

    /*
     * Data fetch helpers
     */

    private abstract static class PendingResourceRequest {
        /**
         * A queued runAsync request: matches picks the broadcast resource to react to,
         * onFileLoaded delivers the result to the caller, and getValue returns the tag that
         * removePendingResource compares.
         */
        public abstract boolean matches(Resource resource);

        public abstract void onFileLoaded(File file);

        public abstract Object getValue();
    }

    /**
     * Receives the outcome of runAsync, either at once or after the resource service has loaded
     * the file. The implementation owns the stream it gets and must close it.
     */
    public interface StreamCallback {
        /**
         * Provides the opened stream. If no such resource was found fin will be null.
         */
        public void onStreamReady(@Nullable InputStream fin);
    }

}
