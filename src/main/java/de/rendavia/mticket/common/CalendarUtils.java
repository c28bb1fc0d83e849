/*
 * Resets the Calendar fields listed after a given field in FIELD_IDS to their minimum or to a
 * middle value.
 */
package de.rendavia.mticket.common;

import java.util.Calendar;

public final class CalendarUtils {
    private static final int[] FIELD_IDS = {1, 2, 5, 11, 12, 13, 14};

    /**
     * Fields up to and including i keep their values; if i is not in the list, nothing changes.
     */
    public static void clearFieldsAfter(Calendar calendar, int i) {
        boolean z = false;
        for (int i2 : FIELD_IDS) {
            if (!z) {
                if (i2 == i) {
                    z = true;
                }
            } else {
                calendar.set(i2, calendar.getActualMinimum(i2));
            }
        }
    }

    public static void centerFieldsAfter(Calendar calendar, int fieldId) {
        boolean afterMatchingField = false;
        boolean previousSetToCenterOnExactValue = true;
        for (int subsequentFieldId : FIELD_IDS) {
            if (!afterMatchingField) {
                if (subsequentFieldId == fieldId) {
                    afterMatchingField = true;
                }
            } else if (previousSetToCenterOnExactValue) {
                int minValue = calendar.getActualMinimum(subsequentFieldId);
                int maxValue = calendar.getActualMaximum(subsequentFieldId);
                calendar.set(subsequentFieldId, (maxValue + minValue) / 2);
                // An even value count has no exact middle, so every later field drops to its
                // minimum; e.g. 0..59 sets 29 and ends the centring.
                previousSetToCenterOnExactValue = (maxValue - minValue + 1) % 2 != 0;
            } else {
                calendar.set(subsequentFieldId, calendar.getActualMinimum(subsequentFieldId));
            }
        }
    }
}
