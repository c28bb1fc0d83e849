/*
 * Stores IdentityProvider entries, describing servers with their auth and done URIs, request
 * parameters and logo resource, in the "tconnect_server" table keyed by server_id, through the
 * hooks of AbstractSqlitePeer. Queries and writes add no backend constraint, but each written row
 * gets a backend value, taken from the active backend when the entry has none. Primary key values
 * are written straight into the SQL text rather than bound, so the key hooks return null selection
 * arguments.
 */
package de.rendavia.mticket.peer.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.auth.IdentityProvider;
import de.rendavia.mticket.peer.AbstractSqlitePeer;

import java.util.List;

public final class ServerPeer extends AbstractSqlitePeer {

    /**
     * _ID is part of the projection but is never written by addItemValues.
     */
    private static final String[] columns = {"_ID", "backend",
            "server_id", "label", "auth_uri",
            "done_uri", "request_code_param",
            "request_error_param", "request_error_desc_param",
            "logo_ident"};

    public ServerPeer(Context context) {

        // Uses the shared DatabaseProvider instance for this context.
        this(context, DatabaseProvider.getInstance(context));
    }

    public ServerPeer(Context context, DatabaseProvider databaseProvider) {

        super(context, databaseProvider);
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "tconnect_server";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "server_id";
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object object) {
        IdentityProvider identity = (IdentityProvider) object;

        // The id is appended as literal SQL text, which is why no selection arguments are
        // returned.
        sb.append(identity.getId());

        return null;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return columns;
    }

    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder query, @NonNull List list) {
        // Builds "a,b,c," and then drops the trailing comma; e.g. ids 4 and 7 give "4,7".
        for (Object aList : list) {
            IdentityProvider identity = (IdentityProvider) aList;
            query.append(identity.getId());
            query.append(",");
        }

        query.setLength(query.length() - 1);

        return null;
    }

    @Override
    protected Object createItem(Cursor cursor) {
        return IdentityProvider.fromCursor(cursor);
    }

    /**
     * No scoping column is added here; addItemValues sets backend itself.
     */
    @Override
    protected void addConstraints(ContentValues values) {
    }

    @Override
    protected String[] appendConstraints(StringBuilder selection) {
        return null;
    }

    @Override
    protected void addItemValues(ContentValues values, Object obj) {
        IdentityProvider server = (IdentityProvider) obj;

        values.put("server_id", server.getId());

        // Entries without a backend are tied to whichever backend is active at write time.
        if (server.getBackend() == null) {
            values.put("backend", BackendManager.getActiveBackend().getIdentifier());
        } else {
            values.put("backend", server.getBackend());
        }

        values.put("label", server.getLabel());
        values.put("auth_uri", server.getAuthUri());
        values.put("done_uri", server.getDoneUri());
        values.put("logo_ident", server.getLogoResourceIdentifier());
        values.put("request_code_param", server.getRequestCodeParameter());
        values.put("request_error_param", server.getRequestErrorParameter());
        values.put("request_error_desc_param",
                server.getRequestErrorDescriptionParameter());
    }
}
