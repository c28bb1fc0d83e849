package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The parent class of all date validators.
 */
public abstract class DateValidator extends Validator {

    /** The date format. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** The time format. */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.US);

    /** The date. */
    private final Date date;

    /**
     * Instantiates a new date validator.
     * 
     * @param field the field
     * @param errorMessage the error message
     * @param date the date
     */
    public DateValidator(ViewType field, String errorMessage, Date date) {
        super(field, errorMessage);
        this.date = date;
    }

    /**
     * Gets the date.
     * 
     * @return the date
     */
    public final Date getDate() {
        return date;
    }

    /**
     * Both formats are shared static SimpleDateFormat instances, which are not thread-safe, so
     * parsing must stay on one thread.
     */
    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // A null value counts as valid, so an empty field never fails a date bound.
        String dateString = field.getCurrentValue(dummyMode);
        if (dateString == null) {
            return true;
        }

        Date inputDate = null;

        try {
            // The date-and-time format is tried first, because a date-only string fails that parse
            // and then falls through to the date-only format.
            inputDate = dateTimeFormat.parse(dateString);

        } catch (ParseException e) {
            // Ignore

        }

        if (inputDate == null) {
            try {
                inputDate = dateFormat.parse(dateString);

            } catch (ParseException e) {
                // Ignore
            }
        }

        if (inputDate != null) {
            return checkDate(inputDate);
        }

        // Text that matches neither format is accepted here, not rejected; only a parsed date is
        // checked against the bound.
        return true;
    }

    /**
     * Checks if is min date.
     * 
     * @return true, if is min date
     */
    public abstract boolean isMinDate();

    /**
     * Checks the date against the minimum or maximum date.
     * 
     * @param date the date
     * @return true, if successful
     */
    protected abstract boolean checkDate(Date date);

    /**
     * Checks if is max date.
     * 
     * @return true, if is max date
     */
    public abstract boolean isMaxDate();

}
