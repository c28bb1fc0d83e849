/*
 * Selects a whole semester from the owner's periods. Truncation moves a date to its semester's
 * begin or end, stepping jumps between semester begins, and the label shows the semester name. A
 * date in no period falls back to single-day behaviour through the day unit. Blacklisted weekdays
 * do not apply.
 */
package de.rendavia.mticket.view.dateslider.interval;

import de.rendavia.mticket.model.messages.Semester;
import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.util.Calendar;
import java.util.List;

/**
 * "semester": one semester of the controller's semester periods is selected; a date outside every
 * semester counts as a single day.
 */
public final class SemesterMode extends SliderMode {

    private static final Unit[] UNITS = {new Unit(Calendar.DAY_OF_MONTH, 1, "dd.MM.yyyy")};

    public SemesterMode(DateSliderController owner) {
        super(owner);
    }

    @Override
    protected Unit[] getUnits() {
        return UNITS;
    }

    @Override
    protected boolean checksWeekday() {
        return false;
    }

    /**
     * Moves to the begin of the next or the previous semester; without one, by a day.
     */
    @Override
    protected void step(Calendar calendar, Unit unit, int direction) {
        List<Semester> periods = owner.getPeriods();
        long time = calendar.getTimeInMillis();
        Semester target = null;
        // Forward takes the first period, in list order, that begins after the date.
        if (direction > 0) {
            for (Semester semester : periods) {
                if (semester.getDateRange().getPeriodBegin().getTimeInMillis() > time) {
                    target = semester;
                    break;
                }
            }
        } else {
            // Backward skips the semester holding the date, so a step from inside a semester
            // reaches an earlier one and not its own begin. The last match in list order wins.
            Semester current = find(calendar);
            for (Semester semester : periods) {
                if (semester != current && semester.getDateRange().getPeriodBegin().getTimeInMillis() < time) {
                    target = semester;
                }
            }
        }
        if (target != null) {
            calendar.setTimeInMillis(target.getDateRange().getPeriodBegin().getTimeInMillis());
        } else {
            // With no semester to jump to, the day unit moves the date by one day.
            super.step(calendar, unit, direction);
        }
    }

    @Override
    public void truncateToStart(Calendar calendar) {
        Semester semester = find(calendar);
        if (semester != null) {
            calendar.setTimeInMillis(semester.getDateRange().getPeriodBegin().getTimeInMillis());
        } else {
            startOfDay(calendar);
        }
    }

    @Override
    public void truncateToEnd(Calendar calendar) {
        Semester semester = find(calendar);
        if (semester != null) {
            calendar.setTimeInMillis(semester.getDateRange().getPeriodEnd().getTimeInMillis());
        } else {
            endOfDay(calendar);
        }
    }

    @Override
    protected String formatUnit(Unit unit, Calendar calendar) {
        // The single row shows the semester name as well, not the day pattern of its unit.
        return formatCalendar(calendar);
    }

    @Override
    public String formatCalendar(Calendar calendar) {
        // A semester without a name is shown by its date, like a day outside every semester.
        Semester semester = find(calendar);
        if (semester != null && semester.getName() != null) {
            return semester.getName();
        }
        return format("dd.MM.yyyy", calendar);
    }

    private Semester find(Calendar calendar) {
        // Returns the first period containing the date, or null when it lies in none.
        for (Semester semester : owner.getPeriods()) {
            if (semester.getDateRange().isInPeriod(calendar)) {
                return semester;
            }
        }
        return null;
    }
}
