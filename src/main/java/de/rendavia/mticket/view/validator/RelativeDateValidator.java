package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date validator with relative values  configured in years.
 * 
 */
public final class RelativeDateValidator extends DateValidator {
    
    /**
     * Only the %min% or %max% placeholder that fits the type is replaced, using the default
     * locale's medium date format. Other types keep the message unchanged.
     */
    private static String formatMessage(String type, String errorMessage, int value) {
        Date date = yearsFromNow(value);
        String dateText = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
        if ("min_relative_date".equals(type)) {
            return errorMessage.replace("%min%", dateText );
        } else if ("max_relative_date".equals(type)) {
            return errorMessage.replace("%max%", dateText );
        } else {
            return errorMessage;
        }
    }

    /**
     * Return the date "value" (in years) from now.
     * @param value the offset in years
     * @return the date
     */
    private static Date yearsFromNow(int value) {
        // Example: with an offset of -18 on 2020-05-10 at 14:00, the bound is 2002-05-10 at 14:00.
        // The current time of day is kept, not midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, value);
        return calendar.getTime();
    }

    /** The validation type. */
    private String type;

    /**
     * Instantiates a new date validator.
     * 
     * @param field the field
     * @param type the type
     * @param errorMessage the error message
     * @param yearOffset the relative offset in years from now
     */
    public RelativeDateValidator(ViewType field, String type,
            String errorMessage, int yearOffset) {
        // The bound is computed once, when the validator is built, so it does not move forward
        // while the object lives. The message and the date come from two separate now readings.
        super(field, formatMessage(type, errorMessage, yearOffset), yearsFromNow(yearOffset));
        this.type = type;
    }

    /**
     * Checks if a inputted date earlier than the minimum or later than the maximum date.
     * 
     * @param date the date
     * @return true, if successful
     */
    @Override
    protected final boolean checkDate(Date date) {
        if (isMinDate()) {
            // This is an inclusive comparison on milliseconds. A date-only input parses to
            // midnight, so it can fall just short of a bound that lies on the same day.
            return getDate().getTime() <= date.getTime();
        }

        if (isMaxDate()) {
            return getDate().getTime() >= date.getTime();
        }

        return true;
    }

    /**
     * Checks if is min date.
     * 
     * @return true, if is min date
     */
    @Override
    public final boolean isMinDate() {
        return "min_relative_date".equals(type);
    }

    /**
     * Checks if is max date.
     * 
     * @return true, if is max date
     */
    @Override
    public final boolean isMaxDate() {
        return "max_relative_date".equals(type);
    }

}
