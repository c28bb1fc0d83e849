package net.belteria.tracking.vehicleInfo.ivanto

import net.belteria.tracking.util.BinaryReader

/** Decodes the record of one ivanto protocol version, read after the magic number and version. */
internal interface IParserImpl {
    /** Null when the record names a line or destination the parser does not know. */
    fun parseLine(reader: BinaryReader): Line?
}
