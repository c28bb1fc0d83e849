package de.rendavia.mticket.view.dateslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.ServerTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The bounds the week and quarter-hour modes give a slider (DateSliderBoundsTest has days and months). */
@RunWith(RobolectricTestRunner.class)
public class SliderModeBoundsTest {

    /**
     * Builds a controller for one interval mode, 7 days back and 10 ahead, with its ranges rebuilt
     * before any bound or selection is read.
     */
    private static DateSliderController slider(String interval) {
        ServerTime.initServerTimeOffset(RuntimeEnvironment.getApplication());
        JsonObject rules = new JsonObject();
        rules.addProperty("interval", interval);
        rules.addProperty("days_in_past", 7);
        rules.addProperty("days_in_future", 10);
        DateSliderController slider = DateSliderController.create(rules, true);
        slider.rebuildRanges();
        return slider;
    }

    /**
     * Now, shifted by whole days; a negative count goes back, and the time of day is kept.
     */
    private static Calendar daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    private static void assertTime(Calendar calendar, int hour, int minute, int second) {
        assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, calendar.get(Calendar.MINUTE));
        assertEquals(second, calendar.get(Calendar.SECOND));
    }

    @Test
    public void eachModeBoundsTheSliderByWholeUnits() {
        // a week: from the first day of the week 7 days back to the last day of the week 10 days ahead
        DateSliderController week = slider("Woche");
        Calendar min = week.getMinCalendar();
        Calendar max = week.getMaxCalendar();
        assertEquals(min.getFirstDayOfWeek(), min.get(Calendar.DAY_OF_WEEK));
        assertTime(min, 0, 0, 0);
        // The week's first day on or before 7 days back: not after that moment, yet later than 14
        // days back, since a week start lies at most 6 days earlier.
        assertTrue(!min.after(daysAhead(-7)) && min.after(daysAhead(-14)));
        // Days past the week's first day, kept in 0..6 by adding 7 before the modulo. With Monday
        // (2) first and a Sunday (1) max: (1 - 2 + 7) % 7 = 6, the last day.
        assertEquals(6, (max.get(Calendar.DAY_OF_WEEK) - max.getFirstDayOfWeek() + 7) % 7);
        assertTime(max, 23, 59, 59);
        // The week's last day at or after 10 days ahead, and before 17 days ahead.
        assertTrue(!max.before(daysAhead(10)) && max.before(daysAhead(17)));

        // quarter hours: the bounds end on a quarter's first and last minute
        DateSliderController quarter = slider("Zeitpunkt Viertel");
        assertEquals(0, quarter.getMinCalendar().get(Calendar.MINUTE) % 15);
        // Minute 14, 29, 44 or 59 with second 59 is the last second of a quarter.
        assertEquals(14, quarter.getMaxCalendar().get(Calendar.MINUTE) % 15);
        assertEquals(59, quarter.getMaxCalendar().get(Calendar.SECOND));

        // the selection starts inside the bounds
        for (DateSliderController slider : new DateSliderController[] {week, quarter}) {
            assertEquals(0, slider.compareToRange(slider.getSelectedDate()));
        }
    }
}
