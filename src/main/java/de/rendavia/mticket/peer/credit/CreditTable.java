/*
 * Maps credit entries to rows of the "credit" table by filling the hooks of AbstractSqlitePeer:
 * the table and key names, the column list, how a NamedItem becomes ContentValues and is rebuilt
 * from a Cursor, and how ids are written into SQL. The backend string given at construction scopes
 * the table. When it is set, each query is filtered to that backend and each write stamps it. When
 * it is null, only queries run, and they are not filtered.
 */
package de.rendavia.mticket.peer.credit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.List;

public final class CreditTable extends AbstractSqlitePeer {
    @NonNull
    @Override
    protected String getTableName() {
        return "credit";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "_ID";
    }

    /**
     * Columns read back into a NamedItem; the backend column is only written and filtered on,
     * never read.
     */
    private static final String[] columns = {
            "_ID",
            "product_identifier",
            "name",
            "desc",
            "credit_text"
    };

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return columns;
    }

    /**
     * Writes the ids as a comma list: ids 3 and 7 give "3,7" once the trailing comma is cut. The
     * list must not be empty, or the length falls below zero and setLength throws. Returns null
     * because the ids sit in the SQL text rather than in bind arguments.
     */
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder builder, @NonNull List list) {
        for (final Object entUntyped : list) {
            final NamedItem ent = (NamedItem) entUntyped;
            builder.append(ent.getId());
            builder.append(",");
        }
        builder.setLength(builder.length() - 1);
        return null;
    }

    @Override
    protected Object createItem(Cursor cursor) {
        // The identifier column is parsed as JSON into a ProductKey.
        final String keyString = cursor.getString(cursor.getColumnIndex("product_identifier"));
        final ProductKey key = GsonHolder.getGson().fromJson(keyString, ProductKey.class);
        return new NamedItem(
                cursor.getLong(cursor.getColumnIndex("_ID")),
                key,
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("desc")),
                cursor.getString(cursor.getColumnIndex("credit_text")));
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder builder, Object ent) {
        builder.append(((NamedItem) ent).getId());
        return null;
    }

    @Override
    protected void addItemValues(ContentValues values, Object entUntyped) {
        final NamedItem ent = (NamedItem) entUntyped;
        // A NamedItem without an identifier leaves that column out of the values.
        if (ent.getIdentifier() != null) {
            values.put("product_identifier", ent.getIdentifier().toDisplayString());
        }
        values.put("name", ent.getName());
        values.put("desc", ent.getDescription());
        values.put("credit_text", ent.getCredit());
    }

    @Override
    protected void addConstraints(ContentValues values) {
        // Writes need a backend to stamp on the row, so a table built with a null backend can only
        // be queried.
        if (this.backend == null) {
            throw new UnsupportedOperationException("Only queries allowed when backend == null");
        }
        values.put("backend", this.backend);
    }

    @Override
    protected String[] appendConstraints(StringBuilder builder) {
        if (this.backend == null) {
            return null;
        } else {
            // The clause is joined with the inherited appendAnd, and the backend goes in as a bind
            // argument for the placeholder.
            appendAnd(builder).append("backend = ?");
            return new String[] { this.backend };
        }
    }

    private String backend;

    public CreditTable(Context context, DatabaseProvider provider, String backend) {
        super(context, provider);
        this.backend = backend;
    }
}
