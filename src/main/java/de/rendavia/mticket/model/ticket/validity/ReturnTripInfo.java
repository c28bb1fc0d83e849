/*
 * Wraps the optional return_trip validity window read from JSON. hasReturnTrip tells whether the
 * window was present, and equality and hashing delegate to it, with two absent windows counting as
 * equal.
 */
package de.rendavia.mticket.model.ticket.validity;

import de.rendavia.gson.annotations.SerializedName;

public class ReturnTripInfo {

    @SerializedName("return_trip")
    private ValidityWindow returnTrip;

    public final boolean hasReturnTrip() {
        return returnTrip != null;
    }

    public final ValidityWindow getReturnTrip() {
        return returnTrip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ReturnTripInfo)) {
            return false;
        }
        ReturnTripInfo that = (ReturnTripInfo) o;
        return returnTrip != null ? returnTrip.equals(that.returnTrip) : that.returnTrip == null;
    }

    @Override
    public int hashCode() {
        return returnTrip != null ? returnTrip.hashCode() : 0;
    }
}
