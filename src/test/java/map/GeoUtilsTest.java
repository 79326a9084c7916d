/*
 * Checks the Mercator tile conversions of GeoUtils both ways, the haversine distance in metres,
 * and how distances are formatted.
 */
package map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void mercatorTileCoordinatesRoundTrip() {
        // At zoom 3 and 16, a point converted to tile coordinates and back comes back within 1e-9
        // degrees.
        for (float zoom : new float[] {3f, 16f}) {
            double y = GeoUtils.latitudeToTileY(zoom, 48.1173);
            double x = GeoUtils.longitudeToTileX(zoom, -1.6778);
            assertEquals(48.1173, GeoUtils.tileYToLatitude(zoom, y), 1e-9);
            assertEquals(-1.6778, GeoUtils.tileXToLongitude(zoom, x), 1e-9);
        }
        // The equator and the prime meridian sit in the middle of the world.
        assertEquals(4.0, GeoUtils.latitudeToTileY(3f, 0), 1e-9);
        // At zoom 3 the world is 2^3 = 8 tiles wide, so its middle is tile 4.0.
        assertEquals(4.0, GeoUtils.longitudeToTileX(3f, 0), 1e-9);
    }

    @Test
    public void distanceIsHaversineAndFormattedByRange() {
        // One degree of latitude is about 111195 m, within 1 m.
        assertEquals(111195, GeoUtils.distanceMeters(45, 2, 46, 2), 1);
        assertEquals("900 m", GeoUtils.formatDistance(900));
        // 150999 m shows as "150 km", so kilometres are cut down, not rounded up.
        assertEquals("150 km", GeoUtils.formatDistance(150999));
    }
}
