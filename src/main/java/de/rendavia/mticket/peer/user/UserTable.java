/*
 * Stores passenger profiles in the "ticketuser" table, tied to the active backend: addConstraints
 * stamps every written row with the active backend's key, and appendConstraints adds a matching
 * "backend_key = ?" condition together with its argument. Rows are keyed by "_ID", taken from each
 * Passenger's id, and rows are turned back into passengers by Passenger.fromCursor. findDuplicate
 * loads all rows through queryAll and compares name and birthday entries of the passengers' data
 * maps.
 */
package de.rendavia.mticket.peer.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.passenger.Passenger;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.HashMap;
import java.util.List;

/**
 * Data access object to store/delete/update user profiles.
 *
 */
public final class UserTable extends AbstractSqlitePeer {

    /**
     * Keys looked up in the passengers' data maps by findDuplicate, not columns selected from the
     * table.
     */
    private static final String[] matchColumns = new String[]{
            "first_name",
            "last_name",
            "birthday"
    };

    private static final String[] allColumns = new String[]{
            "_ID",
            "first_name",
            "last_name",
            "birthday",
            "data",
            "icon"
    };

    public UserTable(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return allColumns;
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder result, @NonNull List entities) {
        // Writes each id followed by a comma and then drops the last character, so ids 3 and 7
        // give "3,7"; the list must not be empty. Null is returned because the ids are written
        // inline and need no bind arguments.
        for (Object entity : entities) {
            result.append(((Passenger) entity).getId()).append(",");
        }
        result.setLength(result.length() - 1);
        return null;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "ticketuser";
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder result, Object entity) {
        result.append(((Passenger) entity).getId());
        return null;
    }

    @Override
    protected void addItemValues(ContentValues values, Object entity) {
        ((Passenger) entity).toContentValues(values);
    }

    @Override
    protected void addConstraints(ContentValues values) {
        values.put("backend_key", BackendManager.getActiveBackend().getKey());
    }

    @Override
    protected String[] appendConstraints(StringBuilder constraintBuilder) {
        // The appended condition has exactly one placeholder, and the returned array supplies its
        // value in the same order.
        appendAnd(constraintBuilder).append("backend_key = ?");
        return new String[]{BackendManager.getActiveBackend().getKey()};
    }

    @Override
    @NonNull
    protected String getPrimaryKeyColumn() {
        return "_ID";
    }

    @Override
    protected Object createItem(Cursor cursor) {
        return Passenger.fromCursor(cursor);
    }

    public Passenger findById(long id) {
        Cursor cursor = null;

        SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();

        try {

            // The id is written inline and there is no backend_key condition, so a row of any
            // backend with this id is found.
            cursor = db.query("ticketuser", allColumns, "_ID = " + String.valueOf(id), null, null, null, null);

            if (cursor.moveToFirst()) {
                return Passenger.fromCursor(cursor);
            } else
                return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public Passenger findDuplicate(Passenger passenger) {
        HashMap<String, String> passengerData = passenger.getData();
        // Without data there is nothing to compare, so no query is made.
        if (passengerData == null || passengerData.size() == 0) {
            return null;
        }

        List<?> users = queryAll(null, true, null);

        for (Object userObject : users) {
            Passenger user = (Passenger) userObject;
            HashMap<String, String> dbData = user.getData();
            boolean equal = true;
            // fields missing in the given passenger's data are not compared
            for (String field : matchColumns) {
                String pd = passengerData.get(field);
                // A field present in the given passenger must be equal in the stored data; for
                // example, data holding only first_name "Anna" matches any stored user with that
                // first name, whatever the last name or birthday.
                if (pd != null && pd.equals(dbData.get(field)) == false) {
                    equal = false;
                    break;
                }
            }

            // The first matching user in query order wins; later matches are ignored.
            if (equal)
                return user;
        }

        return null;
    }

}
