package de.rendavia.mticket.consent;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.product.FormField;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the provided fields for consent fields.
 */
public final class ConsentFilter {

    /**
     * Obtains the consent fields with the provided type from the provided form fields.
     *
     * @param formFields the form fields where to search for consent fields.
     * @param fieldType  the type of the consent fields to be matched
     *
     * @return list of found consent fields
     */
    public static List<FormField> filterByType(final List<FormField> formFields,
                                               final String fieldType) {
        // Type match is exact and case sensitive; null types never match because equals is called
        // on fieldType.
        final List<FormField> consents = new ArrayList<>(formFields.size());
        for (final FormField formField : formFields) {
            if (fieldType.equals(formField.getType())) {
                consents.add(formField);
            }
        }
        return consents;
    }

    /**
     * Check if at least one consent has a changeable type of 'always' and a visibleIf type other than 'never'.
     *
     * @param formFields the list of form fields to be checked
     *
     * @return true iff there is such a consent field
     */
    public static boolean hasActiveConsent(final List<FormField> formFields) {
        for (final FormField formField : formFields) {
            // Both conditions are required, unlike filterVisible, which accepts either.
            if (isNotNeverConsent(formField) && isAlwaysConsent(formField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the consent fields for those whose changeable type is 'always' or whose visibleIf type is 'never'.
     *
     * @param consentFields the consent fields to be filtered
     *
     * @return list containing the matching consent fields
     */
    public static List<FormField> filterVisible(final @NonNull List<FormField> consentFields) {
        final List<FormField> visibleConsents = new ArrayList<>();
        for (final FormField consent : consentFields) {
            // A field matching both conditions is added only once because of the else branch.
            if (isAlwaysConsent(consent)) {
                visibleConsents.add(consent);
            }
            else if (!isNotNeverConsent(consent)) {
                visibleConsents.add(consent);
            }
        }
        return visibleConsents;
    }

    /**
     * Checks if there is at least one consent in the provided form fields, which is shown by default (visibleIf != never).
     *
     * @param formFields the list to be checked
     *
     * @return true iff at least one form contains a consent field which is shown by default (visibleIf != never).
     */
    public static boolean hasNonNeverConsent(final List<FormField> formFields) {
        for (final FormField formField : formFields) {
            if (isNotNeverConsent(formField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the changeable type of the provided consent field is 'always'.
     *
     * @param consent the field to be checked
     *
     * @return true iff the provided field is an always consent
     */
    private static boolean isAlwaysConsent(final FormField consent) {
        return "always".equals(consent.getChangeableType());
    }

    /**
     * Checks if the provided consent field is shown by default (visibleIf != never).
     *
     * @param consent the field to be checked
     *
     * @return true iff the provided field is not a never consent
     */
    private static boolean isNotNeverConsent(final FormField consent) {
        // A null visibleIf type counts as not "never", i.e. shown.
        return !"never".equals(consent.getVisibleIfType());
    }
}
