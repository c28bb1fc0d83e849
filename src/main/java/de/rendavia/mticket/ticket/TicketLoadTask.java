/*
 * Loads one ticket by purchase id from the database on a background thread and hands the result to
 * a TicketListener on the main thread. The running flag is set in onPreExecute and cleared when a
 * result is delivered or the task is cancelled. Callers can therefore poll isRunning to avoid
 * starting a second load. The context is held only weakly, so the task does not keep a screen
 * alive.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.peer.backendkey.TicketTable;

import java.lang.ref.WeakReference;

public final class TicketLoadTask extends AsyncTask<Void, Void, Ticket> {
    private TicketListener listener;
    private WeakReference<Context> contextRef;

    private String purchaseId;
    /**
     * True from onPreExecute until onPostExecute delivers a result or onCancelled runs.
     */
    private boolean running;

    @Override
    protected final void onPostExecute(Ticket ticket) {
        // A cancelled task does not call the listener; in that case onCancelled clears the running
        // flag.
        if (!isCancelled()) {
            this.listener.onTicketLoaded(ticket);
            this.running = false;
        }
    }

    public TicketLoadTask(TicketListener ticketListener, Context context, @NonNull String purchaseId) {
        this.running = false;
        this.listener = ticketListener;
        this.contextRef = new WeakReference<>(context);
        this.purchaseId = purchaseId;
    }

    @Override
    protected final void onPreExecute() {
        this.running = true;
        super.onPreExecute();
    }

    @Override
    protected final void onCancelled() {
        this.running = false;
        super.onCancelled();
    }

    public final boolean isRunning() {
        return this.running;
    }

    @Override
    protected final Ticket doInBackground(Void... voids) {
        // Cancelled before the query starts: skips the database and returns null.
        if (isCancelled()) {
            return null;
        }
        // Runs off the main thread. The context comes from the weak reference, so it is read only
        // at the moment the query starts.
        return new TicketTable(DatabaseProvider.getInstance(contextRef.get())).findByPurchaseId(purchaseId);
    }
}
