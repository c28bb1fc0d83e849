/*
 * Stores one tracking session's data in a per-id folder under the documents area and assembles it
 * into a Bundle for sending. Two private listeners are registered on a Controller by start and
 * removed by stop. They write incoming events, and beacons not yet seen, as one JSON object per
 * line through a generic line-file helper. getBundle reads those lines back, takes its time bounds
 * from the first and last stored events, and adds beacons, derived waypoints and context info. A
 * separate file records what was last sent, and setLastSentInfo rewrites it and caches the value.
 */
package net.belteria.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.tracking.Bundle.AdditionalInfo
import net.belteria.tracking.Bundle.Beacon
import net.belteria.tracking.Bundle.WayPoint

class BundleBuilder(context: Context, id: String) {

    /**
     * All three files below sit inside this folder, so removing it in delete takes the whole
     * session with it.
     */
    private val storageDir = createFile(context, "belteria/$id/")

    private fun createFile(context: Context, path: String): File {
        return context.resourcesManager.createFileInDocumentsFolder(path)
    }

    private val eventAppender =
        EventAppender(createFile(context, "belteria/$id/events.txt"))
    private val beaconAppender =
        BeaconAppender(createFile(context, "belteria/$id/beacons.txt"))
    private val lastSentFile = createFile(context, "belteria/$id/lastSent.txt")

    fun exists() = storageDir.exists()

    /**
     * Each appender creates its file (and missing parent folders) before registering. Appends made
     * before that are dropped with a logged error, because the file does not exist yet.
     */
    fun start(trackingController: Controller, logs: Boolean = true) {
        eventAppender.start(trackingController)
        beaconAppender.start(trackingController)
    }

    fun stop(trackingController: Controller) {
        eventAppender.stop(trackingController)
        beaconAppender.stop(trackingController)
    }

    fun getBeacons() = beaconAppender.beacons()

    @Serializable
    data class LastSentInfo(
        val lastEventIdx: Int,
        val lastWayPointIdx: Int,
        @Serializable(with = ISO8601DateTimeSerializer::class)
        val datetime: DateTime = DateTime()
    )

    private var cachedLastSentInfo: LastSentInfo? = null

    fun getLastSentInfo(): LastSentInfo? {
        // Only setLastSentInfo fills this cache. Until it runs, each call reads and decodes the
        // file again.
        this.cachedLastSentInfo?.let { return it }
        if (!lastSentFile.exists()) return null
        // A missing file or a failed read gives null. Malformed JSON makes decodeFromString throw
        // rather than return null.
        val entry = lastSentFile.read()?.let {
            Json.decodeFromString<LastSentInfo>(it.decodeToString())
        } ?: run {
            builderLogger.error { "getLastSentInfo: Reading file failed" }
            return null
        }
        builderLogger.debug { "LastSentInfo $entry" }
        return entry
    }

    fun setLastSentInfo(lastSentInfo: LastSentInfo) {
        // Removing and recreating the file before writing leaves it holding only the newest entry,
        // not appended history.
        lastSentFile.remove()
        lastSentFile.create()
        lastSentFile.write(Json.encodeToString(lastSentInfo))
        cachedLastSentInfo = lastSentInfo
    }

    fun getBundle(
        context: Context,
        tripId: String? = null,
        clientName: String? = null
    ): Bundle? {
        // getEvents throws if any stored line fails to decode, and that case yields no bundle.
        val events = runCatching { getEvents() }.getOrElse {
            builderLogger.error(it) { "getBundle failed" }
            return null
        }

        return try {
            if (events.isEmpty()) {
                builderLogger.error { "getBundle: No events" }
                return null
            }

            val beacons = getBeacons()
            // A waypoint derivation failure only drops the waypoints, and the bundle is still
            // built.
            val wayPoints = runCatching {
                WayPoint.fromEvents(events)
            }.getOrNull()
            val additionalInfo = AdditionalInfo.createWithContext(context)
            // Begin and end come from the first and last events in file order, which is append
            // order. With events at 10:00, 10:05 and 10:20, the span is 10:00 to 10:20.
            val timestamps = Bundle.Timestamps(
                begin = events.first().datetime,
                end = events.last().datetime,
                send = DateTime()
            )
            Bundle(
                tripId,
                clientName = clientName,
                timestamps = timestamps,
                wayPoints = wayPoints,
                beacons = beacons,
                additionalInfo = additionalInfo,
                rawData = events
            )
        } catch (e: Throwable) {
            builderLogger.error(e) { "getBundle failed" }
            // The events are logged in full here so the failing input can be inspected.
            builderLogger.error { "getBundle: Events $events" }
            null
        }
    }

    fun getEvents() = eventAppender.events()

    fun delete() {
        storageDir.remove()
    }

    /**
     * This bypasses the Controller but goes through the same filtering. It only persists once
     * start has created the events file.
     */
    fun addEvent(event: Event) {
        eventAppender.onUpdate(event)
    }

    private class EventAppender(file: File) : Controller.Listener {

        private val fileAppender = FileAppender(file, Event.serializer())

        fun start(trackingController: Controller) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: Controller) {
            trackingController.removeListener(this)
        }

        fun events(): List<Event> {
            return fileAppender.entries()
        }

        override fun onUpdate(event: Event) {
            // Vehicle and beacon updates are not kept as events. Beacons reach the beacon file
            // through BeaconAppender instead.
            if (event.action == Event.Action.VehicleUpdate) return
            if (event.action == Event.Action.BeaconUpdate) return
            if (event.beaconInfo == null) {
                fileAppender.append(event)
            } else {
                // Store the event without its beacon details
                fileAppender.append(
                    event.copy(
                        beaconInfo = null
                    )
                )
            }
        }
    }

    private class BeaconAppender(file: File) : Controller.Listener {

        private val fileAppender = FileAppender(file, Beacon.serializer())

        fun start(trackingController: Controller) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: Controller) {
            trackingController.removeListener(this)
        }

        fun beacons(): List<Beacon> {
            // currentBeacons only lives in memory, so another builder for the same id can append a
            // beacon already on file. distinct here collapses such repeats.
            return fileAppender.entries().distinct()
        }

        /**
         * Holds every beacon appended by this instance, so each one is written once per instance.
         */
        private val currentBeacons = mutableSetOf<Beacon>()

        override fun onUpdate(event: Event) {
            if (event.action == Event.Action.BeaconUpdate) {
                // BeaconUpdate events must carry beaconInfo, or this throws.
                val beaconInfo = event.beaconInfo!!
                val beacons = mutableListOf<Beacon>()

                beaconInfo.forEach { info ->
                    beacons.add(
                        Beacon(
                            info.uuid,
                            info.major,
                            info.minor,
                            event.datetime
                        )
                    )
                }

                beacons.forEach { beacon ->
                    if (currentBeacons.add(beacon)) {
                        fileAppender.append(beacon)
                    }
                }
            }
        }
    }

    /**
     * Keeps one serialized entry per line. Writing and reading both depend on the JSON for an
     * entry holding no newline.
     */
    private class FileAppender<T>(val file: File, private val serializer: KSerializer<T>) {

        private val json = Json { }

        fun append(entry: T) {
            if (file.exists()) {
                // The entry is encoded before taking the lock. The lock covers only the two
                // appends, so payload and newline are written together.
                val payload = json.encodeToString(serializer, entry)
                file.useLocked {
                    file.append(payload)
                    file.append("\n")
                }
            } else {
                builderLogger.error { "File does not exist! ${file.path()}" }
            }
        }

        fun create() {
            builderLogger.debug { "Creating file at  ${file.path()}" }

            // Ensure folder exists
            val parent = file.path().substringBeforeLast('/')
            if (!FileManager.exists(parent)) {
                builderLogger.debug { "Creating directory $parent" }
                val ok = FileManager.mkdirs(parent)
                // A failed mkdirs is only logged, so the file creation below can still be tried
                // and fail.
                if (!ok) builderLogger.error { "Creating directory failed! $parent" }
            } else {
                builderLogger.debug { "Directory already exists: $parent" }
            }

            if (!file.exists()) {
                builderLogger.debug { "Creating file ${file.path()}" }
                val ok = file.create()
                if (!ok) builderLogger.error { "Creating file failed! $parent" }
            } else {
                builderLogger.debug { "File already exists ${file.path()}" }
            }
        }

        fun remove() {
            file.remove()
        }

        fun lines(): Sequence<String>? =
            if (file.exists()) file.readText()?.lineSequence() else null

        /**
         * Empty lines, such as the one after the final newline, are skipped. A missing file yields
         * an empty list. One undecodable line makes the whole call throw.
         */
        fun entries(): List<T> {
            return lines()?.filter { it.isNotEmpty() }
                ?.map {
                    json.decodeFromString(serializer, it)
                }
                ?.toList() ?: emptyList()
        }
    }
}
