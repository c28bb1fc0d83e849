/*
 * Writes a list of Location2 entries through LocationDao.insertAll on a background thread. It has
 * no callback and returns nothing, so callers cannot learn when or whether the insert finished.
 */
package de.rendavia.mticket.buyticket.store;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.peer.location.LocationDao;

import java.lang.ref.WeakReference;
import java.util.List;

public final class InsertCreditsTask extends AsyncTask<Void, Void, Void> {
    private  WeakReference<Context> contextRef;
    private List<Location2> tickets;

    public InsertCreditsTask(Context context, List<Location2> tickets){
        this.contextRef = new WeakReference<>(context);
        // The list is kept by reference until doInBackground runs.
        this.tickets = tickets;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(isCancelled()) {
            return null;
        }
        LocationDao table = new LocationDao(this.contextRef.get(), DatabaseProvider.getInstance(this.contextRef.get()));
        table.insertAll(this.tickets);
        return null;
    }
}
