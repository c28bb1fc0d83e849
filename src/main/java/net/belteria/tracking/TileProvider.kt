/*
 * Loads records from a binary tile index file on demand and keeps in memory only the parts whose
 * bounding boxes contain a given coordinate. The Parser reads the header and node table once, when
 * the provider is built, to form the Root. loadUnloadTiles then reads each matching node's leaf
 * table and, for each matching leaf, reads the tile bytes and decodes them with the subclass's
 * parseBytes. Non-matching nodes and leaves have their lists cleared, and both fill methods return
 * early when data is already present, so repeated calls reread only what was dropped.
 */
package net.belteria.tracking

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.readIntLE
import net.belteria.common.util.extensions.bytearray.readShortLE
import net.belteria.common.util.extensions.bytearray.toHexString

/**
 * A tile index file contains multiple tiles.
 *
 * It starts with a header which contains:
 * a byte with the format version.
 * a 4 byte int with the number of nodes (numFolders).
 *
 * Then there are numFolders blocks with the following properties:
 * a bounding box(4*2 bytes)
 * a 4 byte int with the start position of the leaf table of the node.
 * a 4 byte int with the length of the leaf table of the node.
 *
 * Each node's leaf table consists of blocks with the following properties:
 * a bounding box(4*2 bytes)
 * a 4 byte int with the start position of the tile data.
 * a 4 byte int with the length of the tile data.
 */
abstract class TileProvider<I>(
    listeners: List<Provider.Listener>,
    protected val parser: Parser<I>,
) : Provider(listeners) {


    /**
     * Built during construction; it is null when either the header or the node table cannot be
     * read, and then loadUnloadTiles does nothing.
     */
    protected val root = parser.parseRoot()

    protected fun loadUnloadTiles(coord: Coordinate2d) {
        val root = root ?: return
        root.nodes.forEach { node ->
            if (!node.shouldLoad(coord)) {
                // Clearing the leaf list also discards every info loaded under this node, so
                // coming back into its box rereads the table.
                node.leafs = null
                return@forEach
            }

            // This is a no-op when the leaves are already loaded; if the read fails, leafs stays
            // null and the next line skips the node.
            parser.fillNodeLeafs(node)
            val leafs = node.leafs ?: return@forEach

            leafs.forEach { leaf ->
                if (leaf.shouldLoad(coord)) {
                    parser.fillLeafInfos(leaf)
                } else {
                    leaf.infos = null
                }
            }
        }
    }

    abstract class Parser<I>(
        private val fileName: String,
        private val context: Context,
    ) {
        private val logger = Logging.logger("TileProvider.Parser")
        /**
         * Holds -1 until parseRoot reads the first header byte.
         */
        private var format = -1

        fun parseRoot(): Root<I>? {
            logger.trace {
                "Reading slice ${0..4}"
            }
            // The range 0..4 spans five offsets: the version byte, then a four-byte little-endian
            // node count at offset 1.
            val startingBytes = context.resourcesManager.readFileSlice(
                fileName,
                0..4,
            )

            if (startingBytes != null) {
                format = startingBytes[0].toInt()

                logger.trace {
                    "Format $format"
                }

                val numFolders = startingBytes.readIntLE(1)

                logger.trace {
                    "numFolders $numFolders"
                }

                // Each node record is 16 bytes (four shorts for the box, then two ints), starting
                // right after the header; for example, 3 nodes read 5 until 53.
                val folderBytes =
                    context.resourcesManager.readFileSlice(
                        fileName,
                        5 until (5 + (numFolders * (4 * 4))),
                    )

                if (folderBytes != null) {

                    logger.trace {
                        "folderBytes ${folderBytes.toHexString()}"
                    }

                    // Offsets are relative to folderBytes; 3 nodes give record starts 0, 16 and
                    // 32.
                    val range = 0 until (numFolders * (4 * 4)) step (4 * 4)
                    val folders = range.map { start ->
                        val bb = parseBoundingBox(folderBytes, start, 100_000.0)
                        val tableBegin = folderBytes.readIntLE(start + 8)
                        val tableLength = folderBytes.readIntLE(start + 12)
                        Node<I>(bb, tableBegin, tableLength)
                    }

                    return Root(folders)
                }
            }

            return null
        }

        fun fillNodeLeafs(node: Node<I>) {
            logger.trace { "FillNodeLeafs: Node: $node" }
            if (node.leafs != null) {
                logger.trace { "FillNodeLeafs: Node already filled." }
                return
            }

            val tableBytes = context.resourcesManager.readFileSlice(
                fileName,
                node.tableBegin..(node.tableBegin + node.tableLength),
            )

            if (tableBytes == null) {
                logger.error { "Could not get bytes for node: $node" }
                return
            }

            // One leaf is made per 16-byte step; a tableLength of 48 gives starts 0, 16 and 32, so
            // three leaves.
            val range = 0 until node.tableLength step 4 * 4
            val leafs = range.map { start ->
                val bb = parseBoundingBox(tableBytes, start, 10_000.0)
                val begin = tableBytes.readIntLE(start + 8)
                val length = tableBytes.readIntLE(start + 12)
                Leaf<I>(bb, begin, length)
            }

            node.leafs = leafs

            logger.trace { "FillNodeLeafs: loaded leafs: ${node.leafs}" }
        }

        fun fillLeafInfos(leaf: Leaf<I>) {
            logger.trace { "FillLeafInfos: $leaf" }
            if (leaf.infos != null) {
                logger.trace { "FillLeafInfos: Leaf already filled." }
                return
            }

            val bytes = context.resourcesManager.readFileSlice(
                fileName,
                leaf.dataBegin until (leaf.dataBegin + leaf.dataLength),
            )
            if (bytes == null) {
                logger.error { "FillLeafInfos: Bytes are null: $leaf" }
                return
            }

            // The slice covers exactly dataLength bytes from dataBegin, and the subclass defines
            // how they become records.
            leaf.infos = parseBytes(bytes)

            logger.trace { "FillLeafInfos: Loaded ${leaf.infos?.size} infos" }
        }

        /**
         * Reads four little-endian shorts at offsets 0, 2, 4 and 6 from start in the order xBegin,
         * xEnd, yBegin, yEnd, and pairs them into the corners (xBegin, yBegin) and (xEnd, yEnd).
         */
        private fun parseBoundingBox(
            byteArray: ByteArray,
            start: Int = 0,
            multiplyBy: Double=1.0
        ): BoundingBox {
            val xBegin = byteArray.readShortLE(start + 0)
            val xEnd = byteArray.readShortLE(start + 2)
            val yBegin = byteArray.readShortLE(start + 4)
            val yEnd = byteArray.readShortLE(start + 6)

            val c1 = Coordinate2d(xBegin * multiplyBy, yBegin * multiplyBy)
            val c2 = Coordinate2d(xEnd * multiplyBy, yEnd * multiplyBy)

            return BoundingBox(c1, c2)
        }

        /**
         * Subclasses turn one leaf's raw data slice into its list of records.
         */
        protected abstract fun parseBytes(byteArray: ByteArray): List<I>
    }

    data class Root<InfoClass>(
        var nodes: List<Node<InfoClass>>
    )

    /**
     * A null leafs means the leaf table is not loaded, or was dropped. Because this is a data
     * class, equality and toString include the loaded leaves.
     */
    data class Node<InfoClass>(
        val boundingBox: BoundingBox,
        val tableBegin: Int,
        val tableLength: Int,
        var leafs: List<Leaf<InfoClass>>? = null,
    ) {
        /**
         * loadUnloadTiles decides through this method, which is just box containment.
         */
        fun shouldLoad(coord: Coordinate2d) =
                containsCoord(coord)

        fun containsCoord(coord: Coordinate2d) = boundingBox.contains(coord)
    }

    /**
     * A null infos means the tile data is not loaded, or was dropped because the coordinate left
     * this leaf's box.
     */
    data class Leaf<InfoClass>(
        val boundingBox: BoundingBox,
        val dataBegin: Int,
        val dataLength: Int,
        var infos: List<InfoClass>? = null,
    ) {
        fun shouldLoad(coord: Coordinate2d) = containsCoord(coord)
        fun containsCoord(coord: Coordinate2d) = boundingBox.contains(coord)
    }
}
