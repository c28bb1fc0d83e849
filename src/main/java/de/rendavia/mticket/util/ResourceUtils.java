package de.rendavia.mticket.util;

import android.content.res.Resources;

import de.tickeos.mobile.android.R;

/**
 * Different methods related to handling Resources.
 */
public final class ResourceUtils {

    /**
     * Cached once per process from the first Resources passed in.
     */
    private static String cachedPackageName;

    /**
     * May receive a resource string reference and gets it locale text, otherwise the same param is returned.
     *
     * @param resources {@link Resources}
     * @param localizedStringOrId String
     *
     * @return a localized String or the <code>localizedStringOrId</code> param
     */
    public static CharSequence getLocalizedString(final Resources resources, final String localizedStringOrId) {
        if (localizedStringOrId == null) {
            // Null passes through unchanged.
            return localizedStringOrId;
        }

        String localizedStringId = localizedStringOrId;

        if (localizedStringOrId.startsWith("@string/")) {
            localizedStringId = localizedStringOrId.substring("@string/".length());
        }

        int localeResource = resources.getIdentifier(localizedStringId, "string", ResourceUtils.getResourcePackageName(resources));

        // A name with no matching string resource returns the input unchanged, including any
        // "@string/" prefix.
        return (localeResource != 0) ? resources.getText(localeResource) : localizedStringOrId;
    }

    /**
     * @return The id referenced by the string id
     */
    public static int getResourceId(final Resources resources, final String resourceStringId, final String resourceType) {
        return resources.getIdentifier(resourceStringId, resourceType, ResourceUtils.getResourcePackageName(resources));
    }

    public static String getResourcePackageName(final Resources resources) {
        if (cachedPackageName == null) {
            // The package is taken from a known raw resource, so lookups by name work when the R
            // class package differs from the application id.
            cachedPackageName = resources.getResourcePackageName(R.raw.info_options);
        }
        return cachedPackageName;
    }

    /**
     * @see #getLocalizedString(Resources, String)
     */
    public static CharSequence getLocaleString(final Resources resources) {
        return ResourceUtils.getLocalizedString(resources, "tickeos_locale");
    }
}
