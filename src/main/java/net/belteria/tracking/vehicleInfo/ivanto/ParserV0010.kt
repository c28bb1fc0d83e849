/*
 * Decodes a binary vehicle-info record into a `Line`. `readInfo` reads a fixed header, and its
 * customer ID picks a per-customer `DataSource`. That source is built on first use and cached in
 * `dataSources`. Each source reads its JSON mapping file once, when it is constructed, and turns
 * the header's numeric IDs into display texts. Any lookup that fails makes `parseLine` return
 * null.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.util.BinaryReader

internal class ParserV0010(val context: Context) : IParserImpl {
    private data class Info(
        val haltewunsch: Byte,
        val customerID: String,
        val lineNumberID: Int,
        val destinationId: Int,
        val stopID: Int,
        val vehicleID: Int
    ) {
        /**
         * Set only by `readInfo` after construction, so reading it earlier throws. It is declared
         * outside the constructor, so it takes no part in `equals` or `toString`, and the logged
         * `Info` leaves out these bytes.
         */
        lateinit var bytes: ByteArray
    }

    private val dataSources = mutableMapOf<String, DataSource>()

    private val logger = Logging.logger("Ivanto.ParserV0010")

    override fun parseLine(reader: BinaryReader): Line? {
        logger.debug { reader.getBytes().toHexString() }
        val info = readInfo(reader)
        logger.trace { info }

        val source = loadDataSource(info.customerID) ?: run {
            logger.debug { "No dataSource for customer specified!" }
            return null
        }
        return source.loadLineFromInfo(info)
    }

    private interface DataSource {
        fun loadLineFromInfo(info: Info): Line?
    }

    /**
     * Reads fields in wire order: one byte, one byte for the customer, then four unsigned shorts.
     * The customer byte becomes a zero-padded string, so a value of 5 gives "05", which matches
     * the keys in `loadDataSource`.
     */
    private fun readInfo(reader: BinaryReader) = Info(
        reader.getByte().toByte(),
        reader.getByte().toString().padStart(2, '0'),
        reader.getUShort(),
        reader.getUShort(),
        reader.getUShort(),
        reader.getUShort()
    ).apply { bytes = reader.getBytes() }

    /**
     * Only known customer IDs are cached. An unknown ID maps to null and is looked up again on
     * every call.
     */
    private fun loadDataSource(customerId: String): DataSource? =
        dataSources[customerId] ?: when (customerId) {
            "05" -> DataSourceRuhrbahn(context)
            "07" -> DataSourceVAG(context)
            else -> null
        }?.also { dataSources[customerId] = it }

    /**
     * Lookups go line, then direction, then stop. Line and direction are required; a missing stop
     * only leaves the destination text null.
     */
    private class DataSourceRuhrbahn(context: Context) : DataSource {
        private val logger = Logging.logger("Ivanto.ParserV0010.05")

        @Serializable
        data class Data(
            val directions: List<Direction>,
            val lines: List<Line>,
            val destinations: List<Destination>
        ) {
            fun findLine(linienNr: Int) = lines.firstOrNull { it.linienNr == linienNr }

            // If the matching directions disagree on richtung, the first match is returned with an empty richtung
            fun findDirection(zielNr: Int, line: Line) =
                directions.filter {
                    it.zielNr == zielNr &&
                            it.betriebszweig == line.efaBetriebszweig && it.linie == line.efaLinie
                }.let { choices ->
                    choices.firstOrNull()?.let {
                        // For example, if two directions match with richtung "H" and "R", the
                        // first is returned with richtung "".
                        if (choices.all { c -> c.richtung == it.richtung }) it else it.copy(richtung = "")
                    }
                }

            fun findStop(hstNr: Int) = destinations.firstOrNull { it.hstNr == hstNr }

            @Serializable
            data class Line(
                val linienNr: Int,
                val text: String,
                val efaBetriebszweig: Int,
                val efaLinie: String
            )

            @Serializable
            data class Direction(
                val teilnetz: String,
                val betriebszweig: Int,
                val linie: String,
                val richtung: String,
                val strLiVar: String,
                val zielNr: Int,
                val text: String,
                val zusatz: String
            ) {
                /**
                 * For example, teilnetz "x", betriebszweig 3, linie "105" and richtung "H" give
                 * "x:3105::H". An empty richtung gives "x:3105::".
                 */
                fun toEFAID() = "$teilnetz:$betriebszweig$linie::$richtung"
            }

            @Serializable
            data class Destination(
                val hstNr: Int,
                val text: String,
                val efaHstNr: Int,
                val ort: String
            )
        }

        /**
         * If the resource cannot be read, `data` is null, and every lookup returns null without
         * logging.
         */
        private val data = context.resourcesManager.readFileString("ivanto_0010_05_data.json")?.let {
            jsonNonstrict.decodeFromString<Data>(it)
        }

        /**
         * `info.stopID` is used to look up the stop. The line and direction lookups use the
         * line-number and destination IDs.
         */
        override fun loadLineFromInfo(info: Info) = data?.let {
            it.findLine(info.lineNumberID)?.let { line ->
                it.findDirection(info.destinationId, line)?.let { direction ->
                    val destination = it.findStop(info.stopID)
                    Line(
                        line.text,
                        direction.text,
                        destination?.text,
                        info.vehicleID.toString(),
                        services = info.haltewunsch,
                        efaId = direction.toEFAID(),
                        bytes = info.bytes
                    )
                } ?: run {
                    logger.error { "Could not find direction for Info $info" }
                    null
                }
            } ?: run {
                logger.error { "Could not find Line for Info $info." }
                null
            }
        }
    }

    /**
     * Uses flat maps keyed by the decimal string of each ID. This source sets no destination text.
     */
    private class DataSourceVAG(context: Context) : DataSource {
        private val logger = Logging.logger("Ivanto.ParserV0010.07")

        @Serializable
        data class Data(
            val lineNumbers: Map<String, String>,
            val lineIds: Map<String, String>,
            val directions: Map<String, String>
        )

        private val data = context.resourcesManager.readFileString("ivanto_0010_07_data.json")?.let {
            jsonNonstrict.decodeFromString<Data>(it)
        }


        /**
         * Only the line number and the direction decide success. The ID from `lineIds` is
         * optional, and a missing entry leaves `efaId` null.
         */
        override fun loadLineFromInfo(info: Info) = data?.let {
            it.lineNumbers[info.lineNumberID.toString()]?.let { line ->
                it.directions[info.destinationId.toString()]?.let { direction ->
                    Line(
                        line,
                        direction,
                        null,
                        info.vehicleID.toString(),
                        services = info.haltewunsch,
                        efaId = it.lineIds[info.lineNumberID.toString()],
                        bytes = info.bytes
                    )
                } ?: run {
                    logger.error { "Could not find direction for Info $info" }
                    null
                }
            } ?: run {
                logger.error { "Could not find Line for Info $info." }
                null
            }
        }
    }
}
