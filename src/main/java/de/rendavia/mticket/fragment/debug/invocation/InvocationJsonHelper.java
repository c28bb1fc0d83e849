/*
 * Holds one shared Gson instance, built once in a static initializer, that turns shop product
 * data, shop locations and Android locations into JSON through custom serializers. The static
 * helpers build small JSON objects that describe invocation arguments or results: the class name
 * of a context or activity, a success flag, an integer result, or a class descriptor for any
 * object.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;

/**
 * Collection of helpers for preparing JSON-serializable
 * method arguments and return values.
 */
public final class InvocationJsonHelper {

    private static final Gson gson;

    static {
        gson = new GsonBuilder()
                .registerTypeAdapter(TICKeosMobileShopProductData.class, new ProductDataSerializer())
                .registerTypeAdapter(TICKeosMobileShopLocation.class, new ShopLocationSerializer())
                .registerTypeAdapter(Location.class, new LocationSerializer())
                .disableHtmlEscaping()
                .create();
    }

    public static Gson getGson() {
        return gson;
    }

    private static void addClassProperty(@NonNull final JsonObject object, @NonNull final String memberName, @Nullable final Object value) {
        // A null value is written as the string "null" rather than as JSON null, so the property
        // is always present.
        final String className = value != null ? value.getClass().getName() : "null";
        object.addProperty(memberName, className);
    }

    public static JsonObject contextJson(@NonNull final Context context) {
        final JsonObject object = new JsonObject();
        addClassProperty(object, "context", context);
        return object;
    }

    public static JsonObject activityJson(@NonNull final Activity activity) {
        final JsonObject object = new JsonObject();
        addClassProperty(object, "activity", activity);
        return object;
    }

    public static JsonObject successJson(final boolean success) {
        final JsonObject object = new JsonObject();
        object.addProperty("success", success);
        return object;
    }

    public static JsonObject resultJson(final int result) {
        // Starts from successJson(true), so resultJson(5) yields {"success":true,"result":5}.
        final JsonObject object = successJson(true);
        object.addProperty("result", result);
        return object;
    }

    @NonNull
    public static JsonElement describeObject(@Nullable final Object object) {
        // Null gives JSON null; any other object gives only its runtime class name under
        // "--class--" and never its fields.
        if (object == null) {
            return JsonNull.INSTANCE;
        }
        final JsonObject descriptor = new JsonObject();
        descriptor.addProperty("--class--", object.getClass().getName());
        return descriptor;
    }
}
