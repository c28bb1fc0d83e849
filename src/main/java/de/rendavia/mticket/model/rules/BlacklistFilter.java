/*
 * A Filter with a final list of integers, created empty, and its own Calendar instance.
 */
package de.rendavia.mticket.model.rules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class BlacklistFilter extends Filter {

    private final List<Integer> mBlacklist = new ArrayList<>();
    private final Calendar mTempCalendar = Calendar.getInstance();

}
