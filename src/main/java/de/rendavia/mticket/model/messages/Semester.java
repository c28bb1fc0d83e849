/*
 * Describes one semester with an id, a type, a name and begin and end dates, and builds from those
 * dates a CalendarPeriod that spans whole days. The period is computed on the first request and
 * then cached. The millis setters clear the cache, so the next getDateRange call rebuilds it.
 */
package de.rendavia.mticket.model.messages;

import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.model.JsonModel;

import java.util.Calendar;
import java.util.Date;

public final class Semester extends JsonModel {

    private int    id = -1;
    private int    semester_type;
    private String name;
    private Date   begin;
    private Date   end;

    /**
     * Transient, so it is excluded from Java serialization; null means the period must be rebuilt.
     */
    private transient CalendarPeriod cachedRange = null;

    public final int getId() {
        return id;
    }
    public final void setId(final int id) {
        this.id = id;
    }

    public final int getSemesterType() {
        return semester_type;
    }

    public final void setSemesterType(final int semesterType) {
        this.semester_type = semesterType;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Throws NullPointerException while begin is unset; the same applies to getEndMillis and end.
     */
    public final long getBeginMillis() {
        return this.begin.getTime();
    }

    public final void setBeginMillis(final long begin) {
        this.begin = new Date(begin);
        this.cachedRange = null;
    }

    public final long getEndMillis() {
        return this.end.getTime();
    }

    public final void setEndMillis(final long end) {
        this.end = new Date(end);
        this.cachedRange = null;
    }

    /**
     * Widens begin to 00:00:00.000 and end to 23:59:59.999 in the default time zone. For example,
     * begin at 14:30 on one day and end at 09:00 on another give a period from the first day's
     * midnight to the last millisecond of the end day.
     */
    public final CalendarPeriod getDateRange() {
        if (cachedRange == null) {
            final Calendar validFrom = Calendar.getInstance();
            validFrom.setTime(this.begin);
            {
                // HOUR_OF_DAY is the 24-hour field, so a begin time in the afternoon also
                // becomes midnight.
                validFrom.set(Calendar.HOUR_OF_DAY,  0);
                validFrom.set(Calendar.MINUTE,       0);
                validFrom.set(Calendar.SECOND,       0);
                validFrom.set(Calendar.MILLISECOND,  0);
            }

            final Calendar validTo = Calendar.getInstance();
            validTo.setTime(this.end);
            {
                // HOUR_OF_DAY 23 on the 24-hour field keeps the end on the same day, whatever
                // the AM/PM value.
                validTo.set(Calendar.HOUR_OF_DAY,  23);
                validTo.set(Calendar.MINUTE,       59);
                validTo.set(Calendar.SECOND,       59);
                validTo.set(Calendar.MILLISECOND, 999);
            }

            // Stays cached until setBeginMillis or setEndMillis resets it to null.
            cachedRange  = new CalendarPeriod(
                    validFrom,
                    validTo
            );
        }

        return cachedRange;
    }

    @Override
    public final String toString() {
        return "Semester [id=" + id + ", semester_type=" + semester_type + ", name=" + name + ", begin=" + begin + ", end=" + end + "]";
    }

}
