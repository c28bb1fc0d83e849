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
import java.util.List;

/**
 * Keeps log records in the "log_messages" table until they are uploaded.
 */
public final class LogMessagePeer extends SqlitePeer<LogRecord> {
    public static final String ID_COLUMN = "_id";

    private static final Type PARAMS_TYPE = new TypeToken<List<KeyValuePair>>() {
    }.getType();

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
        values.put(Column.ERRORCOUNT.columnName, record.getRetryCount());
        values.put(Column.RETRYDATE.columnName, record.getTimestamp());
        return values;
    }

    @Override
    protected LogRecord fromCursor(Cursor c) {
        final LogRecord record = new LogRecord();
        record.setSessionId(c.getString(c.getColumnIndex(Column.BACKEND_KEY.columnName)));
        record.setMessageCode(c.getString(c.getColumnIndex(Column.MESSAGE_CODE.columnName)));
        record.setMessage(c.getString(c.getColumnIndex(Column.MESSAGE.columnName)));
        record.setDate(c.getString(c.getColumnIndex(Column.DATE.columnName)));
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
    protected String getTableName() {
        return "log_messages";
    }

    @Override
    protected String getIdColumn() {
        return ID_COLUMN;
    }
}
