/*
 * Background task that stores one invocation record and then trims the invocation table to its
 * newest rows. It keeps the context only through a weak reference, so a pending task does not keep
 * it alive.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.invocation.InvocationRecord;
import de.rendavia.mticket.peer.invocation.InvocationTable;

import java.lang.ref.WeakReference;

public final class InvocationCleanupTask extends AsyncTask {
    private WeakReference<Context> contextRef;
    private InvocationRecord invocation;

    public InvocationCleanupTask(Context context, InvocationRecord invocation) {
        this.contextRef = new WeakReference<Context>(context);
        this.invocation = invocation;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Object returnValue;
        if (!this.isCancelled()) {
            InvocationRecord i = this.invocation;
            DatabaseProvider provider =
                    DatabaseProvider.getInstance(this.contextRef.get());
            InvocationTable table = new InvocationTable(this.contextRef.get(), provider);
            table.insert(i);
            // After the insert, this deletes every row whose _ID is not among the 25 highest by
            // descending _ID order, so the table keeps at most 25 rows.
            provider.getWritableDatabase().delete("invocation",
                    "_ID NOT IN (SELECT _ID FROM invocation ORDER BY _ID DESC LIMIT 25)", null);
            returnValue = null;
        } else {
            returnValue = null;
        }
        return returnValue;
    }
}
