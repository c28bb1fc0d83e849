package de.rendavia.mticket.consent;

import de.rendavia.gson.JsonObject;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides access to required consents.
 */
public final class RequiredConsents {

    /**
     * Collects all required consent fields from the provided forms.
     *
     * @param customerForms the forms to search for required consents.
     *
     * @return list of consents (empty if none are found)
     */
    public static List<FormField> collectRequiredConsents(final List<LayoutForm> customerForms) {
        final List<FormField> allFlightConsentFields = new ArrayList();
        for (final LayoutForm customerForm : customerForms) {
            // Unlike ConsentUtils, getFields is not wrapped with nullToEmpty here, so filterByType
            // receives the list exactly as the form returns it.
            final List<FormField> consentFields = ConsentFilter.filterByType(customerForm.getFields(), "customer_consent");
            allFlightConsentFields.addAll(consentFields);
        }

        final List<FormField> requiredFlightConsentFields = new ArrayList<>();
        for (final FormField consentField : allFlightConsentFields) {
            final JsonObject fieldContent = consentField.getContent();
            // A field without a "required" key counts as not required; the key must hold a boolean
            // primitive for getAsBoolean.
            if (fieldContent.has("required") && fieldContent.getAsJsonPrimitive("required").getAsBoolean()) {
                requiredFlightConsentFields.add(consentField);
            }
        }
        return requiredFlightConsentFields;
    }

    /**
     * Checks if the provided forms contain any required consents.
     *
     * @param customerForms the forms to search for required consents.
     *
     * @return true iff at least one form contains a consent field with a field content kvp 'required=true'.
     */
    public static boolean hasRequiredConsents(final List<LayoutForm> customerForms) {
        // This builds the whole list just to test emptiness.
        return collectRequiredConsents(customerForms).size() > 0;
    }

    /**
     * Collects all required consent fields from 'customerForms' and adds them with the value 'true' to the request body.
     *
     * @param requestBody   the request body where the fields are added.
     * @param customerForms the forms to search for required consents.
     */
    public static void sendRequiredConsents(final BuyRequestBody requestBody, final List<LayoutForm> customerForms) {
        final List<FormField> flightConsentFields = collectRequiredConsents(customerForms);

        // values must have the same length as the field list so each field is paired with one
        // "true" by position.
        final List<String> values = new ArrayList<>(flightConsentFields.size());
        ListUtils.fill(values, "true", flightConsentFields.size());
        requestBody.addLayoutFieldsAndValues(flightConsentFields, values);
    }
}
