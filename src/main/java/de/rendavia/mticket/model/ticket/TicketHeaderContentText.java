/*
 * Holds the look of a header text as read from JSON: its content, colour, size, bold and italic
 * style, alignment, an optional border and an optional fade with its duration. There are only
 * getters, and the schemata and security subclasses build on these values. Absent numbers read as
 * 0, absent booleans as false and absent strings as null, so a text has no fade unless one is set.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A text element of a ticket header, with its style, border and fading.
 */
public class TicketHeaderContentText extends TicketElement {
    @SerializedName("text")
    private String text;
    @SerializedName("color")
    private String color;
    @SerializedName("size")
    private int size;
    @SerializedName("bold")
    private boolean bold;
    @SerializedName("italic")
    private boolean italic;
    @SerializedName("alignment")
    private String alignment;
    @SerializedName("fading")
    private boolean fading;
    @SerializedName("fading_duration")
    private int fadingDuration;
    @SerializedName("border_color")
    private String borderColor;
    @SerializedName("border_width")
    private int borderWidth;

    public final String getText() {
        return text;
    }

    public final String getColor() {
        return color;
    }

    public final int getSize() {
        return size;
    }

    public final boolean isBold() {
        return bold;
    }

    public final boolean isItalic() {
        return italic;
    }

    public final String getAlignment() {
        return alignment;
    }

    public final boolean isFading() {
        return fading;
    }

    public final int getFadingDuration() {
        return fadingDuration;
    }

    public final String getBorderColor() {
        return borderColor;
    }

    public final int getBorderWidth() {
        return borderWidth;
    }
}
