/*
 * Writes a shop product data object as JSON. Scalar fields become properties, the tariff zone list
 * becomes a string array, and the start, via and destination locations are handed back to the Gson
 * context, so the serializers registered for their types render them. InvocationJsonHelper
 * registers this class for the product data type in its shared Gson.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;
import de.rendavia.mticket.TICKeosMobileShopProductData;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Serializes a {@link TICKeosMobileShopProductData} object.
 */
public final class ProductDataSerializer implements JsonSerializer {

    @Override
    @NonNull
    public final JsonElement serialize(@NonNull final Object input, @NonNull final Type type, @NonNull final JsonSerializationContext context) {
        final TICKeosMobileShopProductData data = (TICKeosMobileShopProductData) input;
        final JsonObject object = new JsonObject();
        object.addProperty("class", data.getClass().getName());
        object.addProperty("quantity", data.getTMSQuantity());
        object.addProperty("productOwnerIdentifier", data.getTMSProductOwnerIdentifier());
        object.addProperty("productIdentifier", data.getTMSProductIdentifier());
        final Date validityBeginDate = data.getTMSValidityBegin();
        // A missing validity start is written as -1 rather than left out, so the key is always
        // present; otherwise the value is in epoch milliseconds.
        object.addProperty("validityBegin", validityBeginDate != null ? validityBeginDate.getTime() : -1L);
        object.addProperty("price", data.getTMSPrice());
        object.addProperty("currency", data.getTMSCurrency());
        object.addProperty("tariffLevelIdentifier", data.getTMSTariffLevelIdentifier());
        object.addProperty("comfortLevelIdentifier", data.getTMSComfortLevelIdentifier());
        object.addProperty("customerTypeIdentifier", data.getTMSCustomerTypeIdentifier());

        // Null zone entries are skipped over as a whole list; the array is built and then added
        // to the object.
        final JsonArray tariffZoneIdentifiers = new JsonArray();
        final List<String> dataTariffZones = data.getTMSTariffZoneIdentifiers();
        // A null list gives an empty array rather than JSON null.
        if (dataTariffZones != null) {
            for (final String dataTariffZone : dataTariffZones) {
                tariffZoneIdentifiers.add(new JsonPrimitive(dataTariffZone));
            }
        }
        object.add("tariffZoneIdentifiers", tariffZoneIdentifiers);

        // context.serialize hands each value to the adapter registered for its type, such as
        // ShopLocationSerializer for shop locations; the via value is passed as a whole, whatever
        // collection it is.
        object.add("startLocation", context.serialize(data.getTMSStartLocation()));
        object.add("viaLocation", context.serialize(data.getTMSViaLocations()));
        object.add("destLocation", context.serialize(data.getTMSDestinationLocation()));

        return object;
    }
}
