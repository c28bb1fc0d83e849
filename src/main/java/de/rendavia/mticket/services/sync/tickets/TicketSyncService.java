package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.bundle.AnonymousTickets;
import de.rendavia.mticket.model.bundle.TicketCollection;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.ProductListSynchronizer;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.peer.credit.CreditTable;
import de.rendavia.mticket.request.resource.FileDownloadRequest;
import de.rendavia.mticket.request.ticket2.AnonymousTicketRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.resources.FileUtils;
import de.rendavia.mticket.services.sync.SyncService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service to synchronize ticket meta data to tickets (mainly TicketMeta)
 * <p></p>
 * The service first gets all locally stored anonymous tickets and sends them with a
 * {@link AnonymousTicketRequest} to the backend.
 * <br /><br />
 * If a response was received, the service deletes all local tickets which aren't included into the
 * response data. The credits of the response replace the locally stored ones.
 * <p></p>
 * In a final step, the service checks for each ticket received whether a local ticket exists here, too. If not,
 * the meta data of these tickets will be downloaded from backend. The number of active threads will be
 * restricted by the variable {@link #NUMBER_OF_THREADS}. The number of tickets in a request will be limited using the
 * variable {@link #TICKETS_PER_REQUEST}.
 */
public class TicketSyncService extends SyncService<AnonymousTicketRequest> {

    public static final String TAG = "TicketSyncService";

    /**
     * Result code sent when the meta data download of new tickets has started.
     */
    public static final int RESULT_META_STARTED = 2;

    /**
     * A meta data download request finished successfully.
     */
    public static final int RESULT_META_DOWNLOAD_FINISHED = 3;

    /**
     * A meta data download request failed.
     */
    public static final int RESULT_META_DOWNLOAD_FAILED = 4;

    /**
     * All meta data download requests have ended.
     */
    public static final int RESULT_META_STOPPED = 5;

    /**
     * Bundle key to get the number of tickets whose meta data will be downloaded.
     */
    public static final String KEY_META_COUNT = "TicketSyncServicemeta_count";

    /**
     * Bundle key to get the tickets of a meta data download request.
     */
    public static final String KEY_META_TICKET_LIST = "TicketSyncServicemeta_ticket_list";
    public static final String CHANGED = "changed";
    public static final long CACHE_TIME_MS = 1000 * 60 * 15;

    private static final int JOB_ID = 4444;

    /**
     * Number of threads working simultaneously to download metadata to tickets.
     */
    private static final int NUMBER_OF_THREADS = 1;

    /**
     * Limit of tickets that will be requested in one run.
     */
    private static final int TICKETS_PER_REQUEST = 10;
    private static final String COLOR_FILE_NAME = "ticket_template_colors";
    private static final int RETRY_COUNT = 3;

    /**
     * Static and shared by all instances; stop() sets it so that a request already in flight has
     * its response dropped.
     */
    private static boolean mIgnoreResult;
    private static Intent sIntent;
    private boolean mChanged;

    /**
     * Indicates whether a result received from this service should be ignored or not.
     *
     * @return true if the	last started sync service was stopped and its result should be ignored.
     */
    public static boolean isResultIgnored() {
        return mIgnoreResult;
    }

    /**
     * Starts the sync service, if it is not running and either the sync is forced or the last
     * sync is older than {@link #CACHE_TIME_MS}.
     *
     * @param context Current context to get the package manager and system services.
     * @param receiver Receiver to get results back to the caller.
     * @param isForced indicates whether the sync should be forced or not.
     * @return true if the service was started immediately.
     */
    public static boolean start(Context context, ResultReceiver receiver,
                                boolean isForced) {
        boolean r = false;

        String language = ResourceUtils.getLocaleString(context.getResources()).toString();
        ServerTime.updateLanguage(context, language);

        boolean sync = isForced;
        if (!sync) {
            long time = SystemClock.uptimeMillis();
            long time2 = ServerTime.lastTicketSync(context);

            // A sync is forced when the stored time lies ahead of uptime (for example after a
            // reboot resets uptime), is negative, or is over 15 minutes old, i.e. 1000*60*15 =
            // 900000 ms.
            if (time2 > time
                    || time2 < 0
                    || time > time2 + CACHE_TIME_MS) {
                sync = true;
            }
        }


        if (sync && !isRunning(context)) {
            sIntent = new Intent(context, TicketSyncService.class);
            sIntent.putExtra("result_receiver", receiver);
            JobIntentService.enqueueWork(context, TicketSyncService.class, JOB_ID, sIntent);
            // Reset on each new start so a stop of an earlier run does not suppress this run's
            // result.
            mIgnoreResult = false;
            r = true;
        }

        return r;
    }

    /**
     * Returns true if the {@link TicketSyncService} is running.
     *
     * @param context Needed to get system services.
     * @return true if the service is running, otherwise false.
     */
    public static boolean isRunning(@NonNull Context context) {
        return BaseHttpService.isRunning(context, TicketSyncService.class.getName());
    }

    /**
     * Stops the {@link TicketSyncService}
     *
     * @param context The current context, necessary to execute a #stopService call.
     * @return Returns true, if the service could be stopped and the synchronization progress
     * was running before, otherwise false.
     */
    public static boolean stop(Context context) {
        boolean r = false;
        if (sIntent != null) {
            mIgnoreResult = true;
            r = context.stopService(sIntent);
        }

        return r;
    }

    public TicketSyncService() {
        super(MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean stopService(Intent name) {
        // Cancels the request in flight so a stopped service does not keep blocking on the
        // network.
        mSyncRequest.disconnect();
        return super.stopService(name);
    }

    @Override
    protected void handleIntent(Intent intent)
            throws HttpResponseException, ServiceException, IOException, SimpleException {

        /*
         * get the current system time
         */
        ServerTime.initServerTimeOffset(this);
        long now = System.currentTimeMillis();
        mChanged = false;

        /*
         * create & send request
         */
        TicketMetaTable table = new TicketMetaTable(mDatabaseProvider);
        List<BaseTicketMeta> metaList = table.getAnonymous();
        AnonymousTickets tickets = new AnonymousTickets(metaList);
        mSyncRequest = AnonymousTicketRequest.create(getApplicationContext(), tickets);
        TicketCollection response = (TicketCollection) mSyncRequest.execute();

        /*
         * if stopped, dont do anything
         */
        if (isStopped() || mIgnoreResult) {
            mIgnoreResult = false;
            super.handleIntent(intent);
        } else if (response == null) {
            /*
             * no (null) response == failure with unknown reason
             */
            sendResult(intent, -1, getServiceResultBundle());
            LogCat.e(TAG, "Returned SyncResponse object is null");
        } else {

            CreditTable creditTable = new CreditTable(getApplicationContext(), mDatabaseProvider, BackendManager.getActiveBackend().getIdentifier());
            // Server credits fully replace the local credit list.
            creditTable.replaceList(response.getCredits());
            List<String> localTickets = table.getPurchaseIds();
            List<String> remoteTickets = response.getTickets();

            // Deletion runs before the meta download, so local tickets that no longer exist on the
            // server are removed before new ones are added.
            int removed = deleteTickets(remoteTickets, localTickets);

            verifyTicketTemplateColorsResource(response.getTicketTemplateColors());

            int added = downloadMetadata(getReceiver(intent), remoteTickets, localTickets);


            /*
             * Check whether the data has changed.
             */
            if (removed > 0 || added > 0 || !response.getCredits().isEmpty()) {
                mChanged = true;
            }
            super.handleIntent(intent);
        }

        if (BackendManager.getActiveBackend().hasPersonalTopseller()) {
            ProductListSynchronizer.refreshProductList(getApplicationContext());
        }
    }

    private void verifyTicketTemplateColorsResource(Resource colorsResource) {
        File file = getTicketTemplateColorFile(this);
        // No color resource from the server means any local color file is removed.
        if (colorsResource == null) {
            if (file.exists()) {
                file.delete();
            }
        } else if (!file.exists()) {
            try {
                downloadFile(colorsResource, file, RETRY_COUNT);
            } catch (Exception e) {
                LogCat.stackTrace(TAG, e);
            }
        } else {
            String sha1 = FileUtils.getSha1(file);
            // The file is downloaded again when its SHA-1 cannot be read or differs from the
            // server hash, compared without regard to case.
            if (sha1 == null || !sha1.equalsIgnoreCase(colorsResource.getHash())) {
                try {
                    downloadFile(colorsResource, file, RETRY_COUNT);
                } catch (Exception e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }
    }

    public static File getTicketTemplateColorFile(Context context) {
        return new File(context.getFilesDir() + File.separator + "tick" + File.separator + COLOR_FILE_NAME);
    }

    private boolean downloadFile(Resource resource, File file, int retry) throws IOException, HttpResponseException, ServiceException, SimpleException {
        while (retry > 0) {
            FileDownloadRequest request = FileDownloadRequest.create(this, resource, file);
            request.execute();
            // The resource hash is compared with the SHA-1 returned by getSha1; on a mismatch
            // the file is deleted and the download is retried, up to retry times.
            if (resource.getHash().equalsIgnoreCase(request.getSha1())) {
                return true;
            }
            file.delete();
            retry--;
        }
        // False after all retries fail; the file has been deleted by then.
        return false;
    }

    /**
     * Deletes local tickets which does not exists in the given <code>remoteTickets</code>
     * list.
     *
     * @param remoteTickets ticket list received by the backend.
     * @param localTickets  list of existing tickets on local device.
     * @return Returns the number of deleted entries from the database.
     */
    private int deleteTickets(List<String> remoteTickets, List<String> localTickets) {

        List<String> tempList = new ArrayList<>(localTickets);
        // removeAll drops every local id found remotely, leaving only the ids to delete.
        tempList.removeAll(remoteTickets);

        if (!tempList.isEmpty()) {
            TicketTable table = new TicketTable(DatabaseProvider.getInstance(getApplicationContext()));
            int deleted = table.deleteByPurchaseIds(tempList);
            return deleted;
        }
        return 0;
    }

    /**
     * Downloads the metadata. The download is performed multi-threaded but complete blocking. The
     * receiver will be used to send a lot of result messages, which indicates when the download
     * was started and finished successful or not.
     *
     * @param receiver       receiver to send messages about this progress.
     * @param remoteTickets  sized ticket list received by the backend.
     * @param localTickets   list of existing tickets on local device.
     * @return amount of tickets where meta data will be downloaded.
     */
    private int downloadMetadata(ResultReceiver receiver, List<String> remoteTickets,
                                 List<String> localTickets) {

        List<String> tempList = new ArrayList<>(remoteTickets);
        // Only ids that are new remotely are downloaded; 23 new ids give batches of 10, 10 and 3,
        // which means 3 runnables and a latch of 3.
        tempList.removeAll(localTickets);

        if (!tempList.isEmpty()) {

            Bundle result = getServiceResultBundle();
            result.putInt(KEY_META_COUNT, tempList.size());
            sendResult(receiver, RESULT_META_STARTED, result);

            List<List<String>> metaList =
                    ListUtils.partition(tempList, TICKETS_PER_REQUEST);
            CountDownLatch stopLatch = new CountDownLatch(metaList.size());
            // A single thread runs the batches one after another; the pool is shut down once they
            // are done.
            ExecutorService executorService = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

            for (List<String> list : metaList) {
                MetaDownloadRunnable metaDownloadRunnable = new MetaDownloadRunnable(
                        this, receiver, stopLatch, list);
                executorService.execute(metaDownloadRunnable);
            }

            try {
                stopLatch.await();
            } catch (InterruptedException e) {
                LogCat.e(TAG, "downloadMetadata() " + e.getClass().getSimpleName() + ": " +
                        e.getMessage());
            } finally {
                executorService.shutdown();
                // Stopped is always sent once started was sent, even after an interrupt.
                sendResult(receiver, RESULT_META_STOPPED,
                        getServiceResultBundle());
            }
        }

        // Returns the number of new ids, not the number of successful downloads.
        return tempList.size();
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        // add the changed flag to the bundle
        Bundle result = getServiceResultBundle();
        result.putBoolean(CHANGED, mChanged);
        sendResult(getReceiver(intent), 1, result);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }
}
