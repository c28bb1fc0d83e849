/*
 * A Filter holding a list of CalendarPeriod entries, created empty, a whitelist flag that starts
 * false, and its own Calendar instance.
 */
package de.rendavia.mticket.model.rules;

import de.rendavia.mticket.model.CalendarPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class PeriodWhitelistFilter extends Filter {

    private final List<CalendarPeriod> mPeriods = new ArrayList<>();
    private boolean mWhitelist = false;
    private Calendar mTempCal = Calendar.getInstance();

}
