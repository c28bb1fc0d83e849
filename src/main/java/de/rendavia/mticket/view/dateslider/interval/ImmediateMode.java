/*
 * Has no rows to move, so its dialog holds only the buttons, and the selection is only checked
 * against the bounds, never searched for. Its single label gives the date with hour and minute.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Sofort": valid at once; the moment is "now" and nothing can be chosen.
 */
public final class ImmediateMode extends SliderMode {

    private static final Unit[] UNITS = {};

    public ImmediateMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }

    @Override
    public boolean hasRange() {
        // Only the current moment exists, whatever bounds the owner reports.
        return false;
    }

    @Override
    public void applyHour(Calendar calendar) {
    }

    /**
     * Truncation leaves the time untouched, so setTimeMillis selects the exact current moment.
     */
    @Override
    public void truncateToStart(Calendar calendar) {
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
    }

    @Override
    public String formatCalendar(Calendar calendar) {
        return format("dd.MM.yyyy HH:mm", calendar);
    }
}
