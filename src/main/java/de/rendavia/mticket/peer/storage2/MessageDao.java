/*
 * Stores Message objects in the "message" table and returns those of a given type whose optional
 * validity window contains the current server time. Start and end are epoch milliseconds and may
 * be absent. The actions list is kept as JSON through the shared Gson instance. The "from" and
 * "to" columns are quoted wherever they are written or filtered. findActiveByType reads matching
 * rows through readRow, then fills each message's history through MessageHistoryDao on the same
 * DatabaseProvider.
 */
package de.rendavia.mticket.peer.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.model.messages.MessageAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class MessageDao extends SqlitePeer {

    /**
     * Captures the generic type ArrayList<MessageAction>, so Gson rebuilds a typed list of actions
     * from the stored JSON instead of generic maps.
     */
    private static final Type ACTIONS_TYPE = new TypeToken<ArrayList<MessageAction>>() { }.getType();

    public MessageDao(final DatabaseProvider provider) {
        super(provider);
    }

    public enum MessageColumn {
        ID("id"),
        FROM("from"),
        TO("to"),
        TYPE("type"),
        INTERVAL("interval"),
        TITLE("title"),
        CONTENT("content"),
        ACTIONS("actions");

        public String columnName;

        MessageColumn(String column) {
            columnName = column;
        }
    }

    @Override
    protected final String getTableName() {
        return "message";
    }

    @Override
    protected final String getIdColumn() {
        return MessageColumn.ID.columnName;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readRow(cursor);
    }

    @Override
    protected final ContentValues toValues(ContentValues contentValues, Object entry) {
        Message data = (Message) entry;
        contentValues.put(MessageColumn.ID.columnName, data.getId());
        // A null start is left out of the values rather than written as 0, so the row gets no
        // start time from here and the query treats a NULL start as open-ended.
        if (data.getFrom() != null) {
            // protect FROM column from SQL-related grievances
            contentValues.put("\"" + MessageColumn.FROM.columnName + "\"", data.getFrom().getTime());
        }
        if (data.getTo() != null) {
            // protect TO column from SQL-related grievances
            contentValues.put("\"" + MessageColumn.TO.columnName + "\"", data.getTo().getTime());
        }
        contentValues.put(MessageColumn.TYPE.columnName, data.getType());
        contentValues.put(MessageColumn.INTERVAL.columnName, data.getInterval());
        contentValues.put(MessageColumn.TITLE.columnName, data.getTitle());
        contentValues.put(MessageColumn.CONTENT.columnName, data.getContent());
        // The whole list is serialized on every write; readRow parses this text back using
        // ACTIONS_TYPE.
        contentValues.put(MessageColumn.ACTIONS.columnName, GsonHolder.getGson().toJson(data.getActions()));
        return contentValues;
    }

    private static Message readRow(Cursor cursor) {
        Message entry = new Message();
        entry.setId(cursor.getString(cursor.getColumnIndex(MessageColumn.ID.columnName)));
        // Without the isNull check, getLong would return 0 for a NULL column and produce a Date at
        // the epoch instead of no start.
        if (!cursor.isNull(cursor.getColumnIndex(MessageColumn.FROM.columnName))) {
            entry.setFrom(new Date(cursor.getLong(cursor.getColumnIndex(MessageColumn.FROM.columnName))));
        } else {
            entry.setFrom((Date) null);
        }
        if (!cursor.isNull(cursor.getColumnIndex(MessageColumn.TO.columnName))) {
            entry.setTo(new Date(cursor.getLong(cursor.getColumnIndex(MessageColumn.TO.columnName))));
        } else {
            // The end is cleared through clearTo rather than a null setter; either way the message
            // ends up with no end time.
            entry.clearTo();
        }
        entry.setType(cursor.getString(cursor.getColumnIndex(MessageColumn.TYPE.columnName)));
        entry.setInterval(cursor.getString(cursor.getColumnIndex(MessageColumn.INTERVAL.columnName)));
        entry.setTitle(cursor.getString(cursor.getColumnIndex(MessageColumn.TITLE.columnName)));
        entry.setContent(cursor.getString(cursor.getColumnIndex(MessageColumn.CONTENT.columnName)));
        String actionRaw = cursor.getString(cursor.getColumnIndex(MessageColumn.ACTIONS.columnName));
        // A null action list was written by Gson as the JSON text null, which parses back to null
        // here.
        entry.setActions(GsonHolder.getGson().<List<MessageAction>>fromJson(actionRaw, ACTIONS_TYPE));
        return entry;
    }

    public final List<Message> findActiveByType(final String type) {
        final List<Message> datas = new ArrayList<>();

        // A null type returns an empty list without touching the database.
        if (type == null) {
            return datas;
        }

        // Uses server time rather than the device clock, and the same value binds both the start
        // and the end comparison.
        final long now = ServerTime.getServerTimeMillis();
        final String[] typeItemsArr = { type, String.valueOf(now), String.valueOf(now) };
        // Builds: type = ? AND ("from" IS NULL OR "from" <= ?) AND ("to" IS NULL OR "to" >= ?).
        // Both bounds are inclusive. E.g. with now = 5000, a message running from 5000 to 5000
        // matches, one ending at 4999 does not, and a missing bound never excludes a row.
        StringBuilder where= new StringBuilder();
        where.append(MessageColumn.TYPE.columnName + " = ?")
                .append(" AND (")
                .append("\"").append(MessageColumn.FROM.columnName).append("\"").append(" IS NULL")
                .append(" OR")
                .append(" \"").append(MessageColumn.FROM.columnName).append("\"").append(" <= ?")
                .append(" )")
                .append(" AND (")
                .append("\"").append(MessageColumn.TO.columnName).append("\"").append(" IS NULL")
                .append(" OR")
                .append(" \"").append(MessageColumn.TO.columnName).append("\"").append(" >= ?")
                .append(" )");

        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), null,
                    where.toString(), typeItemsArr, null, null, null, null);
            while (cursor.moveToNext()) {
                datas.add(readRow(cursor));
            }
        } finally {
            // cursor stays null if query throws, so this check avoids closing a cursor that was
            // never opened.
            if (cursor != null) {
                cursor.close();
            }
        }

        // History is attached after the cursor is closed, through a new history DAO sharing this
        // provider.
        MessageHistoryDao historyDao = new MessageHistoryDao(provider);
        historyDao.attachHistory(datas);

        return datas;
    }
}
