/*
 * Downloads meta data, without ticket details, for one batch of purchase ids on a worker thread
 * and reports the outcome. run builds a TicketRequest from the batch and executes a
 * TicketListRequest. When a receiver is given, it sends a result code with the batch ids, plus the
 * HTTP status or the exception on failure. The shared latch is counted down in finally, so a
 * waiting caller is released whether the request succeeds or throws.
 */
package de.rendavia.mticket.services.sync.tickets;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.bundle.TicketRequest;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.ticket2.TicketListRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Extra Class for Multithreaded Request of TicketMeta
 * <p>
 * {@link Runnable} for downloading meta data to tickets.
 * </p>
 *
 */
public class MetaDownloadRunnable implements Runnable {

    private final Context mContext;
    private final ResultReceiver mReceiver;
    /**
     * Shared with the caller, which sizes it to the number of batches; each run counts it down
     * once.
     */
    private final CountDownLatch mLatch;
    private final List<String> mTicketList;

    public MetaDownloadRunnable(
            Context context,
            ResultReceiver receiver,
            CountDownLatch latch,
            List<String> ticketList) {

        mContext = context;
        mReceiver = receiver;
        mLatch = latch;
        mTicketList = ticketList;
    }

    @Override
    public void run() {
        TicketRequest ticketRequest = new TicketRequest();
        ticketRequest.setDetails(false);
        ticketRequest.addTickets(mTicketList);

        BaseHttpRequest<List<Ticket>> request = TicketListRequest.create(mContext, ticketRequest);

        Bundle answerBundle = new Bundle();
        // Starts as finished; each catch switches it to failed, so finally sends whichever code
        // applies.
        int resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FINISHED;
        try {
            request.execute();
        } catch (HttpResponseException e) {
            resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
            HttpResponseStatus httpStatus = e.getHttpStatus();
            if (mReceiver != null && httpStatus != null) {
                answerBundle.putParcelable("http_response_status", httpStatus);
            }
        } catch (ServiceException | IOException | SimpleException e) {
            resultCode = TicketSyncService.RESULT_META_DOWNLOAD_FAILED;
            if (mReceiver != null) {
                answerBundle.putSerializable("exception", e);
            }
        } finally {
            if (mReceiver != null) {
                // The batch ids are copied into an ArrayList, as putStringArrayList requires, so
                // the receiver can tell which batch this result belongs to.
                answerBundle.putStringArrayList(TicketSyncService.KEY_META_TICKET_LIST, new ArrayList<>(mTicketList));
                mReceiver.send(resultCode, answerBundle);
            }
            // Kept outside the receiver check so the latch still drops with a null receiver;
            // otherwise the awaiting caller would block forever.
            mLatch.countDown();
        }
    }
}
