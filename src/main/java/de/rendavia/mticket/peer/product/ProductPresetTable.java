/*
 * Stores CartEntry presets in the product_presets table, keyed by identifier, with each
 * CartProduct kept as Gson JSON text. toValues and readPreset are the two halves of that mapping.
 * The overrides give SqlitePeer the table name, the id column and the row conversion.
 */
package de.rendavia.mticket.peer.product;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SqlitePeer;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.CartEntry;

public final class ProductPresetTable extends SqlitePeer
{
    public static final String identifierColumn = PresetColumn.IDENTIFIER.columnName;

    public ProductPresetTable(DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    protected final String getTableName() {
        return "product_presets";
    }

    @Override
    protected final String getIdColumn() {
        return identifierColumn;
    }

    public final CartEntry findByIdentifier(String identifier) {
        // String.valueOf turns a null identifier into the text "null", so the query then matches
        // only a row whose identifier is that literal.
        Cursor c = database.query("product_presets", null, identifierColumn + " = ?", new String[] { String.valueOf(identifier) }, null, null, null);
        CartEntry cartEntry = null;

        try {
            // Every matching row is read and each one overwrites the last, so with duplicate rows
            // the last one returned wins. No rows leaves the result null.
            while (c.moveToNext()) {
                cartEntry = readPreset(c);
            }
        } finally {
            c.close();
        }

        return cartEntry;
    }

    @Override
    protected final ContentValues toValues(ContentValues values, Object object) {
        CartEntry cartEntry = (CartEntry) object;

        // A null entry returns values unchanged, with no columns added.
        if (cartEntry != null) {
            values.put(PresetColumn.IDENTIFIER.columnName, cartEntry.getIdentifier());
            values.put(PresetColumn.CART_PRODUCT.columnName, GsonHolder.getGson().toJson(cartEntry.getCartProduct()));
        }

        return values;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return readPreset(cursor);
    }

    private static CartEntry readPreset(final Cursor cursor) {
        CartEntry cartEntry = new CartEntry();

        cartEntry.setIdentifier(cursor.getString(cursor.getColumnIndex(PresetColumn.IDENTIFIER.columnName)));
        // A NULL column gives a null JSON string, for which Gson's fromJson returns null, so the
        // entry's cart product stays null.
        String cartProductJson = cursor.getString(cursor.getColumnIndex(PresetColumn.CART_PRODUCT.columnName));
        cartEntry.setCartProduct(GsonHolder.getGson().fromJson(cartProductJson, CartProduct.class));

        return cartEntry;
    }


    public enum PresetColumn {
        IDENTIFIER("identifier"),
        CART_PRODUCT("cart_product");

        public String columnName;

        PresetColumn(String columnName){

            this.columnName = columnName;
        }
    }
}
