package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * The ticket colour of one calendar week, from the ticket template colour file.
 */
public class WeekStamp {
    @SerializedName("year")
    private int year;
    /**
     * Year and week together name the week, since each week number comes back every year.
     */
    @SerializedName("week")
    private int week;
    /**
     * The colour as text, exactly as in the file.
     */
    @SerializedName("color")
    private String color;

    public final int getYear() {
        return year;
    }

    public final int getWeek() {
        return week;
    }

    public final String getColor() {
        return color;
    }
}
