/*
 * Stores user favorites in the SQLite table favorite and maps rows to and from Favorite objects
 * for the sortable base peer. Each favorite belongs to a backend through its backend key. The
 * list, name and sort-index queries only see rows of the backend that BackendManager reports
 * active at call time. The product key and ticket action are stored as text, and the action is
 * also stored as JSON. Both are rebuilt with the shared Gson instance when a row is read. Changes
 * are announced through a local broadcast, which no method here sends on its own.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SortableSqlitePeer;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;

import java.util.ArrayList;

public class FavoriteDao extends SortableSqlitePeer {
    public static final String FAVORITE_ID_COLUMN = FavoriteColumn.FAVORITE_ID.columnName;

    /**
     * Intent action for the change broadcast, built from the class name, e.g.
     * de.rendavia.mticket.peer.product.FavoriteDao.CHANGE, so it differs from
     * PersonalTopSellerDao's action.
     */
    public static final String CHANGE_ACTION = FavoriteDao.class.getName() + ".CHANGE";

    /**
     * Maps each logical column to its SQL name in the favorite table; the queries below build
     * their SQL from columnName instead of literals.
     */
    public enum FavoriteColumn {
        FAVORITE_ID("favorite_id"),
        BACKEND_KEY("backend_key"),
        FAVORITE_ORDER("favorite_order"),
        FAVORITE_NAME("favorite_name"),
        FAVORITE_PRODUCT_ID_OLD("favorite_product_id"),
        FAVORITE_PRODUCT_IDENTIFIER("favorite_product_identifier"), // This references product.product_identifier
        PRODUCT_REF("product_ref"),
        PRODUCT_PATH("product_path"),
        @Deprecated
        FAVORITE_FIELD_VALUES("favorite_field_values"),
        FAVORITE_FIELD_SUMMARY("favorite_field_summary"),
        NEXT_ACTION_TYPE("next_action_type"),
        NEXT_ACTION("next_action");

        public String columnName;

        FavoriteColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public FavoriteDao(DatabaseProvider db) {
        super(db);
    }

    @Override
    protected final String getTableName() {
        return "favorite";
    }

    @Override
    protected final String getSortColumn() {
        return FavoriteColumn.FAVORITE_ORDER.columnName;
    }

    @Override
    protected final String getIdColumn() {
        return FAVORITE_ID_COLUMN;
    }

    /**
     * Fills the given ContentValues from a Favorite and returns that same instance; any other
     * object type fails the cast with ClassCastException.
     */
    @Override
    protected final ContentValues toValues(ContentValues values, Object ifvFavorite) {
        Favorite favorite = (Favorite) ifvFavorite;

        // A negative id marks a favorite with no stored id yet, so the id column is left out of
        // the values; ids of 0 or more are written as they are.
        if (favorite.getFavoriteId() >= 0) {
            values.put(FAVORITE_ID_COLUMN, favorite.getFavoriteId());
        }

        values.put(FavoriteColumn.BACKEND_KEY.columnName, favorite.getBackendKey());
        values.put(FavoriteColumn.FAVORITE_NAME.columnName, favorite.getFavoriteName());
        // The product key is stored in display form, the same text deleteUnknownProducts compares
        // against product.product_identifier.
        values.put(FavoriteColumn.FAVORITE_PRODUCT_IDENTIFIER.columnName, favorite.getProductKey().toDisplayString());
        values.put(FavoriteColumn.PRODUCT_REF.columnName, favorite.getProductPath());
        values.put(FavoriteColumn.PRODUCT_PATH.columnName, favorite.getProductPath());
        values.put(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName, favorite.getFavoriteFieldValues());
        values.put(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName, favorite.getFavoriteFieldSummary());
        // The action type is the action's identifier, or null when there is no action;
        // deleteUnknownProducts filters on this column.
        String actionType = null;
        if (favorite.getTicketAction() != null) {
            actionType = favorite.getTicketAction().getIdentifier();
        }
        values.put(FavoriteColumn.NEXT_ACTION_TYPE.columnName, actionType);
        // Gson writes the whole action as JSON; with no action it writes the text null, which
        // readFavorite turns back into a null action.
        values.put(FavoriteColumn.NEXT_ACTION.columnName, GsonHolder.getGson().toJson(favorite.getTicketAction()));

        return values;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readFavorite(cursor);
    }

    /**
     * Builds a Favorite from the cursor's current row; the cursor must sit on a row and include
     * every column read here, else getColumnIndex yields -1 and the read fails; getFavorites and
     * findById select all columns.
     */
    private static Favorite readFavorite(Cursor cursor) {
        Favorite favorite = new Favorite();
        favorite.setFavoriteId(cursor.getInt(cursor.getColumnIndex(FAVORITE_ID_COLUMN)));
        favorite.setBackendKey(cursor.getString(cursor.getColumnIndex(FavoriteColumn.BACKEND_KEY.columnName)));
        favorite.setFavoriteName(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_NAME.columnName)));
        String productIdentifier = cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_PRODUCT_IDENTIFIER.columnName));
        // The stored product text is parsed as JSON into a ProductKey.
        favorite.setProductIdentifier(GsonHolder.getGson().fromJson(productIdentifier, ProductKey.class));
        favorite.setProductRef(cursor.getString(cursor.getColumnIndex(FavoriteColumn.PRODUCT_REF.columnName)));
        favorite.setProductPath(cursor.getString(cursor.getColumnIndex(FavoriteColumn.PRODUCT_PATH.columnName)));
        favorite.setFavoriteFieldValues(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_VALUES.columnName)));
        favorite.setFavoriteFieldSummary(cursor.getString(cursor.getColumnIndex(FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName)));
        String ticketAction = cursor.getString(cursor.getColumnIndex(FavoriteColumn.NEXT_ACTION.columnName));
        // A column holding the text null or SQL NULL yields a null ticket action.
        favorite.setTicketAction(GsonHolder.getGson().fromJson(ticketAction, AbstractTicket.class));

        return favorite;
    }

    /**
     * Key for the base class: the favorite's id as text, e.g. id 7 gives "7", and "-1" for a null
     * favorite.
     */
    @Override
    protected final String getUniqueKey(Object ifvFavorite) {
        Favorite favorite = (Favorite) ifvFavorite;
        return favorite != null ? String.valueOf(favorite.getFavoriteId()) : String.valueOf(-1);
    }

    /**
     * Returns the highest favorite_order among the active backend's favorites. MAX without GROUP
     * BY yields one row even for a backend with no favorites, so moveToFirst succeeds and the
     * value read is then a NULL column. The trailing -1 is reached only if no row comes back.
     */
    @Override
    protected final int prepareSortIndex() {
        String sql = "SELECT MAX("
                + FavoriteColumn.FAVORITE_ORDER.columnName
                + ") AS max_order"
                + " FROM "
                + getTableName()
                + " WHERE "
                + FavoriteColumn.BACKEND_KEY.columnName
                + " = ?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql,
                    new String[]{BackendManager.getActiveBackend().getId()});
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("max_order"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * True when the active backend already has a favorite with exactly this name; only the id
     * column is fetched because only the existence of a row matters.
     */
    public final boolean existsWithName(String name) {
        final String[] columns = new String[] {FavoriteColumn.FAVORITE_ID.columnName};
        final String where = FavoriteColumn.FAVORITE_NAME.columnName + " = ? AND "
                + FavoriteColumn.BACKEND_KEY.columnName + " = ?";
        String[] whereArgs = new String[] {name, BackendManager.getActiveBackend().getId()};
        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), columns, where,
                    whereArgs, null, null, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns all favorites of the active backend in ascending favorite_order, with every column
     * selected for readFavorite; the list is empty when there are none.
     */
    public final ArrayList<Favorite> getFavorites() {
        String where = FavoriteColumn.BACKEND_KEY.columnName + " = ?";
        String[] whereArgs = new String[] {BackendManager.getActiveBackend().getId()};
        String orderBy = FavoriteColumn.FAVORITE_ORDER.columnName + " ASC";
        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), null, where,
                    whereArgs, null, null, orderBy);
            ArrayList<Favorite> favorites = new ArrayList<>();
            while (cursor.moveToNext()) {
                favorites.add(readFavorite(cursor));
            }
            return favorites;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up a favorite by id across all backends, not just the active one, and returns null
     * when no row matches.
     */
    public final Favorite findById(long id) {
        Cursor cursor = null;
        try {
            // The id is a long, so concatenating it gives plain numeric SQL, e.g. favorite_id ==
            // 42; the limit "1" stops after the first row.
            String where = FavoriteColumn.FAVORITE_ID.columnName + " == " + id;
            cursor = database.query(getTableName(), null, where,
                    null, null, null, null, "1");
            if (!cursor.moveToFirst()) {
                // no row with such id
                return null;
            } else {
                return readFavorite(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the favorites of the active backend whose product is not in the product table,
     * except those whose next action type is PRODUCT_EXTERNAL_CREATE_FAVORITE.
     *
     * @return the row count of the statement's cursor
     */
    public final int deleteUnknownProducts() {
        // A row is deleted only when all three conditions hold: it belongs to the active backend,
        // its product text is absent from product.product_identifier, and its action type is not
        // the excluded one. The IS NULL branch is needed because NULL != ? is NULL in SQL, which
        // would otherwise keep favorites that have no action.
        final String sql = "DELETE FROM " + getTableName()
                + " WHERE "
                + FavoriteColumn.BACKEND_KEY.columnName + " = ?"
                + " AND "
                + FavoriteColumn.FAVORITE_PRODUCT_IDENTIFIER.columnName
                + " NOT IN (SELECT product_identifier FROM product)"
                // external create-favorite actions don't reference a product
                + " AND "
                + "(" + FavoriteColumn.NEXT_ACTION_TYPE.columnName + " IS NULL OR "
                + FavoriteColumn.NEXT_ACTION_TYPE.columnName + " != ?)";
        // Argument order matches the placeholders: first the backend id for backend_key, then the
        // action type to exclude.
        final String[] args = new String[]{BackendManager.getActiveBackend().getId(), "PRODUCT_EXTERNAL_CREATE_FAVORITE"};
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends CHANGE_ACTION through LocalBroadcastManager, so only receivers registered with it in
     * this app process get it; no method of this class calls it.
     */
    public static void sendChangeBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CHANGE_ACTION));
    }
}
