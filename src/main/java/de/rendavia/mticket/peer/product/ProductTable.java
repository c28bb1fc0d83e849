/*
 * Maps BaseProduct objects to and from rows of the product table. It offers lookup by one key,
 * lookup by a list of keys, and a filtered search by name. toValues flattens a product into
 * columns, storing booleans as 1 or 0, dates as epoch milliseconds and nested objects as Gson
 * JSON. readProduct reverses this for each cursor row. Every query method builds its results
 * through readProduct and closes its cursor in a finally block, so a column added to one mapping
 * must also be added to the other.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.domain.NextAction;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class ProductTable extends SqlitePeer
{
    /**
     * Sorts by sort_order in the default ascending direction, then by ticket_name ascending. For
     * example, rows with sort_order 1 named B and A come out as A then B, ahead of every row with
     * sort_order 2.
     */
    private static final String defaultSortOrder = ProductColumn.SORT_ORDER.columnName + ", " + ProductColumn.TICKET_NAME.columnName + " ASC";

    /**
     * TypeToken keeps the generic types, so Gson rebuilds a HashMap<String,String> and an
     * ArrayList<LayoutForm> with their element types.
     */
    private static final Type processChangeRelationType = new TypeToken<HashMap<String,String>>(){}.getType();
    private static final Type blocksType = new TypeToken<ArrayList<LayoutForm>>(){}.getType();

    public ProductTable(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Matches the key's display string and reads only the first row; no match gives null. The
     * finally block closes the cursor even after the early return.
     */
    public final BaseProduct findByIdentifier(ProductKey productKey) {
        Cursor cursor = null;
        try {
            List<String> args = new ArrayList<>();

            String sql = "product_identifier" + " = ?";
            args.add(productKey.toDisplayString());

            cursor = database.query("product", null, sql, args.toArray(new String[args.size()]), null, null, null);

            if (cursor.moveToFirst()) {
                return readProduct(cursor);
            }

            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final List<BaseProduct> searchProducts(final String ticketMatchingName, final String vuRole) {
        final ArrayList<BaseProduct> pItems = new ArrayList<>();
        // A null name returns the empty list without querying the database.
        if (ticketMatchingName == null) return pItems;

        // The sale window is compared against this ServerTime value, which is written into the SQL
        // as a number literal rather than bound as an argument.
        long millis = ServerTime.getServerTimeMillis();

        // This string has no outer parentheses of its own; the builder's " AND (" + saleDateSql +
        // ")" supplies them. The full clause then reads (sale_date_from IS NULL OR sale_date_from
        // <= now) AND (sale_date_to IS NULL OR sale_date_to >= now), so a missing bound counts as
        // open. It is combined with the matching name, is_unsalebale = 0 and the
        // purchasable_via_timetable flag. For example, with now = 5000, a product with from 4000
        // and to NULL is found; one with to 4999 is not.
        String saleDateSql = ProductColumn.SALE_DATE_FROM.columnName + " IS NULL OR "  + ProductColumn.SALE_DATE_FROM.columnName + " <= " + millis + ") AND (" +
                ProductColumn.SALE_DATE_TO.columnName + " IS NULL OR " + ProductColumn.SALE_DATE_TO.columnName + " >= " + millis;

        //Build the select query
        // the constant's own name is used for PURCHASABLE_VIA_TIMETABLE; SQLite matches column names case-insensitively
        StringBuilder sql = new StringBuilder(ProductColumn.TICKET_MATCHING_NAME.columnName + " = ? AND " + ProductColumn.IS_UNSALEABLE.columnName + " = 0 AND " + ProductColumn.PURCHASABLE_VIA_TIMETABLE +
                " AND (" + saleDateSql + ")");

        // Holds the bound values in placeholder order: the matching name first, then the role if
        // it is added.
        List<String> args = new ArrayList<>();
        args.add(ticketMatchingName);

        // The role filter is added only when vuRole has at least one printable, non-space
        // character. A null, empty or whitespace-only role therefore searches all roles.
        if(vuRole != null && TextUtils.isGraphic(vuRole)) {
            sql.append(" AND " + ProductColumn.VU_ROLE.columnName + " = ?");
            args.add(vuRole);
        }

        Cursor cursor = null;
        try {
            cursor = database.query("product", null, sql.toString(), args.toArray(new String[args.size()]), null, null, defaultSortOrder);

            while (cursor.moveToNext()) {
                BaseProduct product = readProduct(cursor);
                pItems.add(product);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return pItems;
    }

    /**
     * Adds one ? per key and binds each key's display string. Three keys give product_identifier
     * IN  (?, ?, ?) with three arguments. Rows come back in defaultSortOrder, not list order, and
     * a key listed twice still matches its row only once.
     */
    public final List<BaseProduct> findByIdentifiers(List<ProductKey> productIdentifierList) {

        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        for(int i = 0 ; i <  productIdentifierList.size(); i ++) {
            sql.append("?");
            args.add(productIdentifierList.get(i).toDisplayString());

            // dont't show ", " at the end of the whole sql string, only between entries
            if(i < productIdentifierList.size() -1 ) {
                sql.append(", ");
            }
        }
        String identifiers = String.format("%s IN  (%s)", "product_identifier", sql.toString());
        Cursor cursor = null;
        try {
            cursor = database.query("product", null, identifiers, args.toArray(new String[0]), null, null, defaultSortOrder);

            // No rows returns Collections.emptyList(), which cannot be modified, while a hit
            // returns a new ArrayList. Callers must not add to the result without knowing which
            // case they got.
            if (cursor.moveToFirst()) {
                List<BaseProduct> products = new ArrayList<>();
                do {
                    products.add(readProduct(cursor));
                } while (cursor.moveToNext());

                return products;
            }

            return Collections.emptyList();

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected final ContentValues toValues(ContentValues values, Object object) {
        BaseProduct baseProduct = (BaseProduct) object;

        // product_identifier is written only when the key is non-null; otherwise the column is
        // left out of values.
        if (baseProduct.getProductKey() != null) {
            values.put("product_identifier", baseProduct.getProductKey().toDisplayString());
        }

        values.put(ProductColumn.TICKET_NAME.columnName, baseProduct.getTicketName());
        values.put(ProductColumn.TICKET_MATCHING_NAME.columnName, baseProduct.getTicketMatchingName());
        values.put(ProductColumn.TICKET_DESCRIPTION.columnName, baseProduct.getTicketDescription());
        values.put(ProductColumn.TICKET_DESCRIPTION_HTML.columnName, baseProduct.getTicketDescriptionHtml());
        values.put(ProductColumn.VU_NAME.columnName, baseProduct.getVuName());
        values.put(ProductColumn.VU_ROLE.columnName, baseProduct.getVuRole());
        values.put(ProductColumn.SORT_ORDER.columnName, baseProduct.getSortOrder());
        // Dates are stored as epoch milliseconds, the same unit searchProducts compares against. A
        // null date leaves the column out of values rather than putting NULL.
        if (baseProduct.getSaleDateFrom() != null) {
            values.put(ProductColumn.SALE_DATE_FROM.columnName, baseProduct.getSaleDateFrom().getTime());
        }
        if (baseProduct.getSaleDateTo() != null) {
            values.put(ProductColumn.SALE_DATE_TO.columnName, baseProduct.getSaleDateTo().getTime());
        }
        // Booleans go in as 1 or 0. readProduct reads them back with != 0, and searchProducts
        // tests is_unsalebale = 0.
        values.put(ProductColumn.ANONYMOUS.columnName, (baseProduct.isAnonymous() ? 1 : 0));
        values.put(ProductColumn.IS_UNSALEABLE.columnName, (baseProduct.isUnsaleable() ? 1 : 0));
        values.put(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName, baseProduct.getInstantlyValidityHint());
        values.put(ProductColumn.DIVERGENT_PRICE_HINT.columnName, baseProduct.getDivergentPriceHint());
        values.put(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName, (baseProduct.isPurchasableViaTimetable() ? 1 : 0));
        values.put(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName, (baseProduct.isPurchaseOnlyWithProductVoucher() ? 1 : 0));
        values.put(ProductColumn.EXTERNAL_ID.columnName, baseProduct.getExternalId());
        // Nested objects are stored as Gson JSON text and read back in readProduct with the
        // matching Type or class.
        String processChangeRelationJson = GsonHolder.getGson().toJson(baseProduct.getProcessChangeRelation());
        values.put(ProductColumn.PROCESS_CHANGE_RELATION.columnName, processChangeRelationJson);
        values.put(ProductColumn.STORABLE_AS_FAVORITE.columnName, (baseProduct.isStorableAsFavorite() ? 1 : 0));
        values.put(ProductColumn.NEEDS_AUTHENTICATION.columnName, (baseProduct.isNeedsAuthentication()? 1 : 0));
        values.put(ProductColumn.SEMESTER_TYPE.columnName, baseProduct.getSemesterType());
        values.put(ProductColumn.TOP_SELLER.columnName, (baseProduct.isTopSeller() ? 1 : 0));
        values.put(ProductColumn.TOP_SELLER_SORT_ORDER.columnName, baseProduct.getTopSellerSortOrder());
        values.put(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName, baseProduct.getTopSellerCategoryName());
        values.put(ProductColumn.STARTING_PRICE.columnName, baseProduct.getStartingPriceString());
        values.put(ProductColumn.CURRENCY.columnName, baseProduct.getCurrency());
        String layoutBlocksJson = GsonHolder.getGson().toJson(baseProduct.getLayoutBlocks());
        values.put(ProductColumn.BLOCKS.columnName, layoutBlocksJson);
        // Passed as a boolean value. readProduct reads this column back as an int and treats any
        // nonzero value as true.
        values.put(ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName, baseProduct.isContingentRequestRequired());
        values.put(ProductColumn.NEXT_ACTION.columnName,GsonHolder.getGson().toJson(baseProduct.getNextAction()));

        return values;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readProduct(cursor);
    }

    /**
     * Fills a new BaseProduct from the cursor's current row, looking each column up by name, so
     * the order of columns in the result does not matter. Every column looked up here must be in
     * the result set; the queries in this class request all columns by passing a null projection.
     */
    private static BaseProduct readProduct(final Cursor cursor) {
        BaseProduct baseProduct = new BaseProduct();

        // The stored identifier is parsed with Gson as JSON into a ProductKey.
        String identifierJson = cursor.getString(cursor.getColumnIndex("product_identifier"));
        baseProduct.setIdentifier(GsonHolder.getGson().fromJson(identifierJson, ProductKey.class));

        baseProduct.setTicketName(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_NAME.columnName)));
        baseProduct.setTicketMatchingName(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_MATCHING_NAME.columnName)));
        baseProduct.setTicketDescription(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_DESCRIPTION.columnName)));
        baseProduct.setTicketDescriptionHtml(cursor.getString(cursor.getColumnIndex(ProductColumn.TICKET_DESCRIPTION_HTML.columnName)));
        baseProduct.setVuName(cursor.getString(cursor.getColumnIndex(ProductColumn.VU_NAME.columnName)));
        baseProduct.setVuRole(cursor.getString(cursor.getColumnIndex(ProductColumn.VU_ROLE.columnName)));
        baseProduct.setSortOrder(cursor.getInt(cursor.getColumnIndex(ProductColumn.SORT_ORDER.columnName)));
        // isNull is checked first, so a missing bound comes back as a null Date instead of a Date
        // built from getLong.
        if (cursor.isNull(cursor.getColumnIndex(ProductColumn.SALE_DATE_FROM.columnName))) {
            baseProduct.setSaleDateFrom((Date)null);
        } else {
            baseProduct.setSaleDateFrom(new Date(cursor.getLong(cursor.getColumnIndex(ProductColumn.SALE_DATE_FROM.columnName))));
        }
        if (cursor.isNull(cursor.getColumnIndex(ProductColumn.SALE_DATE_TO.columnName))) {
            baseProduct.setSaleDateTo((Date)null);
        } else {
            baseProduct.setSaleDateTo(new Date(cursor.getLong(cursor.getColumnIndex(ProductColumn.SALE_DATE_TO.columnName))));
        }
        // Any nonzero integer reads as true, matching the 1 or 0 that toValues writes.
        baseProduct.setAnonymous((cursor.getInt(cursor.getColumnIndex(ProductColumn.ANONYMOUS.columnName)) != 0));
        baseProduct.setUnsaleable((cursor.getInt(cursor.getColumnIndex(ProductColumn.IS_UNSALEABLE.columnName)) != 0));
        baseProduct.setInstantlyValidityHint(cursor.getString(cursor.getColumnIndex(ProductColumn.INSTANTLY_VALIDITY_HINT.columnName)));
        baseProduct.setDivergentPriceHint(cursor.getString(cursor.getColumnIndex(ProductColumn.DIVERGENT_PRICE_HINT.columnName)));
        baseProduct.setPurchasableViaTimetable((cursor.getInt(cursor.getColumnIndex(ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName)) != 0));
        baseProduct.setPurchaseOnlyWithProductVoucher((cursor.getInt(cursor.getColumnIndex(ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) != 0));
        baseProduct.setExternalId(cursor.getString(cursor.getColumnIndex(ProductColumn.EXTERNAL_ID.columnName)));
        baseProduct.setStorableAsFavorite((cursor.getInt(cursor.getColumnIndex(ProductColumn.STORABLE_AS_FAVORITE.columnName)) != 0));
        baseProduct.setNeedsAuthentication((cursor.getInt(cursor.getColumnIndex(ProductColumn.NEEDS_AUTHENTICATION.columnName)) != 0));
        baseProduct.setSemesterType(cursor.getInt(cursor.getColumnIndex(ProductColumn.SEMESTER_TYPE.columnName)));
        baseProduct.setTopSeller((cursor.getInt(cursor.getColumnIndex(ProductColumn.TOP_SELLER.columnName)) != 0));
        baseProduct.setTopSellerSortOrder(cursor.getInt(cursor.getColumnIndex(ProductColumn.TOP_SELLER_SORT_ORDER.columnName)));
        baseProduct.setTopSellerCategoryName(cursor.getString(cursor.getColumnIndex(ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName)));
        baseProduct.setStartingPriceString(cursor.getString(cursor.getColumnIndex(ProductColumn.STARTING_PRICE.columnName)));
        baseProduct.setCurrency(cursor.getString(cursor.getColumnIndex(ProductColumn.CURRENCY.columnName)));
        baseProduct.setNextAction(GsonHolder.getGson().fromJson(cursor.getString(cursor.getColumnIndex(ProductColumn.NEXT_ACTION.columnName)), NextAction.class));
        String layoutBlocksJson = cursor.getString(cursor.getColumnIndex(ProductColumn.BLOCKS.columnName));
        // For a NULL column Gson yields null, so the layout blocks and the relation map stay null
        // rather than empty.
        baseProduct.setLayoutBlocks(GsonHolder.getGson().fromJson(layoutBlocksJson, blocksType));
        String processChangeRelationJson = cursor.getString(cursor.getColumnIndex(ProductColumn.PROCESS_CHANGE_RELATION.columnName));
        baseProduct.setProcessChangeRelation(GsonHolder.getGson().fromJson(processChangeRelationJson, processChangeRelationType));

        baseProduct.setContingentRequestRequired(cursor.getInt(cursor.getColumnIndex(ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName)) != 0);

        return baseProduct;
    }

    @Override
    protected final String getTableName() {
        return "product";
    }

    @Override
    protected final String getIdColumn() {
        return "product_identifier";
    }

    /**
     * Gets the DatabaseProvider for the given context, runs the one lookup and closes the provider
     * before returning the product.
     */
    public static BaseProduct findByIdentifierWithContext(final Context context, final ProductKey productKey) {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context);
        BaseProduct baseProduct = new ProductTable(databaseProvider).findByIdentifier(productKey);
        databaseProvider.close();

        return baseProduct;
    }

    public enum ProductColumn {
        TICKET_NAME("ticket_name"),
        TICKET_MATCHING_NAME("ticket_matching_name"),
        TICKET_DESCRIPTION("ticket_description"),
        TICKET_DESCRIPTION_HTML("ticket_description_html"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        SORT_ORDER("sort_order"),
        @Deprecated
        VISIBLE("visible"),
        @Deprecated
        NUMBER_OF_TARIF_ZONES("number_of_tarif_zones"),
        @Deprecated
        NUMBER_OF_REQUIRED_TARIF_ZONES("number_of_required_tarif_zones"),
        @Deprecated
        TARIF_ZONES_LABEL("tarif_zones_label"),
        @Deprecated
        TARIF_ZONE_CONTENT_TYPE("tarif_zones_content_type"),
        @Deprecated
        TARIF_ZONE_MIN_LENGTH("tarif_zones_min_length"),
        @Deprecated
        TARIF_ZONE_MAX_LENGTH("tarif_zones_max_length"),
        SALE_DATE_FROM("sale_date_from"),
        SALE_DATE_TO("sale_date_to"),
        ANONYMOUS("anonymous"),
        /**
         * toValues, readProduct and the searchProducts filter all use this exact string, so it
         * must match the table's column name.
         */
        IS_UNSALEABLE("is_unsalebale"),
        INSTANTLY_VALIDITY_HINT("instantly_validity_hint"),
        DIVERGENT_PRICE_HINT("divergent_price_hint"),
        PURCHASABLE_VIA_TIMETABLE("purchasable_via_timetable"),
        @Deprecated
        VISIBLE_IN_PRODUCTLIST("visible_in_productlist"),
        PURCHASE_ONLY_WITH_PRODUCT_VOUCHER("purchase_only_with_product_voucher"),
        EXTERNAL_ID("external_id"),
        PROCESS_CHANGE_RELATION("process_change_relation"),
        STORABLE_AS_FAVORITE("storable_as_favorite"),
        NEEDS_AUTHENTICATION("needs_authentication"),
        SEMESTER_TYPE("semester_type"),
        TOP_SELLER("top_seller"),
        TOP_SELLER_SORT_ORDER("top_seller_sort_order"),
        TOP_SELLER_CATEGORY_NAME("top_seller_category_name"),
        STARTING_PRICE("starting_price"),
        CURRENCY("currency"),
        BLOCKS("blocks"),
        NEEDS_CONTINGENTATION_REQUEST("contingent_request_required"),
        @Deprecated
        MASTER_TYPE("master_type"),
        NEXT_ACTION("next_action");

        public String columnName;

        ProductColumn(String columnName){

            this.columnName = columnName;
        }
    }
}
