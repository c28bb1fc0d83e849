package de.rendavia.mticket.security;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * This class is is used to store headerField/headerValue pairs
 * in a {@link Bundle}.
 */
public final class HeaderBundle {

    /**
     * The bundle that holds headerField/headerValue pairs.
     */
    private Bundle bundle;

    /**
     * Multiple values of one header are joined with ", ", e.g. ["a", "b"] becomes "a, b"; an empty
     * list stores "".
     */
    public HeaderBundle(final Map<String, List<String>> headerFields) {
        bundle = new Bundle(headerFields.size());
        for (final Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            String headerValue = "";
            for (final String headerElement : entry.getValue()) {
                headerValue += headerElement + ", ";
            }
            // Strips only the final separator added by the loop above.
            if (headerValue.endsWith(", ")) {
                headerValue = headerValue.substring(0, headerValue.length() - 2);
            }
            bundle.putString(entry.getKey(), headerValue);
        }
    }

    /**
     * Copies the given bundle, so later changes to the caller's bundle do not affect this one.
     */
    public HeaderBundle(final Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /**
     * Checks if this {@link HeaderBundle} has the given headerField.
     * @param headerField the key of the headerValue
     * @return true if the headerField is in the bundle, false otherwise
     */
    public final boolean hasKey(final String headerField) {
        return bundle.containsKey(headerField);
    }

    /**
     * Searches for a header field for the given key in order to
     * return its header value.
     * @param headerField the key for the headerValue to be found
     * @return the headerValue for the given key, or null if none.
     */
    public final String getValue(final String headerField) {
        return bundle.getString(headerField);
    }

    /**
     * Returns the internal bundle itself, so changes by the caller are visible here.
     */
    public final Bundle getBundle() {
        return bundle;
    }

    @Override
    public final String toString() {
        String headerStr = "";
        for (final String key : bundle.keySet()) {
            headerStr += key + ": " + bundle.getString(key) + "\n";
        }
        return headerStr;
    }
}
