/*
 * Collects Filter objects in the order they are added; ArrayList also accepts duplicates and null.
 * Also offers a shared date-and-time format in the US locale.
 */
package de.rendavia.mticket.model.rules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class FilterChain {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss.SSS", Locale.US);

    private final ArrayList<Filter> mFilters = new ArrayList<>();

    public boolean addFilter(Filter filter) {
        return mFilters.add(filter);
    }
}
