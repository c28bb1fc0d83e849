/*
 * Looks up a stored cart entry by identifier, loads the product it points to, and checks that this
 * product and every sub-product chosen in the entry can still be sold. The constructor does all
 * the work through the two tables; isMatched, getProduct and getTicket only read the result.
 * matchSubProducts walks the entry's sub-product JSON recursively, and isProductValid applies the
 * saleability and sale-window rules at each level.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.CartEntry;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.peer.product.ProductPresetTable;
import de.rendavia.mticket.peer.product.ProductTable;

public final class ProductMatcher {

    private BaseProduct product;
    private CartEntry ticket;
    /**
     * Stays false unless the entry was found and its whole sub-product tree passed validation.
     */
    private boolean matched = false;
    private final ProductTable productRepository;
    private final ProductPresetTable ticketRepository;

    public boolean isMatched() {
        return matched;
    }

    public BaseProduct getProduct() {
        return product;
    }

    public CartEntry getTicket() {
        return ticket;
    }

    public ProductMatcher(Context context, String identifier) {
        productRepository = new ProductTable(DatabaseProvider.getInstance(context));
        ticketRepository = new ProductPresetTable(DatabaseProvider.getInstance(context));
        
        if (identifier == null || identifier == null) {
            return;
        }

        // When no entry exists, ticket and product stay null. When one exists, the ticket is kept
        // even if validation fails afterwards.
        CartEntry unfilteredTicket = ticketRepository.findByIdentifier(identifier);
        if (unfilteredTicket != null) {
            ticket = unfilteredTicket;
            // The product may be null if its key is not in the table; matchSubProducts then
            // returns false.
            product = productRepository.findByIdentifier(ticket.getCartProduct().getProductKey());
            matched = matchSubProducts(product, ticket.getCartProduct().getSubproducts());
        }
    }

    /**
     * Each key of subProducts must name a layout field of the product, and that field's allowed
     * list must contain the sub-product's key. The sub-product must itself be valid and must
     * recursively match its own sub-products. The first failure returns false, and an empty object
     * returns true.
     */
    private boolean matchSubProducts(BaseProduct product, JsonObject subProducts) {
        if (product == null || !isProductValid(product))
            return false;

        if (subProducts == null)
            return true;

        for (java.util.Map.Entry<String, JsonElement> entry : subProducts.entrySet()) {
            FormField field = null;
            if (product != null) {
                for (FormField f : product.getAllLayoutElements()) {
                    if (f.getName().equals(entry.getKey())) {
                        field = f;
                        break;
                    }
                }
            }
            // Each JSON value is turned into a CartProduct with the shared Gson instance, so that
            // its product key and nested sub-products can be read.
            CartProduct subProduct = GsonHolder.getGson().fromJson(entry.getValue(), CartProduct.class);
            if (field == null || !field.getSubproducts().contains(subProduct.getProductKey())) {
                LogCat.w("TickeosLibraryProductMatcher", "matchProduct SubProductId " + subProduct.getProductKey() + " not found in field " + entry.getKey());
                return false;
            } else {
                // SubProducts can have SubProducts, so we have to check again
                BaseProduct p = productRepository.findByIdentifier(subProduct.getProductKey());
                if (!isProductValid(p)) {
                    LogCat.w("TickeosLibraryProductMatcher", "matchProduct SubProductId " + subProduct.getProductKey() + " is not purchasable via timetable");
                    return false;
                }
                if (subProduct.getSubproducts() != null && !matchSubProducts(p, subProduct.getSubproducts())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires the product not to be unsaleable and to be purchasable via timetable. The sale
     * window is checked only when both dates are present, and it is inclusive at both ends: with
     * from 1000 and to 2000, server time 2000 passes and 2001 fails.
     */
    private static boolean isProductValid(BaseProduct product) {
        if (product == null)
            return false;

        boolean purchasable = !product.isUnsaleable() && product.isPurchasableViaTimetable();
        if (product.getSaleDateFrom() != null && product.getSaleDateTo() != null) {
            long time = ServerTime.getServerTimeMillis();
            purchasable = purchasable && product.getSaleDateFrom().getTime() <= time && time <= product.getSaleDateTo().getTime();
        }
        return purchasable;
    }

}
