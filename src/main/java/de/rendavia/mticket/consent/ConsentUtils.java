package de.rendavia.mticket.consent;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

public final class ConsentUtils {

    /**
     * Check if at least one consent has a changeable type of 'always' and a visibleIf type other than 'never'.
     *
     * @param customerFormFields the customer forms to check
     *
     * @return true iff there is such a consent field
     */
    public static boolean hasAlwaysConsent(final List<LayoutForm> customerFormFields) {
        // Stops at the first form with a matching field; an empty list returns false. A null field
        // list counts as empty.
        for (final LayoutForm customerForm : customerFormFields) {
            final List<FormField> formFields = ListUtils.nullToEmpty(customerForm.getFields());
            if (ConsentFilter.hasActiveConsent(formFields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if there is at least one consent, which is shown by default (visibleIf != never)
     * @return true if there are any consents (expect those hidden with visibleIf=="never") on any customer form
     */
    public static boolean hasNonNeverConsent(final List<LayoutForm> customerForms) {
        // Same scan as hasAlwaysConsent but only the visibleIf condition is checked, so changeable
        // type is ignored.
        for (final LayoutForm customerForm : customerForms) {
            final List<FormField> fields = ListUtils.nullToEmpty(customerForm.getFields());
            if (ConsentFilter.hasNonNeverConsent(fields)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for the consent field in the {@link LayoutForm}s and returns it.
     *
     * @param customerForms the customer forms
     * @param fieldName     the name of the consent field
     *
     * @return the consent field or null if not found
     */
    @Nullable
    public static FormField findConsent(final List<LayoutForm> customerForms,
                                        final String fieldName) {
        // Returns the first match in list order, so a duplicate field name in a later form is
        // never found.
        for (final LayoutForm customerForm : customerForms) {
            final FormField consentField = customerForm.findFieldByName(fieldName);
            if (consentField != null) {
                return consentField;
            }
        }
        return null;
    }
}
