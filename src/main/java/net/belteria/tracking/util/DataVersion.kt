/*
 * Describes a data set's version metadata as a serializable record and loads it by decoding the
 * JSON text read from the context's resources manager.
 */
package net.belteria.tracking.util

import kotlinx.serialization.Serializable
import net.belteria.common.util.Context
import net.belteria.common.util.jsonNonstrict

@Serializable
data class DataVersion(
    val format: Int,
    val name: String,
    val date: Int,
    val time: Int,
    val mapName: String,
    val mapUnit: Int,
    val checkSum: Int,
    val stops: Int,
    val links: Int,
    val beacons: Int
) {

    companion object {
        fun fromContext(context: Context): DataVersion {
            val filename = "dataVersion.json"
            // When the read yields null, loading stops with an exception instead of building a
            // partial record.
            val jsonString = context.resourcesManager.readFileString(filename) ?: throw Exception("Missing dataVersions.json file!")
            return jsonNonstrict.decodeFromString(serializer(), jsonString)
        }
    }
}
