/*
 * Finds a stored product that fits a library product's identifier, owner and list of sub-product
 * identifiers, and records which layout field each sub-product fills. The constructor runs
 * matchProduct once. isMatched and getMatchedProduct report the chosen product, and
 * getMatchJsonMap turns the matches from the last attempt into JSON keyed by field name.
 * matchProduct tries each candidate parent in turn; when the active backend allows it, it falls
 * back to treating an unmatched sub-product as the parent.
 */
package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ProductResolver {

    private BaseProduct matchedProduct;
    private final ProductTable repository;
    /**
     * Filled by matchProduct and cleared at the start of each candidate, so it only reflects the
     * last attempt.
     */
    private final List<ProductMatch> matches = new ArrayList<>();

    /**
     * Pairs a layout field of the parent with the stored sub-product placed in it.
     */
    private final class ProductMatch {
        private FormField subProduct;
        private BaseProduct product;

        public ProductMatch(FormField subProduct, BaseProduct product) {
            this.subProduct = subProduct;
            this.product = product;
        }

        public FormField getSubProduct() {
            return this.subProduct;
        }

        public BaseProduct getProduct() {
            return this.product;
        }
    }

    public boolean isMatched() {
        return matchedProduct != null;
    }

    public BaseProduct getMatchedProduct() {
        return matchedProduct;
    }

    /**
     * Maps each field name to an object whose identifier member is the product key serialized by
     * Gson. If two matches share a field name, the later one wins.
     */
    public HashMap<String, JsonObject> getMatchJsonMap() {
        HashMap<String, JsonObject> matchJsonMap = new HashMap<>();
        for(ProductMatch productMatch : matches) {
            JsonObject obj = new JsonObject();
            ProductKey productKey = productMatch.getProduct().getProductKey();
            obj.add("identifier", GsonHolder.getGson().toJsonTree(productKey));
            matchJsonMap.put(productMatch.getSubProduct().getName(), obj);
        }
        return matchJsonMap;
    }

    public ProductResolver(Context context, TickeosLibraryProduct product) {
        repository = new ProductTable(DatabaseProvider.getInstance(context));
        
        // Without a product or an identifier, matchedProduct stays null and the match list stays
        // empty.
        if (product == null || product.getProductIdentifier() == null) {
            return;
        }

        matchedProduct = matchProduct(product.getProductIdentifier(),product.getSubProducts(), product.getProductOwnerIdentifier());
    }


    /**
     * Returns the first candidate parent for which every sub-product identifier resolves to a
     * stored product listed in one of the parent's layout fields, or null if there is none. For
     * each identifier, the first stored product found in any field is taken. A single unresolved
     * identifier rejects the candidate.
     */
    private BaseProduct matchProduct(String productId, List<String> subProductIds, String prdoductOwnerId) {

        List<BaseProduct> parentProducts = repository.searchProducts(productId, prdoductOwnerId);
        BaseProduct parentProduct = null;
        ProductMatch subProductMatch = null;
        boolean childProductsMatching = true;

        if (parentProducts.size() == 0) {
            return null;
        }

        // Check all parentProducts with the same ID if we can use them with correct subProducts
        for (BaseProduct product : parentProducts) {
            parentProduct = product;
            // Clear Matches
            matches.clear();

            // If Product has no SubProducts, we can just return it
            if (subProductIds == null || subProductIds.size() == 0) {
                return product;
            }

            // Product has SubProducts
            for (String subProductId : subProductIds) {
                subProductMatch = null;
                List<BaseProduct> allSubProducts = repository.searchProducts(subProductId, prdoductOwnerId);
                if (allSubProducts.size() > 0) {

                    List<FormField> allParentProductSubProducts = parentProduct.getAllLayoutElements();
                    for (BaseProduct subProduct : allSubProducts) {
                        for (FormField s : allParentProductSubProducts) {
                            if (s.getSubproducts().contains(subProduct.getProductKey())) {
                                subProductMatch = new ProductMatch(s, subProduct);
                                break;
                            }
                        }
                        if (subProductMatch != null)
                            break;
                    }
                } else {
                    subProductMatch = null;
                }
                if (subProductMatch != null) {
                    matches.add(subProductMatch);
                } else {
                    // Fallback example: with identifiers A and B and no field for B, the search
                    // restarts with B as parent and A as its only sub-product. If that also fails,
                    // the current candidate is rejected and the next one is tried.
                    if (BackendManager.getActiveBackend().isSubProductFallbackEnabled()) {
                        // searching for SubProducts
                        // clear parent product, just search for matches with subproducts
                        matches.clear();
                        // A copy is made so that the caller's list, still used by the outer loops,
                        // is left unchanged.
                        List<String> responseSubProducts = new ArrayList(subProductIds);
                        responseSubProducts.remove(subProductId);
                        BaseProduct matchedProduct = matchProduct(subProductId, responseSubProducts, prdoductOwnerId);
                        if (matchedProduct != null) {
                            return matchedProduct;
                        }
                    }
                    childProductsMatching = false;
                    break;
                }
            }

            // if the childProduct isnt matching => try with next product
            if (childProductsMatching)
                return parentProduct;
            else
                childProductsMatching = true;
        }
        return null;
    }

}
