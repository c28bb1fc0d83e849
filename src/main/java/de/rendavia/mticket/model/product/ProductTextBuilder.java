/*
 * Builds a multi-line, readable description of a cart product by matching it to a known product
 * definition and walking that definition's layout forms. For each field not on the exclusion list,
 * the value is looked up in the cart product's JSON under the field's request block and name. The
 * value is then turned into display text (a choice label, a reformatted date or a comma-joined
 * array) and appended as "label: value". Fields that hold a subproduct list trigger a recursive
 * description of the nested cart product. The exclusion list is fixed at class load.
 */
package de.rendavia.mticket.model.product;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.view.fields.choice.Choice;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ProductTextBuilder {

    private static final String TAG = "l";
    /**
     * Field names that never appear in descriptions; it is filled once in the static block and
     * shared by every call.
     */
    private static List<String> excludedFields;

    static {
        excludedFields = new ArrayList<>();
        excludedFields.add("season_ticket_name");
        excludedFields.add("personalization_switch");
    }

    private ProductTextBuilder() {
    }

    @SuppressWarnings("unused")
    public static String describeProduct(@NonNull final Context applicationContext,
                                         @NonNull final CartProduct cartProduct,
                                         final List<BaseProduct> addedCategories) {
        return buildDescription(applicationContext, cartProduct, addedCategories, excludedFields);
    }

    private static String buildDescription(@NonNull final Context applicationContext,
                                           @NonNull final CartProduct cartProduct,
                                           final List<BaseProduct> addedCategories,
                                           final List<String> excludedFields) {
        final StringBuilder stringBuilder = new StringBuilder();
        // Converts the cart product to a JSON tree so that values can be fetched by the request
        // block and field names that form fields carry.
        final JsonObject cartProductObj = GsonHolder.getGson().toJsonTree(cartProduct).getAsJsonObject();
        final BaseProduct matchProduct = findProduct(cartProduct.getProductKey(), addedCategories);

        // Without a matching definition there are no fields to walk, so only the localized
        // unknown-product text and a newline come back.
        if (matchProduct == null) {
            return applicationContext.getString(R.string.tickeos_unknown_product) + "\n";
        }

        stringBuilder.append(matchProduct.getTicketName()).append("\n");
        // Any exception while walking the fields is logged and swallowed, and the lines built so
        // far are returned. For example, a request block that is not a JSON object makes
        // getAsJsonObject throw and ends the description early.
        try {
            for (LayoutForm layoutForm : matchProduct.getLayoutBlocks()) {
                for (FormField formField : layoutForm.getFields()) {
                    if (isExcluded(excludedFields, formField)) {
                        continue;
                    }
                    final String finalValue;
                    final String cartProductKey = formField.getRequestBlock();
                    final String formFieldName = formField.getName();
                    // Both levels must exist: the request block on the cart product and the field
                    // name inside it. If either is missing, the field is logged and skipped.
                    if (cartProductObj.has(cartProductKey) && cartProductObj.getAsJsonObject(cartProductKey).has(formFieldName)) {
                        final JsonElement associatedValue = cartProductObj.getAsJsonObject(cartProductKey).get(formFieldName);
                        if (associatedValue.isJsonPrimitive()) {
                            finalValue = formatValue(formField, associatedValue.getAsString());
                        } else if (associatedValue.isJsonObject()) {
                            // A nested object is kept as JSON text; for subproduct-list fields it
                            // is parsed back into a CartProduct below.
                            finalValue = associatedValue.toString();
                        } else if (associatedValue.isJsonArray()) {
                            finalValue = formatArray(formField, associatedValue.getAsJsonArray());
                        } else {
                            // Reached for a JSON null value, which adds no line.
                            finalValue = null;
                            LogCat.v(TAG, "getValueFromJson skipped for JsonElement with name=" + formFieldName);
                        }
                    } else {
                        finalValue = null;
                        LogCat.v(TAG, "getValueFromJson not found name=" + formFieldName);
                    }

                    if (finalValue == null) {
                        continue;
                    }

                    if (formField.hasSubproductList()) {
                        final CartProduct subCartProduct = GsonHolder.getGson().fromJson(finalValue, CartProduct.class);
                        // The recursive result already ends with a newline, so none is appended
                        // after it; it starts with the nested product's ticket name or the
                        // unknown-product text.
                        final String subProductString = buildDescription(applicationContext, subCartProduct, addedCategories, excludedFields);
                        if (!subProductString.isEmpty()) {
                            stringBuilder.append(formField.getLabel()).append(": ").append(subProductString);
                        }
                    } else {
                        stringBuilder.append(formField.getLabel())
                                .append(": ")
                                .append(finalValue).append("\n");
                    }
                }
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e);
        }
        return stringBuilder.toString();
    }

    /**
     * Linear search using ProductKey equality, so only type and service decide the match. The
     * first equal entry wins, null entries are skipped, and a null list yields null.
     */
    private static BaseProduct findProduct(ProductKey productKey, List<BaseProduct> addedCategories) {
        if (addedCategories == null) {
            return null;
        }

        for (BaseProduct category : addedCategories) {
            if (category != null && category.getProductKey().equals(productKey)) {
                return category;
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match of the field name against each excluded name; a null list
     * excludes nothing.
     */
    private static boolean isExcluded(List<String> excludedFields, FormField formField) {
        if (excludedFields == null) {
            return false;
        }
        for (String excludedField : excludedFields) {
            if (excludedField.equals(formField.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String formatArray(FormField field, JsonArray jsonArray) {
        StringBuilder sb = new StringBuilder();
        // Each primitive is formatted like a single value, so ["a","b"] with matching choices
        // becomes "LabelA, LabelB"; elements that are not primitives add no text of their own.
        for (int i = 0; i < jsonArray.size(); i++) {
            final JsonElement val = jsonArray.get(i);
            if (val.isJsonPrimitive()) {
                sb.append(formatValue(field, val.getAsString()));
                if (i < jsonArray.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Resolution order: a choice whose key equals the value returns its label. Otherwise a content
     * type of "date", or the field name validation_date, reformats the value as a date. Anything
     * else passes through unchanged.
     */
    private static String formatValue(FormField formField, String value) {
        final JsonObject content = formField.getContent();
        if (content != null) {
            if (content.has("choices")) {
                Type choicesType = new TypeToken<ArrayList<Choice>>() {
                }.getType();
                // The choices are re-parsed from the field content on every call, and the first
                // choice whose key equals the raw value wins.
                ArrayList<Choice> choices = GsonHolder.getGson().fromJson(content.get("choices"), choicesType);

                for (Choice choice : choices) {
                    if (choice.getKey().equals(value)) {
                        return choice.getValue();
                    }
                }
            }
            if (content.has("type") && content.get("type").getAsString().equals("date")) {
                return formatDate(formField, value);
            }
        }

        if (formField.getName().equals("validation_date")) {
            return formatDate(formField, value);
        }

        return value;
    }

    private static String formatDate(FormField formField, String value) {
        try {
            // Input must follow the year-first, dash-and-colon pattern; output uses a day-first
            // dotted pattern with the time, both with the German locale.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse(value);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
            //maybe this is a value for customer_birthday, so we do not want to display the time
            if (formField.getContent() != null && formField.getContent().getAsJsonObject().has("ticket_role")) {
                String ticketRole = formField.getContent().getAsJsonObject().get("ticket_role").getAsString();
                if (ticketRole.equals("customer_birthday")) {
                    outputFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                }
            }

            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e);
        }
        return value;
    }
}
