/*
 * Holds one validity window read from JSON: a maximum validity end date, a button text and a
 * duration. Equality and hashing use only duration and buttonText, so two windows that differ only
 * in maxValidityEnd compare equal.
 */
package de.rendavia.mticket.model.ticket.validity;

import de.rendavia.gson.annotations.SerializedName;

import java.util.Date;

public final class ValidityWindow {
    @SerializedName("max_validity_end")
    private Date maxValidityEnd;
    @SerializedName("button_text")
    private String buttonText;
    private long duration;

    public String getButtonText() {
        return buttonText;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ValidityWindow)) {
            return false;
        }
        ValidityWindow that = (ValidityWindow) o;
        if (duration != that.duration)
            return false;
        // A null buttonText equals only another null buttonText.
        return buttonText != null ? buttonText.equals(that.buttonText) : that.buttonText == null;
    }

    @Override
    public int hashCode() {
        int result = buttonText != null ? buttonText.hashCode() : 0;
        // Folds the 64-bit duration into 32 bits by XORing its high and low halves, which matches
        // Long.hashCode; for example, a duration of 1 contributes 1.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }

    public Date getMaxValidityEnd() {
        return maxValidityEnd;
    }
}
