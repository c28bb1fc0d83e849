package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * "Zeitpunkt": a day and a time of day to the minute.
 */
public class TimeMode extends SliderMode {

    private final Unit[] units;

    public TimeMode(DateSliderController owner) {
        this(owner, 1);
    }

    /**
     * @param minuteStep the minutes one step of the minute row moves
     */
    protected TimeMode(DateSliderController owner, int minuteStep) {
        super(owner);
        // Day, hour and minute rows; the minute row is finest, so searching for a selectable date
        // steps by minuteStep.
        this.units = new Unit[]{
                new Unit(Calendar.DAY_OF_MONTH, 1, "EEE, dd.MM.yyyy"),
                new Unit(Calendar.HOUR_OF_DAY, 1, "HH"),
                new Unit(Calendar.MINUTE, minuteStep, "mm")};
    }

    @Override
    protected final Unit[] getUnits() {
        return units;
    }

    /**
     * The time is chosen, so the "default_time" hour does not apply.
     */
    @Override
    public final void applyHour(Calendar calendar) {
    }

    @Override
    public void truncateToStart(Calendar calendar) {
        // Only seconds are cleared: the unit is one minute, e.g. 14:37:22 becomes 14:37:00.000.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
        // The end of the minute, e.g. 14:37:22 becomes 14:37:59.999.
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }

    @Override
    public final String formatCalendar(Calendar calendar) {
        return format("EEE, dd.MM.yyyy HH:mm", calendar);
    }
}
