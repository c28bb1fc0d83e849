/*
 * Selects one calendar week, starting on the first weekday of the calendar's locale. It steps by a
 * week, which keeps the weekday. The label spans the week's first and last day, and blacklisted
 * weekdays do not apply.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Woche": one calendar week is selected, from its first day on.
 */
public final class WeekMode extends SliderMode {

    private static final Unit[] UNITS = {new Unit(Calendar.WEEK_OF_YEAR, 1, "dd.MM.yyyy")};

    public WeekMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }

    @Override
    protected boolean checksWeekday() {
        return false;
    }

    @Override
    public void truncateToStart(Calendar calendar) {
        startOfDay(calendar);
        // Walks back one day at a time to the first weekday; e.g. with Monday first, a Thursday
        // goes back three days.
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
        truncateToStart(calendar);
        // A week covers its first day and the six that follow.
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        endOfDay(calendar);
    }

    @Override
    public String formatCalendar(Calendar calendar) {
        Calendar end = (Calendar) calendar.clone();
        truncateToEnd(end);
        // The given calendar is shown as the start, while the end is computed from its week.
        return format("dd.MM.", calendar) + " - " + format("dd.MM.yyyy", end);
    }
}
