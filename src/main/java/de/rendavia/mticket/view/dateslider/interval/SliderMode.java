package de.rendavia.mticket.view.dateslider.interval;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.model.CalendarPeriod;
import de.rendavia.mticket.view.dateslider.DateSliderController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One interval of the date slider ("Sofort", "Tag", "Woche", ...): it holds the selected date,
 * knows the unit it moves in, and builds the dialog view with one row per unit (previous, value,
 * next). The bounds, blacklisted weekdays and excluded ranges come from the
 * {@link DateSliderController} that owns it.
 */
public abstract class SliderMode {

    /**
     * Upper limit of units skipped in one step while looking for a selectable date.
     */
    private static final int MAX_SKIP = 400;

    /**
     * Source of the bounds, blacklisted weekdays, excluded ranges and semester periods, and of the
     * listener to notify.
     */
    protected final DateSliderController owner;

    /**
     * The selected date; null while nothing can be selected.
     */
    private Calendar selected;
    /**
     * The "default_time" hour applied to the selected day, or -1 for none.
     */
    private int hourOfDay = -1;
    /**
     * "Now", used while nothing is selected; the construction time until setTimeMillis is called.
     */
    private long timeMillis = System.currentTimeMillis();
    /**
     * When set, setValue also updates the controller's title and the buttons dismiss it.
     */
    private Dialog dialog;

    /**
     * The value label of each row, tagged with its Unit; only the labels of the last built view
     * are kept.
     */
    private final List<TextView> rowLabels = new ArrayList<>();

    protected SliderMode(DateSliderController owner) {
        this.owner = owner;
    }

    /**
     * One row of the dialog: the calendar field it moves, by how much, and the pattern of its
     * label.
     */
    protected static final class Unit {
        final int field;
        final int amount;
        final String pattern;

        public Unit(int field, int amount, String pattern) {
            this.field = field;
            this.amount = amount;
            this.pattern = pattern;
        }
    }

    /**
     * @return the rows of the dialog, coarsest first
     */
    protected abstract Unit[] getUnits();

    /**
     * Moves the calendar back to the first moment of its unit.
     */
    public abstract void truncateToStart(Calendar calendar);

    /**
     * Moves the calendar forward to the last moment of its unit.
     */
    public abstract void truncateToEnd(Calendar calendar);

    /**
     * @return the readable text of a selected date, used as dialog title and field value
     */
    public abstract String formatCalendar(Calendar calendar);

    /**
     * Whether blacklisted weekdays apply to a selection of this mode (they do for single days).
     */
    protected boolean checksWeekday() {
        return true;
    }

    /**
     * Moves the calendar by one unit of the given row.
     */
    protected void step(Calendar calendar, Unit unit, int direction) {
        calendar.add(unit.field, unit.amount * direction);
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    /**
     * Sets "now"; without a selection yet, the unit holding it becomes selected.
     */
    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        if (selected == null) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(timeMillis);
            // E.g. in MonthMode a "now" of 17.05. 14:30 selects 01.05. 00:00.
            truncateToStart(now);
            selected = now;
        }
    }

    /**
     * Applies the "default_time" hour to a day; modes that select a time leave it as it is.
     */
    public void applyHour(Calendar calendar) {
        // -1 means none; the smaller fields are zeroed, so hour 8 gives 08:00:00.000.
        if (hourOfDay >= 0) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Shows the given date without telling the listener; null clears the selection.
     */
    public void setSelected(Calendar calendar) {
        if (calendar == null) {
            selected = null;
        } else {
            // Cloned so later changes to the caller's calendar do not move the selection.
            selected = (Calendar) calendar.clone();
        }
        refreshView();
    }

    /**
     * Selects the given date and tells the controller's listener when the selection changed, so
     * a listener that selects the same date again ends there.
     */
    public void setValue(Calendar calendar) {
        // Compared by instant, as the Calendar objects differ; null to null and equal instants
        // count as unchanged.
        boolean changed = calendar == null ? selected != null
                : selected == null || selected.getTimeInMillis() != calendar.getTimeInMillis();
        setSelected(calendar);
        // A date that is not selectable is shown but not reported.
        if (changed && isValid()) {
            owner.notifyDateChanged(owner.getSelectedDate());
        }
        if (dialog != null) {
            owner.updateTitle();
        }
    }

    /**
     * @return a copy of the selection, or of "now" while nothing is selected; never null
     */
    public Calendar getValue() {
        if (selected != null) {
            // A copy, so callers cannot change the selection without setValue.
            return (Calendar) selected.clone();
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(timeMillis);
        return now;
    }

    /**
     * @return the selection itself, null while nothing is selected
     */
    public Calendar getCalendar() {
        return selected;
    }

    public boolean isValid() {
        return selected != null && isSelectable(selected);
    }

    /**
     * Whether there is more than one moment to choose from.
     */
    public boolean hasRange() {
        // Equal bounds leave a single moment and give false.
        return owner.getMinCalendar().before(owner.getMaxCalendar());
    }

    /**
     * Moves the selection into the bounds, past blacklisted weekdays and excluded ranges;
     * clears it when no selectable date is left.
     */
    public void clampToBounds() {
        Calendar candidate = selected != null ? (Calendar) selected.clone() : getValue();
        if (owner.compareToRange(candidate) < 0) {
            candidate = (Calendar) owner.getMinCalendar().clone();
        } else if (owner.compareToRange(candidate) > 0) {
            // the last unit is entered at its start, or at the lower bound inside it
            candidate = (Calendar) owner.getMaxCalendar().clone();
            // E.g. a max of 20.06. in MonthMode gives 01.06. 00:00.
            truncateToStart(candidate);
            if (owner.compareToRange(candidate) < 0) {
                candidate = (Calendar) owner.getMinCalendar().clone();
            }
        }
        // Forward first, so a later selectable date wins over an earlier one; null from both
        // clears the selection.
        Calendar found = findSelectable(candidate, 1);
        if (found == null) {
            found = findSelectable(candidate, -1);
        }
        setSelected(found);
    }

    /**
     * The semester periods changed: the selection is checked again and the listener told.
     */
    public void onDataChanged() {
        clampToBounds();
        // Notified even when the date did not change, as the data behind it did.
        if (isValid()) {
            owner.notifyDateChanged(owner.getSelectedDate());
        }
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public String formatDate(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return formatCalendar(calendar);
    }

    /**
     * Builds the slider view: a row per unit, and buttons to take or drop the choice.
     */
    public View getView(final Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, e.g. 32 px at density 2.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        // Labels of an earlier view are dropped so refreshView only writes this one.
        rowLabels.clear();
        for (final Unit unit : getUnits()) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            Button previous = new Button(context);
            previous.setText("\u2039");
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(unit, -1);
                }
            });
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            Button next = new Button(context);
            next.setText("\u203A");
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(unit, 1);
                }
            });

            row.addView(previous, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Width 0 with weight 1 gives the label all the space between the two buttons.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(next, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The tag links the label to its unit for refreshView.
            label.setTag(unit);
            rowLabels.add(label);
            root.addView(row);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the date shown when the dialog opened is taken back
                owner.restoreStartDate();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only closes: each move already applied the selection.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);

        // Fills the new labels with the current selection.
        refreshView();
        return root;
    }

    private void move(Unit unit, int direction) {
        // Nothing selected: the arrows do nothing.
        if (selected == null) {
            return;
        }
        Calendar candidate = (Calendar) selected.clone();
        // Steps once before searching, so the current date is not found again.
        step(candidate, unit, direction);
        Calendar found = findSelectable(candidate, unit, direction);
        // No selectable date that way: the selection stays as it was.
        if (found != null) {
            setValue(found);
        }
    }

    private Calendar findSelectable(Calendar start, int direction) {
        Unit[] units = getUnits();
        // A mode without rows has nothing to step by.
        if (units.length == 0) {
            return isSelectable(start) ? start : null;
        }
        // Steps by the finest row, the last one.
        return findSelectable(start, units[units.length - 1], direction);
    }

    /**
     * Steps on from the candidate until it is selectable; null once it leaves the bounds.
     */
    private Calendar findSelectable(Calendar candidate, Unit unit, int direction) {
        Calendar current = (Calendar) candidate.clone();
        // At most MAX_SKIP steps, e.g. 400 days in DayMode, so the search ends even when nothing
        // is selectable.
        for (int i = 0; i < MAX_SKIP; i++) {
            int range = owner.compareToRange(current);
            if (range == 0) {
                if (isSelectable(current)) {
                    return current;
                }
            } else if (range == direction) {
                // A unit that reaches over the bound is entered at its part inside the bounds.
                Calendar edge = (Calendar) current.clone();
                if (direction > 0) {
                    truncateToStart(edge);
                } else {
                    truncateToEnd(edge);
                    // The unit ends at or after min, so it reaches into the bounds and is entered
                    // at min; a unit wholly before min stays outside and gives null.
                    if (!edge.before(owner.getMinCalendar())) {
                        edge = (Calendar) owner.getMinCalendar().clone();
                    }
                }
                // No further search past the bound when the edge itself is excluded or
                // blacklisted.
                return isSelectable(edge) ? edge : null;
            }
            step(current, unit, direction);
        }
        return null;
    }

    protected boolean isSelectable(Calendar calendar) {
        // Bounds first, then weekday, then excluded ranges; any failing check rules the date out.
        if (owner.compareToRange(calendar) != 0) {
            return false;
        }
        // Uses the weekday of the selected moment, which for weeks and months is their first day,
        // so those modes turn the check off.
        if (checksWeekday() && owner.isWeekdayBlacklisted(calendar.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        for (CalendarPeriod excluded : owner.getExcludedRanges()) {
            if (excluded.isInPeriod(calendar)) {
                return false;
            }
        }
        return true;
    }

    private void refreshView() {
        for (TextView label : rowLabels) {
            Unit unit = (Unit) label.getTag();
            // "-" stands for no selection.
            label.setText(selected == null ? "-" : formatUnit(unit, selected));
        }
    }

    /**
     * @return the label of one row for the selected date
     */
    protected String formatUnit(Unit unit, Calendar calendar) {
        return format(unit.pattern, calendar);
    }

    protected static String format(String pattern, Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // The calendar's own zone, so the label shows its fields and not those of the default
        // zone.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    protected static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    protected static void endOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // The last millisecond of the day, e.g. 23:59:59.999, so the day's end lies within that
        // day.
        calendar.set(Calendar.MILLISECOND, 999);
    }
}
