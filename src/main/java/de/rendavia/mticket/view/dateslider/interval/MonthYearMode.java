package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;

/**
 * A month chosen with one row for the year and one for the month, the slider used without rules.
 */
public final class MonthYearMode extends MonthMode {

    /**
     * Year row first, as rows go coarsest first; the month row is the finest and is the one
     * stepped when clamping.
     */
    private static final Unit[] UNITS = {
            new Unit(Calendar.YEAR, 1, "yyyy"),
            new Unit(Calendar.MONTH, 1, "MMMM")};

    public MonthYearMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }
}
