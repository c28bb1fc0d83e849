/*
 * Orders Semester objects by begin time, earliest first, returning -1, 0 or 1 from a three-way
 * comparison of their millisecond values.
 */
package de.rendavia.mticket.model.messages;

import java.util.Comparator;

public final class SemesterBeginComparator implements Comparator {

    @Override
    public final int compare(final Object semester1, final Object semester2) {
        final Semester s1 = ((Semester) semester1);
        final Semester s2 = ((Semester) semester2);

        // A semester with no begin date throws NullPointerException from getBeginMillis.
        if (s1.getBeginMillis() < s2.getBeginMillis()) {
            return -1;
        } else if (s1.getBeginMillis() == s2.getBeginMillis()) {
            return 0;
        } else {
            return 1;
        }
    }

}
