package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

import java.util.Date;

/**
 * Date Validator with a fixed value.
 */
public final class FixedDateValidator extends DateValidator {

    /** The validation type. */
    private String type;

    /**
     * Instantiates a new date validator.
     * 
     * @param field the field
     * @param type the type
     * @param errorMessage the error message
     * @param date the date
     */
    public FixedDateValidator(ViewType field, String type, String errorMessage, Date date) {
        // The type is kept as given; only the exact strings min_date and max_date make this
        // validator a bound.
        super(field, errorMessage, date);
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
            // The bound is inclusive: an input equal to the configured date passes. A type that is
            // neither min_date nor max_date accepts every date.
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
        return "min_date".equals(type);
    }

    /**
     * Checks if is max date.
     * 
     * @return true, if is max date
     */
    @Override
    public final boolean isMaxDate() {
        return "max_date".equals(type);
    }

}
