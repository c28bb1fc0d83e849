package net.belteria.common.geo

import kotlin.math.max
import kotlin.math.min

/**
 * Assumes y grows downward: leftUpper holds the smaller x and y, so width and height are
 * non-negative.
 */
data class BoundingBox(val leftUpper: Coordinate2d, val rightLower: Coordinate2d) {
    val height get() = rightLower.y - leftUpper.y

    val width get() = rightLower.x - leftUpper.x

    val left get() = leftUpper.x
    val right get() = rightLower.x
    val top get() = leftUpper.y
    val bottom get() = rightLower.y

    val center: Coordinate2d
        get() {
            return Coordinate2d(left + width / 2.0, top + height / 2.0)
        }

    /**
     * Only the all-zero box counts as empty; a zero-size box at any other point does not.
     */
    val isEmpty get() = this == Empty

    /**
     * Return true if the given coordinate lies inside this bbox
     */
    fun contains(coord: Coordinate2d) = this.contains(coord.x, coord.y)

    /**
     * Return true if the given coordinate lies inside this bbox
     */
    fun contains(x: Double, y: Double): Boolean {
        // Edges are inclusive, so a point on the border counts as inside.
        val xInRange = (x >= left && x <= right)
        val yInRange = (y >= top && y <= bottom)
        return xInRange && yInRange
    }

    /**
     * The union of this bbox and another given bbox
     */
    fun union(other: BoundingBox): BoundingBox {
        // Takes component-wise min and max, so Empty joined with a box always pulls the result to
        // include the origin.
        return BoundingBox(
            Coordinate2d(min(leftUpper.x, other.leftUpper.x), min(leftUpper.y, other.leftUpper.y)),
            Coordinate2d(
                max(rightLower.x, other.rightLower.x),
                max(rightLower.y, other.rightLower.y)
            )
        )
    }

    /**
     * A bbox with the same center but scaled dimensions by the given factor
     */
    fun scale(s: Double): BoundingBox {
        // Half the scaled size per side, e.g. width 10 with s=2 gives dw=10, a box 20 wide about
        // the same center.
        val dw = width * s * 0.5
        val dh = height * s * 0.5
        val tl = this.center.let { Coordinate2d(it.x - dw, it.y - dh) }
        val br = this.center.let { Coordinate2d(it.x + dw, it.y + dh) }
        return BoundingBox(tl, br)
    }

    companion object {
        val Empty = BoundingBox(Coordinate2d.Zero, Coordinate2d.Zero)
    }
}
