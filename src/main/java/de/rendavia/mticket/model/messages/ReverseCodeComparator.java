/*
 * Orders CalendarPeriod objects by period end, latest first.
 */
package de.rendavia.mticket.model.messages;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.Comparator;

public final class ReverseCodeComparator implements Comparator {

    @Override
    public final int compare(final Object source, final Object target) {
        final CalendarPeriod sourceRange = ((CalendarPeriod) source);
        final CalendarPeriod targetRange = ((CalendarPeriod) target);

        // Swapping the operands reverses the order: with ends in March and May, May comes first.
        return targetRange.getPeriodEnd().compareTo(sourceRange.getPeriodEnd());
    }

}
