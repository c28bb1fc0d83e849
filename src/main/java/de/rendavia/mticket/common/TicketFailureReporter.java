package de.rendavia.mticket.common;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.model.log.LogRecord;

import java.security.cert.X509Certificate;

/**
 * Helper class for creating ticket failure reports and saving them to the logdb.
 */
public final class TicketFailureReporter {

    private static final String TICKET_SIGNATURE_FAILURE_CODE = "ticket_signature_failure";
    private static final String TICKET_DISPLAY_FAILURE_CODE = "ticket_display_failure";
    private static final String PARAM_TICKET_ID = "ticket_id";
    private static final String PARAM_CERTIFICATE_IDENTIFIER = "certificate_identifier";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_SIGNATURE = "signature";

    /**
     * Holds only the most recent save, so a new report can cancel it. There is no synchronisation,
     * so callers are assumed to run on one thread.
     */
    private static AsyncTask<?, ?, ?> currentTask;

    /**
     * Create a new log record representing a result signature validation error.
     *
     * @param ticketUid       The unique ticket id.
     * @param usedCertificate The certificate used for the ticket signature check.
     * @param ticketData      The ticket data used for the signature check.
     * @param signature       The signature used for the signature check.
     * @return The new log record.
     */
    public static LogRecord createSignatureFailure(final String ticketUid,
                                                   final X509Certificate usedCertificate, final String ticketData,
                                                   final String signature) {
        LogRecord record = new LogRecord();
        record.setMessageCode(TICKET_SIGNATURE_FAILURE_CODE);
        record.setMessage("Signaturprüfung ist fehlgeschlagen");
        record.addParam(new KeyValuePair(PARAM_TICKET_ID, ticketUid));
        // A missing certificate is logged as the text "null" so the parameter is always present in
        // the record.
        if (usedCertificate != null) {
            record.addParam(new KeyValuePair(PARAM_CERTIFICATE_IDENTIFIER,
                    usedCertificate.getSubjectX500Principal().getName()));
        } else {
            record.addParam(new KeyValuePair(PARAM_CERTIFICATE_IDENTIFIER, "null"));
        }
        record.addParam(new KeyValuePair(PARAM_DATA, ticketData));
        record.addParam(new KeyValuePair(PARAM_SIGNATURE, signature));
        // Device parameters are added last, after the ticket-specific parameters.
        record.addDeviceParams();
        return record;
    }

    /**
     * Create a new log record representing a result display error.
     *
     * @param ticketUid    The unique ticket id.
     * @param errorMessage Additional error message, if any.
     * @return The new log record.
     */
    public static LogRecord createDisplayFailure(final String ticketUid,
                                                 final String errorMessage) {
        LogRecord record = new LogRecord();
        record.setMessageCode(TICKET_DISPLAY_FAILURE_CODE);
        record.setMessage(errorMessage);
        record.addParam(new KeyValuePair(PARAM_TICKET_ID, ticketUid));
        record.addDeviceParams();
        return record;
    }

    /**
     * Saves a report to the logdb in the background, cancelling a previously started save.
     *
     * @param context The current context.
     * @param report  The report to be saved.
     */
    public static void sendReport(final Context context, final LogRecord report) {
        if (null != currentTask) {
            // Cancelling with interruption stops a save that has not yet started inserting. A save
            // already past its isCancelled check still finishes, so an earlier report may or may
            // not be stored.
            currentTask.cancel(true);
        }

        // Without a context nothing is saved, but any earlier pending task has already been
        // cancelled.
        if (null != context) {
            // The application context is used so the background task does not hold on to an
            // Activity.
            currentTask = new FailureSaveTask(context.getApplicationContext(), report).execute();
        }
    }

}
