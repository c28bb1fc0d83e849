/*
 * Parses a Bluetooth LE scan result into a beacon reading: device address, 16-byte UUID, major,
 * minor and calibrated transmit power, stamped with its creation time. The constructor rejects any
 * record that lacks the expected manufacturer data layout, then estimates a distance from the
 * signal strength. Equality and hashing use only the address and the three identifiers, so two
 * readings of the same beacon compare equal whatever their distance.
 */
package de.rendavia.mticket.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;

import de.rendavia.mticket.common.ConvertUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * All fields of this class are final, except the distance and the scanResult.
 */
@SuppressLint("InlinedApi")
public final class Beacon2 implements Cloneable {

    private final String address;
    private final byte[] uuid, major, minor;
    private final byte txPower;

    private final long timestamp;

    private double distance = -1.0d;
    private ScanResult scanResult;

    @SuppressLint("NewApi")
    public Beacon2(ScanResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result is null");
        }

        scanResult = result;

        timestamp = System.currentTimeMillis();

        address = result.getDevice().getAddress();

        // Looks up the manufacturer-specific data for id 0x004c; a record without it fails the
        // check below.
        byte[] manufactData = result.getScanRecord().getManufacturerSpecificData(0x004c);

        if (manufactData == null) {
            throw new IllegalArgumentException("manufactData is null");
        }
        
        // Expected layout of the 23 bytes: type at 0, length at 1, UUID at 2 to 17, major at 18 to
        // 19, minor at 20 to 21, transmit power at 22. The 0x15 length byte equals the 21 bytes
        // that follow the two header bytes.
        if (manufactData.length != 23) {
            throw new IllegalArgumentException("manufactData doesn't match Apples " +
                    "length");
        }

        if (manufactData[0] != 0x02) {
            throw new IllegalArgumentException("data type of manufactData is wrong, not a beacon");
        }

        if (manufactData[1] != 0x15) {
            throw new IllegalArgumentException("data length is manufactData wrong, not a beacon");
        }
        

        // extract uuid
        uuid = new byte[16];
        System.arraycopy(manufactData, 2, uuid, 0, 16);

        // extract major
        major = new byte[2];
        System.arraycopy(manufactData, 18, major, 0, 2);

        // extract minor
        minor = new byte[2];
        System.arraycopy(manufactData, 20, minor, 0, 2);

        txPower = manufactData[manufactData.length - 1];

        calcDistance();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @SuppressLint("NewApi")
    public String getAddress() {
        return address;
    }

    /**
     * Major and minor are read as big-endian signed shorts, so values above 32767 come back
     * negative.
     */
    public short getMajor() {
        return ByteBuffer.wrap(major).getShort();
    }

    public short getMinor() {
        return ByteBuffer.wrap(minor).getShort();
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "device=" + address +
                " uuid=" + ConvertUtils.toHexString(uuid) +
                " major=" + getMajor() +
                " minor=" + getMinor() +
                " txCalibratedPower=" + txPower +
                " distance= " + distance + "m";
    }

    private void calcDistance() {
        int rssi = scanResult.getRssi();

        // Equivalent to 10^((txPower - rssi) / 20). Example: txPower -59 and rssi -79 give
        // 10^(20/10) = 100 under the root, so 10 m. A signal stronger than txPower gives less than
        // 1 m.
        distance = Math.sqrt(Math.pow(10, (txPower - rssi) / 10.0));
    }

    /**
     * Uses the same fields as equals; timestamp, txPower, distance and scanResult are ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + Arrays.hashCode(major);
        result = prime * result + Arrays.hashCode(minor);
        result = prime * result + Arrays.hashCode(uuid);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Beacon2 other = (Beacon2) obj;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (!Arrays.equals(major, other.major))
            return false;
        if (!Arrays.equals(minor, other.minor))
            return false;
        if (!Arrays.equals(uuid, other.uuid))
            return false;
        return true;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the byte arrays and the ScanResult
     * with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {}
        
        return null;
    }

}
