package de.rendavia.mticket.beacon;

import android.util.SparseArray;

import de.rendavia.mticket.common.GraphicUtils;

/**
 * Maps indices 1 to 5 to color strings. Any other index gives null.
 */
public final class BeaconColors {

    private static final SparseArray<String> colors = new SparseArray<String>(5);
    
    static {
        colors.put(1, "#FF0000"); // RED
        colors.put(2, "#00FF00"); // GREEN
        colors.put(3, "#0000FF"); // BLUE
        colors.put(4, "#FFFF00"); // YELLOW
        // Index 5 maps to an empty string, not null, so getColorInt passes an empty string to
        // parseColor.
        colors.put(5, ""); // Nothing
    }
    
    public static String getColor(int index) {
        return colors.get(index);
    }
    
    /**
     * Gets an int representation of the color, defined by an index.
     * 
     * @param index
     *            the index of the color, as stored in the private sparse
     *            array of this class.
     * @return the color as an int value.
     */
    public static int getColorInt(int index) {
        return GraphicUtils.parseColor(colors.get(index));
    }
    
}
