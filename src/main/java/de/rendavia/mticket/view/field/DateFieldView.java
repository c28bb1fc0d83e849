/*
 * Base for form fields that hold a date picked through a DateSliderController, which subclasses
 * build in createSlider. The slider and its dialog are created lazily on first access and then
 * cached. A date chosen in the slider arrives through onDateChanged, is kept in calendar,
 * formatted into formattedValue and written back to the base value by updateCalendar. Incoming
 * strings go the other way through parseDate and setDate. A set calendar is what addToJson
 * serialises and what makes isEmpty report false.
 */
package de.rendavia.mticket.view.field;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.dateslider.DateSliderController;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.validator.DateValidator;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.rendavia.mticket.view.validator.ValidatorList;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public abstract class DateFieldView extends BaseViewType implements DateSliderController.DateChangeListener, DateSliderController.TitleProvider {

    /**
     * Currently selected date. It stays null until a value is parsed, the slider reports a date,
     * or a subclass assigns it.
     */
    @Nullable
    protected Calendar calendar;
    /**
     * Last string written by updateCalendar, in the date-only or date-time pattern chosen by
     * createFormat; getDialogValue returns it.
     */
    private String formattedValue;

    @Nullable
    private Dialog dialog;

    /**
     * The DateSliderController which provides the full-function service to
     * select a valid date.
     */
    @Nullable
    private DateSliderController slider;

    /**
     * Gets the Dialog for this view.
     *
     * @return Dialog
     */
    @Override
    public final Dialog getDialog() {
        // Only a non-null result is cached, so if createDialog returns null, as a subclass may, it
        // runs again on the next call.
        if (dialog == null)
            dialog = createDialog();
        return dialog;
    }

    @Override
    public Dialog createDialog() {
        return getSlider().createDialog(getContext());
    }

    public final DateSliderController getSlider() {
        // Built once on first use and reused afterwards, so createSlider runs only when the slider
        // is first needed.
        if (slider == null) {
            slider = createSlider();
        }
        return slider;
    }

    public DateFieldView(LayoutFieldView layoutField) {
        super(layoutField);

        // The validator is looked up by its class; when a NegatedValidator exists and its message
        // has no printable characters, the generic date message replaces it.
        int index = getValidators().indexOf(NegatedValidator.class);
        if (index >= 0) {
            Validator validator = (NegatedValidator) getValidators().get(index);
            if (!GraphicChecker.isPrintable(validator.getErrorMessage())) {
                validator.setErrorMessage(getContext().getString(R.string.validator_date));
            }
        }
    }

    @Override
    public void addToJson(JsonObject json, boolean tid, boolean sid) {
        if (calendar != null) {
            // Always sent in full date-time form, even at midnight, unlike createFormat. Nothing
            // is added while calendar is null.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            addStringField(json, dateformat.format(calendar.getTime()));
        }
    }

    @Override
    protected final void updateHolder(FieldView holder, @Nullable String value, int pcFlags) {
        if (value != null) {
            // The stored string is turned into the slider's display text before the base class
            // shows it; a string that cannot be parsed passes through unchanged.
            value = getReadableDate(value);
        }
        super.updateHolder(holder, value, pcFlags);
    }

    public final String getReadableDate(String value) {
        // The input itself is returned when it cannot be parsed or when the slider's formatting
        // throws, so a null input comes back as null.
        Date date = parseDate(value);
        if (date != null) {
            DateSliderController slider = getSlider();
            Context context = getContext();
            try {
                value = slider.formatDate(context, date);
            } catch (Exception e) {
                LogCat.stackTrace("ViewTypeDate", "getReadableDateTime: error: ", e);
            }
        }
        return value;
    }

    protected final void setupSlider(DateSliderController slider) {
        // The last entry of the lower-bound list sets the minimum date and the first entry of the
        // upper-bound list sets the maximum; an empty list leaves that bound unset.
        List<DateValidator> v = getValidators().getValidators(DateValidator.class);
        List<DateValidator> min = ValidatorList.filterDateValidators(v, true);
        List<DateValidator> max = ValidatorList.filterDateValidators(v, false);

        if (min.size() > 0) {
            slider.setMinDate(min.get(min.size() - 1).getDate());
        }
        if (max.size() > 0) {
            slider.setMaxDate(max.get(0).getDate());
        }
    }

    /**
     * Called when someone lets us know that our {@link DateSliderController}
     * displays a newer date.
     *
     * @param cal
     *            the calendar which displays the date
     */
    @Override
    public final void onDateChanged(Calendar cal) {
        // The received calendar is stored first, so calendar and the slider's displayed date refer
        // to the same instance.
        calendar = cal;
        updateCalendar(cal);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // Only a value the base class reports as present is parsed; a parse failure leaves
        // calendar as it was.
        if (hasValue()) {
            setDate(value);
        }
    }

    protected final void setDate(String value) {
        Date date = parseDate(value);
        if (date != null) {
            // A new calendar is built each time rather than changing the previous instance, which
            // the slider may also hold.
            calendar = new GregorianCalendar();
            calendar.setTime(date);

            if (getSlider() != null) {
                getSlider().setDisplayedDate(calendar);
            }
        }
    }

    /**
     * Called to save the date.
     *
     * @param calendar
     *            the calendar which contains the date
     */
    public final void updateCalendar(Calendar calendar) {
        // Any exception is logged and swallowed, and the remaining steps are skipped.
        try {
            Date date = calendar.getTime();
            SimpleDateFormat format = createFormat(date);
            formattedValue = format.format(date);

            getSlider().setDisplayedDate(calendar);
            // super.setValue is called so that this class's setValue override, which parses the
            // string back into calendar, is not re-entered.
            super.setValue(formattedValue);
        } catch (Exception e) {
            LogCat.stackTrace("ViewTypeDate", "", e);
        }
    }

    @Override
    protected final String getRequestValue() {
        // An empty string, not null, is returned when no date is selected.
        String value = "";
        Calendar calendar = this.calendar;
        if (calendar != null) {
            Date date = calendar.getTime();
            SimpleDateFormat format = createFormat(date);
            value = format.format(date);
            // The calendar is first formatted with createFormat, then passed through
            // getReadableDate to become the slider's display text.
            value = getReadableDate(value);
        }
        return value;
    }

    /**
     * Create a SimpleDateFormat for this date. Dates at midnight are
     * formatted without a time.
     *
     * @param date The date of the calendar, containing informations about how the user selected
     *             the date (time).
     * @return a SimpleDateFormat with correct format string.
     */
    private static SimpleDateFormat createFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Only hour and minute are checked. For example, 00:00 gives the yyyy-MM-dd pattern, while
        // 14:30 gives yyyy-MM-dd HH:mm:ss.
        if (c.get(Calendar.MINUTE) == 0 && c.get(Calendar.HOUR_OF_DAY) == 0) {

            format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
        return format;
    }

    @Override
    protected String getDefaultValue() {
        String value = super.getDefaultValue();
        if (value != null) {
            // The inherited default is shown in the slider's readable form; null stays null.
            value = getReadableDate(value);
        }
        return value;
    }

    @Override
    public final String getDialogValue() {
        // Null until updateCalendar has run at least once.
        return formattedValue;
    }

    @Override
    public final void onValueChanged(String value) {
        // getDialog builds the dialog on its first call, so this check can also create it.
        if (getDialog() != null) {
            if (getDialog().isShowing()) {
                Toast.makeText(getContext(), value, Toast.LENGTH_LONG).show();
            }
            if (getSlider().getSelectedDate() != null) {
                getSlider().selectDate(getSlider().getSelectedDate());
            }
        }
    }

    /**
     * Converts the passed date value from a string into a `Date` object.
     *
     * This method handles the following date formats:
     * yyyy-MM-dd HH:mm:ss
     * yyyy-MM-dd
     * dd.MM.yyyy HH:mm:ss
     * dd.MM.yyyy
     *
     * @param toParse String which should be parsed
     * @return An object of type `Date` containing the given date.
     */
    @Nullable
    private static Date parseDate(@Nullable String toParse) {
        if (toParse == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The pattern is picked from the separators: a dash selects the year-first patterns, a
            // dot the day-first ones, and a colon adds the time part. The dot check runs second,
            // so it wins when both appear. A string with neither separator keeps the yyyy-MM-dd
            // HH:mm:ss pattern.
            if (toParse.contains("-")) {
                if (toParse.contains(":")) {
                    format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                } else {
                    format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                }
            }
            if (toParse.contains(".")) {
                if (toParse.contains(":")) {
                    format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
                } else {
                    format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
                }
            }

            return format.parse(toParse);
        } catch (Exception e) {
            LogCat.stackTrace("ViewTypeDate", "", e);
            return null;
        }
    }

    @Override
    public final boolean isEmpty(boolean usePendingValue) {
        // A set calendar always counts as non-empty; otherwise the field is empty exactly when the
        // current or pending string fails to parse.
        if (calendar == null) {
            String value = getCurrentValue(usePendingValue);
            return parseDate(value) == null;
        } else {
            return false;
        }
    }

    protected abstract DateSliderController createSlider();

    @Override
    public final String getTitle() {
        // The slider uses the field's label as its title.
        return getFieldDefinition().getLabel();
    }

}
