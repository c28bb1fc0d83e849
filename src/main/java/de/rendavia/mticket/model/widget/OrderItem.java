/*
 * Holds one widget order item row: position, state, type, a fixed object identifier, display
 * texts, price and an extra data string. fromCursor builds it from a query row. The identifier is
 * read in one of three ways, depending on the item: as product key JSON, as a long, or resolved
 * through the personal top seller table when it is not numeric. The later group of methods are
 * second names for the earlier accessors and delegate to them.
 */
package de.rendavia.mticket.model.widget;

import android.content.Context;
import android.database.Cursor;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;

public final class OrderItem extends JsonModel {
    private long mId;
    private int mPosition;
    private int mState;
    private int mType;
    /**
     * Fixed at construction. It holds either JSON or a number as text, so only the accessor that
     * fits the item's type applies.
     */
    private final String mObjectIdentifier;
    private String mDataString;
    private String mPrice;
    private String mTitle;
    private String mSubtitle;
    private JsonObject mDataJson;

    public OrderItem(long id, int position, int state, int type, final String objectIdentifierString, final String price,
            final String title, final String subtitle) {
        mId = id;
        mPosition = position;
        mState = state;
        mType = type;
        mObjectIdentifier = objectIdentifierString;
        mPrice = price;
        mTitle = title;
        mSubtitle = subtitle;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getState() {
        return mState;
    }

    public int getType() {
        return mType;
    }

    /**
     * Reads the _ID, position, state, type, object_identifier, price, title, subtitle and data
     * columns. Data goes in through setDataString rather than the constructor.
     */
    public static OrderItem fromCursor(final Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_ID"));
        int position = cursor.getInt(cursor.getColumnIndex("position"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String objectIdentifierString = cursor.getString(cursor.getColumnIndex("object_identifier"));
        String price = cursor.getString(cursor.getColumnIndex("price"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
        OrderItem item = new OrderItem(id, position, state, type, objectIdentifierString, price, title, subtitle);
        String data = cursor.getString(cursor.getColumnIndex("data"));
        item.setDataString(data);
        return item;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String priceString) {
        mPrice = priceString;
    }

    /**
     * Parses the identifier as product key JSON, a new object on each call.
     */
    public ProductKey getObjectIdentifierData() {
        return GsonHolder.getGson().fromJson(mObjectIdentifier, ProductKey.class);
    }

    /**
     * Throws NumberFormatException when the identifier is not a plain long, for example product
     * key JSON.
     */
    public long getObjectIdAsLong() {
        return Long.parseLong(mObjectIdentifier);
    }

    /**
     * Example: "42" returns 42 without touching the database. A non-numeric identifier starts a
     * new DAO query on each call and gives the stored top seller id, or 0 when no row matches.
     */
    public long resolveObjectId(final Context context) {
        try {
            return Long.parseLong(mObjectIdentifier);
        } catch (NumberFormatException ignore) {
        }

        // not numeric: look the identifier up among the personal top sellers
        PersonalTopSellerDao dao = new PersonalTopSellerDao(DatabaseProvider.getInstance(context));
        TopSellerFavorite tsf = dao.findByProductIdentifier(mObjectIdentifier);
        return tsf == null ? 0 : tsf.getPersonalTopSellerId();
    }

    /**
     * Drops any JSON form, so getDataString then returns exactly this value, null included.
     */
    public void setDataString(String data) {
        mDataJson = null;
        mDataString = data;
    }

    /**
     * The JSON form is serialized and kept as the string only when the string is null and the JSON
     * is non-empty.
     */
    public String getDataString() {
        if (mDataString == null && !GsonHolder.isJsonEmpty(mDataJson)) {
            mDataString = mDataJson.toString();
        }

        return mDataString;
    }

    // The widget item as the widget services and the widget item peer use it: type 1 is a product
    // (identifier: product key JSON), 2 a favorite and 3 a personal top seller (numeric ids).

    public int getItemType() {
        return mType;
    }

    public String getDescription() {
        return mSubtitle;
    }

    public void setValue(String priceString) {
        setPrice(priceString);
    }

    public String getObjectIdentifier() {
        return mObjectIdentifier;
    }

    public ProductKey getProductIdentifier() {
        return getObjectIdentifierData();
    }

    /**
     * Parses the same way as getObjectIdAsLong, so it throws for a non-numeric identifier.
     */
    public long getFavoriteId() {
        return getObjectIdAsLong();
    }

    /**
     * Unlike getFavoriteId, this falls back to a database lookup and returns 0 rather than
     * throwing.
     */
    public long getTopSellerId(final Context context) {
        return resolveObjectId(context);
    }

    public String getData() {
        return getDataString();
    }

    public void setData(String data) {
        setDataString(data);
    }
}
