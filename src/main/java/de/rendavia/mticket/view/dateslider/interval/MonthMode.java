/*
 * Selects one calendar month, from its first to its last millisecond. It steps by a month and is
 * labelled by month name and year. Only getUnits stays open to overriding.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Monat": one calendar month is selected.
 */
public class MonthMode extends SliderMode {

    private static final Unit[] UNITS = {new Unit(Calendar.MONTH, 1, "MMMM yyyy")};

    public MonthMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }

    @Override
    protected final boolean checksWeekday() {
        // Blacklisted weekdays never rule out a month, whatever day it starts on.
        return false;
    }

    @Override
    public final void truncateToStart(Calendar calendar) {
        startOfDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    public final void truncateToEnd(Calendar calendar) {
        // The actual maximum follows the month and leap years, e.g. 31 for January, 28 or 29 for
        // February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(calendar);
    }

    @Override
    public final String formatCalendar(Calendar calendar) {
        return format("MMMM yyyy", calendar);
    }
}
