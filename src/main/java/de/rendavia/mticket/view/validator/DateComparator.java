package de.rendavia.mticket.view.validator;

import java.util.Comparator;

/**
 * The date comparator compares two date validators.
 */
public final class DateComparator implements Comparator {

    /*
     * (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(Object object1, Object object2) {
        DateValidator valiA = (DateValidator) object1;
        DateValidator valiB = (DateValidator) object2;
        // Orders validators by their bound date, oldest first. Both objects must be DateValidators
        // with non-null dates, or a cast or null error is thrown.
        return valiA.getDate().compareTo(valiB.getDate());
    }

}
