/*
 * A time mode whose minute row steps by 15, with both truncations snapped to quarter hours.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Zeitpunkt Viertel": a day and a time of day in quarter hours.
 */
public final class QuarterHourMode extends TimeMode {

    public QuarterHourMode(DateSliderController owner) {
        super(owner, 15);
    }

    @Override
    public void truncateToStart(Calendar calendar) {
        super.truncateToStart(calendar);
        // Integer division rounds down, e.g. minute 37 gives 30.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 15 * 15);
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
        super.truncateToEnd(calendar);
        // The end is the last minute of the quarter, e.g. minute 37 gives 44; the parent has
        // already set seconds and milliseconds to their maximum.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 15 * 15 + 14);
    }
}
