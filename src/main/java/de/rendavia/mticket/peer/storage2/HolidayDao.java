/*
 * Stores holiday dates in the "holidays" table as a single column of epoch milliseconds, turning a
 * Date into a long on write and a long back into a Date on read. The SqlitePeer base runs the
 * queries and calls these two converters. The row id in "holidays_id" is not carried into the
 * returned Date.
 */
package de.rendavia.mticket.peer.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;

import java.util.Date;

public final class HolidayDao extends SqlitePeer {

    public HolidayDao(final DatabaseProvider provider) {
        super(provider);
    }

    public enum HolidayColumn {
        HOLIDAYS("holidays");

        public String columnName;

        HolidayColumn(String column) {
            columnName = column;
        }
    }

    @Override
    protected final String getTableName() {
        return "holidays";
    }

    @Override
    protected final String getIdColumn() {
        return "holidays_id";
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        long timeStamp = cursor.getLong(cursor.getColumnIndex(HolidayColumn.HOLIDAYS.columnName));
        return new Date(timeStamp);
    }

    @Override
    protected final ContentValues toValues(ContentValues contentValues, Object entry) {
        Date date = (Date) entry;
        // Stored as milliseconds since the epoch, e.g. a Date 1000 ms after the epoch writes 1000,
        // and fromCursor turns 1000 back into that same Date.
        contentValues.put(HolidayColumn.HOLIDAYS.columnName, date.getTime());
        return contentValues;
    }
}
