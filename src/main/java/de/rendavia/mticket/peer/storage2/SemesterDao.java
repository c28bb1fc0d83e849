/*
 * Stores Semester records in "semester" with a name, an integer type, and begin and end times in
 * epoch milliseconds, and lists them by type. The id column "semester_id" is written only for
 * non-negative ids. findByType treats type 0 as every type and reads each row through readRow.
 */
package de.rendavia.mticket.peer.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.messages.Semester;

import java.util.ArrayList;
import java.util.List;

public final class SemesterDao extends SqlitePeer {

    public SemesterDao(final DatabaseProvider provider) {
        super(provider);
    }

    public enum SemesterColumn {
        NAME("name"),
        SEMESTER_TYPE("semester_type"),
        BEGIN("begin"),
        END("end");

        public String columnName;

        SemesterColumn(String column) {
            columnName = column;
        }
    }

    @Override
    protected final String getTableName() {
        return "semester";
    }

    @Override
    protected final String getIdColumn() {
        return "semester_id";
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readRow(cursor);
    }

    @Override
    protected final ContentValues toValues(ContentValues contentValues, Object entry) {
        Semester data = (Semester) entry;
        contentValues.put(SemesterColumn.NAME.columnName, data.getName());
        contentValues.put(SemesterColumn.SEMESTER_TYPE.columnName, data.getSemesterType());
        contentValues.put(SemesterColumn.BEGIN.columnName, data.getBeginMillis());
        contentValues.put(SemesterColumn.END.columnName, data.getEndMillis());
        // A negative id leaves semester_id out of the values, so the write supplies no id for that
        // column; an id of 0 is still written.
        if (data.getId() >= 0) {
            contentValues.put("semester_id", data.getId());
        }
        return contentValues;
    }

    private static Semester readRow(Cursor cursor) {
        Semester entry = new Semester();
        // Read by its literal name, which must stay in step with getIdColumn and toValues.
        entry.setId(cursor.getInt(cursor.getColumnIndex("semester_id")));
        entry.setSemesterType(cursor.getInt(cursor.getColumnIndex(SemesterColumn.SEMESTER_TYPE.columnName)));
        entry.setName(cursor.getString(cursor.getColumnIndex(SemesterColumn.NAME.columnName)));
        entry.setBeginMillis(cursor.getLong(cursor.getColumnIndex(SemesterColumn.BEGIN.columnName)));
        entry.setEndMillis(cursor.getLong(cursor.getColumnIndex(SemesterColumn.END.columnName)));
        return entry;
    }

    public final List<Semester> findByType(final int semesterType) {
        final String where;
        final String[] whereArgs;
        // Type 0 drops the where clause entirely, so findByType(0) lists every row while
        // findByType(2) lists only rows of type 2.
        if (semesterType != 0) {
            where = SemesterColumn.SEMESTER_TYPE + " = ?";
            whereArgs = new String[] { String.valueOf(semesterType) };
        } else {
            where = null;
            whereArgs = null;
        }
        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), null,
                    where, whereArgs, null, null, null);

            // Stays empty when no rows match, so callers get an empty list rather than null.
            List<Semester> datas = new ArrayList<>();
            while (cursor.moveToNext()) {
                Semester out = readRow(cursor);
                datas.add(out);
            }
            // Returning inside try still runs the finally block, so the cursor is closed after the
            // list is built or if reading fails.
            return datas;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
