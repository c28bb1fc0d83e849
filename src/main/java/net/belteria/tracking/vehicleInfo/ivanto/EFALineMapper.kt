/*
 * Turns a CSV table into a sorted list of line records and answers lookups by line name and
 * destination with an EFA-style id. The constructor parses each row and sorts the result with the
 * comparator, which binarySearch needs. Names and directions are lowercased with the same locale
 * both when parsed and when looked up, so matching ignores case.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import java.util.Locale

internal class EFALineMapper(content: String) {

    data class Mapping(
        val lineName: String,
        val directionText: String,
        val net: String,
        val lineId: String,
        val direction: String?
    ) {
        companion object {
            /**
             * Orders only by line name, then direction text. Net, line id and direction play no
             * part, so rows with equal name and text compare as equal.
             */
            val comparator: Comparator<Mapping> = Comparator { m1, m2 ->
                val nameResult = m1.lineName.compareTo(m2.lineName)
                if (nameResult == 0) {
                    m1.directionText.compareTo(m2.directionText)
                } else {
                    nameResult
                }
            }
        }

        /**
         * For net "n", line id "7" and direction "R" this gives "n:7::R"; with no direction it
         * gives "n:7::".
         */
        val efaId: String
            get() {
                return if (direction != null) {
                    "$net:$lineId::$direction"
                } else {
                    "$net:$lineId::"
                }
            }
    }

    private val mappings = content.lineSequence().mapNotNull { parseMappingLine(it) }
        .sortedWith(Mapping.comparator).toList()

    // One CSV row per mapping: line name, direction text, net, line id and optional direction.
    private fun parseMappingLine(line: String): Mapping? {
        val parts = line.split(',')
        // Blank or short rows, which split into fewer than four parts, are skipped, and fields
        // past the fifth are ignored.
        if (parts.size < 4) return null
        return Mapping(
            parts[0].lowercase(Locale.getDefault()),
            parts[1].lowercase(Locale.getDefault()),
            parts[2],
            parts[3],
            parts.getOrNull(4)?.takeIf { it.isNotEmpty() }
        )
    }

    fun getEFALine(lineName: String?, destination: String?): String? {
        if (lineName == null || destination == null) return null
        val lowerLineName = lineName.lowercase(Locale.getDefault())
        val lowerDestination = destination.lowercase(Locale.getDefault())

        return binarySearch(lowerLineName, lowerDestination)?.efaId
    }

    private fun binarySearch(lineName: String, directionText: String): Mapping? {
        // Only the two compared fields matter in the key. When several rows share them, any one of
        // those rows may be returned.
        val searchKey = Mapping(lineName, directionText, "", "", "")
        val foundIndex = mappings.binarySearch(searchKey, Mapping.comparator)
        return if (foundIndex < 0) {
            null
        } else {
            mappings[foundIndex]
        }
    }
}
