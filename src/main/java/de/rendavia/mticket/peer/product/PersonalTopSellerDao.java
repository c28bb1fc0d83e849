/*
 * Keeps personal top sellers in the SQLite table personal_top_seller and maps rows to and from
 * TopSellerFavorite objects for the sortable base peer. Each row holds a backend key, a customer
 * code and the product key as text. It also holds the cart parameters as CartProduct JSON with a
 * stored hash, a weight and the next ticket action. Reads are limited to the backend that
 * BackendManager reports active, except the lookup by id. The list query returns the three
 * heaviest entries. A local broadcast announces changes when a caller sends it.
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
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;

import java.util.ArrayList;

public class PersonalTopSellerDao extends SortableSqlitePeer {

    public static final String TOP_SELLER_ID_COLUMN = TopSellerColumn.PERSONAL_TOP_SELLER_ID.columnName;

    /**
     * Intent action for change broadcasts, e.g.
     * de.rendavia.mticket.peer.product.PersonalTopSellerDao.CHANGE, distinct from FavoriteDao's
     * because both are built from their class name.
     */
    public static final String CHANGE_ACTION = PersonalTopSellerDao.class.getName() + ".CHANGE";

    /**
     * Logical columns of personal_top_seller and their SQL names; the constructor parameter holds
     * the SQL name, not an index.
     */
    public enum TopSellerColumn {
        PERSONAL_TOP_SELLER_ID("personal_top_seller_id"),
        BACKEND_KEY("backend_key"),
        CUSTOMER_CODE("customer_code"),
        PERSONAL_TOP_SELLER_ORDER("personal_top_seller_order"),
        PERSONAL_TOP_SELLER_NAME("personal_top_seller_name"),
        PERSONAL_TOP_SELLER_TICKET_DESCRIPTION("personal_top_seller_ticket_description"),
        PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER("personal_top_seller_product_identifier"),
        PERSONAL_TOP_SELLER_PARAMETERS("personal_top_seller_parameters"),
        PERSONAL_TOP_SELLER_PARAMETERS_HASH("personal_top_seller_parameters_hash"),
        PERSONAL_TOP_SELLER_WEIGHT("personal_top_seller_weight"),
        NEXT_ACTION_TYPE("next_action_type"),
        NEXT_ACTION("next_action");


        public String columnName;

        TopSellerColumn(String index) {
            columnName = index;
        }
    }

    public PersonalTopSellerDao(DatabaseProvider db) {
        super(db);
    }

    @Override
    protected final String getTableName() {
        return "personal_top_seller";
    }

    @Override
    protected final String getSortColumn() {
        return TopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName;
    }

    @Override
    protected final String getIdColumn() {
        return TOP_SELLER_ID_COLUMN;
    }

    /**
     * Fills and returns the given ContentValues from a TopSellerFavorite; any other object type
     * fails the cast.
     */
    @Override
    protected final ContentValues toValues(ContentValues values, Object ifvPersonalTopSeller) {
        TopSellerFavorite topSellerFavorite = (TopSellerFavorite) ifvPersonalTopSeller;

        // A negative id means the entry has no stored id yet, so the id column is left out of the
        // values.
        if (topSellerFavorite.getPersonalTopSellerId() >= 0) {
            values.put(TOP_SELLER_ID_COLUMN, topSellerFavorite.getPersonalTopSellerId());
        }

        values.put(TopSellerColumn.BACKEND_KEY.columnName, topSellerFavorite.getBackendKey());
        values.put(TopSellerColumn.CUSTOMER_CODE.columnName, topSellerFavorite.getCustomerCode());
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName, topSellerFavorite.getPersonalTopSellerName());
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName, topSellerFavorite.getPersonalTopSellerTicketDescription());
        // Stored in display form, which findByProductIdentifier matches against the string it is
        // given.
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName, topSellerFavorite.getProductKey().toDisplayString());
        // The CartProduct parameters are saved as Gson JSON and read back into a CartProduct in
        // readTopSeller; the hash beside them is stored as given, not computed here.
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName, GsonHolder.getGson().toJson(topSellerFavorite.getPersonalTopSellerParameters()));
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName, topSellerFavorite.getPersonalTopSellerParametersHash());
        // The weight is written as a string; getAll orders by this column.
        values.put(TopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName, topSellerFavorite.getPersonalTopSellerWeightString());
        String actionType = null;
        if (topSellerFavorite.getTicketAction() != null) {
            actionType = topSellerFavorite.getTicketAction().getIdentifier();
        }
        // These are FavoriteDao's column names, which resolve to next_action_type and next_action,
        // the same names TopSellerColumn defines, so the values land in this table's columns.
        values.put(FavoriteDao.FavoriteColumn.NEXT_ACTION_TYPE.columnName, actionType);
        // With no action Gson writes the text null, which readTopSeller turns back into a null
        // action.
        values.put(FavoriteDao.FavoriteColumn.NEXT_ACTION.columnName, GsonHolder.getGson().toJson(topSellerFavorite.getTicketAction()));
        return values;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readTopSeller(cursor);
    }

    /**
     * Rebuilds a TopSellerFavorite from the current row; the cursor must include every column read
     * here, which the all-column queries below provide, or getColumnIndex yields -1 and the read
     * fails.
     */
    private static TopSellerFavorite readTopSeller(Cursor cursor) {
        TopSellerFavorite topSeller = new TopSellerFavorite();
        topSeller.setPersonalTopSellerId(cursor.getInt(cursor.getColumnIndex(TOP_SELLER_ID_COLUMN)));
        topSeller.setBackendKey(cursor.getString(cursor.getColumnIndex(TopSellerColumn.BACKEND_KEY.columnName)));
        topSeller.setCustomerCode(cursor.getString(cursor.getColumnIndex(TopSellerColumn.CUSTOMER_CODE.columnName)));
        topSeller.setPersonalTopSellerName(cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName)));
        topSeller.setPersonalTopSellerTicketDescription(cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName)));
        String productIdentifer = cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName));
        // Parses the stored product text as JSON into a ProductKey.
        topSeller.setProductIdentifier(GsonHolder.getGson().fromJson(productIdentifer, ProductKey.class));
        String topSellerParameters = cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName));
        topSeller.setPersonalTopSellerParameters(GsonHolder.getGson().fromJson(topSellerParameters, CartProduct.class));
        topSeller.setPersonalTopSellerParametersHash(cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName)));
        topSeller.setPersonalTopSellerWeightString(cursor.getString(cursor.getColumnIndex(TopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName)));
        String ticketAction = cursor.getString(cursor.getColumnIndex(TopSellerColumn.NEXT_ACTION.columnName));
        topSeller.setTicketAction(GsonHolder.getGson().fromJson(ticketAction, AbstractTicket.class));
        return topSeller;
    }

    /**
     * Key for the base class: the id as text, e.g. "12", or "-1" for a null entry.
     */
    @Override
    protected final String getUniqueKey(Object ifvPersonalTopSeller) {
        TopSellerFavorite topSellerFavorite = (TopSellerFavorite) ifvPersonalTopSeller;
        return topSellerFavorite != null ? String.valueOf(topSellerFavorite.getPersonalTopSellerId()) : String.valueOf(-1);
    }

    /**
     * Returns the highest personal_top_seller_order of the active backend's rows. The aggregate
     * returns one row even when the backend has no rows, so the -1 fallback applies only when no
     * row comes back at all.
     */
    @Override
    protected final int prepareSortIndex() {
        String sql = "SELECT MAX("
                + TopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName
                + ") AS max_order"
                + " FROM "
                + getTableName()
                + " WHERE "
                + TopSellerColumn.BACKEND_KEY.columnName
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
     * Returns at most three entries of the active backend, heaviest first.
     */
    public final ArrayList<TopSellerFavorite> getAll() {
        String where = TopSellerColumn.BACKEND_KEY.columnName + " = ?";
        String[] whereArgs = new String[] {BackendManager.getActiveBackend().getId()};
        // The seven-argument query has no limit parameter, so LIMIT is carried in the order clause
        // and SQLite receives ORDER BY personal_top_seller_weight DESC limit 3.
        String orderBy = TopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName + " DESC limit 3";
        Cursor cursor = null;
        try {
            cursor = database.query(getTableName(), null, where,
                    whereArgs, null, null, orderBy);
            ArrayList<TopSellerFavorite> topSellers = new ArrayList<>();
            while (cursor.moveToNext()) {
                topSellers.add(readTopSeller(cursor));
            }
            return topSellers;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up an entry by id with no backend filter and returns null when no row matches.
     */
    public final TopSellerFavorite findById(long id) {
        Cursor cursor = null;
        try {
            // The long id is concatenated as a number, e.g. personal_top_seller_id == 5, and the
            // limit "1" stops at the first row.
            String where = TopSellerColumn.PERSONAL_TOP_SELLER_ID.columnName + " == " + id;
            cursor = database.query(getTableName(), null, where,
                    null, null, null, null, "1");
            if (!cursor.moveToFirst()) {
                // no row with such id
                return null;
            } else {
                return readTopSeller(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the first entry of the active backend whose stored product text equals the argument,
     * or null if none does; the argument must be in the display form that toValues writes.
     */
    public final TopSellerFavorite findByProductIdentifier(String productIdentifier) {
        String where = TopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName + " = ?" +
                " AND " + TopSellerColumn.BACKEND_KEY.columnName + " = ?";
        String[] whereArgs = new String[]{productIdentifier, BackendManager.getActiveBackend().getId()};
        Cursor cursor = database.query(getTableName(), null, where,
                whereArgs, null, null, null);
        TopSellerFavorite topSellerFavorite = null;
        if (cursor.moveToFirst()) {
            topSellerFavorite = readTopSeller(cursor);
        }
        cursor.close();
        return topSellerFavorite;
    }

    /**
     * Sends CHANGE_ACTION to receivers registered with LocalBroadcastManager in this app process;
     * no method of this class calls it.
     */
    public static void sendChangeBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CHANGE_ACTION));
    }
}
