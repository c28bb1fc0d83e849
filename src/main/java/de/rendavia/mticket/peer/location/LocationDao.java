/*
 * Maps Location2 objects to and from rows of the "location" table for the AbstractSqlitePeer base,
 * which builds the SQL and calls these hooks. Every write stamps the row with the id of the
 * backend active at that moment. appendConstraints adds that same backend id as a condition
 * wherever the base class applies constraints, so those statements are limited to the active
 * backend's rows. Rows are keyed by the string id, and both single and batch key lookups bind the
 * ids as parameters.
 */
package de.rendavia.mticket.peer.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.peer.AbstractSqlitePeer;
import de.rendavia.mticket.peer.SqlPlaceholders;

import java.util.List;

public class LocationDao extends AbstractSqlitePeer {
    private static final String TAG = "a";
    /**
     * Column set used for queries. createItem looks each column up by name, so this order does not
     * have to match the constructor's argument order.
     */
    private static final String[] COLUMNS = new String[]{"id", "type", "name", "region", "complete_name", "lat", "lon", "time", "backend"};


    @Override
    protected void addItemValues(ContentValues values, Object item) {
        Location2 location = (Location2) item;
        values.put("id", location.getId());
        values.put("type", location.getType());
        values.put("name", location.getName());
        values.put("region", location.getRegion());
        values.put("complete_name", location.getCompleteName());
        values.put("lat", location.getLat());
        values.put("lon", location.getLon());
        values.put("time", location.getTimestamp());
        // The backend id is not a Location2 field; it comes from BackendManager at write time, so
        // switching backends before a write changes which backend the row belongs to.
        values.put("backend", BackendManager.getActiveBackend().getId());
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sqlBuilder, Object item) {
        Location2 location = (Location2) item;

        // Appends only the placeholder; the returned one-element array binds to this single "?".
        sqlBuilder.append("?");
        return new String[]{location.getId()};
    }
    @NonNull
    @Override
    protected String getTableName() {
        return "location";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "id";
    }
    public LocationDao(Context context, DatabaseProvider helper ) {
        super(context, helper);
    }
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder sqlBuilder, @NonNull List items) {
        final int length = items.size();
        // Writes one placeholder per item, e.g. three locations give three "?". The loop below
        // fills the bind array in the same order, so the two must stay the same length.
        SqlPlaceholders.appendPlaceholders(sqlBuilder, length);

        final String[] primaryKeyValues = new String[length];
        for (int i = 0; i < length; ++i) {
            primaryKeyValues[i] = ((Location2) items.get(i)).getId();
        }

        return primaryKeyValues;
    }
    @NonNull
    @Override
    protected String[] getAllColumns() {
        return COLUMNS;
    }

    @Override
    protected String[] appendConstraints(StringBuilder sqlBuilder) {
        // The backend id is read once and bound to the "?" appended next; appendAnd joins this
        // clause to any condition the builder already holds.
        final String[] values = new String[] { BackendManager.getActiveBackend().getId()};
        appendAnd(sqlBuilder).append("backend = ?");
        return values;
    }
    @Override
    protected Object createItem(Cursor cursor) {
        Location2 location = new Location2(
                cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("region")),
                cursor.getString(cursor.getColumnIndex("complete_name")),
                cursor.getFloat(cursor.getColumnIndex("lat")),
                cursor.getFloat(cursor.getColumnIndex("lon"))
        );
        // The timestamp is not a constructor argument, so it is set afterwards from the "time"
        // column that addItemValues writes.
        location.setTimestamp(cursor.getLong(cursor.getColumnIndex("time")));
        return location;
    }

    @Override
    protected void addConstraints(ContentValues values) {

    }

}
