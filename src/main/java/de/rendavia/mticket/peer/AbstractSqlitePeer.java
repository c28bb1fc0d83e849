package de.rendavia.mticket.peer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the table peers that describe a table by its columns, primary key and constraints (for
 * example the backend a row belongs to). Subclasses write the values of an item, read an item from
 * a cursor, and append the SQL and arguments that select items by key or by their constraints.
 */
public abstract class AbstractSqlitePeer<T> {
    private final Context context;
    private final DatabaseProvider databaseProvider;

    public AbstractSqlitePeer(Context context) {
        this(context, DatabaseProvider.getInstance(context));
    }

    public AbstractSqlitePeer(Context context, DatabaseProvider databaseProvider) {
        this.context = context;
        this.databaseProvider = databaseProvider;
    }

    @NonNull
    protected abstract String getTableName();

    @NonNull
    protected abstract String getPrimaryKeyColumn();

    @NonNull
    protected abstract String[] getAllColumns();

    /**
     * Appends the key values of the items for an "IN (...)" list and returns their arguments, or
     * null when the values are written into the SQL itself.
     */
    protected abstract String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List<T> items);

    /**
     * Appends the key value of one item and returns its argument, or null when it is written into
     * the SQL itself.
     */
    protected abstract String[] appendPrimaryKeyValue(StringBuilder builder, T item);

    protected abstract T createItem(Cursor cursor);

    protected abstract void addItemValues(ContentValues values, T item);

    /**
     * Adds the constraint columns (for example the backend) to the values of a written row.
     */
    protected abstract void addConstraints(ContentValues values);

    /**
     * Appends the constraints of a query with {@link #appendAnd(StringBuilder)} and returns their
     * arguments, or null when there is none.
     */
    protected abstract String[] appendConstraints(StringBuilder builder);

    /**
     * Called after an insert with the row id the database gave the item.
     */
    protected void insertedId(@NonNull T item, long id) {
    }

    protected final Context getContext() {
        return context;
    }

    protected final DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    /**
     * Appends " AND " unless the builder is empty, so the next condition joins the ones before it.
     */
    protected static StringBuilder appendAnd(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(" AND ");
        }
        return builder;
    }

    /**
     * Joins two argument arrays; either may be null. Gives null when both are.
     */
    public static String[] concatArgs(String[] first, String[] second) {
        // When one side is null the other array itself is returned, not a copy. Example: {"a"} and
        // {"b", "c"} give {"a", "b", "c"}.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        final String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Constraints are put after the item values, so a constraint column overrides an item value of
     * the same name. CONFLICT_REPLACE replaces a row with the same key instead of failing.
     * insertWithOnConflict gives -1 on error, and insertedId receives that too.
     */
    public long insert(T item) {
        final ContentValues values = new ContentValues();
        addItemValues(values, item);
        addConstraints(values);
        final long id = databaseProvider.getWritableDatabase()
                .insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        insertedId(item, id);
        return id;
    }

    public void insertAll(List<T> items) {
        final SQLiteDatabase db = databaseProvider.getWritableDatabase();
        // One transaction for all items: an exception ends it unsuccessful, so either all items
        // are stored or none. Inside replaceList it nests in that transaction.
        db.beginTransaction();
        try {
            for (T item : items) {
                insert(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The rows of the given items (all rows when items is null), within the constraints when
     * withConstraints is set, in the given order (null for none).
     */
    public List<T> queryAll(List<T> items, boolean withConstraints, String orderBy) {
        final List<T> result = new ArrayList<>();
        // An empty list means no items and returns at once; only null means all rows.
        if (items != null && items.isEmpty()) {
            return result;
        }
        final StringBuilder selection = new StringBuilder();
        final String[] args = appendSelection(selection, items, withConstraints);
        // An empty selection becomes null, which selects every row.
        return queryList(selection.length() > 0 ? selection.toString() : null, args, orderBy);
    }

    /**
     * The rows matching the selection (all rows when null), in the given order (null for none).
     */
    public List<T> queryList(String selection, String[] selectionArgs, String orderBy) {
        final List<T> result = new ArrayList<>();
        final Cursor cursor = databaseProvider.getReadableDatabase().query(getTableName(), getAllColumns(),
                selection, selectionArgs, null, null, orderBy);
        // The cursor is closed even when createItem throws.
        try {
            while (cursor.moveToNext()) {
                result.add(createItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes the rows of the given items (all rows when items is null), within the constraints
     * when withConstraints is set. Returns the number of deleted rows.
     */
    public int deleteAll(List<T> items, boolean withConstraints) {
        // An empty list deletes nothing; only null reaches every row.
        if (items != null && items.isEmpty()) {
            return 0;
        }
        final StringBuilder selection = new StringBuilder();
        final String[] args = appendSelection(selection, items, withConstraints);
        // With items null and withConstraints false the selection is null, which deletes every row
        // of the table.
        return databaseProvider.getWritableDatabase().delete(getTableName(),
                selection.length() > 0 ? selection.toString() : null, args);
    }

    /**
     * Replaces all rows within the constraints by the given items, in one transaction.
     */
    public void replaceList(List<T> items) {
        final SQLiteDatabase db = databaseProvider.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes only the rows within the constraints, so rows of other constraints, for
            // example other backends, stay. Null items leave no rows within them.
            deleteAll(null, true);
            if (items != null) {
                insertAll(items);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds, for example, "id IN (?,?) AND backend = ?". The key list comes first, so its
     * arguments come before the constraint arguments. appendConstraints must join with appendAnd,
     * or the two conditions run together.
     */
    private String[] appendSelection(StringBuilder selection, List<T> items, boolean withConstraints) {
        String[] args = null;
        if (items != null) {
            selection.append(getPrimaryKeyColumn()).append(" IN (");
            args = appendPrimaryKeyList(selection, items);
            selection.append(')');
        }
        if (withConstraints) {
            // "?" binds by position, so the arguments are joined in the same order as the SQL they
            // belong to.
            args = concatArgs(args, appendConstraints(selection));
        }
        return args;
    }
}
