/*
 * Checks Polygon containment and its planar and MRCV distances, Line distances, geographic
 * Coordinate distance and its round trip through MRCV, and BoundingBox edges, union, scaling and
 * list bounds. Every expected value can be worked out by hand from the fixed shapes.
 */
package net.belteria.common.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoTest {

    private fun c(x: Double, y: Double) = Coordinate2d(x, y)

    /** An L shape: the square 0..10 without its upper right quarter. */
    private val l = Polygon(listOf(c(0.0, 0.0), c(10.0, 0.0), c(10.0, 5.0), c(5.0, 5.0), c(5.0, 10.0), c(0.0, 10.0)))

    @Test
    fun polygonContainsByRayCastingAndMeasuresFromOutside() {
        assertTrue(l.contains(2.0, 8.0))
        assertTrue(l.contains(8.0, 2.0))
        // inside the bounding box, outside the shape
        assertFalse(l.contains(8.0, 8.0))
        // A point inside the polygon has distance 0.
        assertEquals(0.0, l.planarDistance(2.0, 2.0), 0.0)
        // (8,8) lies in the missing quarter. The nearest edges are y=5 and x=5, each 3 away.
        assertEquals(3.0, l.planarDistance(8.0, 8.0), 1e-9)
        assertEquals(BoundingBox(c(0.0, 0.0), c(10.0, 10.0)), l.boundingBox)
        // nearest to the closing edge (10,20)-(0,0), at (5.4, 10.8)
        val triangle = Polygon(listOf(c(0.0, 0.0), c(20.0, 0.0), c(10.0, 20.0)))
        // Along the edge from (0,0) to (10,20), t = (3·10 + 12·20) / 500 = 0.54, which gives the
        // foot (5.4, 10.8). The distance is sqrt(2.4² + 1.2²) = sqrt(7.2) ≈ 2.683.
        assertEquals(2.683, triangle.planarDistance(3.0, 12.0), 1e-3)
        // The MRCV distance equals the point-to-point MRCV distance to that same foot, so both
        // measures use the same nearest point.
        assertEquals(c(3.0, 12.0).mrcvDistance(c(5.4, 10.8)), triangle.mrcvDistance(3.0, 12.0), 1e-9)
    }

    @Test
    fun lineAndCoordinateDistances() {
        val line = Line(listOf(c(0.0, 0.0), c(10.0, 0.0), c(10.0, 10.0)))
        // (12,5) is nearest to the vertical segment x=10, so the distance is 2.
        assertEquals(2.0, line.distance(12.0, 5.0), 1e-9)
        // (-3,4) lies before the first point, so it is measured to (0,0): 5.
        assertEquals(5.0, line.distance(-3.0, 4.0), 1e-9)
        // one degree of latitude is about 111.2 km
        assertEquals(111_195.0, Coordinate(50.0, 7.0).distance(Coordinate(51.0, 7.0)), 1.0)
        // MRCV distances are measured on the sphere after converting back
        val a = Coordinate(51.5, 7.46)
        val b = Coordinate(51.5, 7.47)
        // The planar MRCV points give the spherical distance within 1 cm, so the MRCV conversion
        // round-trips.
        assertEquals(a.distance(b), a.toMRCV().mrcvDistance(b.toMRCV()), 0.01)
        // A line of two equal points is measured as that single point.
        assertEquals(a.distance(b), Line(listOf(a.toMRCV(), a.toMRCV())).mrcvDistance(b.toMRCV()), 0.01)
    }

    @Test
    fun boundingBoxEdgesCountAsInsideAndEmptyListsGiveEmpty() {
        val box = BoundingBox(c(1.0, 2.0), c(3.0, 4.0))
        // Corners count as inside.
        assertTrue(box.contains(1.0, 2.0))
        assertTrue(box.contains(3.0, 4.0))
        // Just past the max corner counts as outside.
        assertFalse(box.contains(3.0001, 4.0))
        // The small box lies within the L's 0..10 box, so the union is that box.
        assertEquals(BoundingBox(c(0.0, 0.0), c(10.0, 10.0)), box.union(l.boundingBox))
        // Scaling by 2 around the centre (2,3) doubles the half-sizes from 1 to 2, giving
        // (0,1)..(4,5).
        assertEquals(BoundingBox(c(0.0, 1.0), c(4.0, 5.0)), box.scale(2.0))
        // An empty list gives an empty box, not a box at the origin.
        assertTrue(emptyList<Polygon>().boundingBox().isEmpty)
        assertEquals(l.boundingBox, listOf(l).boundingBox())
    }
}
