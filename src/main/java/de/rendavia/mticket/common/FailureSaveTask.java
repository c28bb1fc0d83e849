package de.rendavia.mticket.common;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.peer.LogMessagePeer;

import java.lang.ref.WeakReference;

/**
 * Async task for saving a failure report to the logdb to be send later.
 */
public final class FailureSaveTask extends AsyncTask {

    private LogRecord report;

    /**
     * This is a weak reference, so get() may return null if the context has been collected before
     * the task runs.
     */
    private WeakReference<Context> contextRef;

    /**
     * Constructor.
     *
     * @param context The current context.
     * @param report  The report to be saved.
     */
    public FailureSaveTask(final Context context, @NonNull final LogRecord report) {
        contextRef = new WeakReference<>(context);
        this.report = report;
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
        // A task cancelled before it runs skips the insert entirely.
        if (isCancelled()) {
            return null;
        }

        final LogRecord finalReport = report;

        final LogMessagePeer logPeer =
                new LogMessagePeer(DatabaseProvider.getInstance(contextRef.get()));
        logPeer.insert(finalReport);

        return null;
    }
}
