package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;

/**
 * A field that shows nothing but keeps its value and sends it with the form, such as the product
 * field or a type this app does not know.
 */
public final class HiddenField extends ViewType {

    public HiddenField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected FieldView createHolder(LayoutInflater inflater, FormField model) {
        // Without a holder the field has no view, so the layout field adds no child for it.
        return null;
    }

    @Override
    protected void bindHolder(FieldView holder) {
    }

    @Override
    protected void updateHolder(FieldView holder, String value, int state) {
        // nothing is shown
    }

    /**
     * A value stored from a JSON object or array goes back as that object or array; any other
     * value as a string.
     */
    @Override
    public void addToJson(JsonObject json, boolean isModelRequest, boolean allFieldsWanted) {
        String value = getValue();
        if (value != null) {
            try {
                // For example, {"a":1} is sent as a JSON object and [1,2] as an array.
                JsonElement element = new JsonParser().parse(value);
                if (element.isJsonObject() || element.isJsonArray()) {
                    addField(json, element);
                    return;
                }
            } catch (JsonParseException ex) {
                // not JSON: sent as text
            }
        }
        // This is reached for a null value, for JSON primitives such as "12", and for text that
        // does not parse.
        addStringField(json, value);
    }
}
