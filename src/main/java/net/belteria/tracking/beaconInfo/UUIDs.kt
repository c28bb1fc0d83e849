package net.belteria.tracking.beaconInfo

/**
 * The iBeacon proximity UUIDs of the stop beacons, upper case as the scanner reports them. The
 * beacons in STOP_AREA_Beacon.bin carry this UUID.
 */
val UUIDs = hashSetOf("6E3A4F52-8B1D-4C2A-9F0E-5B7C1D2E3F40")
