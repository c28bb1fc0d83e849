/*
 * Uploads locally stored log records to the backend while the network is available. Each work item
 * first sends unsent records in batches of ten, then retryable records one per request, and
 * finally deletes failed records through the peer. Every response decides what happens to its
 * records. OK deletes them, maintenance leaves them untouched, and any other status increments
 * their retry count and moves their timestamp three hours ahead. The mPeer field is set at the
 * start of each work item and shared with handleResponse and raiseErrorCount.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.common.DeviceInfo2;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.log.LogReport;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.log.LogUploadRequest;

import java.io.IOException;
import java.util.List;

/**
 * Service that sends collected log messages to the backend.
 */
public class LogService extends JobIntentService {

    /**
     * Fixed job ID, since JobIntentService requires the same ID for every enqueue of this class.
     */
    private static final int JOB_ID = 106;

    private static final String TAG = "LogService";

    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, well within int range.
     */
    private static final int RETRY_DELAY = 1000 * 60 * 60 * 3; // 3 hours
    private static final int MAX_ERRORCOUNT = 3;

    /**
     * Batch sizes for the two passes. For example, 25 unsent records partition into requests of
     * 10, 10 and 5, while 3 retryable records become 3 separate requests.
     */
    private static final int LOGS_PER_REQUEST_DEFAULT = 10;
    private static final int LOGS_PER_REQUEST_ERROR = 1;

    private LogMessagePeer mPeer;

    public static void start(Context context) {

        LogCat.v(TAG, "LogService starting now");
        JobIntentService.enqueueWork(context, LogService.class, JOB_ID, new Intent(context, LogService.class));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogCat.v(TAG, "onHandleWork()");
        // Without a network, nothing in the database is touched, and the records wait for a later
        // run.
        if (!DeviceInfo2.isNetworkAvailable(this)) {
            return;
        }

        TickeosLibraryFacade.initialize(this);

        // Must be assigned before any executeRequest call, because handleResponse and
        // raiseErrorCount use this field.
        mPeer = new LogMessagePeer(DatabaseProvider.getInstance(this));

        List<LogRecord> unsentMessagesList = mPeer.getUnsentMessages();
        for (List<LogRecord> logs : ListUtils.partition(unsentMessagesList, LOGS_PER_REQUEST_DEFAULT)) {
            executeRequest(LogUploadRequest.create(this, logs));
        }

        // Retryable records are read only after the first pass has finished and saved its results.
        List<LogRecord> retryableMessagesList = mPeer.getRetryableMessages();
        for (List<LogRecord> logs : ListUtils.partition(retryableMessagesList, LOGS_PER_REQUEST_ERROR)) {
            executeRequest(LogUploadRequest.create(this, logs));
        }

        // Runs after both upload passes have completed.
        mPeer.deleteFailedMessages();
    }

    /**
     * The checked exceptions listed are logged and leave response null, so handleResponse changes
     * no records. Other runtime exceptions propagate out of the work item.
     */
    public void executeRequest(LogUploadRequest request) {
        LogReport response = null;
        try {
            response = (LogReport) request.execute();
        } catch (HttpResponseException ex) {
            LogCat.stackTrace(TAG, ex);
        } catch (ServiceException ex) {
            LogCat.stackTrace(TAG, ex);
        } catch (IOException ex) {
            LogCat.stackTrace(TAG, ex);
        } catch (SimpleException ex) {
            LogCat.stackTrace(TAG, ex);
        }
        handleResponse(response);
    }

    private void handleResponse(LogReport response) {
        LogCat.v(TAG, "handleResponse");
        // A missing response or status leaves the records exactly as stored.
        if (response == null || response.getStatus() == null) {
            return;
        }
        LogCat.v(TAG, "handleResponse " + response.getStatus());
        switch (response.getStatus().getStatusCode()) {
            case HttpResponseStatus.OK:
                // Deletes the records listed in the response, not the list passed to the request.
                mPeer.deleteAll(response.getLogs());
                break;
            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                // service unavailable, keep the messages unchanged
                break;
            default:
                // Any status other than OK or maintenance counts as a failure for the records in
                // the response.
                raiseErrorCount(response.getLogs());
        }
    }

    /**
     * Raise error count of the log message with fixed retry delay
     *
     * @param logs the messages to be fixed
     */
    private void raiseErrorCount(List<LogRecord> logs) {
        LogCat.v(TAG, "raiseErrorCount");
        // For example, when called at time T, every record in the batch gets timestamp T +
        // 10,800,000 and its retry count raised by one; all are saved in one call.
        long retryTime = System.currentTimeMillis() + RETRY_DELAY;
        for (LogRecord log : logs) {
            log.setRetryCount(log.getRetryCount() + 1);
            log.setTimestamp(retryTime);
        }
        mPeer.saveAll(logs);
    }
}
