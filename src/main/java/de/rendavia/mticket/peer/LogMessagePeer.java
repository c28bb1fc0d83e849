/*
 * Maps each LogRecord to one row and back. toValues stores the params list as Gson JSON, and
 * fromCursor parses it back. insertValues and delete both match a row by the same code, message
 * and date triple, so saving a record again replaces its row. The error count splits the rows into
 * three groups. A count of 0 means unsent. A count below MAX_ERROR_COUNT means retryable once
 * retrydate has passed. A count at or above it is removed by deleteFailedMessages.
 */
package de.rendavia.mticket.peer;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.KeyValuePair;
import de.rendavia.mticket.model.log.LogRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps log records in the "log_messages" table until they are uploaded. A record carries no row
 * id (the backend echoes the uploaded records back), so a stored record is found again by its
 * message code, message and date; saving it again replaces it.
 */
public final class LogMessagePeer extends SqlitePeer<LogRecord> {
    public static final String ID_COLUMN = "_id";

    /**
     * Records whose upload failed this often are given up.
     */
    private static final int MAX_ERROR_COUNT = 3;

    /**
     * COALESCE turns NULL columns into '' so they match the "" that sameRecordArgs passes for a
     * null value. A plain "message = ?" never matches a NULL message, so such a record could not
     * be found again.
     */
    private static final String SAME_RECORD = "COALESCE(message_code, '') = ? AND COALESCE(message, '') = ? AND COALESCE(date, '') = ?";

    /**
     * The TypeToken subclass keeps the generic element type at runtime, so Gson reads the list
     * back as KeyValuePair objects.
     */
    private static final Type PARAMS_TYPE = new TypeToken<List<KeyValuePair>>() {
    }.getType();

    /**
     * These column names serve both writing in toValues and reading in fromCursor, so a rename
     * stays consistent between the two.
     */
    public enum Column {
        BACKEND_KEY("backend_key"),
        MESSAGE_CODE("message_code"),
        MESSAGE("message"),
        DATE("date"),
        PARAMS("params"),
        ERRORCOUNT("errorcount"),
        RETRYDATE("retrydate");

        public final String columnName;

        Column(final String columnName) {
            this.columnName = columnName;
        }
    }

    public LogMessagePeer(DatabaseProvider provider) {
        super(provider);
    }

    @Override
    protected ContentValues toValues(ContentValues values, LogRecord record) {
        values.put(Column.BACKEND_KEY.columnName, record.getSessionId());
        values.put(Column.MESSAGE_CODE.columnName, record.getMessageCode());
        values.put(Column.MESSAGE.columnName, record.getMessage());
        values.put(Column.DATE.columnName, record.getDate());
        values.put(Column.PARAMS.columnName, GsonHolder.getGson().toJson(record.getParams(), PARAMS_TYPE));
        // The retry count and timestamp go into errorcount and retrydate, which the queries below
        // use to tell unsent, retryable and failed records apart.
        values.put(Column.ERRORCOUNT.columnName, record.getRetryCount());
        values.put(Column.RETRYDATE.columnName, record.getTimestamp());
        return values;
    }

    @Override
    protected LogRecord fromCursor(Cursor c) {
        final LogRecord record = new LogRecord();
        record.setSessionId(c.getString(c.getColumnIndex(Column.BACKEND_KEY.columnName)));
        record.setMessageCode(c.getString(c.getColumnIndex(Column.MESSAGE_CODE.columnName)));
        final String message = c.getString(c.getColumnIndex(Column.MESSAGE.columnName));
        // The message is set only when the column holds one, so a NULL leaves the record's own
        // default in place.
        if (message != null) {
            record.setMessage(message);
        }
        record.setDate(c.getString(c.getColumnIndex(Column.DATE.columnName)));
        // A NULL params column parses to null, which skips addParams.
        final List<KeyValuePair> params = GsonHolder.getGson().fromJson(
                c.getString(c.getColumnIndex(Column.PARAMS.columnName)), PARAMS_TYPE);
        if (params != null) {
            record.addParams(params);
        }
        record.setRetryCount(c.getInt(c.getColumnIndex(Column.ERRORCOUNT.columnName)));
        record.setTimestamp(c.getLong(c.getColumnIndex(Column.RETRYDATE.columnName)));
        return record;
    }

    @Override
    protected long insertValues(ContentValues values) {
        // Removing the matching row first makes this insert a replace. Without it, saving a record
        // again, for example with a higher retry count, would leave two rows.
        database.delete(getTableName(), SAME_RECORD, sameRecordArgs(values));
        return super.insertValues(values);
    }

    @Override
    public int delete(LogRecord record) {
        // The record goes through toValues only so that delete builds the same null-to-""
        // arguments as insertValues. The result is the number of rows removed.
        return database.delete(getTableName(), SAME_RECORD, sameRecordArgs(toValues(new ContentValues(), record)));
    }

    /**
     * Records not yet tried, oldest first.
     */
    public List<LogRecord> getUnsentMessages() {
        return query(Column.ERRORCOUNT.columnName + " = 0", null);
    }

    /**
     * Records that failed before and whose retry time has come.
     */
    public List<LogRecord> getRetryableMessages() {
        // With MAX_ERROR_COUNT 3, only counts 1 and 2 qualify, and only when retrydate in
        // milliseconds is at or before now; a record at count 3 is left for deleteFailedMessages.
        return query(Column.ERRORCOUNT.columnName + " > 0 AND " + Column.ERRORCOUNT.columnName + " < ? AND "
                        + Column.RETRYDATE.columnName + " <= ?",
                new String[]{String.valueOf(MAX_ERROR_COUNT), String.valueOf(System.currentTimeMillis())});
    }

    public int deleteFailedMessages() {
        return database.delete(getTableName(), Column.ERRORCOUNT.columnName + " >= ?",
                new String[]{String.valueOf(MAX_ERROR_COUNT)});
    }

    private List<LogRecord> query(String selection, String[] args) {
        final List<LogRecord> records = new ArrayList<>();
        // Null columns return every column, and the rows come back ordered by the _id column.
        final Cursor cursor = database.query(getTableName(), null, selection, args, null, null, ID_COLUMN);
        try {
            while (cursor.moveToNext()) {
                records.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    private static String[] sameRecordArgs(ContentValues values) {
        // The order code, message, date must match the three placeholders in SAME_RECORD.
        return new String[]{nonNull(values.getAsString(Column.MESSAGE_CODE.columnName)),
                nonNull(values.getAsString(Column.MESSAGE.columnName)), nonNull(values.getAsString(Column.DATE.columnName))};
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    @Override
    protected String getTableName() {
        return "log_messages";
    }

    @Override
    protected String getIdColumn() {
        return ID_COLUMN;
    }
}
