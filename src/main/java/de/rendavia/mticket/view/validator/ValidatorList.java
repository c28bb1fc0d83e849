package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.ViewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This list stores and provides direct access to the invalid validator of a
 * value until the next validation appears. It also provides filter operations
 * for validator objects.
 */
public final class ValidatorList extends ArrayList<Validator> {

    /** The last error. */
    private String lastError;

    /**
     * The maximum length error message contains the string "%value%", which must
     * be replaced by the current value of the field.
     * 
     * @param field the field
     * @return the formated error message
     */
    public final String formatMessage(ViewType field) {
        // The placeholder is filled in place and the result is stored back, so later calls return
        // the already filled text. The value is always read with dummy mode on.
        if (lastError != null && lastError.contains("%value%")) {
            String value = field.getCurrentValue(true);
            if (value == null) {
                value = "";
            }

            lastError = lastError.replace("%value%", value);
        }

        return lastError;
    }

    /**
     * Validates the corresponding field.
     * 
     * @param field the field
     * @param dummyMode the dummy mode flag
     * @return true, if all of the validators are satisfied
     */
    public final boolean validate(ViewType field, boolean dummyMode) {
        // This stops at the first failure, so later validators are not run and keep their earlier
        // failed flags. Order in the list decides which message is shown.
        for (int i = 0; i < size(); i++) {
            Validator validator = get(i);
            if (!validator.validate(field, dummyMode)) {
                // lastError is set only on failure. A pass leaves the earlier message until reset
                // is called.
                lastError = validator.getErrorMessage();
                return false;
            }
        }

        return true;
    }

    /**
     * Resets all validator of this corresponding field.
     */
    public final void reset() {
        lastError = null;

        for (int i = 0; i < size(); i++) {
            Validator validator = get(i);
            validator.reset();
        }
    }

    /**
     * Gets the validators by instanceof class.
     * 
     * @param <T> the validator type
     * @param valiClass the vali class
     * @return the validators
     */
    public final <T extends Validator> List<T> getValidators(Class<T> valiClass) {
        List<T> result = new ArrayList<T>();

        for (int i = 0; i < size(); i++) {
            Validator validator = get(i);
            LogCat.v("ValidatorList", "valiClass =" + validator.getClass());

            // Subclasses match too, so asking for DateValidator also returns the fixed and
            // relative kinds.
            if (valiClass.isAssignableFrom(validator.getClass())) {
                result.add((T) validator);
                LogCat.i("ValidatorList", "isInstance = true");
            }
        }
        return result;
    }

    /**
     * Gets the index of a specified validator.
     * 
     * @param valiClass the validator class
     * @return the index in this list, or -1 if this list does not contain the
     *         validator
     */
    public final int indexOf(Class<? extends Validator> valiClass) {
        for (int i = 0; i < size(); i++) {
            Validator validator = get(i);
            // Only an exact class match counts; subclasses are skipped, unlike in getValidators.
            if (validator.getClass().equals(valiClass)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Filters the minimum or maximum date validators and sorts them by date.
     * 
     * @param validators the validators
     * @param minOldest true to keep the minimum date validators, false to keep the maximum ones
     * @return the list< date validator>
     */
    public static List<DateValidator> filterDateValidators(List<DateValidator> validators, boolean minOldest) {
        List<DateValidator> result = new ArrayList<DateValidator>(validators.size());

        for (DateValidator validator : validators) {
            // A validator that is neither a minimum nor a maximum is dropped either way.
            if (minOldest && validator.isMinDate()) {
                result.add(validator);
            }

            if (!minOldest && validator.isMaxDate()) {
                result.add(validator);
            }
        }

        // The result is sorted oldest first in both modes, so a caller looking for the tightest
        // maximum must take the first element, and for the tightest minimum the last.
        Collections.sort(result, new DateComparator());

        return result;
    }

}
