package net.belteria.tracking

import net.belteria.common.util.DateTime

internal class BundlePackager {

    /**
     * Returns the next bundle package corresponding to the events on given [events].
     *
     * @param tripId the id assigned to this user session
     * @param clientName the name of the client (e.g. function profile)
     * @param events the list of events tracked in the current user session
     * @param beacons the list of beacons tracked in the current user session
     * @param lastSentInfo indices of previous sending operation, set this to null when on first sending in this session
     * @param additionalInfo additional, custom information about the session
     */
    fun getPackage(
            tripId: String?,
            clientName: String?,
            events: List<Event>,
            beacons: List<Bundle.Beacon>,
            lastSentInfo: BundleBuilder.LastSentInfo?,
            additionalInfo: Bundle.AdditionalInfo? = null,
            sentTime: DateTime = DateTime()
        ): Pair<Bundle, BundleBuilder.LastSentInfo>? {

        val wayPoints = Bundle.WayPoint.fromEvents(events)
        // No way points means nothing to send, and lastSentInfo stays unchanged.
        if (wayPoints.count() == 0) {
            return null
        }

        if (lastSentInfo == null) {
            val newBundle = getBundleInfo(tripId, clientName, wayPoints, events, beacons, additionalInfo, sentTime)

            return newBundle to BundleBuilder.LastSentInfo(events.lastIndex, wayPoints.lastIndex)
        } else {

            // Assumes lastWayPointIdx is still a valid index in the freshly built list; if
            // fromEvents now yields fewer way points than before, this throws.
            val previousWayPoint = wayPoints[lastSentInfo.lastWayPointIdx]
            val lastWayPoint = wayPoints.last()

            // nothing new since the last sending
            if (lastWayPoint == previousWayPoint && lastWayPoint.disappearTime == previousWayPoint.disappearTime) {
                return null
            }
            val newBundle = getBundleInfo(
                    tripId,
                    clientName,
                    wayPoints.subList(lastSentInfo.lastWayPointIdx, wayPoints.size),
                    events.subList(lastSentInfo.lastEventIdx + 1, events.size),
                    beacons,
                    additionalInfo,
                    sentTime
            )
            return newBundle to BundleBuilder.LastSentInfo(events.lastIndex, wayPoints.lastIndex)
        }
    }

    private fun getBundleInfo(
            tripId: String?,
            clientName: String?,
            wayPoints: List<Bundle.WayPoint>,
            events: List<Event>,
            beacons: List<Bundle.Beacon>,
            additionalInfo: Bundle.AdditionalInfo?,
            sentTime: DateTime
    ): Bundle {
        // Relies on events being non-empty and in time order; an empty slice would throw here, and
        // out-of-order events would give a wrong begin/end window.
        val timestamps = Bundle.Timestamps(begin = events.first().datetime, end = events.last().datetime, send = sentTime)
        val actualClientName = clientName?.toLowerCase()
        val beaconsList = mutableListOf<Bundle.Beacon>()

        // Only beacons within the inclusive begin..end window of this bundle's events are kept, so
        // earlier bundles' beacons are filtered out.
        beacons.forEach { beacon ->
            if(beacon.datetime >= timestamps.begin && beacon.datetime <= timestamps.end) {
                beaconsList.add(beacon)
            }
        }

        return Bundle(tripId = tripId,
                clientName = actualClientName,
                timestamps = timestamps,
                wayPoints = wayPoints,
                beacons = beaconsList,
                rawData = events,
                additionalInfo = additionalInfo)
    }
}
