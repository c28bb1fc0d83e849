package de.rendavia.mticket.view.dateslider;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;

import java.util.Calendar;

/**
 * Date listener for a slider whose owner does not take the date itself yet, such as while the
 * ranges are first built: it only logs each date the slider moves to.
 */
public final class DateSliderCallback implements DateSliderController.DateChangeListener {

    private final Context context;

    public DateSliderCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onDateChanged(Calendar calendar) {
        // Only logs; a null calendar is logged as null instead of failing on getTime.
        LogCat.v("DateSliderCallback", "onDateChanged: " + (calendar != null ? calendar.getTime() : null)
                + " context=" + context);
    }
}
