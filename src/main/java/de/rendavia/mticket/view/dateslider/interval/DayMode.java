/*
 * Selects a single day. One row steps the date by a day, truncation widens it to the day's first
 * and last millisecond, and the label shows the weekday and the date. Blacklisted weekdays apply
 * because checksWeekday is inherited unchanged.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Tag": one day is selected.
 */
public final class DayMode extends SliderMode {

    private static final Unit[] UNITS = {new Unit(Calendar.DAY_OF_MONTH, 1, "EEE, dd.MM.yyyy")};

    public DayMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }

    @Override
    public void truncateToStart(Calendar calendar) {
        startOfDay(calendar);
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
        endOfDay(calendar);
    }

    @Override
    public String formatCalendar(Calendar calendar) {
        return format("EEE, dd.MM.yyyy", calendar);
    }
}
