/*
 * Displays a customer credit amount read from the form field's content under the key "value", and
 * supplies that same entry as the field's default JSON. When the content has no such entry, the
 * default falls back to the inherited default value string or to JSON null.
 */
package de.rendavia.mticket.view.field;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;

/**
 * Shows the customer credit given as "value" in the field's content.
 */
public final class CustomerCreditFieldView extends DisplayTextField {

    public CustomerCreditFieldView(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Override
    protected final void bindText(FieldView holder, FormField field) {
        if (field.getContent().has("value")) {
            JsonElement value = field.getContent().get("value");
            // A present but JSON-null entry is skipped, so no text is set and hasText keeps its
            // previous state.
            if (value != null && !value.isJsonNull()) {
                LogCat.v("ViewTypeCustomerCredit", "Value: " + value);
                holder.setValueText(value.getAsString());
                hasText = true;
            }
        }
    }

    @Override
    protected final JsonElement getDefaultJson() {
        if (getFieldDefinition().getContent().has("value")) {
            return getFieldDefinition().getContent().get("value");
        } else {
            String defaultValue = getDefaultValue();
            // With no content value and no default string, JsonNull.INSTANCE is returned instead
            // of null, so callers always receive an element.
            if (defaultValue == null) {
                return JsonNull.INSTANCE;
            } else {
                return new JsonPrimitive(defaultValue);
            }
        }
    }

}
