/*
 * Maps ticket meta records to and from rows of the ticket_meta SQLite table and offers the queries
 * the app runs on it. toValues turns a BaseTicketMeta into ContentValues, storing nested objects
 * as JSON and absent return-trip dates as -1, and cursorToMeta reverses this while tolerating
 * columns missing from older tables. toValues stamps the current backend key from
 * BackendKeySourceFactory, and every query method here filters on it, so each backend sees only
 * its own tickets. Validity queries compare an effective end time, the display end when positive
 * and otherwise the validity end, against the current server time. delete and clear leave
 * anonymous rows in place.
 */
package de.rendavia.mticket.peer.backendkey;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.validity.ReturnTripInfo;
import de.rendavia.mticket.peer.AbstractSqlitePeer;
import de.rendavia.mticket.peer.SqlPlaceholders;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class TicketMetaTable extends SqlitePeer
{
    /**
     * Identifier column, returned by getIdColumn and used as the only projected column in
     * hasAnonymous.
     */
    public static final String metaIdColumn = Column.META_ID.columnName;
    /**
     * Default sort for query when the caller passes no order: earliest validity begin first, ties
     * broken by purchase time, then by validity end.
     */
    private static final String ascendingOrder = Column.VALIDITY_BEGIN.columnName + " ASC, "
            + Column.PURCHASE_DATETIME.columnName + " ASC, "
            + Column.VALIDITY_END.columnName + " ASC";
    /**
     * Reverse of ascendingOrder, used by getExpired so the most recently valid tickets come first.
     */
    private static final String descendingOrder = Column.VALIDITY_BEGIN.columnName + " DESC, "
            + Column.PURCHASE_DATETIME.columnName + " DESC, "
            + Column.VALIDITY_END.columnName + " DESC";

    public TicketMetaTable(final DatabaseProvider provider) {
        super(provider);
    }

    @Override
    protected String getTableName() {
        return "ticket_meta";
    }

    /**
     * Fills the given ContentValues from a BaseTicketMeta and returns the same instance; any other
     * object type fails the cast with ClassCastException.
     */
    @Override
    protected ContentValues toValues(final ContentValues values, final Object object) {
        BaseTicketMeta ticketMeta = (BaseTicketMeta) object;
        values.put(Column.META_ID.columnName, ticketMeta.getMetaId());
        values.put(Column.PURCHASE_ID.columnName, ticketMeta.getPurchaseId());
        // The backend key comes from the current key source, not from the meta object, so a row is
        // filed under the backend active at write time.
        values.put(Column.BACKEND_KEY.columnName, BackendKeySourceFactory.create().getBackendKey());
        values.put(Column.TITLE.columnName, ticketMeta.getTitle());
        values.put(Column.DESCRIPTION.columnName, ticketMeta.getDescription());
        // Booleans are stored as 1 or 0; cursorToMeta reads them back as true only for exactly 1.
        values.put(Column.ANONYMOUS.columnName, (ticketMeta.isAnonymous() ? 1 : 0));
        values.put(Column.CUSTOMER_CODE.columnName, ticketMeta.getCustomerCode());
        values.put(Column.VU_NAME.columnName, ticketMeta.getVUName());
        values.put(Column.VU_ROLE.columnName, ticketMeta.getVURole());
        values.put(Column.VALIDITY_BEGIN.columnName, ticketMeta.getValidityBegin());
        values.put(Column.VALIDITY_END.columnName, ticketMeta.getValidityEnd());
        values.put(Column.DISPLAY_VALID_END.columnName, ticketMeta.getDisplayValidEnd());
        values.put(Column.DISPLAY_TICKET_TEMPLATE_END.columnName,
                ticketMeta.getDisplayTicketTemplateEnd());
        values.put(Column.VALID_DATETIME_STRING.columnName, ticketMeta.getValidDatetimeString());
        values.put(Column.DISTRIBUTION_METHOD.columnName, ticketMeta.getDistributionMethod());
        // A meta without a purchase date is stamped with the current server time instead, giving
        // the date-based orderings a value to sort on.
        if (ticketMeta.getPurchaseDatetimeAsDate() == null) {
            values.put(Column.PURCHASE_DATETIME.columnName, ServerTime.getServerTimeMillis());
        } else
            values.put(Column.PURCHASE_DATETIME.columnName, ticketMeta.getPurchaseDatetime());
        values.put(Column.HAS_TEMPLATE.columnName, (ticketMeta.hasTemplate() ? 1 : 0));
        // Nested objects are stored as JSON text from the shared Gson instance; cursorToMeta
        // parses PARAMETERS as CartProduct and NEXT_ACTIONS as a list of AbstractTicket.
        values.put(Column.PARAMETERS.columnName, GsonHolder.getGson().toJson(ticketMeta.getParameters()));
        values.put(Column.NEXT_ACTIONS.columnName,
                GsonHolder.getGson().toJson(ticketMeta.getTicketActions()));
        values.put(Column.MASTER_TYPE.columnName, ticketMeta.getMasterType());
        values.put(Column.PRICE.columnName, ticketMeta.getPriceString());
        values.put(Column.VAT.columnName, ticketMeta.getVatString());
        values.put(Column.CURRENCY.columnName, ticketMeta.getCurrency());
        values.put(Column.DEVICE_IDENTIFIER.columnName, ticketMeta.getDeviceIdentifier());
        // Written as JSON of getActivation and read back in cursorToMeta as ReturnTripInfo.
        values.put(Column.ACTIVATION.columnName,
                GsonHolder.getGson().toJson(ticketMeta.getActivation()));
        // A missing return-trip date is stored as -1 rather than NULL, and cursorToMeta turns -1
        // back into null; e.g. null goes to -1 and back to null, while 5000 goes back to
        // Date(5000).
        long returnTripValidityBegin = ticketMeta.getReturnTripValidityBegin() != null ? ticketMeta.getReturnTripValidityBegin().getTime() : -1;
        values.put(Column.RETURN_TRIP_VALIDITY_BEGIN.columnName, returnTripValidityBegin);
        long returnTripValidityEnd = ticketMeta.getReturnTripValidityEnd() != null ? ticketMeta.getReturnTripValidityEnd().getTime() : -1;
        values.put(Column.RETURN_TRIP_VALIDITY_END.columnName, returnTripValidityEnd);
        return values;
    }

    @Override
    protected Object fromCursor(final Cursor cursor) {
        // Row-mapping hook for the superclass; it delegates to cursorToMeta, which the query
        // methods here also call directly.
        return cursorToMeta(cursor);
    }

    private BaseTicketMeta cursorToMeta(final Cursor cursor)
    {
        // Builds a new BaseTicketMeta from the cursor's current row without moving the cursor, so
        // callers position it first.
        BaseTicketMeta meta = new BaseTicketMeta();
        meta.setMetaId(cursor.getString(cursor.getColumnIndex(Column.META_ID.columnName)));
        meta.setPurchaseId(cursor.getString(cursor.getColumnIndex(Column.PURCHASE_ID.columnName)));
        meta.setBackendKey(cursor.getString(cursor.getColumnIndex(Column.BACKEND_KEY.columnName)));
        meta.setTitle(cursor.getString(cursor.getColumnIndex(Column.TITLE.columnName)));
        meta.setDescription(cursor.getString(cursor.getColumnIndex(Column.DESCRIPTION.columnName)));
        meta.setAnonymous((cursor.getInt(cursor.getColumnIndex(Column.ANONYMOUS.columnName)) == 1));
        meta.setCustomerCode(cursor.getString(cursor.getColumnIndex(Column.CUSTOMER_CODE.columnName)));
        meta.setVUName(cursor.getString(cursor.getColumnIndex(Column.VU_NAME.columnName)));
        meta.setVURole(cursor.getString(cursor.getColumnIndex(Column.VU_ROLE.columnName)));
        meta.setValidityBegin(cursor.getLong(cursor.getColumnIndex(Column.VALIDITY_BEGIN.columnName)));
        meta.setValidityEnd(cursor.getLong(cursor.getColumnIndex(Column.VALIDITY_END.columnName)));
        // A NULL display end becomes -1, which the CASE in query and getExpired treats as unset
        // (not > 0), falling back to validity_end.
        if (!cursor.isNull(cursor.getColumnIndex(Column.DISPLAY_VALID_END.columnName)))
            meta.setDisplayValidEnd(cursor.getLong(cursor.getColumnIndex(Column.DISPLAY_VALID_END.columnName)));
        else
            meta.setDisplayValidEnd(-1);
        // A NULL template end is mapped to -1.
        if (!cursor.isNull(cursor.getColumnIndex(Column.DISPLAY_TICKET_TEMPLATE_END.columnName)))
            meta.setDisplayTicketTemplateEnd(cursor.getLong(cursor.getColumnIndex(Column.DISPLAY_TICKET_TEMPLATE_END.columnName)));
        else
            meta.setDisplayTicketTemplateEnd(-1);
        meta.setValidDatetimeString(cursor.getString(cursor.getColumnIndex(Column.VALID_DATETIME_STRING.columnName)));
        meta.setDistributionMethod(cursor.getString(cursor.getColumnIndex(Column.DISTRIBUTION_METHOD.columnName)));
        meta.setPurchaseDatetime(cursor.getLong(cursor.getColumnIndex(Column.PURCHASE_DATETIME.columnName)));
        meta.setTemplate((cursor.getInt(cursor.getColumnIndex(Column.HAS_TEMPLATE.columnName)) == 1));
        String paramJson = cursor.getString(cursor.getColumnIndex(Column.PARAMETERS.columnName));
        meta.setParameters(GsonHolder.getGson().fromJson(paramJson, CartProduct.class));
        String nextActionsJson = cursor.getString(cursor.getColumnIndex(Column.NEXT_ACTIONS.columnName));
        // The anonymous TypeToken subclass captures the generic ArrayList<AbstractTicket> type,
        // which a plain class literal cannot express, so Gson knows the element type.
        Type type = new TypeToken<ArrayList<AbstractTicket>>(){}.getType();
        meta.setTicketActions(GsonHolder.getGson().<List<AbstractTicket>>fromJson(nextActionsJson, type));
        // optional columns, missing in older tables
        int masterTypeIdx = cursor.getColumnIndex(Column.MASTER_TYPE.columnName);
        if (masterTypeIdx != -1) meta.setMasterType(cursor.getString(masterTypeIdx));
        int priceIdx = cursor.getColumnIndex(Column.PRICE.columnName);
        if (priceIdx != -1) meta.setPriceString(cursor.getString(priceIdx));
        int vatIdx = cursor.getColumnIndex(Column.VAT.columnName);
        if (vatIdx != -1) meta.setVatString(cursor.getString(vatIdx));
        int currencyIdx = cursor.getColumnIndex(Column.CURRENCY.columnName);
        if (currencyIdx != -1) meta.setCurrency(cursor.getString(currencyIdx));
        int deviceIdentifierIdx = cursor.getColumnIndex(Column.DEVICE_IDENTIFIER.columnName);
        if (deviceIdentifierIdx != -1)
            meta.setDeviceIdentifier(cursor.getString(deviceIdentifierIdx));
        int activationIdx = cursor.getColumnIndex(Column.ACTIVATION.columnName);
        if (activationIdx != -1)
            meta.setActivation(GsonHolder.getGson().fromJson(cursor.getString(activationIdx), ReturnTripInfo.class));
        int returnTripValidityBeginIdx = cursor.getColumnIndex(Column.RETURN_TRIP_VALIDITY_BEGIN.columnName);
        // Only the -1 sentinel maps to null; any other stored value, 0 included, becomes a Date.
        if (returnTripValidityBeginIdx != -1)
            meta.setReturnTripValidityBegin(cursor.getLong(returnTripValidityBeginIdx) != -1 ? new Date(cursor.getLong(returnTripValidityBeginIdx)) : null);
        int returnTripValidityEndIdx = cursor.getColumnIndex(Column.RETURN_TRIP_VALIDITY_END.columnName);
        if (returnTripValidityEndIdx != -1)
            meta.setReturnTripValidityEnd(cursor.getLong(returnTripValidityEndIdx) != -1 ? new Date(cursor.getLong(returnTripValidityEndIdx)) : null);
        return meta;
    }

    /**
     * Reports 0 for an anonymous meta so callers see nothing removed; a null meta is passed on to
     * the superclass unchanged.
     */
    @Override
    public int delete(final Object object) {
        final BaseTicketMeta meta = (BaseTicketMeta) object;
        // anonymous tickets are never deleted
        if (meta != null && meta.isAnonymous()) return 0;
        else return super.delete(meta);
    }

    @Override
    protected String getIdColumn() {
        return metaIdColumn;
    }

    /**
     * Delete all tickets from the given list of PurchaseIds.
     * @param ids List of purchaseIds
     * @return Deleted row count.
     */
    public int deleteByPurchaseIds(final List<String> ids) {
        // An empty list returns 0 without touching the database; unlike delete, this method also
        // removes anonymous rows.
        if (ids.size() <= 0) return 0;

        // Argument order must match the SQL: the backend key binds the first ?, then one id per
        // placeholder inside IN; e.g. ids [p1, p2] give args [key, p1, p2] and two placeholders.
        final List<String> arguments = new ArrayList<>(ids.size() + 1);
        arguments.add(BackendKeySourceFactory.create().getBackendKey());
        arguments.addAll(ids);

        StringBuilder where = new StringBuilder(Column.BACKEND_KEY.columnName)
                .append(" = ? AND ")
                .append(Column.PURCHASE_ID.columnName)
                .append(" IN (");
        SqlPlaceholders.appendPlaceholders(where, ids.size());
        where.append(")");

        // Deletes only within the current backend and returns the affected row count from SQLite.
        return database.delete("ticket_meta", where.toString(), arguments.toArray(new String[arguments.size()]));
    }

    @Override
    public int clear() {
        // Removes every non-anonymous row, whatever its backend key; anonymous rows stay.
        return database.delete("ticket_meta", Column.ANONYMOUS.columnName + " = 0", null);
    }

    /**
     * Lists the purchase ids stored under the current backend key, in no defined order, closing
     * the cursor after the last row.
     */
    public List<String> getPurchaseIds() {
        final ArrayList<String> purchaseIds = new ArrayList<>();

        final String where = Column.BACKEND_KEY.columnName + " = ?";
        final String[] whereArgs = new String[] { BackendKeySourceFactory.create().getBackendKey() };

        final Cursor cursor = database.query("ticket_meta", new String[] { Column.PURCHASE_ID.columnName },
                where, whereArgs, null, null, null);
        while (cursor.moveToNext()) {
            purchaseIds.add(cursor.getString(cursor.getColumnIndex(Column.PURCHASE_ID.columnName)));
        }
        cursor.close();
        return purchaseIds;
    }

    public BaseTicketMeta getByPurchaseId(String purchaseId)
    {
        BaseTicketMeta meta = null;
        // A null id throws NullPointerException with this message before any query runs.
        purchaseId = Objects.requireNonNull(purchaseId, "purchaseId == null");
        final Cursor cursor = database.query("ticket_meta", null, Column.PURCHASE_ID.columnName +
                " = ? AND " + Column.BACKEND_KEY.columnName + " = ?", new String[]{purchaseId,
                BackendKeySourceFactory.create().getBackendKey()}, null, null, null);
        // Returns null when nothing matches; with several matches only the first row the database
        // returns is used.
        if (cursor.moveToFirst()) {
            meta = cursorToMeta(cursor);
        }
        cursor.close();
        return meta;
    }

    /**
     * @return All tickets sorted by validity
     */
    public List<BaseTicketMeta> getAllByValidity() {
        final ArrayList<BaseTicketMeta> metas = new ArrayList<>();
        final String where = Column.BACKEND_KEY.columnName + " = ?";
        final String[] whereArgs = {BackendKeySourceFactory.create().getBackendKey()};
        // Newest validity begin first, ties by newest purchase time; unlike query, expired tickets
        // are not filtered out.
        final String orderBy = Column.VALIDITY_BEGIN.columnName + " DESC, " + Column.PURCHASE_DATETIME + " DESC";

        final Cursor cursor = database.query("ticket_meta", null, where, whereArgs, null, null, orderBy);

        readAll(cursor, metas);
        return metas;
    }

    /**
     * @return All tickets sorted by purchase date.
     */
    public List<BaseTicketMeta> getAllByPurchaseDate() {
        final ArrayList<BaseTicketMeta> metas = new ArrayList<>();
        final String where = Column.BACKEND_KEY.columnName + " = ?";
        final String[] whereArgs = {BackendKeySourceFactory.create().getBackendKey()};
        // Newest purchase first; expired tickets are included as well.
        final String orderBy = Column.PURCHASE_DATETIME + " DESC";

        final Cursor cursor = database.query("ticket_meta", null, where, whereArgs, null, null, orderBy);
        readAll(cursor, metas);
        return metas;
    }

    /**
     * Reads from the cursor's current position to the end, adding one meta per row, then closes
     * the cursor, so callers must not use it afterwards.
     */
    private void readAll(final Cursor cursor, final List<BaseTicketMeta> metas) {

        while (cursor.moveToNext())
        {
            metas.add(cursorToMeta(cursor));
        }
        cursor.close();
    }

    /**
     * Goes through query with no extra filter, so only tickets whose effective end lies after the
     * current server time come back, sorted by ascendingOrder.
     */
    public List<BaseTicketMeta> getAll()
    {
        return query(null, null, null, null);
    }

    /**
     * Returns a list of BaseTicketmeta from a query. Only tickets that are still valid are returned.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null adds no further filter.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param limit Limits the number of rows returned by the query, formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @param sortOrder	How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null sorts ascending by validity begin, purchase date and validity end.
     * @return A list with meta data.
     */
    public List<BaseTicketMeta> query(String selection, String[] selectionArgs,
                                      String limit, String sortOrder)
    {
        final ArrayList<BaseTicketMeta> metas = new ArrayList<>();
        // The server time is concatenated into the SQL as a number; only the backend key is bound,
        // so the caller's selectionArgs follow it in order.
        final String currentTime = String.valueOf(ServerTime.getServerTimeMillis());

        // Effective end is display_valid_end when set and positive, else validity_end; a row is
        // kept only if that end is after now. E.g. now 900: display -1, validity 1000 gives 1000 >
        // 900, kept; display 800, validity 1000 gives 800 > 900, dropped. A NULL effective end
        // compares as unknown, so that row is dropped.
        String where = Column.BACKEND_KEY.columnName + " = ?" + " AND " +
                "CASE WHEN " + Column.DISPLAY_VALID_END.columnName + " IS NOT NULL AND " +
                Column.DISPLAY_VALID_END.columnName + " > 0 THEN " +
                Column.DISPLAY_VALID_END.columnName + " ELSE " +
                Column.VALIDITY_END.columnName + " END > " + currentTime;
        String[] whereArgs = { BackendKeySourceFactory.create().getBackendKey() };

        // The caller's selection is ANDed on and its args appended after the backend key; with a
        // null or empty selection, selectionArgs are ignored entirely.
        if (selection != null && selection.length() > 0) {
            where += " AND " + selection;
            whereArgs = AbstractSqlitePeer.concatArgs(whereArgs, selectionArgs);
        }

        // Without a caller order, rows come earliest-valid first.
        if (sortOrder == null) sortOrder = ascendingOrder;

        Cursor cursor = null;
        // The finally closes the cursor even if reading throws; on the normal path readAll has
        // already closed it.
        try {
            cursor = database.query("ticket_meta", null, where, whereArgs, null, null, sortOrder, limit);
            readAll(cursor, metas);
        } finally {
            if (cursor != null) cursor.close();
        }

        return metas;
    }

    public List<BaseTicketMeta> getExpired() {
        final ArrayList<BaseTicketMeta> metas = new ArrayList<>();
        final String currentTime = String.valueOf(ServerTime.getServerTimeMillis());

        // Same effective end as query but compared with <=, so a ticket ending exactly now counts
        // as expired, and a ticket with a non-NULL effective end falls in exactly one of
        // getExpired and an unfiltered query.
        String where = Column.BACKEND_KEY.columnName + " = ?" + " AND " +
                "CASE WHEN " + Column.DISPLAY_VALID_END.columnName + " IS NOT NULL AND " +
                Column.DISPLAY_VALID_END.columnName + " > 0 THEN " +
                Column.DISPLAY_VALID_END.columnName + " ELSE " +
                Column.VALIDITY_END.columnName + " END <= " + currentTime;
        String[] whereArgs = { BackendKeySourceFactory.create().getBackendKey() };
        Cursor cursor = null;
        try {
            // Most recently valid expired tickets come first.
            cursor = database.query("ticket_meta", null, where, whereArgs, null, null, descendingOrder);
            readAll(cursor, metas);
        } finally {
            if (cursor != null) cursor.close();
        }

        return metas;
    }

    public List<BaseTicketMeta> getAnonymous() {
        final ArrayList<BaseTicketMeta> metas = new ArrayList<>();
        // The bare anonymous column acts as a boolean: rows with a non-zero value match, and
        // toValues writes 1 for anonymous metas.
        String where = Column.BACKEND_KEY.columnName + " = ?" + " AND " + Column.ANONYMOUS.columnName;
        String[] whereArgs = { BackendKeySourceFactory.create().getBackendKey() };

        // readAll closes this cursor once every row has been read.
        readAll(database.query("ticket_meta", null, where, whereArgs, null, null, null), metas);
        return metas;
    }

    public boolean hasAnonymous() {
        Cursor cursor = null;
        try {
            String where = Column.BACKEND_KEY.columnName + " = ?" + " AND " + Column.ANONYMOUS.columnName;
            String[] whereArgs = {BackendKeySourceFactory.create().getBackendKey()};
            // Projects only the id and limits the result to one row, as only existence matters;
            // moveToFirst is true exactly when a row came back.
            cursor = database.query("ticket_meta", new String[] { metaIdColumn }, where, whereArgs, null, null, null, "1");
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Column names of ticket_meta, used through columnName in SQL strings and ContentValues keys.
     * Columns from MASTER_TYPE onward are read only if the table has them.
     */
    public enum Column {
        META_ID("meta_id"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        TITLE("title"),
        DESCRIPTION("description"),
        ANONYMOUS("anonymous"),
        CUSTOMER_CODE("customer_code"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        VALIDITY_BEGIN("validity_begin"),
        VALIDITY_END("validity_end"),
        DISPLAY_VALID_END("display_valid_end"),
        DISPLAY_TICKET_TEMPLATE_END("display_ticket_template_end"),
        VALID_DATETIME_STRING("valid_datetime_string"),
        HAS_TEMPLATE("has_template"),
        PURCHASE_DATETIME("purchase_datetime"),
        DISTRIBUTION_METHOD("distribution_method"),
        @Deprecated AZTEC_CONTENT("aztec_content"),
        @Deprecated PARAMETERS("parameters"),
        NEXT_ACTIONS("next_actions"),
        MASTER_TYPE("master_type"),
        PRICE("price"),
        VAT("vat"),
        CURRENCY("currency"),
        DEVICE_IDENTIFIER("device_identifier"),
        ACTIVATION("activation"),
        RETURN_TRIP_VALIDITY_BEGIN("return_trip_validity_begin"),
        RETURN_TRIP_VALIDITY_END("return_trip_validity_end");

        public String columnName;
        Column(String name) {
            columnName = name;
        }
    }
}
