/*
 * Receives the nearest beacon during inspection, then one call once no beacons remain.
 */
package de.rendavia.mticket.beacon;

public interface TicketInspectionListener {

    public void onTicketInspectionInProgress(Beacon2 closest);

    public void onTicketInspectionFinished();

}
