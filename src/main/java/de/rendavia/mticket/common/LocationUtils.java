package de.rendavia.mticket.common;

import android.location.LocationManager;

import java.util.List;

public final class LocationUtils {

    /**
     * @param lm        an instance of the LocationService
     * @param providers a list of provider names
     * @return true if a provider was found which is enabled
     */
    public static boolean isAnyProviderEnabled(final LocationManager lm,
                                               final List<String> providers) {
        // A null provider list counts as no provider being enabled. A null LocationManager throws
        // only when there is a name to check.
        if (providers != null) {
            for (String name : providers) {
                // The loop returns at the first enabled provider, so list order decides which
                // names are queried.
                if (lm.isProviderEnabled(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
