package de.rendavia.mticket.consent;

import androidx.annotation.Nullable;

/**
 * Provides access to keys dependent to customer consent fields.
 */
public final class CustomerConsentKeys {

    /**
     * Removes the leading 'customer_' prefix of the provided field name.
     *
     * @param fieldName name of the field
     *
     * @return name without 'customer_' prefix or null if fieldName is not a customer field
     */
    @Nullable
    public static String stripCustomerPrefix(final String fieldName) {
        if (fieldName == null) {
            return null;
        }

        // Comparison is case sensitive; "Customer_x" yields null.
        if (!fieldName.startsWith("customer_")) {
            return null;
        }

        // 9 is the length of "customer_", e.g. "customer_newsletter" becomes "newsletter"; exactly
        // "customer_" becomes an empty string.
        return fieldName.substring(9);
    }
}
