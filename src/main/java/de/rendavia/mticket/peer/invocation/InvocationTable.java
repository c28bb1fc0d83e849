/*
 * Stores InvocationRecord objects in the "invocation" table through the AbstractSqlitePeer hooks.
 * Building a row is handed to the record's putValues and reading one to
 * InvocationRecord.fromCursor, so the type column decides which subclass comes back. No filter is
 * added to queries and no fixed column to writes.
 */
package de.rendavia.mticket.peer.invocation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.List;

public final class InvocationTable extends AbstractSqlitePeer {
    @NonNull
    @Override
    protected String getTableName() {
        return "invocation";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "_ID";
    }

    private static final String[] columns = {
            "_ID",
            "time",
            "kind",
            "method",
            "type",
            "args",
            "result",
            "exception"
    };

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return columns;
    }

    /**
     * Joins row ids as "4,9". An empty list would push the length below zero and throw. Returns
     * null because the ids are written into the SQL text.
     */
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List list) {
        for (final Object entUntyped : list) {
            final InvocationRecord ent = (InvocationRecord) entUntyped;
            builder.append(ent.getRowId());
            builder.append(",");
        }
        builder.setLength(builder.length() - 1);
        return null;
    }

    @Override
    protected Object createItem(Cursor cursor) {
        return InvocationRecord.fromCursor(cursor);
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder builder, Object ent) {
        builder.append(((InvocationRecord) ent).getRowId());
        return null;
    }

    @Override
    protected void addItemValues(ContentValues values, Object entUntyped) {
        final InvocationRecord ent = (InvocationRecord) entUntyped;
        ent.putValues(values);
    }

    /**
     * Nothing is stamped on inserts, so writes need no extra setup.
     */
    @Override
    protected void addConstraints(ContentValues values) {
        // no implicit constraints
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        return null;
    }

    public InvocationTable(Context context, DatabaseProvider provider) {
        super(context, provider);
    }

}
