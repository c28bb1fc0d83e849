/*
 * Orders locations by their distance from the user's position, nearest first, and returns a new
 * list without changing the input. Each distance is computed once into an array. An array of
 * indices is then sorted by those distances and mapped back to the locations.
 */
package de.rendavia.mticket.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import de.rendavia.mticket.model.location.Location2;

public final class DistanceSorter {

    public static List<Location2> sortByDistance(final List<Location2> locations,
                                                  final Location userLocation) {

        final double locLat = userLocation.getLatitude();
        final double locLon = userLocation.getLongitude();

        final int count = locations.size();
        // With zero or one location there is nothing to order, so a copy is returned directly.
        if (count <= 1) {
            return new ArrayList<>(locations);
        }

        final float[] distances = new float[count];
        // One-element buffer reused for every call; distanceBetween writes the distance in metres
        // into slot 0.
        final float[] result = new float[1];

        for (int i = 0; i < count; i++) {
            final Location2 loc = locations.get(i);
            Location.distanceBetween(locLat, locLon, loc.getLat(), loc.getLon(), result);
            distances[i] = result[0];
        }

        Integer[] sortedIndices = new Integer[count];
        for (int i = 0; i < count; i++) {
            sortedIndices[i] = i;
        }

        // Arrays.sort on objects is stable, so equally distant locations keep their input order.
        Arrays.sort(sortedIndices, new Comparator<Integer>() {
            @Override
            public int compare(final Integer a, final Integer b) {
                final float fa = distances[a];
                final float fb = distances[b];
                if (fa < fb) {
                    return -1;
                } else if (fa == fb) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        final List<Location2> sortedList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            sortedList.add(locations.get(sortedIndices[i]));
        }

        return sortedList;
    }
}
