/*
 * Keeps the latest reading for each device address and works out the nearest one on every new
 * reading. It tells a ClosestBeaconListener when that nearest beacon first appears or becomes a
 * different beacon. A timer task started with the first reading drops readings older than five
 * seconds. Once none remain, it reports the empty list and stops itself until the next reading
 * arrives.
 */
package de.rendavia.mticket.beacon;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class BeaconTracker {

    private final ConcurrentHashMap<String, Beacon2> beacons =
            new ConcurrentHashMap<String, Beacon2>();
    private final BeaconDistanceComparator comparator = new BeaconDistanceComparator();
    private volatile boolean cleanerScheduled = false;
    private volatile Beacon2 closestBeacon;

    private ClosestBeaconListener listener;

    public BeaconTracker() {
        super();
    }

    public void addBeacon(Beacon2 beacon) {
        // A newer reading from the same address replaces the older one, which refreshes its
        // timestamp and distance.
        beacons.put(beacon.getAddress(), beacon);

        Beacon2 tempNew = null;
        if (beacons.size() > 0) {
            List<Beacon2> beacons = new ArrayList<Beacon2>(this.beacons.values());
            Collections.sort(beacons, comparator);
            tempNew = beacons.get(0);
        }

        // The map holds at least the reading just put, so tempNew is set. A clone is stored so
        // that closestBeacon is a separate object from the map's entry.
        Beacon2 copy = (Beacon2) tempNew.clone();

        if (listener != null) {
            if (closestBeacon == null) {
                listener.onClosestBeaconChanged(beacon);
            } else if (!closestBeacon.equals(copy)) {
                listener.onClosestBeaconChanged(copy);
            }
        }

        closestBeacon = copy;

        // Only one cleaner runs at a time; the cleaner resets this flag when it cancels itself.
        if (!cleanerScheduled) {
            cleanerScheduled = true;

            Timer timer = new Timer();
            // Runs first after 5 s and then every 5 s.
            timer.schedule(new CleanerTask(), 5000, 5000);
        }
    }

    /**
     * does not clone, do not modify the object you get with this call!
     * @return the current closest object without the garantee to be up to date.
     * Might return null, if nothing was found.
     */
    public Beacon2 getClosestBeacon() {
        return closestBeacon;
    }

    public void setListener(ClosestBeaconListener listener) {
        this.listener = listener;
    }

    private final class CleanerTask extends TimerTask {

        private String tag = "BeaconSetCleanerTask";

        @Override
        public void run() {
            long now = System.currentTimeMillis();

            // Removing entries while iterating a ConcurrentHashMap's values is allowed and does
            // not throw.
            for (Beacon2 beacon : beacons.values()) {
                // A reading is dropped once it is more than 5000 ms old. Because checks run every
                // 5 s, a beacon can stay listed for almost 10 s after its last sighting.
                if ((now - beacon.getTimestamp()) > 5000) {
                    LogCat.v(tag, "Removing beacon: " + beacon);
                    beacons.remove(beacon.getAddress());
                }
            }

            if (beacons.size() == 0) {
                closestBeacon = null;
                if (listener != null) {
                    listener.onBeaconListEmpty();
                }
                
                cancel();
                cleanerScheduled = false;
            }
        }

    }

    public interface ClosestBeaconListener {
        public void onClosestBeaconChanged(Beacon2 closest);
        public void onBeaconListEmpty();
    }

}
