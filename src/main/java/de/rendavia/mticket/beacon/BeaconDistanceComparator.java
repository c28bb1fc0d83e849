/*
 * Orders Beacon2 objects by ascending estimated distance, so a sort puts the nearest first. Any
 * other type throws ClassCastException.
 */
package de.rendavia.mticket.beacon;

import java.util.Comparator;

public final class BeaconDistanceComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Beacon2 first = (Beacon2) o1;
        Beacon2 second = (Beacon2) o2;

        if (first.getDistance() < second.getDistance()) {
            return -1;
        }

        if (first.getDistance() > second.getDistance()) {
            return 1;
        }
        
        return 0;
    }

}
