/*
 * Turns a JSON rule object into a date-picker controller and serves as the shared helper for a
 * SliderMode strategy. The create method reads the rules into fields and filter settings and picks
 * the SliderMode from the "interval" string; createDefault uses the wall clock and MonthYearMode
 * instead. The min and max calendars are computed lazily from the reference time, the day offsets,
 * the optional min and max dates and the weekday blacklist, then cached until a date setter clears
 * them. rebuildRanges loads semester periods from the SemesterProvider, adds excluded ranges and
 * decides whether any selectable time is left. createDialog hosts the mode's view in a Dialog, so
 * the provider must be set before rebuildRanges or setSemesterType runs for a semester ticket.
 */
package de.rendavia.mticket.view.dateslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.model.messages.CodeComparator;
import de.rendavia.mticket.model.messages.ReverseCodeComparator;
import de.rendavia.mticket.model.messages.Semester;
import de.rendavia.mticket.model.messages.SemesterBeginComparator;
import de.rendavia.mticket.model.rules.BlacklistFilter;
import de.rendavia.mticket.model.rules.DaysRangeFilter;
import de.rendavia.mticket.model.rules.FilterChain;
import de.rendavia.mticket.model.rules.PeriodWhitelistFilter;
import de.rendavia.mticket.model.rules.StartEndFilter;
import de.rendavia.mticket.view.dateslider.interval.DayMode;
import de.rendavia.mticket.view.dateslider.interval.ImmediateMode;
import de.rendavia.mticket.view.dateslider.interval.MonthMode;
import de.rendavia.mticket.view.dateslider.interval.MonthYearMode;
import de.rendavia.mticket.view.dateslider.interval.QuarterHourMode;
import de.rendavia.mticket.view.dateslider.interval.SemesterMode;
import de.rendavia.mticket.view.dateslider.interval.SliderMode;
import de.rendavia.mticket.view.dateslider.interval.TimeMode;
import de.rendavia.mticket.view.dateslider.interval.WeekMode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Computes needed shared data and executes shared actions for different SliderMode implementations. The rules
 * (semester, offset, dateRange, weekday) can be used by classes implementing SliderMode.
 */
@SuppressWarnings("PMD")
public final class DateSliderController {

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Static, so the value from the latest create call applies to every controller, including ones
     * made by createDefault, which never sets it.
     */
    private static boolean checkInSemester = false;
    /**
     * Fixed at construction: the wall clock in createDefault, server time in create. It is the
     * "now" for the min/max computation, dayOffsetRule and the mode.
     */
    private final long referenceTimeMillis; // reference for elapsed/offset

    private final FilterChain constraints;
    /**
     * Gets its start and end only from date_min and date_max in create; setMinDate and setMaxDate
     * do not touch it.
     */
    private final StartEndFilter dateRangeRule; // filters everything < dateRangeMin, or > dateRangeMax
    private final DaysRangeFilter dayOffsetRule; // filters everything < now - daysInPast or > now + daysInFuture
    private final PeriodWhitelistFilter weekdayRule;
    private final BlacklistFilter semesterRule;

    private SemesterProvider semesterProvider;

    /**
     * The semester flags and type are read from the rules only when semesterticket is true;
     * otherwise they keep their false/0 defaults.
     */
    private boolean semesterTicket;
    private boolean semesterInSemester;
    private boolean semesterInBreak;
    private int semesterType;
    /**
     * Starts as an immutable empty list; setPeriods replaces it with the provider's list sorted by
     * begin.
     */
    private List<Semester> periods;

    private TitleProvider titleProvider;
    private DateChangeListener dateListener;

    /**
     * Chosen from the interval string in create. When create gets null rules it stays null, and
     * updateTitle is the only method here that checks for that.
     */
    private SliderMode intervalImpl;

    private String interval;
    /**
     * Read from the rules and only handed out by its getter.
     */
    private Integer calendricalPeriodDueDate;

    /**
     * Snapshot of the value when the dialog starts, so restoreStartDate can roll back to it.
     */
    private Calendar dialogStartTime;

    /**
     * Lazy caches: null means the next getMinCalendar/getMaxCalendar call recomputes them from the
     * current fields.
     */
    private Calendar minCalendar = null;
    private Calendar maxCalendar = null;
    /**
     * Weekday numbers run from 0 for Sunday to 6 for Saturday, because every lookup subtracts one
     * from Calendar.DAY_OF_WEEK.
     */
    private List<Integer> weekdayBlacklist = new ArrayList<>(7);
    /**
     * Only rebuildRanges adds to this list and nothing here clears it, so each call appends to the
     * ranges from earlier calls.
     */
    private List<CalendarPeriod> excludedRanges = new ArrayList<>();
    private int daysInPast = 0;
    private int daysInFuture = 0;
    private Date minDate = null;
    private Date maxDate = null;

    /**
     * Adds the four rules to the chain in a fixed order: date range, day offset, weekday,
     * semester. Only the first two are configured in this class.
     */
    private DateSliderController(long referenceTimeMillis) {
        this.constraints = new FilterChain();
        this.dateRangeRule = new StartEndFilter();
        this.constraints.addFilter(this.dateRangeRule);
        this.dayOffsetRule = new DaysRangeFilter();
        this.constraints.addFilter(this.dayOffsetRule);
        this.weekdayRule = new PeriodWhitelistFilter();
        this.constraints.addFilter(this.weekdayRule);
        this.semesterRule = new BlacklistFilter();
        this.constraints.addFilter(this.semesterRule);

        this.semesterTicket = false;
        this.semesterType = 0;
        this.periods = Collections.emptyList();
        this.referenceTimeMillis = referenceTimeMillis;
    }

    /**
     * No rules are applied, so both offsets are 0: min is now with the mode's hour applied, and
     * max is now truncated to the end of the mode's unit.
     */
    public static DateSliderController createDefault() {
        DateSliderController result
                = new DateSliderController(System.currentTimeMillis());
        result.intervalImpl = new MonthYearMode(result);
        return result;
    }

    /**
     * Only "interval" is read without a guard; every other key is checked with isJsonEmpty or has
     * first, so a missing key leaves the default.
     */
    public static DateSliderController create(JsonObject rules, boolean checkInSemester) {
        DateSliderController.checkInSemester = checkInSemester;
        long serverTimeMillis = ServerTime.getServerTimeMillis();
        DateSliderController result
                = new DateSliderController(serverTimeMillis);
        if (rules != null) {
            result.interval = rules.get("interval").getAsString();
            result.intervalImpl = createIntervalImpl(result, result.interval);

            if (!GsonHolder.isJsonEmpty(rules.get("default_time"))) {
                int hour = 0;
                JsonElement hourElement = rules.get("default_time");
                // A value that is not a number, such as the string "8", falls back to hour 0 and
                // is still passed to the mode.
                if (hourElement.isJsonPrimitive() && hourElement.getAsJsonPrimitive().isNumber()) {
                    hour = rules.get("default_time").getAsInt();
                }
                result.intervalImpl.setHourOfDay(hour);
            }

            if (!GsonHolder.isJsonEmpty(rules.get("weekday_blacklist"))) {
                JsonArray days = rules.get("weekday_blacklist").getAsJsonArray();
                List<Integer> readedDays = new ArrayList<>();
                // Each element must be readable as an int; the new list replaces the initial empty
                // one.
                for (JsonElement dayElement : days) {
                    readedDays.add(dayElement.getAsInt());
                }
                result.weekdayBlacklist = readedDays;
            }

            if (!GsonHolder.isJsonEmpty(rules.get("date_min"))) {
                String dateMin = rules.get("date_min").getAsString();
                // If parsing fails, parseDate returns null: minDate is stored as null and the rule
                // keeps its previous start.
                Date minDate = DateSliderController.parseDate("yyyy-MM-dd HH:mm:ss", dateMin);
                result.minDate = minDate;
                if (minDate != null) {
                    result.dateRangeRule.setStart(minDate.getTime());
                }
            }

            if (!GsonHolder.isJsonEmpty(rules.get("date_max"))) {
                String dateMax = rules.get("date_max").getAsString();
                Date maxDate = DateSliderController.parseDate("yyyy-MM-dd HH:mm:ss", dateMax);
                result.maxDate = maxDate;
                if (maxDate != null) {
                    result.dateRangeRule.setEnd(maxDate.getTime());
                }
            }

            if (!GsonHolder.isJsonEmpty(rules.get("calendrical_period_due_date"))) {
                result.calendricalPeriodDueDate = rules.get("calendrical_period_due_date").getAsInt();
            }
            if (!GsonHolder.isJsonEmpty(rules.get("days_in_past"))) {
                result.daysInPast = rules.get("days_in_past").getAsInt();
                result.dayOffsetRule.setDaysInPast(result.daysInPast);
                // Clearing the cache makes the next getMinCalendar call include the new offset.
                result.minCalendar = null;
            }
            if (!GsonHolder.isJsonEmpty(rules.get("days_in_future"))) {
                result.daysInFuture = rules.get("days_in_future").getAsInt();
                result.dayOffsetRule.setDaysInFuture(result.daysInFuture);
                result.maxCalendar = null;
            }

            if (rules.has("semesterticket")) {
                result.semesterTicket = rules.get("semesterticket").getAsBoolean();
            } else {
                result.semesterTicket = false;
            }
            // The in-semester, in-break and type keys matter only for semester tickets, so they
            // are skipped otherwise.
            if (result.semesterTicket) {
                if (rules.has("semesterticket_in_semester")) {
                    result.semesterInSemester = rules.get("semesterticket_in_semester").getAsBoolean();
                } else {
                    result.semesterInSemester = false;
                }
                if (rules.has("semesterticket_in_break")) {
                    result.semesterInBreak = rules.get("semesterticket_in_break").getAsBoolean();
                } else {
                    result.semesterInBreak = false;
                }
                if (rules.has("semester_type")) {
                    result.semesterType = rules.get("semester_type").getAsInt();
                }
            }

        }
        return result;
    }

    /**
     * Must run after create and after setSemesterProvider for semester tickets. It fills
     * excludedRanges, points the day rule and the mode at the reference time, and then either
     * clears the selection or clamps it.
     */
    public void rebuildRanges() {
        if (semesterTicket) {
            loadSemesterPeriods(semesterType);

            // Repeated calls append to the ranges already on the field.
            // Gaps are computed only when exactly one of the in-semester and in-break flags is
            // set. If both are set or neither is, no ranges are added.
            if (semesterInSemester != semesterInBreak) {
                // Walks from min to max and excludes every stretch outside all periods. Example:
                // with one period from 1 Oct and a min of 1 Sep, the range from 1 Sep to 1 Oct
                // (end truncated by the mode) is excluded, so only semester days stay selectable.
                if (semesterInSemester) {
                    Calendar startCal = getMinCalendar();
                    Calendar endCal = getMaxCalendar();
                    Calendar partStart = startCal;
                    do {
                        // Skip the days that lie within a period
                        Calendar current = (Calendar) partStart.clone();
                        // The before(endCal) guard bounds both scans, so the walk ends even when
                        // every day lies inside a period.
                        while (isInAnyPeriod(periods, current) && current.before(endCal)) {
                            current.add(Calendar.DATE, 1);
                        }
                        // first day outside a period
                        Calendar start = (Calendar) current.clone();

                        // Truncation only moves a start that has advanced; the very first start
                        // keeps min's exact time.
                        if (start.after(partStart)) {
                            intervalImpl.truncateToStart(start);
                        }

                        // stop once the start lies beyond the max calendar
                        if (start.after(endCal)) {
                            break;
                        }

                        // Skip until the next day within a period
                        while (!isInAnyPeriod(periods, current) && current.before(endCal)) {
                            current.add(Calendar.DATE, 1);
                        }
                        Calendar end = (Calendar) current.clone();
                        if (end.before(endCal)) {
                            intervalImpl.truncateToEnd(end);
                        }

                        // clamp the end to the max calendar
                        if (end.after(endCal)) {
                            end.setTime(endCal.getTime());
                        }
                        excludedRanges.add(new CalendarPeriod(start, end));

                        // recompute partStart
                        partStart = current;
                    } while (partStart.before(endCal));
                }
                // For tickets valid only in breaks, each semester's whole date range is excluded.
                if (semesterInBreak) {
                    for (Semester semester : periods) {
                        excludedRanges.add(semester.getDateRange());
                    }
                }
            }
        }

        // The mode and the day rule must see the reference time before the bounds are read and
        // clamped.
        this.dayOffsetRule.setNow(this.referenceTimeMillis);
        intervalImpl.setTimeMillis(this.referenceTimeMillis);
        // These are local copies used only to detect an empty span; the cached min and max
        // calendars are not changed by the loops below.
        long minTimeInMillis = getMinCalendar().getTimeInMillis();
        long maxTimeInMillis = getMaxCalendar().getTimeInMillis();
        // The lower bound is pushed forward past every excluded range that contains it. Ranges
        // are walked in CodeComparator order so that a chain of touching ranges can be crossed in
        // one pass.
        List<CalendarPeriod> sortedRanges = new ArrayList<>(this.excludedRanges);
        Collections.sort(sortedRanges, new CodeComparator());
        boolean empty = false;
        for (CalendarPeriod range : sortedRanges) {
            if (range.isInPeriod(minTimeInMillis)) {
                // Example: if min lies inside a range ending on the 10th, min moves to the 10th,
                // and a later range holding the 10th moves it again.
                minTimeInMillis = range.getPeriodEnd().getTimeInMillis();

                if (maxTimeInMillis <= minTimeInMillis) {
                    empty = true;
                    break;
                }
            }
        }
        // Mirrors the pass above: max is pulled back to the start of any range that contains it.
        Collections.sort(sortedRanges, new ReverseCodeComparator());
        for (CalendarPeriod range : sortedRanges) {
            if (range.isInPeriod(maxTimeInMillis)) {
                maxTimeInMillis = range.getPeriodBegin().getTimeInMillis();

                if (maxTimeInMillis <= minTimeInMillis) {
                    empty = true;
                    break;
                }
            }
        }
        // When the ranges swallow the whole min–max span, the selection is cleared instead of
        // clamped.
        if (empty) {
            intervalImpl.setSelected(null);
        } else {
            intervalImpl.clampToBounds();
        }
    }

    public void setSemesterProvider(SemesterProvider semesterProvider) {
        this.semesterProvider = semesterProvider;
    }

    public void setTitleProvider(TitleProvider titleProvider) {
        this.titleProvider = titleProvider;
    }

    public TitleProvider getTitleProvider() {
        return titleProvider;
    }

    public Dialog createDialog(Context context) {
        // The anonymous Dialog captures this controller, so its callbacks read and write
        // intervalImpl and dialogStartTime directly.
        Dialog dialog = new Dialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                if (savedInstanceState != null) {
                    // The selection saved under "time" is restored before the view is built, so
                    // the view shows it.
                    Calendar calendar = (Calendar) savedInstanceState.getSerializable("time");
                    if (calendar != null) {
                        intervalImpl.setSelected(calendar);
                    }
                }

                setContentView(intervalImpl.getView(getContext()));
                updateTitle();
            }

            @Override
            protected void onStart() {
                super.onStart();
                // save status
                dialogStartTime = Calendar.getInstance();
                // Copies the millis instead of keeping the mode's Calendar, so later changes to
                // the selection do not alter the snapshot.
                dialogStartTime.setTimeInMillis(intervalImpl.getValue().getTimeInMillis());
            }

            @Override
            public Bundle onSaveInstanceState() {
                Bundle bundle = super.onSaveInstanceState();
                if (bundle == null) {
                    // Falls back to a new Bundle so the selection is saved even when the
                    // superclass returns none.
                    bundle = new Bundle();
                }
                Calendar calendar = intervalImpl.getValue();
                bundle.putSerializable("time", calendar);
                return bundle;
            }
        };
        // The mode must know its dialog, because updateTitle gets the dialog through
        // intervalImpl.getDialog().
        intervalImpl.setDialog(dialog);
        return dialog;
    }

    /**
     * Needs createDialog to have run so the mode has a dialog to set the title on.
     */
    public void updateTitle() {
        if (this.intervalImpl != null) {
            Calendar value = intervalImpl.getValue();
            intervalImpl.getDialog().setTitle(intervalImpl.formatCalendar(value));
        }
    }

    public void setDateListener(DateChangeListener listener) {
        this.dateListener = listener;
    }

    /**
     * Returns true only when periods were reloaded; excludedRanges is not rebuilt here, so it
     * still holds ranges from the previous type until rebuildRanges runs.
     */
    public boolean setSemesterType(int semesterType) {
        boolean changed = false;
        // Periods are reloaded only for semester tickets with a different type, and the
        // semesterType field is updated to the new type.
        if (this.semesterTicket && this.semesterType != semesterType) {
            changed = true;
            this.semesterType = semesterType;
            loadSemesterPeriods(semesterType);
            intervalImpl.onDataChanged();
        }
        return changed;
    }

    private void loadSemesterPeriods(int semesterType) {
        if (semesterProvider == null) {
            // A semester ticket without a provider fails here instead of running with empty
            // periods.
            throw new IllegalStateException("Semester provider not set");
        }
        List<Semester> semesters = semesterProvider.getSemesters(semesterType);
        setPeriods(semesters);
    }

    private void setPeriods(List<Semester> semesters) {
        // Sorts the provider's list in place, so that list must be mutable; Collections.sort
        // throws on an unmodifiable one.
        Collections.sort(semesters, new SemesterBeginComparator());
        periods = semesters;
    }

    public void selectDate(Calendar calendar) {
        // setValue and setSelected are separate operations of the mode; this controller only
        // forwards the calendar.
        this.intervalImpl.setValue(calendar);
    }

    public void setDisplayedDate(Calendar calendar) {
        this.intervalImpl.setSelected(calendar);
    }

    /**
     * Returns a new Calendar with the mode's hour applied, so callers cannot change the mode's own
     * instance; null when the mode reports an invalid value.
     */
    public Calendar getSelectedDate() {
        Calendar result;
        if (this.intervalImpl.isValid()) {
            result = Calendar.getInstance();
            result.setTimeInMillis(intervalImpl.getCalendar().getTimeInMillis());
            this.intervalImpl.applyHour(result);
        } else {
            result = null;
        }
        return result;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        // Only the cached calendar is reset, so the change takes effect on the next getMinCalendar
        // call.
        this.minCalendar = null;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        this.maxCalendar = null;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    private void computeMinCalendar(int daysInPast, Date minDate) {
        // resultant should not be earlier than daysInPast in the past or minDate
        Calendar newMinCalendar = Calendar.getInstance();
        newMinCalendar.setTimeInMillis(referenceTimeMillis);

        // Splits the offset into 31-day months plus days. Example: 45 days from 20 Mar is 1 month
        // back to 20 Feb, then 14 days back to 6 Feb, not exactly 45 days.
        int months = daysInPast / 31;
        int days = daysInPast % 31;
        newMinCalendar.add(Calendar.MONTH, -months);
        newMinCalendar.add(Calendar.DAY_OF_MONTH, -days);

        // A zero offset keeps today with the mode's hour applied; any other offset is truncated to
        // the start of the mode's unit.
        if (daysInPast == 0) {
            intervalImpl.applyHour(newMinCalendar);
        } else {
            intervalImpl.truncateToStart(newMinCalendar);
        }

        if (minDate != null) {
            // Takes whichever is later, so date_min can only tighten the bound.
            newMinCalendar.setTimeInMillis(Math.max(newMinCalendar.getTimeInMillis(), minDate.getTime()));
        }

        //search smallest date which is not on blacklist
        skipBlacklistedDays(newMinCalendar, 1);
        minCalendar = newMinCalendar;
    }

    private void computeMaxCalendar(int daysInFuture, Date maxDate) {
        // resultant should not be later than daysInFuture in the future or maxDate
        Calendar newMaxCalendar = Calendar.getInstance();
        newMaxCalendar.setTimeInMillis(referenceTimeMillis);

        // Same 31-day split as the minimum. Example: 40 days from 20 Mar goes forward 1 month to
        // 20 Apr, then 9 days to 29 Apr.
        int months = daysInFuture / 31;
        int days = daysInFuture % 31;
        newMaxCalendar.add(Calendar.MONTH, months);
        newMaxCalendar.add(Calendar.DAY_OF_MONTH, days);

        intervalImpl.truncateToEnd(newMaxCalendar);

        if (maxDate != null) {
            // Takes whichever is earlier, so date_max can only tighten the bound; blacklisted days
            // are then skipped backwards.
            newMaxCalendar.setTimeInMillis(Math.min(newMaxCalendar.getTimeInMillis(), maxDate.getTime()));
        }

        skipBlacklistedDays(newMaxCalendar, -1);
        maxCalendar = newMaxCalendar;
    }

    public Calendar getMinCalendar() {
        if (minCalendar == null) {
            computeMinCalendar(daysInPast, minDate);
        }
        return minCalendar;
    }

    public Calendar getMaxCalendar() {
        if (maxCalendar == null) {
            computeMaxCalendar(daysInFuture, maxDate);
        }
        return maxCalendar;
    }

    /**
     * Checks at most eight days, so even a blacklist of all seven weekdays ends the loop, with the
     * calendar moved eight days.
     */
    private void skipBlacklistedDays(Calendar calendar, int step) {
        if (weekdayBlacklist != null) {
            int i = 0;
            do {
                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if (!weekdayBlacklist.contains(day)) {
                    break;
                }
                calendar.add(Calendar.DATE, step);
            } while (++i <= 7);
        }
    }

    /**
     * Compare the specified calendar to the min/max range.
     *
     * @param cal calendar to compare
     * @return -1 if cal is less than min. 1 if cal is greater than max. 0 if cal is in range.
     */
    public int compareToRange(Calendar cal) {
        // The max bound is tested first; either call may compute and cache its bound lazily.
        Objects.requireNonNull(cal, "cal == null");
        if (cal.after(getMaxCalendar())) {
            return 1;
        }
        if (cal.before(getMinCalendar())) {
            return -1;
        }
        return 0;
    }

    /**
     * A linear scan; an empty list means no calendar is in a period.
     */
    private static boolean isInAnyPeriod(List<Semester> semesters, Calendar calendar) {
        for (Semester semester : semesters) {
            if (semester.getDateRange().isInPeriod(calendar)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInSemesterPeriod(Calendar calendar) {
        return isInAnyPeriod(periods, calendar);
    }

    /**
     * dialogStartTime is set only in the dialog's onStart, so this should be called after the
     * dialog has started.
     */
    public void restoreStartDate() {
        selectDate(dialogStartTime);
    }

    public void notifyDateChanged(Calendar value) {
        // With no listener set, the change is dropped.
        if (dateListener != null) {
            dateListener.onDateChanged(value);
        }
    }

    public boolean isWeekdayBlacklisted(int weekday) {
        // Calendar.DAY_OF_WEEK is counted from 1 (Sunday) to 7 (Saturday).
        return weekdayBlacklist.contains(weekday - 1);
    }

    /**
     * @return  get the interval string
     */
    public String getInterval() {
        return this.interval;
    }

    @SuppressWarnings("unused")
    public Integer getCalendricalPeriodDueDate() {
        return calendricalPeriodDueDate;
    }

    public int getDaysInPast() {
        return daysInPast;
    }

    public int getDaysInFuture() {
        return daysInFuture;
    }

    public long getReferenceTime() {
        return referenceTimeMillis;
    }

    /**
     * Returns the live list, so callers see later appends and can change it.
     */
    public List<CalendarPeriod> getExcludedRanges() {
        return excludedRanges;
    }

    public boolean isSemesterTicket() {
        return semesterTicket;
    }

    public boolean isSemesterInBreak() {
        return semesterInBreak;
    }

    public boolean isSemesterInSemester() {
        return semesterInSemester;
    }

    public List<Semester> getPeriods() {
        return periods;
    }

    public boolean isSemesterCheckEnabled() {
        boolean result;
        // Needs both the static flag from the latest create call and the mode reporting a range.
        if (checkInSemester) {
            result = intervalImpl.hasRange();
        } else {
            result = false;
        }
        return result;
    }

    public int getDisplayState() {
        int result;
        // Returns 0 when the mode's value is invalid, 1 when it is valid but the semester check is
        // off, and 2 when it is valid with the check on.
        if (!intervalImpl.isValid()) {
            result = 0;
        } else if (!isSemesterCheckEnabled()) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }

    private static SliderMode createIntervalImpl(DateSliderController owner, String interval) {
        final SliderMode r;
        // Matches are exact and case-sensitive; any other string, null included, falls back to
        // DayMode with a warning.
        if ("Sofort".equals(interval)) {
            r = new ImmediateMode(owner);
        } else if ("Zeitpunkt".equals(interval)) {
            r = new TimeMode(owner);
        } else if ("Zeitpunkt Viertel".equals(interval)) {
            r = new QuarterHourMode(owner);
        } else if ("Tag".equals(interval)) {
            r = new DayMode(owner);
        } else if ("Woche".equals(interval)) {
            r = new WeekMode(owner);
        } else if ("Monat".equals(interval)) {
            r = new MonthMode(owner);
        } else if ("semester".equals(interval)) {
            r = new SemesterMode(owner);
        } else {
            LogCat.w("ValidationDateSlider", "createIntervalImpl unknown interval=" + interval + ". Using fallback day");
            r = new DayMode(owner);
        }
        return r;
    }

    private static java.util.Date parseDate(String pattern, String value) {
        try {
            // A new formatter per call avoids sharing SimpleDateFormat state; it uses the default
            // time zone, and unparseable text returns null after the stack trace is printed.
            return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String formatDate(Context context, Date date) {
        return intervalImpl.formatDate(context, date);
    }

    //region Implementations
    @SuppressWarnings("PMD")
    public interface TitleProvider {

        /**
         * Stored by setTitleProvider and returned by getTitleProvider; this class never calls it
         * itself.
         */
        String getTitle();
    }

    public interface DateChangeListener {

        /**
         * Called by notifyDateChanged with the value it receives, and only when a listener has
         * been set.
         */
        void onDateChanged(Calendar calendar);
    }
    //endregion
}
