/*
 * Compares by delegating to compareTo on the two periods' begin values, so the order is ascending
 * by that type's natural order.
 */
package de.rendavia.mticket.model.messages;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

/**
 * Comparator that orders calendar periods by begin
 */
public final class CodeComparator implements Comparator {

    @Override
    public final int compare(final Object c1, final Object c2) {
        // Raw Comparator: both arguments are cast without checks, so anything but a CalendarPeriod
        // throws ClassCastException.
        final CalendarPeriod c1Range = ((CalendarPeriod) c1);
        final CalendarPeriod c2Range = ((CalendarPeriod) c2);

        return c1Range.getPeriodBegin().compareTo(c2Range.getPeriodBegin());
    }

}
