package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.DeviceInfo2;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.bundle.TicketRequest;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentifier;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.ticket2.TicketListRequest;
import de.rendavia.mticket.services.BaseHttpService;
import de.rendavia.mticket.services.log.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service to download ticket templates to tickets.
 * <p></p>
 * This class is the main handler for download new ticket template. It indicates the detection of
 * tickets without templates and starts single runnables to download these templates.
 */
public class TicketDownloadService extends BaseHttpService implements TickeosLibraryLoginEventListener {

    public static final String TAG = "TicketDownloadService";


    /**
     * Bundle key of a ticket identifier parameter of the result bundle of this service.
     * <p>
     * This key is relevant for the results of single ticket template downloads.
     * </p>
     */
    public static final String TICKET_ID = "ticket_id";

    /**
     * Result status code indicating that all ticket template downloads were finished.
     *
     */
    public static final int RESULT_ALL_TICKETS_FINISHED = 2;

    private static final String TICKET_IDS_TO_DOWNLOAD = "ticket_ids_to_download";

    /**
     * Held statically so stop() can address the service that start() enqueued; it holds the most
     * recent start only.
     */
    private static Intent sIntent;
    private static long sTimestampStart;
    private static final int JOB_ID = 1111;
    private ExecutorService mExecutorService;

    private Intent mIntent;

    /**
     * This CountDownLatch blocks the execution of the downloadTicketTemplates() method while all
     * {@link TicketTemplateTask}s running.
     * If all ticket template downloads are finished the latch will be released.
     */
    protected CountDownLatch mLatch;

    /**
     * Table-Peer of TICKET-META
     */
    protected TicketMetaTable mMetaPeer;

    @Override
    public void onCreate() {
        super.onCreate();
        TickeosLibrary.addLoginEventListener(this);
        // Registered in onCreate and removed in onDestroy so logout events reach only a live
        // service instance.
        mMetaPeer = new TicketMetaTable(mDatabaseProvider);
    }

    @Override
    public void onDestroy() {
        TickeosLibrary.removeLoginEventListener(this);
        super.onDestroy();
    }

    /**
     * Starts the service if it is not already running.
     * <p>
     * To start the service, an intent pointing to the service will be used. The given receiver
     * will be added to the intent as an extra to allow the service to send results back to the
     * caller.
     * </p>
     *
     * @param context Current context, may be from the application or an activity.
     * @param receiver Receiver to get results back to the caller.
     * @return true if the service was started.
     */
    public static boolean start(final Context context, final ResultReceiver receiver) {
        return start(context, receiver, null);
    }

    /**
     * Starts the service if it is not already running.
     * <p>
     * To start the service, an intent pointing to the service will be used. The given receiver
     * will be added to the intent as an extra to allow the service to send results back to the
     * caller.
     * </p>
     *
     * @param context Current context, may be from the application or an activity.
     * @param receiver Receiver to get results back to the caller.
     * @param syncTicketIDs list of ticket ids whose templates should be downloaded, may be null
     * @return true if the service was started.
     */
    public static boolean start(final Context context, ResultReceiver receiver, List<String> syncTicketIDs) {
        boolean r = false;

        // A second start while the service is running is dropped and returns false, including its
        // ticket id list.
        if (context != null && !isRunning(context)) {
            sTimestampStart = System.currentTimeMillis();
            sIntent = new Intent(context, TicketDownloadService.class);

            sIntent.putExtra("result_receiver", receiver);
            // An empty id list is left out on purpose, so handleIntent falls back to downloading
            // every ticket without a template.
            if (syncTicketIDs != null && !syncTicketIDs.isEmpty())
                sIntent.putStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD, new ArrayList<>(syncTicketIDs));

            JobIntentService.enqueueWork(context, TicketDownloadService.class, JOB_ID, sIntent);
            r = true;
        }

        return r;
    }

    /**
     * Returns true if the {@link TicketDownloadService} is running.
     *
     * @param context Needed to get system services.
     * @return true if the service is running, otherwise false.
     */
    public static boolean isRunning(@NonNull Context context) {
        return BaseHttpService.isRunning(context, TAG);
    }

    /**
     * Stops the {@link TicketDownloadService}
     *
     * @param context The current context, necessary to execute a #stopService call.
     */
    public static void stop(Context context) {
        // Does nothing if start() was never called in this process.
        if (sIntent != null) {
            context.stopService(sIntent);
        }
    }

    @Override
    protected void handleIntent(Intent intent) throws Exception {

        mIntent = intent;
        ServerTime.initServerTimeOffset(this);

        // The same meta list feeds both the expiry cleanup and the download selection, so tickets
        // whose template was just removed are not reread.
        List<BaseTicketMeta> metaList = mMetaPeer.getAllByValidity();
        List<BaseTicketMeta> expiredList = getExpiredTicketTemplates(metaList);
        // getExpiredTicketTemplates never returns null, so this branch always runs; with an empty
        // list the delete and save just have nothing to do.
        if (expiredList != null) {
            TicketTable ticketTable = new TicketTable(DatabaseProvider.getInstance(this));
            ticketTable.deleteTemplates(expiredList);
            for (BaseTicketMeta ticketMeta : expiredList) {
                LogCat.v("TicketStorageHelper", "Deleting TicketTemplate of TicketId " + ticketMeta.getPurchaseId());
                // The template flag is cleared in memory and then persisted by saveAll, keeping
                // the meta table in line with the deleted templates.
                ticketMeta.setTemplate(false);
            }
            TicketMetaTable metaTable = new TicketMetaTable(DatabaseProvider.getInstance(this));
            metaTable.saveAll(expiredList);
        }

        if (BackendManager.getActiveBackend().isAztecContentEnabled()) {
            // Aztec content is cleared only for tickets whose template expired in this run.
            deleteAztecContent(expiredList);
        }

        // With explicit ids, tickets that already have a template are downloaded again; without
        // ids, only tickets lacking a template are chosen.
        List<TicketIdentifier> ticketsToDownload = intent.hasExtra(TICKET_IDS_TO_DOWNLOAD) ? getTicketsToDownload(metaList, intent.getStringArrayListExtra(TICKET_IDS_TO_DOWNLOAD)) : getTicketsToDownload(metaList);
        downloadTicketTemplates(ticketsToDownload, intent);
    }

    /**
     * Returns a list of all {@link BaseTicketMeta} object in a given list, which have an expired
     * ticket-template.
     *
     * @param metaList List of BaseTicketMeta objects which should be checked.
     * @return a list of all expired BaseTicketMeta objects.
     */
    protected List<BaseTicketMeta> getExpiredTicketTemplates(List<BaseTicketMeta> metaList) {
        List<BaseTicketMeta> expiredList = new ArrayList<>();
        if (metaList != null) {
            for (BaseTicketMeta meta : metaList) {
                if (meta.hasTemplate() && meta.isTemplateExpired()) {
                    expiredList.add(meta);
                }
            }
        }
        return expiredList;
    }

    /**
     * Deletes the aztec content of all tickets in a given data list of ticket meta objects.
     *
     * @param metaList list of ticket meta objects, from which the aztec content should be deleted.
     */
    protected void deleteAztecContent(List<BaseTicketMeta> metaList) {
        if (metaList != null) {
            TicketTable table = new TicketTable(mDatabaseProvider);

            for (BaseTicketMeta meta : metaList) {
                table.clearAztecContent(meta.getPurchaseId());
            }
        }
    }

    private List<TicketIdentifier> getTicketsToDownload(List<BaseTicketMeta> metaList, List<String> syncTicketIDs) {
        List<TicketIdentifier> result = new ArrayList<>();
        if (metaList != null) {
            for (BaseTicketMeta meta : metaList) {
                if (meta.isTicketForThisDevice(this)) {
                    // syncTicketIDs must not be null here; the caller only takes this path when
                    // the intent has the extra.
                    if (syncTicketIDs.contains(meta.getPurchaseId()) && !meta.isTemplateExpired()) { // and template is not expired
                        result.add(meta.getTicketIdentifier());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Creates a list of tickets which ticket-template should be downloaded.
     * <p></p>
     * A ticket should be downloaded if it is meant for this device, does not have a ticket
     * template and its ticket template has not expired.
     *
     * @param metaList the list of all {@link BaseTicketMeta} objects.
     * @return a list of all {@link TicketIdentifier} objects which ticket template should be downloaded.
     */
    protected List<TicketIdentifier> getTicketsToDownload(List<BaseTicketMeta> metaList) {
        List<TicketIdentifier> result = new ArrayList<>();
        if (metaList != null) {
            for (BaseTicketMeta meta : metaList) {
                if (meta.isTicketForThisDevice(this)) {
                    if (!meta.hasTemplate() && !meta.isTemplateExpired()) { // and template is not expired
                        result.add(meta.getTicketIdentifier());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts the download of the given ticket templates.
     * <p></p>
     * This method creates a new thread pool and adds a {@link TicketTemplateTask} for each ticket
     * to it. It blocks until all ticket template downloads are finished.
     *
     * @param listToDownload list of tickets which ticket template should be downloaded.
     * @param intent The intent which started the download.
     */
    protected void downloadTicketTemplates(List<TicketIdentifier> listToDownload, Intent intent) {
        // The latch is sized to the task count; an empty list yields a zero latch, so await
        // returns at once and the final result is still sent.
        mLatch = new CountDownLatch(listToDownload.size());
        // A new pool is made on each call and is shut down once its tasks are done, or earlier by
        // onUserLoggedOut.
        ExecutorService executorService = Executors.newFixedThreadPool(DeviceInfo2.getThreadPoolSize(this));
        mExecutorService = executorService;

        for (TicketIdentifier identifier : listToDownload) {
            TicketTemplateTask task = new TicketTemplateTask(identifier, intent);
            mExecutorService.execute(task);
        }

        try {
            mLatch.await();
            // The log service is started only after at least one download was attempted.
            if (!listToDownload.isEmpty()) //TODO should this check be performed before the latch is created already?
                LogService.start(getApplicationContext());
        } catch (InterruptedException e) {
            // nothing to do
        } finally {
            // In finally so callers always get the all-finished result, even when interrupted.
            executorService.shutdown();
            sendResult(intent, RESULT_ALL_TICKETS_FINISHED, getServiceResultBundle());
        }
    }

    @Override
    protected void sendSuccessResult(Intent intent) {
        sendResult(getReceiver(intent), 1, getServiceResultBundle());
    }

    @Override
    public void onUserLoggedOut() {
        // cancel current running tasks, and start the currently active
        if (mExecutorService != null) {
            // restart tasks which are anonymous
            List<TicketIdentifier> finalList = new ArrayList<>();
            // shutdownNow returns only tasks that had not started yet; running tasks are
            // interrupted and still count down the old latch in their finally block.
            List<Runnable> runnableList = mExecutorService.shutdownNow();
            for (Runnable runnable : runnableList) {
                if (runnable instanceof TicketTemplateTask) {
                    TicketTemplateTask task = (TicketTemplateTask) runnable;
                    task.mTaskLatch.countDown();
                    TicketIdentifier identifier = task.getTicketIdentifier();
                    // Only anonymous tickets are queued again after logout, on a new pool and a
                    // new latch, using the intent of the last handled request.
                    if (identifier.isAnonymous()) {
                        finalList.add(identifier);
                    }
                }
            }
            if (!finalList.isEmpty()) {
                // This replaces mLatch, which the earlier await still references through its own
                // call, and sends a second all-finished result when done.
                downloadTicketTemplates(finalList, mIntent);
            }
        }
    }

    @Override
    public void onUserLoggedIn() {
        // ignore
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }


    /**
     * Task responsible for loading a given ticket template in a suitable manner,
     * this task is intented to be executed by the TicketDonwloadService.
     *
     */
    private class TicketTemplateTask implements Runnable {

        private TicketIdentifier mTicketIdentifier;
        private Intent mIntent;
        private final CountDownLatch mTaskLatch = mLatch;

        /**
         * This constructor creates a new {@link TicketTemplateTask} object from a {@link
         * TicketIdentifier} to each ticket, which should be updated.
         * Intended to be used by the TicketDonwloadService to update a ticket template.
         *
         * @param ticketIdentifier the identifier of the ticket to request the template for.
         */
        public TicketTemplateTask(TicketIdentifier ticketIdentifier, Intent intent) {
            // Fails on construction so a null identifier never reaches the pool, where run() would
            // dereference it.
            Objects.requireNonNull(ticketIdentifier, "ticketIdentifier == null");
            mTicketIdentifier = ticketIdentifier;
            mIntent = intent;
        }

        /**
         * Returns the associated {@link TicketIdentifier} for this {@link TicketTemplateTask}.
         *
         * @return the currently associated ticketIdentifier
         */
        public TicketIdentifier getTicketIdentifier() {
            return mTicketIdentifier;
        }

        @Override
        public String toString() {
            return "TicketTemplateTask{" +
                    "mTicketIdentifier=" + mTicketIdentifier +
                    '}';
        }

        @Override
        public void run() {

            Bundle bundle = getServiceResultBundle();
            bundle.putString(TICKET_ID, mTicketIdentifier.getTicketId());

            try {
                TicketRequest request = new TicketRequest();

                // Anonymous tickets are requested by their full identifier, the others by ticket
                // id only.
                if (mTicketIdentifier.isAnonymous()) {
                    request.addTicketIdentifier(mTicketIdentifier);
                } else {
                    request.addTicket(mTicketIdentifier.getTicketId());
                }

                getApplicationContext();
                request.setDetails(true);

                BaseHttpRequest<List<Ticket>> httpRequest = TicketListRequest.create(getApplicationContext(), request);
                // Result 0 reports the start of this ticket's download, before the request is
                // executed.
                sendResult(mIntent, 0, bundle);
                List<Ticket> execute = httpRequest.execute();
                boolean found = false;
                for (Ticket ticket : execute) {
                    // Success requires the response to contain the requested purchase id; a
                    // response without it is reported with result -1 like a failure.
                    if (mTicketIdentifier.getTicketId().equals(ticket.getPurchaseId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    sendResult(mIntent, -1, bundle);
                } else {
                    sendResult(mIntent, 1, bundle);
                }
            } catch (Exception e) {
                LogCat.e(TAG, "Downloading TicketTemplate FAILED for TicketIdentifier " +
                        mTicketIdentifier + ". ExceptionMsg: " + e.getMessage());
                LogCat.stackTrace(TAG, "Exception in TicketTemplateTask.run()", e);
                bundle.putSerializable("exception", e);
                sendResult(mIntent, -1, bundle);
            } finally {
                // Counted down in every case so downloadTicketTemplates cannot wait forever.
                mTaskLatch.countDown();
            }
        }
    }
}
