/*
 * Runs one shared Bluetooth LE scan for beacons carrying a fixed UUID while at least one
 * TicketInspectionListener is registered. Scan results are parsed into Beacon2 readings and fed to
 * a BeaconTracker. The tracker calls back into this class, which relays the nearest beacon, or the
 * end of inspection, to every listener. startInspection starts the scan when needed and
 * stopInspection stops it once the last listener is gone, so each start should be paired with a
 * stop for the same listener.
 */
package de.rendavia.mticket.beacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import de.rendavia.mticket.common.HexUtils;
import de.rendavia.mticket.common.LogCat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BeaconInspector implements BeaconTracker.ClosestBeaconListener {

    /**
     * The UUID put into the scan filter; only beacons advertising it reach the callbacks.
     */
    private static final byte[] beaconUuid =
            HexUtils.hexToBytes("A77A1B6849A74DBF914C760D07FBB87B");

    // singleton instance
    private static BeaconInspector instance = null;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;

    /**
     * Tells startInspection whether a scan is already running, and tells stopInspection whether
     * stopScan is needed.
     */
    private boolean scanning = false;
    
    private final BeaconTracker tracker = new BeaconTracker();

    /**
     * A copy-on-write set lets the tracker's callbacks iterate while listeners are added or
     * removed, and a listener registered twice is held only once.
     */
    private final CopyOnWriteArraySet<TicketInspectionListener> listeners =
            new CopyOnWriteArraySet<TicketInspectionListener>();

    private BeaconInspector() {
        super();
    }

    /**
     * Lazily creates the single instance. It keeps no Context, so callers pass one to each start
     * and stop.
     */
    public static BeaconInspector getInstance() {
        if (instance == null) {
            instance = new BeaconInspector();
        }
        
        return instance;
    }
    
    private static boolean hasBluetoothPermission(Context context) {
        return context.getPackageManager().checkPermission(
                Manifest.permission.BLUETOOTH, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasBluetoothAdminPermission(Context context) {
        return context.getPackageManager().checkPermission(
                Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether the listener was newly added; returns false for null or for a listener
     * already registered.
     */
    public boolean startInspection(Context context, TicketInspectionListener listener) {


        if (listener == null) {
            return false;
        }

        boolean result = listeners.add(listener);

        // Scanning is set up by the first listener, or by a later one while no scan is running.
        // If Bluetooth is off or permissions are missing, nothing starts and true is still returned.
        if (listeners.size() == 1 || !scanning) {
            // The LE scanning APIs need API level 21 on the running device.
            if (Build.VERSION.SDK_INT >= 21) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (hasBluetoothPermission(context) && hasBluetoothAdminPermission(context)) {
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        // if state is off
                    } else {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();

                        // Routes the tracker's closest-beacon events back here, so they reach all
                        // listeners.
                        tracker.setListener(this);

                        BluetoothLeScanner l = leScanner;

                        ArrayList<ScanFilter> filters = new ArrayList<>();

                        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

                        // Builds the 18-byte filter payload: the 0x02 and 0x15 header bytes
                        // followed by the 16 UUID bytes, matching the start of the layout Beacon2
                        // parses.
                        ByteBuffer filterUuid =
                                ByteBuffer.allocate(beaconUuid.length + 2);
                        filterUuid.put(0, (byte) 0x02);
                        filterUuid.put(1, (byte) 0x15);
                        for (int i = 0; i < beaconUuid.length; i++) {
                            filterUuid.put(2 + i, beaconUuid[i]);
                        }

                        filterBuilder.setManufacturerData(0x004c,
                                filterUuid.array());

                        filters.add(filterBuilder.build());

                        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                        // Low-power mode delivers results less often in exchange for lower battery
                        // use.
                        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);

                        l.startScan(filters, scanSettingsBuilder.build(), scanCallback);

                        scanning = true;
                    }
                } else {
                    // Bluetooth permission not given
                }
            } else {
                // Android version too old
            }
        } else if (result && tracker.getClosestBeacon() != null) {
            // A listener joining a running scan is told the current nearest beacon at once,
            // instead of waiting for the next change.
            listener.onTicketInspectionInProgress(tracker.getClosestBeacon());
        }

        return result;
    }

    /**
     * Removes the listener and stops the scan only when no listeners remain; returns whether the
     * listener was registered.
     */
    public boolean stopInspection(Context context, TicketInspectionListener listener) {
        boolean result = listeners.remove(listener);

        if (listeners.size() == 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (hasBluetoothPermission(context) && hasBluetoothAdminPermission(context)) {
                    // If Bluetooth was turned off in the meantime, the scan is not stopped and
                    // scanning stays true. A later start with a single listener still repeats the
                    // setup.
                    if (scanning && bluetoothAdapter.isEnabled()) {
                        scanning = false;
                        leScanner.stopScan(scanCallback);
                        tracker.setListener(null);
                    }
                }
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LogCat.i("BeaconTicketInspection", "onBatchScanResults");
            for (ScanResult result : results) {
                LogCat.v("BeaconTicketInspection", result.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogCat.w("BeaconTicketInspection", "onScanFailed errorCode=" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Beacon2 throws IllegalArgumentException for records that do not parse as a beacon.
            // Catching it skips only that record and keeps the scan going.
            if (result != null) {
                try {
                    Beacon2 beacon = new Beacon2(result);
                    tracker.addBeacon(beacon);
                } catch (IllegalArgumentException e) {
                    LogCat.w("BeaconTicketInspection", e.getClass().getSimpleName() +
                        " in onScanResult() " + e.getMessage());
                }
            }
        }

    };
    
    @Override
    public void onClosestBeaconChanged(Beacon2 closest) { 
        LogCat.d("BeaconTicketInspection","onClosestBeaconChanged " + closest);
        
        for (TicketInspectionListener listener : listeners) {
            listener.onTicketInspectionInProgress(closest);
        }
    }
    
    @Override
    public void onBeaconListEmpty() {
        LogCat.d("BeaconTicketInspection", "onBeaconListEmpty()"); 
        
        for (TicketInspectionListener listener : listeners) {
            listener.onTicketInspectionFinished();
        }
    }

}
