/*
 * Checks minimumDistanceToSegment on a horizontal segment. A point above the segment is measured
 * to its perpendicular foot, and a point beyond either end is measured to the nearer end point.
 */
package net.belteria.common.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Coordinate2dTest {

    @Test
    public void distanceToSegmentProjectsInsideAndClampsToTheEnds() {
        Coordinate2d a = new Coordinate2d(0, 0);
        Coordinate2d b = new Coordinate2d(10, 0);
        // (4,3) projects onto (4,0), which lies inside the segment, so the distance is 3.
        assertEquals(3.0, new Coordinate2d(4, 3).minimumDistanceToSegment(a, b), 1e-9);
        // (-3,4) lies before a, so it is measured to (0,0): sqrt(9+16) = 5.
        assertEquals(5.0, new Coordinate2d(-3, 4).minimumDistanceToSegment(a, b), 1e-9);
        // (13,4) lies past b, so it is measured to (10,0): sqrt(9+16) = 5.
        assertEquals(5.0, new Coordinate2d(13, 4).minimumDistanceToSegment(a, b), 1e-9);
        // a segment of one point is measured as that point
        assertEquals(5.0, new Coordinate2d(3, 4).minimumDistanceToSegment(a, a), 1e-9);
    }
}
