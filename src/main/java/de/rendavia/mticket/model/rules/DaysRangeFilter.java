package de.rendavia.mticket.model.rules;

import java.util.Calendar;

/**
 * A {@link Filter} holding a number of days in the past and in the future relative to a given time
 */
public final class DaysRangeFilter extends Filter {

    /**
     * Both ranges default to zero days.
     */
    private int mDaysInPast = 0;
    private int mDaysInFuture = 0;
    private final Calendar mCalendar = Calendar.getInstance();
    /**
     * Cleared by every setter, so the cached earliest and latest bounds are stale after any change
     * and must be recalculated.
     */
    private boolean mCalculated = false;
    private long mNow;
    private long mEarliest;
    private long mLatest;

    /**
     * Reference time in milliseconds that the day ranges are measured from.
     */
    public final void setNow(final long now) {
        mNow = now;
        mCalculated = false;
    }

    public final void setDaysInPast(final int daysInPast) {
        mDaysInPast = daysInPast;
        mCalculated = false;
    }

    public final void setDaysInFuture(final int daysInFuture) {
        mDaysInFuture = daysInFuture;
        mCalculated = false;
    }

}
