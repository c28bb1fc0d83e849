/*
 * Stores a passenger off the main thread, writes the database id into it and then reports it to a
 * SaveCallback on the main thread. The context is held only weakly.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.user.UserTable;

import java.lang.ref.WeakReference;

public final class TicketUserSaveTask extends AsyncTask<Void, Void, Passenger> {

    /**
     * A weak reference, so a pending task does not keep the context alive.
     */
    private WeakReference<Context> contextRef;
    private Passenger ticketUser;
    private SaveCallback callback;

    public TicketUserSaveTask(Context context, Passenger passenger, SaveCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.ticketUser = passenger;
        this.callback = callback;
    }

    @Override
    protected final Passenger doInBackground(Void... voids) {
        // A task cancelled before it starts skips the insert; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        if (isCancelled()) {
            return null;
        }

        final UserTable userTable = new UserTable(contextRef.get(), DatabaseProvider.getInstance(contextRef.get()));
        final long userId = userTable.insert(ticketUser);
        // The id is written into the same Passenger object the caller passed in, so the caller's
        // instance changes too.
        ticketUser.setId(userId);

        return ticketUser;
    }

    @Override
    protected final void onPostExecute(Passenger passenger) {
        super.onPostExecute(passenger);
        // Runs on the main thread; the edit fragment's onSaved then updates the UI and leaves the
        // editor.
        callback.onSaved(passenger);
    }

    interface SaveCallback {
        void onSaved(Passenger user);
    }
}
