/*
 * Runs the manifest sync as queued background work. start uses the uptime clock and a 20-minute
 * cache window to decide whether to enqueue a sync. handleIntent fetches the app configuration and
 * replaces the stored semesters, holidays, ports and servers. It then downloads messages, products
 * and product presets only when their server hash differs from the stored one or a complete
 * refresh is forced. Each of these steps saves its new hash only after storing its data, so a step
 * that fails is tried again on the next sync.
 */
package de.rendavia.mticket.services.sync.manifest;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.product.CartEntry;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.messages.AppConfig;
import de.rendavia.mticket.model.messages.HtaccessStorage;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.model.messages.Messages;
import de.rendavia.mticket.model.messages.ProtocolPort;
import de.rendavia.mticket.model.messages.Semester;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.backendkey.ProductListSynchronizer;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.peer.product.ProductPresetTable;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.peer.server.ServerPeer;
import de.rendavia.mticket.peer.storage.StorageRepository;
import de.rendavia.mticket.peer.storage2.HolidayDao;
import de.rendavia.mticket.peer.storage2.HtaccessDao;
import de.rendavia.mticket.peer.storage2.MessageDao;
import de.rendavia.mticket.peer.storage2.MessageHistoryDao;
import de.rendavia.mticket.peer.storage2.SemesterDao;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.manifest.AvailabilityRequest;
import de.rendavia.mticket.request.manifest.ConfigRequest;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.request.manifest.OrderStatusRequest;
import de.rendavia.mticket.request.manifest.StaticManifestRequest;
import de.rendavia.mticket.request.manifest.StaticMessagesRequest;
import de.rendavia.mticket.request.manifest.StaticProductRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.resources.ResourceService;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ManifestSyncService extends SyncService<BaseHttpRequest<AppConfig>> {

    public static final String TAG = "ManifestSyncService";
    public static final int RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL = 20;
    public static final int RESULT_MESSAGE_DOWNLOAD_FAILED = 21;
    public static final int RESULT_MESSAGE_DOWNLOAD_NO_CHANGES = 22;
    /**
     * Cache timeout in ms
     */
    public static final long CACHE_TIME_MS = 1000L * 60 * 20;
    private static final int ID_NONE = -1;
    private static final int JOB_ID = 2222;
    private static final String FORCE_COMPLETE_REFRESH = "force_complete_refresh";
    /**
     * Keeps the last enqueued intent so that stop can address the service; being static, it is
     * shared by every caller in the process.
     */
    private static Intent sIntent = null;

    /**
     * Returns true only when work was enqueued. With completeReload false, a sync is still due if
     * the stored time lies ahead of now, is negative, or is older than CACHE_TIME_MS. For example,
     * lastSync 1,000,000 and now 2,300,000 exceeds 1,000,000 + 1,200,000, so the sync runs.
     */
    public static boolean start(Context context, ResultReceiver receiver, boolean completeReload, String language) {
        boolean performSync = completeReload;
        // The language is updated even when no sync follows.
        ServerTime.updateLanguage(context, language);

        if (!performSync) {
            long now = SystemClock.uptimeMillis();
            long lastSync = ServerTime.lastManifestSync(context);
            if ((lastSync > now || lastSync < 0) || (now > lastSync + ManifestSyncService.CACHE_TIME_MS)) {
                // clock change, no value loaded or timeout
                performSync = true;
            }
        }

        // A null context or a service that is already running also yields false, so a sync in
        // progress is not queued a second time from here.
        if (performSync && context != null && !isRunning(context)) {
            sIntent = new Intent(context, ManifestSyncService.class);
            sIntent.putExtra("result_receiver", receiver);
            sIntent.putExtra(ManifestSyncService.FORCE_COMPLETE_REFRESH, completeReload);
            // The completeReload flag travels as an extra and is read back in handleIntent to
            // bypass every hash check.
            JobIntentService.enqueueWork(context, ManifestSyncService.class, JOB_ID, sIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in system if service is running.
     *
     * @return true if the service is running
     */
    public static boolean isRunning(@NonNull Context context) {
        return BaseHttpService.isRunning(context, ManifestSyncService.class.getName());
    }

    /**
     * Returns false when nothing was enqueued in this process; otherwise it returns what
     * Context.stopService reports for the last intent.
     */
    public static boolean stop(Context context) {
        if (sIntent != null) {
            return context.stopService(sIntent);
        } else {
            return false;
        }
    }

    /**
     * Passing LAST_MANIFEST_SYNC makes the base class record this service's sync time under that
     * key.
     */
    public ManifestSyncService() {
        super(MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    @Override
    protected void handleIntent(Intent intent) throws HttpResponseException, ServiceException, IOException, SimpleException {
        System.currentTimeMillis();
        Backend backend = BackendManager.getActiveBackend();

        // Only authenticated users who need dynamic content get the config request; all others get
        // the static manifest. Both return an AppConfig.
        if (SessionManager.isUserAuthenticated(getApplicationContext()) && SessionManager.isDynamicContentRequired(this)) {
            mSyncRequest = new ConfigRequest(getApplicationContext());
        } else {
            mSyncRequest = new StaticManifestRequest(getApplicationContext());
        }

        AppConfig manifest = mSyncRequest.execute();
        // The request is cleared right after execute, so the base doInCaseofException attaches a
        // response status only when this request itself threw, not when a later step fails.
        mSyncRequest = null;

        if (manifest != null) {
            storeManifest(manifest);

            boolean forceCompleteRefresh = intent.getBooleanExtra(FORCE_COMPLETE_REFRESH, false);

            // download messages if their hash has changed
            if (manifest.getMessagesHash() != null) {
                // The empty default differs from any non-empty server hash, so messages are
                // downloaded on the first run.
                String oldMessageHash = SharedPrefStore.loadString(this, MobileShopPrefKey.MESSAGES_HASH, "");
                if (forceCompleteRefresh || !oldMessageHash.equalsIgnoreCase(manifest.getMessagesHash())) {
                    // This call reports success or failure to the receiver itself and never
                    // throws, so a message failure does not stop the rest of the sync.
                    downloadAndStoreMessages(intent, manifest.getMessagesHash());
                } else {
                    // no new messages available : send message directly
                    sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_NO_CHANGES, getServiceResultBundle());
                }
            } else {
                // without a messages hash, delete the messages locally
                new MessageDao(DatabaseProvider.getInstance(this)).clear();
            }

            ProductTable productTable = new ProductTable(mDatabaseProvider);
            // The product hash is compared exactly and case-sensitively, unlike the message hash,
            // which is compared ignoring case.
            if (forceCompleteRefresh || isProductUpdateRequired(manifest.getProductHash())) {
                downloadProducts(productTable, manifest.getProductHash());
            }
            // This runs on every successful manifest, whether or not products were downloaded.
            new FavoriteDao(mDatabaseProvider).deleteUnknownProducts();

            // Preset failures are caught inside downloadProductPresets. Unlike product failures,
            // they do not abort the sync.
            if (forceCompleteRefresh || isProductPresetdUpdateRequired(manifest.getProductPresetsHash())) {
                downloadProductPresets(manifest.getProductPresetsHash());
            }

            // Resources start with the new manifest before the base class records the sync time.
            ResourceService.start(getApplicationContext(), backend, manifest);

            // On the first run nothing is stored, the comparison fails, and the version is saved
            // together with the server time at which it was first seen.
            if (!Backend.getApiVersion().equals(SharedPrefStore.loadString(this, MobileShopPrefKey.TICKEOS_VERSION, null))) {
                SharedPrefStore.saveString(this, MobileShopPrefKey.TICKEOS_VERSION, Backend.getApiVersion());
                SharedPrefStore.saveLong(this, MobileShopPrefKey.TICKEOS_VERSION_DATE, ServerTime.getServerTimeMillis());
            }

            // The sync time is recorded only on this path; a null manifest or an exception leaves
            // the previous value in place.
            super.handleIntent(intent);
        } else {
            LogCat.e(TAG, "Returned BaseManifest object is null");
        }

        // Runs for both a null and a non-null manifest, but is skipped when an exception leaves
        // handleIntent.
        StorageRepository.clearStorage(this);
    }

    /**
     * Each table is cleared and then fully rewritten. Semesters arrive grouped by type key, and
     * each Semester is given its map key as its type before saving. The ports table and the
     * anonymous type are only replaced when the manifest carries them, so older values otherwise
     * remain.
     */
    private void storeManifest(AppConfig manifest) {
        SqlitePeer<Semester> semesterTable = new SemesterDao(mDatabaseProvider);
        semesterTable.clear();
        if (manifest.getSemester() != null) {
            for (Map.Entry<Integer, List<Semester>> entry : manifest.getSemester().entrySet()) {
                for (Semester s : entry.getValue()) {
                    s.setSemesterType(entry.getKey());
                }
                semesterTable.saveAll(entry.getValue());
            }
        }

        SqlitePeer<Date> holidayTable = new HolidayDao(mDatabaseProvider);
        holidayTable.clear();
        holidayTable.saveAll(manifest.getHolidays());

        if (manifest.getHtaccessStorage() != null) {
            // The capacity of two ports per entry only sizes the list; any number of ports is
            // accepted.
            List<ProtocolPort> portList = new ArrayList<>(manifest.getHtaccessStorage().size() * 2);
            for (HtaccessStorage ht : manifest.getHtaccessStorage()) {
                portList.addAll(ht.getPortList());
            }
            SqlitePeer<ProtocolPort> htaccessTable = new HtaccessDao(mDatabaseProvider);
            htaccessTable.clear();
            htaccessTable.saveAll(portList);
        }

        new ServerPeer(this, mDatabaseProvider).replaceList(manifest.getTickeosConnectServers());

        if (manifest.getAnonymousType() != null) {
            SharedPrefStore.saveString(getApplicationContext(), MobileShopPrefKey.ANONYMOUS_TYPE, manifest.getAnonymousType());
        }
    }

    private void downloadProducts(ProductTable productTable, String productHash) throws HttpResponseException, ServiceException, IOException, SimpleException {
        BaseHttpRequest<ManifestData> request;
        // This check differs from the config check: products need full authentication, while the
        // config request needs only isUserAuthenticated.
        if (SessionManager.isFullyAuthenticated(this) && SessionManager.isDynamicContentRequired(this)) {
            request = new OrderStatusRequest(getApplicationContext());
        } else {
            request = new StaticProductRequest(getApplicationContext());
        }

        SystemClock.elapsedRealtime();

        // Exceptions here leave handleIntent, so presets, resources and the sync-time update are
        // skipped for this run.
        ManifestData productEndpointResponse = request.execute();
        request.getResponse().getStatus().getStatusCode();
        SystemClock.elapsedRealtime();

        storeProducts(productTable, productEndpointResponse, productHash);
        SystemClock.elapsedRealtime();
    }

    private void storeCategoriesTree(ManifestData productEndpointResponse) {
        if (productEndpointResponse != null) {
            // The whole product response is serialized and stored as the categories tree.
            String categoriesTreeJSON = productEndpointResponse.toJson();
            SharedPrefStore.saveString(getApplicationContext(),
                    MobileShopPrefKey.CATEGORIES_TREE, categoriesTreeJSON);
        }
    }

    /**
     * Stores a product endpoint response to the given database and shared preferences
     *
     * @param productTable           table to store endpoint response (tickets)
     * @param productEndpointResponse endpoint response
     */
    private void storeProducts(ProductTable productTable, ManifestData productEndpointResponse, String productHash) {
        // A null response keeps both the old product table and the old hash, so the next sync
        // downloads the products again.
        if (productEndpointResponse != null) {
            productTable.clear();
            productTable.saveAll(productEndpointResponse.getTickets());
            storeCategoriesTree(productEndpointResponse);

            // The personal topseller list is refreshed only after the new products are saved, and
            // only for backends that support it.
            if (BackendManager.getActiveBackend().hasPersonalTopseller()) {
                ProductListSynchronizer.refreshProductList(getApplicationContext());
            }
            // The hash is saved last, so it never marks products as current before they are
            // stored.
            SharedPrefStore.saveString(getApplicationContext(), MobileShopPrefKey.PRODUCT_HASH, productHash);
        } else {
            LogCat.e(TAG, "productEndpointResponse failed or empty");
        }
    }

    /**
     * Logs the message as a warning to logcat and also persists it as a GelfLog record through
     * LogMessagePeer.
     */
    private void saveLogMessage(GelfLog.Level level, String service, String msg) {
        LogCat.w(TAG, service + ": " + msg);
        LogRecord r = new GelfLog(level, service, getApplicationContext());
        r.setMessage(msg);

        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(this));
        peer.insert(r);
    }

    private boolean isProductUpdateRequired(String newHash) {
        String currentHash = SharedPrefStore.loadString(getApplicationContext(),
                MobileShopPrefKey.PRODUCT_HASH, "");
        return !currentHash.equals(newHash);
    }

    private boolean isProductPresetdUpdateRequired(String newHash) {
        String currentHash = SharedPrefStore.loadString(getApplicationContext(),
                MobileShopPrefKey.PRODUCT_PRESETS_HASH, "");
        return !currentHash.equals(newHash);
    }

    /**
     * Errors are logged and swallowed. The stored presets and hash stay as they were, so the next
     * sync retries.
     */
    private void downloadProductPresets(String productPresetsHash) {
        BaseHttpRequest<Map<String, CartProduct>> request = new AvailabilityRequest(getApplicationContext());

        try {
            Map<String, CartProduct> presets = request.execute();
            // A response without a body gives no map; the old presets and hash stay, so the next
            // sync tries again.
            if (presets == null) {
                return;
            }
            List<CartEntry> cartEntryList = new ArrayList<>();

            // Each map key becomes the identifier of a CartEntry paired with its product.
            for (Map.Entry<String, CartProduct> entry : presets.entrySet()) {
                CartEntry c = new CartEntry();
                c.setIdentifier(entry.getKey());
                c.setCartProduct(entry.getValue());
                cartEntryList.add(c);
            }

            SqlitePeer<CartEntry> productPresetTable = new ProductPresetTable(DatabaseProvider.getInstance(getApplication()));
            // The table is cleared only after a full map has been built, so a failed request never
            // empties the presets.
            productPresetTable.clear();
            productPresetTable.saveAll(cartEntryList);

            SharedPrefStore.saveString(getApplicationContext(), MobileShopPrefKey.PRODUCT_PRESETS_HASH, productPresetsHash);
        } catch (HttpResponseException | ServiceException | IOException | SimpleException e) {
            LogCat.stackTrace(TAG, e);
        }
    }

    /**
     * Downloads the messages, stores them and reports the result to the receiver
     *
     * @param intent
     * @param newMessageHash
     */
    private void downloadAndStoreMessages(Intent intent, String newMessageHash) {
        BaseHttpRequest<Messages> request = new StaticMessagesRequest(this);

        try {
            SqlitePeer<Message> messageTable = new MessageDao(DatabaseProvider.getInstance(this));
            // The table is cleared before the request. If the request throws, no messages remain
            // and the hash stays old, so the next sync downloads them again. A null body still
            // saves the new hash while leaving the table empty.
            messageTable.clear();

            Messages messages = request.execute();
            if (messages != null) {
                messageTable.saveAll(messages.getItems());
            }

            // History entries are pruned after the new messages are stored, so they are checked
            // against the current set.
            new MessageHistoryDao(DatabaseProvider.getInstance(this)).deleteOrphanedHistory();

            SharedPrefStore.saveString(this, MobileShopPrefKey.MESSAGES_HASH, newMessageHash);

            sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_SUCCESSFUL, getServiceResultBundle());

        } catch (HttpResponseException | ServiceException | IOException | SimpleException e) {
            LogCat.stackTrace(TAG, e);
            sendResult(getReceiver(intent), RESULT_MESSAGE_DOWNLOAD_FAILED, getServiceResultBundle());
        }
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        // Result code 1 marks overall success, separate from the message result codes 20 to 22.
        sendResult(getReceiver(intent), 1, getServiceResultBundle());
    }
}
