/*
 * Serializes a ProductKey by passing it back to the context without a declared type, so the output
 * follows the object's runtime class and the fields that class declares.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;
import de.rendavia.mticket.model.product.ProductKey;

import java.lang.reflect.Type;

public final class ProductTypeSerializer implements JsonSerializer<ProductKey> {
    @Override
    public JsonElement serialize(final ProductKey src, final Type type, final JsonSerializationContext context) {
        return context.serialize(src);
    }
}
