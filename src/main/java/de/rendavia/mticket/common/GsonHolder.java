/*
 * Holds one Gson instance, built once when the class loads, with custom adapters for the app's
 * model types, plus two small null checks for JSON elements. Every caller of getGson shares this
 * configuration, so an adapter registered here applies to all reading and writing that goes
 * through it. listType names List<CategoryItem>, so the list-level adapters apply to that
 * parameterized type apart from the adapter for single CategoryItem values.
 */
package de.rendavia.mticket.common;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.model.ParameterMap;
import de.rendavia.mticket.model.condition.Condition;
import de.rendavia.mticket.model.initparams.BaseInitParameters;
import de.rendavia.mticket.model.initparams.InitParameters;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.payload.TypedPayload;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.model.ticket.TicketContent2;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.error.ProductValidation;
import de.rendavia.mticket.request.manifest.ManifestData;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public final class GsonHolder {
    /**
     * Built from an anonymous TypeToken subclass, so the generic element type survives erasure;
     * the same Type object is the key when the list adapters are registered below.
     */
    public static Type listType = new TypeToken<List<CategoryItem>>() {
    }.getType();
    /**
     * ProductKey and listType each appear twice with different adapter classes; which adapter
     * reads and which one writes depends on the interfaces those classes implement.
     * disableHtmlEscaping keeps characters such as < and > literal in the written JSON.
     */
    private static Gson gson = new GsonBuilder().
            registerTypeAdapter(ParameterMap.class, new de.rendavia.mticket.json.adapters.ParameterMapDeserializer()).
            registerTypeAdapter(Integer.class, new de.rendavia.mticket.adapters.IntegerSerializer()).
            registerTypeAdapter(Date.class, new de.rendavia.mticket.adapters.DateDeserializer()).
            registerTypeAdapter(ProductValidation.class, new de.rendavia.mticket.adapters.ProductTypeDeserializer()).
            registerTypeAdapter(TicketElement.class, new de.rendavia.mticket.adapters.TicketElementDeserializer()).
            registerTypeAdapter(Condition.class, new de.rendavia.mticket.model.condition.ChangeableIfDeserializer()).
            registerTypeAdapter(InitParameters.class, new de.rendavia.mticket.adapters.PaymentTypeDeserializer()).
            registerTypeAdapter(BaseInitParameters.class, new de.rendavia.mticket.adapters.PaymentMethodDeserializer()).
            registerTypeAdapter(ProductKey.class, new de.rendavia.mticket.adapters.TicketEosProductDeserializer()).
            registerTypeAdapter(ProductKey.class, new de.rendavia.mticket.adapters.ProductTypeSerializer()).
            registerTypeAdapter(TypedPayload.class, new de.rendavia.mticket.adapters.CategoryEntryDeserializer()).
            registerTypeAdapter(ManifestData.class, new de.rendavia.mticket.adapters.ProductResponseDeserializer()).
            registerTypeAdapter(listType, new de.rendavia.mticket.adapters.CategoryListDeserializer()).
            registerTypeAdapter(CategoryItem.class, new de.rendavia.mticket.adapters.CategoryWithItemsDeserializer()).
            registerTypeAdapter(listType, new de.rendavia.mticket.adapters.CategoryListSerializer()).
            registerTypeAdapter(TicketContent2.class, new de.rendavia.mticket.adapters.TicketHeaderDeserializer()).
            registerTypeAdapter(AbstractTicket.class, new de.rendavia.mticket.adapters.TicketActionDeserializer()).
            registerTypeAdapter(StorageResponse.class, new de.rendavia.mticket.adapters.StorageResponseDeserializer()).
            disableHtmlEscaping().
            create();

    public static Gson getGson() {
        return gson;
    }

    public static boolean isJsonEmpty(JsonElement element) {
        // A missing element and an explicit JSON null are treated the same.
        return element == null || element.isJsonNull();
    }

    public static JsonObject getAsJsonObjectOrNull(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Reached only for a present, non-null element; any other kind of element is passed on to
        // getAsJsonObject unchanged.
        return element.getAsJsonObject();
    }
}
