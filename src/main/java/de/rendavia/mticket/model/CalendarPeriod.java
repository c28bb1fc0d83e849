package de.rendavia.mticket.model;

import java.util.Calendar;

/**
 * Half-open interval [begin, end); both ends must be set before isInPeriod or toString is called,
 * or they throw NullPointerException.
 */
public final class CalendarPeriod {
	/** Begin of period (included in period) */
	private Calendar mPeriodBegin;
	/** End of period (excluded in period) */
	private Calendar mPeriodEnd;
	
	public CalendarPeriod() {
	}

	/**
	 * Constructor
	 * 
	 * @param periodBegin begin of period
	 * @param periodEnd end of period
	 */
	public CalendarPeriod(final Calendar periodBegin, final Calendar periodEnd) {
		mPeriodBegin = periodBegin;
		mPeriodEnd = periodEnd;
	}

	/**
	 * Begin of period (included in period)
	 * 
	 * @return begin of period
	 */
	public final Calendar getPeriodBegin() {
		return mPeriodBegin;
	}
	
	/**
	 * End of period (excluded in period)
	 * 
	 * @return End of period
	 */
	public final Calendar getPeriodEnd() {
		return mPeriodEnd;
	}

	/**
	 * Test for Calendar object to be in this period
	 * 
	 * <p>Period will be evaluated includingly for periodBegin and excludingly for periodEnd</p>
	 * 
	 * @param time
	 * @return <code>true</code> if time is in period
	 */
	public final boolean isInPeriod(final Calendar time) {
		return isInPeriod(time.getTimeInMillis());
	}

	/**
	 * Test for time in milliseconds since 1970-01-01 to be in this period
	 * 
	 * <p>Period will be evaluated includingly for periodBegin and excludingly for periodEnd</p>
	 *
	 * @param time
	 * @return <code>true</code> if time is in period
	 */
	public final boolean isInPeriod(final long time) {
		// With a begin at 10:00 and an end at 11:00, 10:00 is inside, while 11:00 and 10:59:59.999
		// are inside and outside respectively.
		return (time >= mPeriodBegin.getTimeInMillis() && time < mPeriodEnd.getTimeInMillis());
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Unset ends count as hash 0, matching equals, which treats two null ends as equal.
		result = prime
				* result
				+ ((mPeriodBegin == null) ? 0 : mPeriodBegin.hashCode());
		result = prime * result
				+ ((mPeriodEnd == null) ? 0 : mPeriodEnd.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		// An exact class match, so subclasses never equal a CalendarPeriod.
		if (getClass() != o.getClass()) {
			return false;
		}
		
		CalendarPeriod other = (CalendarPeriod) o;
		
		if (mPeriodBegin == null) {
			if (other.mPeriodBegin != null) {
				return false;
			}
		} else if (!mPeriodBegin.equals(other.mPeriodBegin)) {
			return false;
		}
		if (mPeriodEnd == null) {
			if (other.mPeriodEnd != null) {
				return false;
			}
		} else if (!mPeriodEnd.equals(other.mPeriodEnd)) {
			return false;
		}
		return true;
	}
	
	@Override
	public final String toString() {
		return "CalendarPeriod [mPeriodBegin=" + mPeriodBegin.getTime()
				+ ", mPeriodEnd=" + mPeriodEnd.getTime() + "]";
	}

}
