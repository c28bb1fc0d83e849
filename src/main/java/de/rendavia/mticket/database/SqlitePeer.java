/*
 * Generic table access mapped through the subclass's toValues and fromCursor. The subclass names
 * the table and the id column, and the database handle is opened once in the constructor and
 * shared by every method. The batch methods run their single-row operations inside one
 * transaction, so a failure rolls back the whole batch.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.List;

public abstract class SqlitePeer<T> {

    protected SQLiteDatabase database;
    protected DatabaseProvider provider;

    public SqlitePeer(DatabaseProvider provider) {
        this.provider = provider;
        database = provider.getWritableDatabase();
    }

    public final long insert(T object) {
        return insertValues(toValues(new ContentValues(), object));
    }

    /**
     * Null or empty lists return at once. An exception on any element is logged, and the
     * transaction is rolled back without being rethrown.
     */
    public final void saveAll(List<T> objects) {
        if (objects == null || objects.size() <= 0) {
            return;
        }

        database.beginTransaction();

        try {
            for (T t : objects) {
                insert(t);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e("SQLitePeer", e.getClass().getSimpleName() + " in save(List<T>): " + e.getMessage());
        } finally {
            database.endTransaction();
        }

    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique key is replaced. The call returns the
     * new row id, or -1 on error.
     */
    protected long insertValues(ContentValues values) {
        return database.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    protected int updateById(ContentValues values, String uniqueKey) {
        // The id column is dropped so that only the other columns change, and the id is used
        // solely in the WHERE clause.
        values.remove(getIdColumn());
        return database.update(getTableName(), values, getIdColumn() + " = ?", new String[]{uniqueKey});
    }

    /**
     * Returns the number of rows changed, or 0 when the object maps to no id.
     */
    public final int update(T object) {
        ContentValues values = toValues(new ContentValues(), object);
        String uniqueKey = values.getAsString(getIdColumn());
        if (uniqueKey != null) {
            return updateById(values, uniqueKey);
        }
        return 0;
    }

    public int delete(T object) {
        ContentValues values = toValues(new ContentValues(), object);

        String uniqueKey = values.getAsString(getIdColumn());
        return database.delete(getTableName(), getIdColumn() + " = ?", new String[]{String.valueOf(uniqueKey)});
    }

    /**
     * Returns the total number of deleted rows. An exception is logged and ends the transaction
     * without success, which rolls back the deletions.
     */
    public final int deleteAll(List<T> objects) {
        int deleted = 0;
        if (objects != null && objects.size() > 0) {
            database.beginTransaction();

            try {
                for (T o : objects) {
                    deleted += delete(o);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                LogCat.e("SQLitePeer", e.getClass().getSimpleName() + " in delete(List<T>): " + e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
        return deleted;
    }

    public int clear() {
        return database.delete(getTableName(), null, null);
    }

    /**
     * Queries every row and every column without an ORDER BY, so rows come back in the database's
     * own order.
     */
    public final List<T> findAll() {
        List<T> result = new ArrayList<>();
        Cursor cursor = database.query(getTableName(), null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }
        cursor.close();
        return result;
    }

    protected abstract ContentValues toValues(ContentValues values, T object);

    protected abstract T fromCursor(Cursor c);

    protected abstract String getTableName();

    protected abstract String getIdColumn();

}
