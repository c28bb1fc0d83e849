/*
 * Loads every stored location in the background and hands the list to a LocationsListener on the
 * UI thread. doInBackground queries the LocationDao ordered by the time column, newest first,
 * ignoring its Integer arguments. onPostExecute passes the result on, replacing null with an empty
 * list, and stays silent once the task is cancelled.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.peer.location.LocationDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LoadLocationsTask extends AsyncTask<Integer, Integer, List<Location2>> {

    private LocationsListener listener;

    private WeakReference<Context> contextRef;

    public LoadLocationsTask(final LocationsListener locationsListener, final Context context) {
        this.listener = locationsListener;
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected List<Location2> doInBackground(final Integer... integers) {
        // A cancelled task skips the query; onPostExecute then suppresses the callback as well.
        if (isCancelled()) {
            return new ArrayList<Location2>();
        }
        final DatabaseProvider databaseProvider = DatabaseProvider.getInstance(contextRef.get().getApplicationContext());
        final LocationDao dao = new LocationDao(contextRef.get(), databaseProvider);
        final List<Location2> locations = dao.queryAll(null, true, "time DESC");
        return locations;
    }

    @Override
    protected void onPostExecute(final List<Location2> locations) {
        if (isCancelled()) {
            return;
        }
        // The listener is never handed null.
        if (locations == null) {
            listener.onLocationsLoaded(new ArrayList<Location2>());
        } else {
            listener.onLocationsLoaded(locations);
        }
    }
}
