/*
 * Stores Resource objects in the "resource" table scoped to one backend, by filling in the
 * row-mapping and key hooks of AbstractSqlitePeer, and keeps one hash per backend in
 * "resource_hash". A peer built with a null backend can still query, with no backend filter, but
 * any write throws. openResourceStream looks up a resource's hash and opens the matching file
 * under the tick directory. The path lookup filters by the active backend from BackendManager, not
 * by this peer's backend field.
 */
package de.rendavia.mticket.peer.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.peer.AbstractSqlitePeer;
import de.rendavia.mticket.peer.SqlPlaceholders;
import de.rendavia.mticket.services.resources.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * A database peer for resources.
 */
public final class ResourcePeer extends AbstractSqlitePeer {

    /**
     * Column order here is the projection for queries; createItem looks columns up by name, so
     * order is free but every name must stay.
     */
    private static final String[] columns = {"identifier", "hash",
            "mimetype", "size", "url"};

    /**
     * Null means an unscoped, read-only peer; see appendConstraints and addConstraints.
     */
    private String backend;

    /**
     * Root for stored resource files, e.g. the app files directory plus "/tick"; getResourcePath
     * builds paths beneath it.
     */
    public static String getTickDirectory(Context context) {

        return context.getFilesDir() + File.separator + "tick";
    }

    public ResourcePeer(Context context, DatabaseProvider databaseProvider, String backend) {

        super(context, databaseProvider);
        this.backend = backend;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return "resource";
    }

    @NonNull
    @Override
    protected String getPrimaryKeyColumn() {
        return "identifier";
    }

    @Override
    protected String[] appendPrimaryKeyValue(StringBuilder sb, Object obj) {
        // The key is bound as a single "?" placeholder, with the identifier returned as its
        // selection argument.
        Resource resource = (Resource) obj;

        sb.append("?");

        return new String[]{resource.getIdentifier()};
    }

    /**
     * For three resources this appends three placeholders and returns their identifiers in list
     * order, so each argument lines up with its placeholder.
     */
    @Override
    protected String[] appendPrimaryKeyList(@NonNull StringBuilder query, @NonNull List list) {
        int n = list.size();
        String selectionArgs[] = new String[n];

        SqlPlaceholders.appendPlaceholders(query, n);

        for (int i = 0; i < n; i++) {
            Resource resource = (Resource) list.get(i);
            selectionArgs[i] = resource.getIdentifier();
        }

        return selectionArgs;
    }

    @NonNull
    @Override
    protected String[] getAllColumns() {
        return columns;
    }

    @Override
    protected String[] appendConstraints(StringBuilder selection) {

        // With no backend, nothing is appended and null is returned, so queries match rows of all
        // backends.
        if (backend == null) {
            return null;
        }

        appendAnd(selection).append("backend = ?");

        return new String[]{backend};
    }

    @Override
    protected void addConstraints(ContentValues values) {

        // Writes must carry a backend column, so inserting or updating without one is refused
        // outright.
        if (backend == null) {
            throw new UnsupportedOperationException("Only queries allowed when backend == null");
        }

        values.put("backend", backend);
    }

    @Override
    protected void addItemValues(ContentValues values, Object obj) {
        Resource resource = (Resource) obj;

        values.put("identifier", resource.getIdentifier());
        values.put("hash", resource.getHash());
        values.put("mimetype", resource.getMimeType());
        values.put("size", resource.getSize());
        values.put("url", resource.getUrl());
    }

    /**
     * Returns null when no hash has been stored for this backend yet.
     */
    public final String getBackendHash() {

        if (backend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }

        return queryHash(backend);
    }

    public final void setBackendHash(String hash) {

        if (backend == null) {
            throw new UnsupportedOperationException("Backend is not set");
        }

        // INSERT OR REPLACE overwrites the existing row when the insert hits a uniqueness
        // constraint instead of failing.
        getDatabaseProvider().getWritableDatabase()
                .execSQL("INSERT OR REPLACE INTO resource_hash (backend, hash) VALUES (?, ?);",
                        new String[]{backend, hash});
    }

    /**
     * Reads only the first matching row; null when there is none. The cursor is closed in finally
     * even if the query throws.
     */
    private String queryHash(String backend) {
        Cursor c = null;

        try {
            String selectionArgs[] = {backend};
            SQLiteDatabase db = getDatabaseProvider().getReadableDatabase();
            c = db.query("resource_hash", new String[]{"hash"},
                    "backend = ?", selectionArgs, null, null, null, null);

            if (!c.moveToFirst()) {
                return null;
            }

            return c.getString(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private String getResourcePath(String key) {
        SQLiteDatabase db = getDatabaseProvider().getWritableDatabase();
        // The backend comes from BackendManager's active backend, which can differ from this
        // peer's backend field.
        String selectionArgs[] = {key, BackendManager.getActiveBackend().getIdentifier()};

        Cursor c = null;

        try {
            c = db.query(getTableName(), new String[]{"hash"},
                    "identifier = ? AND backend = ?",
                    selectionArgs, null, null, null, null);

            if (!c.moveToFirst()) {
                return null;
            }

            // The stored hash names the file, so two resources with the same hash resolve to the
            // same path.
            String sha1 = c.getString(0);

            return FileUtils.getPathForSha1(getTickDirectory(getContext()), sha1);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns null when the key has no row or the file does not exist; otherwise the caller owns
     * the open stream and must close it.
     */
    public final InputStream openResourceStream(String key) {

        String path = getResourcePath(key);

        if (path == null) {
            return null;
        }

        try {
            return new FileInputStream(new File(path));
        } catch (FileNotFoundException e) {
            LogCat.stackTrace("ResourcePeer", "openResourceByKey", e);
            return null;
        }
    }

    @Override
    protected Object createItem(Cursor c) {
        // Relies on the cursor carrying all columns listed in the columns array.
        return new Resource(
                c.getString(c.getColumnIndex("identifier")),
                c.getString(c.getColumnIndex("hash")),
                c.getString(c.getColumnIndex("mimetype")),
                c.getInt(c.getColumnIndex("size")),
                c.getString(c.getColumnIndex("url")));
    }
}
