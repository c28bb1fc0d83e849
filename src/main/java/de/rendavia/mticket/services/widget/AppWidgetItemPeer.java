/*
 * Maps OrderItem objects to rows of the widgetitem table for the generic SQLite peer base class.
 * addItemValues turns an item into column values, createItem builds one back from a cursor row,
 * and the key hooks write the _ID column into SQL text that the base class assembles. After an
 * insert the base class reports the new row id through insertedId, which stores it back on the
 * item.
 */
package de.rendavia.mticket.services.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.widget.OrderItem;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.List;

public class AppWidgetItemPeer extends AbstractSqlitePeer<OrderItem> {
    public static final String TABLE_NAME = "widgetitem";
    public static final String COLUMN_ID = "_ID";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_OBJECT_IDENTIFIER = "object_identifier";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SUBTITLE = "subtitle";
    public static final String COLUMN_LOCNAME = "locname";
    public static final String COLUMN_DATA = "data";

    /**
     * Marker id for an item that has not been stored yet. Such items are written without an _ID
     * value.
     */
    public static final long NO_ID = -1;
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_ID, COLUMN_POSITION, COLUMN_STATE, COLUMN_TYPE, COLUMN_OBJECT_IDENTIFIER,
            COLUMN_PRICE, COLUMN_TITLE, COLUMN_SUBTITLE,
            COLUMN_LOCNAME, COLUMN_DATA,
    };

    private static final String TAG = AppWidgetItemPeer.class.getSimpleName();

    public AppWidgetItemPeer(Context context) {
        super(context);
    }

    public AppWidgetItemPeer(Context context, DatabaseProvider dbProvider) {
        super(context, dbProvider);
    }

    @Override
    protected void addItemValues(ContentValues values, OrderItem item) {
        // When the id is NO_ID, _ID is left out so the insert runs without a caller-chosen key.
        // Any other id is written as it is.
        if (item.getId() != NO_ID) {
            values.put(COLUMN_ID, item.getId());
        }
        values.put(COLUMN_POSITION, item.getPosition());
        values.put(COLUMN_STATE, item.getState());
        values.put(COLUMN_TYPE, item.getType());

        // The type value decides how the object identifier is produced. Type 2 stores it as a
        // long, type 3 resolves it with the context, and every other type stores the raw
        // identifier.
        if (item.getType() == 2) {
            values.put(COLUMN_OBJECT_IDENTIFIER, item.getObjectIdAsLong());
        } else if (item.getType() == 3) {
            values.put(COLUMN_OBJECT_IDENTIFIER, item.resolveObjectId(getContext()));
        } else {
            values.put(COLUMN_OBJECT_IDENTIFIER, item.getObjectIdentifier());
        }

        values.put(COLUMN_PRICE, item.getPrice());
        values.put(COLUMN_TITLE, item.getTitle());
        values.put(COLUMN_SUBTITLE, item.getSubtitle());
        values.put(COLUMN_DATA, item.getData());
    }

    @Override
    protected void addConstraints(ContentValues values) {
    }

    @Override
    protected OrderItem createItem(Cursor cursor) {
        // Turning a row into an item is left entirely to OrderItem.fromCursor.
        return OrderItem.fromCursor(cursor);
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return COLUMN_ID;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return ALL_COLUMNS;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder stringBuilder, OrderItem item) {
        stringBuilder.append(item.getId());
        return null;
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder stringBuilder, @NonNull List<OrderItem> items) {
        for (OrderItem item : items) {
            stringBuilder.append(item.getId());
            stringBuilder.append(",");
        }
        // Drops the trailing comma, so ids 4 and 9 give "4,9," and then "4,9". An empty list
        // leaves nothing to drop, and setLength(-1) throws, so callers must pass at least one
        // item.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return null;
    }

    @Override
    protected void insertedId(@NonNull OrderItem item, long id) {
        // Copies the row id assigned on insert onto the item, so the key hooks above then write
        // the stored id.
        item.setId(id);
    }

    @Override
    protected String[] appendConstraints(StringBuilder stringBuilder) {
        return null;
    }


}
