/*
 * Keeps per-message display history in "message_history", keyed by the message id. Each row
 * records when the message was last shown or cancelled, in which session, and whether it should
 * never be shown again. attachHistory looks up the row for each given message and sets it on that
 * message. deleteOrphanedHistory issues a statement removing history rows whose id is absent from
 * the message table. Dates are epoch milliseconds and may be absent, and the never-show flag is
 * stored as 1 or 0.
 */
package de.rendavia.mticket.peer.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.model.messages.MessageHistory;

import java.util.Date;
import java.util.List;

public final class MessageHistoryDao extends SqlitePeer {

    public MessageHistoryDao(final DatabaseProvider provider) {
        super(provider);
    }

    public enum MessageHistoryColumn {
        ID("id"),
        LAST_SHOWN_DATE("lastShownDate"),
        LAST_SHOWN_SESSION_ID("lastShownSessionId"),
        LAST_CANCEL_DATE("lastCancelDate"),
        LAST_CANCEL_SESSION_ID("lastCancelSessionId"),
        NEVER_SHOW_AGAIN("neverShowAgain");

        public String columnName;

        MessageHistoryColumn(String column) {
            columnName = column;
        }
    }

    @Override
    protected final String getTableName() {
        return "message_history";
    }

    @Override
    protected final String getIdColumn() {
        return MessageHistoryColumn.ID.columnName;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readRow(cursor);
    }

    @Override
    protected final ContentValues toValues(ContentValues contentValues, Object entry) {
        MessageHistory data = (MessageHistory) entry;
        contentValues.put(MessageHistoryColumn.ID.columnName, data.getId());
        // A null date is left out of the values rather than written as 0, so readRow's isNull
        // check can keep it null.
        if (data.getLastShownDate() != null) {
            contentValues.put(MessageHistoryColumn.LAST_SHOWN_DATE.columnName, data.getLastShownDate().getTime());
        }
        contentValues.put(MessageHistoryColumn.LAST_SHOWN_SESSION_ID.columnName, data.getLastShownSessionId());
        if (data.getLastCancelDate() != null) {
            contentValues.put(MessageHistoryColumn.LAST_CANCEL_DATE.columnName, data.getLastCancelDate().getTime());
        }
        contentValues.put(MessageHistoryColumn.LAST_CANCEL_SESSION_ID.columnName, data.getLastCancelSessionId());
        // SQLite has no boolean type, so the flag is stored as 1 or 0, and readRow treats only 1
        // as true.
        contentValues.put(MessageHistoryColumn.NEVER_SHOW_AGAIN.columnName, data.isNeverShowAgain() ? 1 : 0);
        return contentValues;
    }

    private static MessageHistory readRow(Cursor cursor) {
        MessageHistory entry = new MessageHistory();
        entry.setId(cursor.getString(cursor.getColumnIndex(MessageHistoryColumn.ID.columnName)));
        // Without the isNull check, getLong would give 0 and an epoch date. An absent date is
        // simply not set on the new entry.
        if (!cursor.isNull(cursor.getColumnIndex(MessageHistoryColumn.LAST_SHOWN_DATE.columnName))) {
            entry.setLastShownDate(new Date(cursor.getLong(cursor.getColumnIndex(MessageHistoryColumn.LAST_SHOWN_DATE.columnName))));
        }
        entry.setLastShownSessionId(cursor.getString(cursor.getColumnIndex(MessageHistoryColumn.LAST_SHOWN_SESSION_ID.columnName)));
        if (!cursor.isNull(cursor.getColumnIndex(MessageHistoryColumn.LAST_CANCEL_DATE.columnName))) {
            entry.setLastCancelDate(new Date(cursor.getLong(cursor.getColumnIndex(MessageHistoryColumn.LAST_CANCEL_DATE.columnName))));
        }
        entry.setLastCancelSessionId(cursor.getString(cursor.getColumnIndex(MessageHistoryColumn.LAST_CANCEL_SESSION_ID.columnName)));
        entry.setNeverShowAgain(cursor.getInt(cursor.getColumnIndex(MessageHistoryColumn.NEVER_SHOW_AGAIN.columnName)) == 1);
        return entry;
    }

    public final void attachHistory(List<Message> messages) {
        // The same parameterised clause is reused for every message; only the bound id changes.
        final String where = MessageHistoryColumn.ID.columnName + " = ?";
        for (Message message : messages) {
            final String whereArgs[] = { message.getId() };
            Cursor cursor = database.query(getTableName(), null,
                    where, whereArgs, null, null, null, null);

            // If several rows share an id, each overwrites the previous one and the last row wins.
            // A message with no row keeps whatever history it already had.
            while (cursor.moveToNext()) {
                message.setHistory(readRow(cursor));
            }
            // One query per message, so attaching history to N messages runs N queries.
            cursor.close();
        }
    }

    public final int deleteOrphanedHistory() {
        StringBuilder rawQuery = new StringBuilder();
        // Enum constants are appended by their names, giving DELETE FROM message_history WHERE ID
        // NOT IN (SELECT ID FROM message). SQLite matches column names without regard to case.
        rawQuery.append("DELETE FROM ").append(getTableName())
                .append(" WHERE ").append(MessageHistoryColumn.ID)
                .append(" NOT IN (SELECT ").append(MessageDao.MessageColumn.ID)
                .append(" FROM ").append("message").append(")");

        Cursor cursor = null;
        int deleted = 0;
        try {
            cursor = database.rawQuery(rawQuery.toString(), null);
            deleted = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deleted;
    }
}
