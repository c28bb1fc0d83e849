/*
 * Checks the header of a raw line message and hands the rest to a parser chosen by protocol
 * version. The first four bytes hold a little-endian magic number and then the version. Versions
 * 0x008 and 0x00A get a line mapper built from one shared CSV resource, 0x010 gets none, and any
 * other version yields null.
 */
package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.tracking.util.BinaryReader

internal class Parser(private val context: Context) {
    private val logger = Logging.logger("Ivanto.Parser")

    fun parseLine(bytes: ByteArray): Line? {
        val magicNumber = 0x787D.toShort()
        // Four bytes cover the magic number and the version read below.
        if (bytes.count() < 4) {
            logger.debug { "Not enough bytes to parse a line" }
            return null
        }
        val reader = BinaryReader(bytes)
        val protoVersionMagic = reader.getShortLE()
        if (protoVersionMagic != magicNumber) {
            logger.debug { "Unexpected magic number $protoVersionMagic, expected $magicNumber" }
            return null
        }
        val protoVersion = reader.getShortLE()
        val parser = this.getParser(protoVersion.toInt())

        if (parser == null) {
            logger.debug { "Could not find Parser for protocol version $protoVersion" }
            return null
        }
        return parser.parseLine(reader)
    }

    private val map: MutableMap<Int, IParserImpl> = mutableMapOf()
    private fun getParser(protocolVersion: Int): IParserImpl? {
        // Returns the entry in map for this version when present, otherwise builds a parser for
        // it.
        return this.map[protocolVersion] ?: run {
            val efaLineMapper = this.getEfaLineMapper(protocolVersion)
            when (protocolVersion) {
                0x008 -> ParserV0008(this.context, efaLineMapper)
                0x010 -> ParserV0010(this.context)
                0x00A -> ParserV000A(efaLineMapper)
                else -> null
            }
        }
    }

    private fun getEfaLineMapper(protocolVersion: Int): EFALineMapper? {
        val fileName = when (protocolVersion) {
            0x008, 0x00A -> "ivanto_0008_000A_mapping.csv"
            else -> return null
        }
        // If the resource cannot be read the mapper is null, and that null is passed on to the
        // parser.
        val content = this.context.resourcesManager.readFileString(fileName) ?: return null
        return EFALineMapper(content)
    }

}
