package de.rendavia.mticket.view.dateslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.mticket.common.ServerTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The bounds a date field's slider rules give, per interval mode. */
@RunWith(RobolectricTestRunner.class)
public class DateSliderBoundsTest {

    private static DateSliderController slider(String rules) {
        // the clock the slider reads, as the library sets it up when it starts
        ServerTime.initServerTimeOffset(RuntimeEnvironment.getApplication());
        return DateSliderController.create((JsonObject) new JsonParser().parse(rules), false);
    }

    /** The reference day moved by days, at the given hour. */
    private static Calendar day(DateSliderController slider, int days, int hour) {
        // Taken in the default time zone; the hour is set after the day moves.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(slider.getReferenceTime());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Test
    public void theRulesBoundTheSelectableDates() {
        // days: from now to the end of the third day ahead
        DateSliderController days = slider("{interval:'Tag',days_in_past:0,days_in_future:3}");
        // 3 days ahead at 23:00 is in range (0), 4 days ahead at 00:00 is past it (1), and
        // yesterday noon is before it (-1).
        assertEquals(0, days.compareToRange(day(days, 3, 23)));
        assertEquals(1, days.compareToRange(day(days, 4, 0)));
        assertEquals(-1, days.compareToRange(day(days, -1, 12)));

        // months: the upper bound is the end of the month reached
        DateSliderController months = slider("{interval:'Monat',days_in_past:0,days_in_future:31}");
        // From today, 31 days in the month interval reach the last day of next month; the day
        // after it is out of range.
        Calendar lastDay = day(months, 0, 12);
        lastDay.add(Calendar.MONTH, 1);
        lastDay.set(Calendar.DAY_OF_MONTH, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(0, months.compareToRange(lastDay));
        lastDay.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(1, months.compareToRange(lastDay));

        // an earlier date_max wins over days_in_future
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // date_max at noon 2 days ahead caps days_in_future of 10: 1 day ahead is in, 3 days ahead
        // is out.
        DateSliderController capped = slider("{interval:'Tag',days_in_future:10,date_max:'"
                + format.format(day(days, 2, 12).getTime()) + "'}");
        assertEquals(0, capped.compareToRange(day(capped, 1, 12)));
        assertEquals(1, capped.compareToRange(day(capped, 3, 12)));

        // a blacklisted weekday moves the upper bound back to the day before
        int today = day(days, 0, 0).get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar counts Sunday 1 to Saturday 7; minus one is the numbering weekday_blacklist
        // takes here, while isWeekdayBlacklisted takes Calendar's, e.g. Wednesday is 3 in the list
        // and 4 in the check.
        DateSliderController blacklisted = slider("{interval:'Tag',days_in_past:0,days_in_future:0,weekday_blacklist:[" + today + "]}");
        // With no days ahead and today blacklisted, the upper bound falls before today's midnight.
        assertTrue(blacklisted.getMaxCalendar().before(day(blacklisted, 0, 0)));
        assertTrue(blacklisted.isWeekdayBlacklisted(today + 1));
    }
}
