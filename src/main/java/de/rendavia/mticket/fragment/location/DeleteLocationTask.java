/*
 * Deletes one stored location off the UI thread: the task reads only the first argument, builds a
 * LocationDao over the application-wide DatabaseProvider and hands it a one-element list.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.peer.location.LocationDao;

import java.lang.ref.WeakReference;
import java.util.Collections;

public final class DeleteLocationTask extends AsyncTask<Location2, Integer, Void> {

    /**
     * Weak so a pending task does not keep the caller's context alive; the context must still be
     * reachable when doInBackground runs.
     */
    private WeakReference<Context> contextRef;

    public DeleteLocationTask(final Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Void doInBackground(final Location2... locations) {
        // A task cancelled before it starts deletes nothing.
        if (isCancelled()) {
            return null;
        }

        // Any further arguments are ignored.
        final Location2 location = locations[0];
        final DatabaseProvider databaseProvider = DatabaseProvider.getInstance(contextRef.get().getApplicationContext());
        final LocationDao dao = new LocationDao(contextRef.get(), databaseProvider);
        dao.deleteAll(Collections.singletonList(location), true);

        return null;
    }

}
