package de.rendavia.mticket.peer.backendkey;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.TicketFailureReporter;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketTemplate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;

/**
 * Helper class that can be used to store downloaded tickets.
 *
 */
public final class TicketStorageHelper {
    /**
     * If an update of ticket meta data is scheduled, this async task is
     * represented by this field.
     */
    private static AsyncTask<?, ?, ?> pendingDownload;

    /**
     * Stores the tickets and their meta data from the specified map.
     *
     * @param context A context.
     * @param tickets Map of tickets.
     */
    public static void storeTickets(Context context, Map<String, Ticket> tickets) {
        if (tickets == null) {
            return;
        }

        SqlitePeer<Ticket> ticketPeer = new TicketTable(DatabaseProvider.getInstance(context));
        SqlitePeer<BaseTicketMeta> ticketMetaPeer = new TicketMetaTable(DatabaseProvider.getInstance(context));

        // The key is read once so every ticket and meta in this call is stored under the same
        // backend.
        String currentBackendKey = BackendManager.getActiveBackend().getKey();

        // not reset per ticket: keeps the result of the last stored meta data
        boolean successfullyStoredTicketMeta = false;

        for (Map.Entry<String, Ticket> entry : tickets.entrySet()) {
            String purchaseId = entry.getKey();
            try {
                Ticket ticket = entry.getValue();
                // The map key is the purchase id and overrides whatever the ticket carried; the
                // ticket object is mutated in place.
                ticket.setPurchaseId(purchaseId);
                ticket.setBackendKey(currentBackendKey);

                boolean successfullyStoredTicket = false;
                boolean isTemplateParseable = false;

                // store the ticket data as raw strings in one database row
                try {
                    ticketPeer.insert(ticket);
                    successfullyStoredTicket = true;
                } catch (SQLiteException e) {
                    reportStoreError(context, e, purchaseId);
                }

                // store the ticket meta data as well
                BaseTicketMeta ticketMeta = ticket.getParsedMeta();
                // try to parse the template as well
                TicketTemplate parsedTemplate = ticket.getParsedTemplate();
                isTemplateParseable = parsedTemplate != null;

                if (ticketMeta != null) {
                    ticketMeta.setPurchaseId(purchaseId);
                    ticketMeta.setBackendKey(currentBackendKey);
                    ticketMeta.setTemplate(isTemplateParseable);

                    try {
                        ticketMetaPeer.insert(ticketMeta);
                        // Set true only by a successful meta insert; if a ticket has no parseable
                        // meta the flag keeps the previous ticket's outcome.
                        successfullyStoredTicketMeta = true;
                    } catch (SQLiteException e) {
                        reportStoreError(context, e, purchaseId);
                        successfullyStoredTicketMeta = false;
                    }
                }

                // A confirmation is sent only when the row, the meta and a parseable template all
                // succeeded for this ticket.
                if (successfullyStoredTicket && successfullyStoredTicketMeta && isTemplateParseable) {
                    // send success report
                    LogRecord report = new LogRecord();
                    report.setMessageCode("ticket_download_confirm");
                    report.setMessage("Ticket " + parsedTemplate.getPurchaseId() + " wurde erfolgreich heruntergeladen.");
                    report.addParam(new KeyValuePair("ticket_id", parsedTemplate.getPurchaseId()));
                    report.addDeviceParams();
                    TicketFailureReporter.sendReport(context, report);
                }
            } catch (RuntimeException e) {
                reportStoreError(context, e, purchaseId);
                // Any other runtime failure is reported and then aborts the whole loop, leaving
                // later tickets unstored while earlier ones remain stored.
                throw e; // re-throw after reporting
            }
        }
    }

    /**
     * Sends the exception class, message and full stack trace as a display failure for the given
     * purchase id, in addition to logging it.
     */
    private static void reportStoreError(Context context, Exception e, String purchaseId) {
        LogCat.stackTrace("TicketStorageHelper", e);

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();

        TicketFailureReporter.sendReport(context,
                TicketFailureReporter.createDisplayFailure(purchaseId, e.getClass().getSimpleName() + " in TicketStorageHelper.storeTickets(). Message: " + e.getMessage() + " StackTrace: " + stringWriter.toString()));
    }

    /**
     * Updates a ticket's meta valid-time range depending the ticket meta
     * activation settings and the given date of return trip validation
     * beginning.
     * <p>
     * <i>Does nothing if the meta or the date is missing, the meta has no
     * activation or its return trip is already activated. Otherwise the
     * ticket meta is saved asynchronously.</i>
     *
     * @param callback                           Called by the save task.
     * @param context                            A context.
     * @param meta                               The ticket meta to update.
     * @param savedReturnTripValidationBeginDate The beginning of the return trip validity.
     */
    public static void updateReturnTripValidity(final SaveCallback callback, Context context, final BaseTicketMeta meta, Date savedReturnTripValidationBeginDate) {
        if (meta == null || savedReturnTripValidationBeginDate == null) {
            return;
        }

        if (!meta.hasActivation() || meta.isReturnTripActivated()) {
            return;
        }

        // Validity end is begin plus the activation's return trip validity in seconds, converted
        // to milliseconds; for example a begin of 1,000,000 ms with 3600 s gives 4,600,000 ms. The
        // long multiplier keeps the product from overflowing int.
        Date returnTripValidityEnd = new Date(savedReturnTripValidationBeginDate.getTime() + (meta.getActivation().getReturnTrip().getDuration() * 1000L));
        // The computed end is capped at the meta's maximum return trip validity end when one is
        // set.
        if (meta.getMaxReturnTripValidityEnd() != null && returnTripValidityEnd.after(meta.getMaxReturnTripValidityEnd())) {
            returnTripValidityEnd = meta.getMaxReturnTripValidityEnd();
        }

        meta.setReturnTripValidityBegin(savedReturnTripValidationBeginDate);
        meta.setReturnTripValidityEnd(returnTripValidityEnd);

        // Only the latest save is kept: a still pending save task is cancelled before a new one
        // starts.
        if (pendingDownload != null) {
            pendingDownload.cancel(true);
        }

        // The application context is passed so the task does not hold on to a shorter lived
        // context.
        pendingDownload = new SaveTicketMetaTask(callback, context.getApplicationContext(), meta).execute();
    }

}
