/*
 * Decodes one vehicle's line record for protocol version 0008. Four header fields are read from
 * the binary reader. The line code is turned into a line name through a table of code ranges, and
 * the destination is looked up in a CSV resource for that customer. Each customer's CSV is loaded
 * once, sorted and cached in dataMap, so searchForLine can binary-search it by destination id and
 * line name. parseLine yields null when the line code matches no range, the customer has no CSV,
 * or no destination matches.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.util.Context
import net.belteria.tracking.util.BinaryReader
import kotlin.math.pow

internal class ParserV0008(
    private val context: Context,
    val efaLineMapper: EFALineMapper?
) : IParserImpl {

    /**
     * The ranges do not overlap, so at most one rule matches a code. Plain Rule entries keep the
     * full code as the name, so 2405 gives "2405". XCharactersRule entries keep only the last one
     * or two digits behind their symbol, so 4207 gives "S7" and 6105 gives "E5".
     */
    private val rules = listOf(
        Rule(2300..2399, "D"),
        Rule(2400..2499, "R"),
        Rule(2500..2599, "C"),
        Rule(2600..2699, "R"),
        Rule(2700..2799, "N"),
        Rule(2800..2899, "I"),
        Rule(2900..2909, "school_bus"),
        Rule(2910..2919, "E"),
        Rule(2920..2929, "S"),
        Rule(2930..2939, "F"),

        XCharactersRule(4100..4199, "E", 2),
        XCharactersRule(4200..4299, "S", 2),
        XCharactersRule(4300..4399, "D", 2),
        XCharactersRule(4400..4499, "R", 2),
        XCharactersRule(4500..4599, "C", 2),
        XCharactersRule(4600..4699, "T", 2),
        XCharactersRule(4700..4799, "N", 2),
        XCharactersRule(4800..4899, "F", 2),
        XCharactersRule(4900..4999, "", 2),

        XCharactersRule(6100..6199, "E", 1),
        XCharactersRule(6200..6299, "S", 1),
        XCharactersRule(6300..6399, "D", 1),
        XCharactersRule(6400..6499, "R", 1),
        XCharactersRule(6500..6599, "C", 1),
        XCharactersRule(6600..6699, "T", 1),
        XCharactersRule(6700..6799, "N", 1),
        XCharactersRule(6800..6899, "F", 1),
        XCharactersRule(6900..6999, "", 1),
    )

    fun getLineNumber(code: Short): String? {
        val rule = rules.firstOrNull { it.matches(code) }
        return rule?.getLineName(code)
    }

    override fun parseLine(reader: BinaryReader): Line? {
        // The record starts with a service-flags byte and a customer byte, followed by two
        // little-endian shorts for the line code and the destination id.
        val info1 = reader.getByte().toByte()
        val customerCode = reader.getByte().toByte()
        val lineCode = reader.getShortLE()
        val destinationID = reader.getShortLE()

        // Customer 5 becomes "05", which selects the resource ivanto_0008_05_destinations.csv.
        val customerID = customerCode.toString().padStart(2, '0')
        val lineNumber = getLineNumber(lineCode) ?: return null

        val data = loadData(customerID) ?: return null

        val match = searchForLine(data.destinations, destinationID, lineNumber) ?: return null
        val text = match.text ?: return null

        return Line(
            name = lineNumber,
            direction = text,
            services = info1,
            efaId = efaLineMapper?.getEFALine(lineNumber, text),
            bytes = reader.getBytes()
        )
    }

    /**
     * Caches parsed CSV data per customer id. Only successful loads are stored, so a customer
     * whose file is missing is checked again on every call.
     */
    private val dataMap = mutableMapOf<String, Data>()

    private fun loadData(customerID: String): Data? {

        dataMap[customerID]?.let {
            return it
        }

        val data = Data.create(customerID, context)
        if (data != null) {
            dataMap[customerID] = data
        }
        return data
    }

    /**
     * The binary search needs destinations sorted by id and then by line name, which the
     * comparator in Destination guarantees. If several rows share both values, any one of them may
     * be returned.
     */
    private fun searchForLine(destinations: List<Destination>, id: Short, lineName: String): Destination? {
        val index = destinations.binarySearch { dest ->
            val compare = dest.id.compareTo(id)
            if (compare == 0) {
                dest.lineName.compareTo(lineName)
            } else compare
        }

        return if (index < 0) null else destinations[index]
    }

    private class Data(val destinations: List<Destination>) {

        companion object {
            fun create(customerID: String, context: Context): Data? {
                return if (context.resourcesManager.fileExists("ivanto_0008_${customerID}_destinations.csv")) {
                    val destinations = Destination.fromFile("ivanto_0008_${customerID}_destinations.csv", context)
                    Data(destinations)
                } else null
            }
        }
    }

    private data class Destination(
        val id: Short,
        val lineName: String,
        val text: String
    ) {

        companion object {
            fun fromFile(fileName: String, context: Context): List<Destination> {

                if (fileName.isEmpty()) return emptyList()

                val content = context.resourcesManager.readFileString(fileName)
                if (content != null) {
                    val lines = content.lineSequence()
                    // The first line is skipped as a header row.
                    val data = lines.drop(1)
                    return data
                        .mapNotNull { parseDestinationLine(it) }
                        .sortedWith(comparator)
                        .toList()
                }

                return emptyList()
            }

            // Reads one CSV row (id, line name, text); rows that cannot be read are skipped.
            private fun parseDestinationLine(line: String): Destination? {
                val columns = line.split(';')
                if (columns.size < 3) return null
                val id = columns[0].trim().toShortOrNull() ?: return null
                return Destination(id, columns[1].trim(), columns[2].trim())
            }

            /**
             * Orders by id, then line name, then text. The first two keys must match the lookup
             * order used in searchForLine.
             */
            val comparator = Comparator<Destination> { lhs, rhs ->
                val idCompare = lhs.id.compareTo(rhs.id)
                if (idCompare == 0) {
                    val lineNameCompare = lhs.lineName.compareTo(rhs.lineName)
                    if (lineNameCompare == 0) {
                        lhs.text.compareTo(rhs.text)
                    } else lineNameCompare
                } else idCompare
            }
        }
    }

    /**
     * The symbol is ignored here and is used only by XCharactersRule.
     */
    private open class Rule(val range: IntRange, val symbol: String) {

        fun matches(lineCode: Short): Boolean {
            return lineCode.toInt() in range
        }

        fun getLineName(lineCode: Short): String? {
            return getLineNameInternal(lineCode)
        }

        protected open fun getLineNameInternal(lineCode: Short): String {
            return lineCode.toString()
        }
    }

    private class XCharactersRule(range: IntRange, symbol: String, numChars: Int) : Rule(range, symbol) {

        /**
         * numChars 2 gives a divisor of 100, and numChars 1 gives 10.
         */
        private val divisor = 10.0.pow(numChars).toInt()

        override fun getLineNameInternal(lineCode: Short): String {
            // The remainder is not zero-padded, so 4205 yields "S5" rather than "S05". In the
            // one-digit ranges, 6105 and 6115 both yield "E5".
            val lineNumber = lineCode % divisor
            return "$symbol$lineNumber"
        }
    }
}
