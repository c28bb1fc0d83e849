/*
 * Adds a sort-order column to a SqlitePeer table. Every insert is stamped with the next sort
 * index, and saveOrder rewrites the indexes to match a list's order.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

public abstract class SortableSqlitePeer<T> extends SqlitePeer<T> {

    public SortableSqlitePeer(DatabaseProvider provider) {
        super(provider);
    }

    /**
     * Stores each object's list position, starting at 0, in the sort column in a single
     * transaction. Any exception is logged, and the transaction ends without being marked
     * successful, so SQLite rolls back every change.
     */
    public final void saveOrder(List<T> objects) {
        database.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < objects.size(); i++) {
                T obj = objects.get(i);
                values.clear();
                values.put(getSortColumn(), i);
                updateById(values, getUniqueKey(obj));
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.stackTrace("SQLitePeerSortable", e);
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected final long insertValues(ContentValues values) {
        String sortColumn = getSortColumn();
        // New rows sort after the current maximum. For example, if prepareSortIndex returns 4, the
        // row gets 5.
        values.put(sortColumn, prepareSortIndex() + 1);
        return super.insertValues(values);
    }

    protected abstract String getSortColumn();

    protected abstract int prepareSortIndex();

    protected abstract String getUniqueKey(T o);
}
