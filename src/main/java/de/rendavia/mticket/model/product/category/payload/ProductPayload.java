/*
 * Wraps a product key together with the inherited type string. Equality and hashing depend on the
 * product key alone.
 */
package de.rendavia.mticket.model.product.category.payload;

import de.rendavia.mticket.model.product.ProductKey;

public class ProductPayload extends TypedPayload {
    private ProductKey product_identifier;

    public final ProductKey getProductIdentifier() {
        return this.product_identifier;
    }


    @Override
    public String toString() {
        return "product{product_Identifier=" + this.product_identifier + ", type=\'" + this.type + "\'}";
    }

    /**
     * type is not compared, so two payloads with the same product key but different types are
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof ProductPayload)) {
            return false;
        } else {
            ProductPayload otherPayload = (ProductPayload) other;
            if (this.product_identifier != null) {
                if (!this.product_identifier.equals(otherPayload.product_identifier)) {
                    return false;
                }
            } else if (otherPayload.product_identifier != null) {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Only the key is hashed, in step with equals; a null key gives 0.
        return this.product_identifier != null ? this.product_identifier.hashCode() : 0;
    }
}
