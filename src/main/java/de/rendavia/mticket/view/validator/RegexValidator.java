package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

import java.util.regex.Pattern;

/**
 * The regular expression validator checks if the current value of a field is
 * matched by the given pattern.
 */
public final class RegexValidator extends Validator {

    /** The pattern. */
    private Pattern pattern;

    /**
     * Instantiates a new regex validator.
     * 
     * @param field the field
     * @param errorMessage the error message
     * @param pattern the pattern
     */
    public RegexValidator(ViewType field, String errorMessage, Pattern pattern) {
        super(field, errorMessage);
        this.pattern = pattern;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        String value = field.getCurrentValue(dummyMode);
        // Null or empty skips the pattern. matches() needs the whole value to match, not just a
        // part of it.
        return value == null || value.length() == 0 || pattern.matcher(value).matches();
    }

}
