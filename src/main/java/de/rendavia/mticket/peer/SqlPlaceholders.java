package de.rendavia.mticket.peer;

/**
 * Builds the "?" placeholder lists of SQL "IN (...)" clauses.
 */
public final class SqlPlaceholders {
    private SqlPlaceholders() {
    }

    /**
     * Appends count comma-separated placeholders, e.g. "?,?,?" for 3; nothing for 0.
     */
    public static StringBuilder appendPlaceholders(StringBuilder builder, int count) {
        // A count of 0 or less appends nothing.
        for (int i = 0; i < count; i++) {
            // The comma goes before every placeholder but the first, so none trails at the end.
            if (i > 0) {
                builder.append(',');
            }
            builder.append('?');
        }
        return builder;
    }
}
