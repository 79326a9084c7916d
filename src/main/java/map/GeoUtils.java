package map;

import java.text.MessageFormat;

/**
 * Utility methods for geographic conversions.
 */
public class GeoUtils {

    /**
     * Calculate distance in meters between two coordinates.
     * Implementation according to the Haversine formula.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Latitude and longitude differences, in radians.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // 6371 is the mean radius in km, and the result is converted to metres. For example, one
        // degree of latitude gives about 111195 m.
        double d = 6371 * c; //mean radius of Earth
        return d * 1000;
    }

    /**
     * Get distance in meters, formatted for display.
     */
    public static String formatDistance(int distanceMeters) {

        // Integer division truncates, so 150999 gives "150 km". From 1501 to 99999 one decimal is
        // shown, so 12345 gives "12.3 km", and 900 or less is whole metres.
        if (distanceMeters >= 100000) {
            return (distanceMeters / 1000) + " km";
        }
        if (distanceMeters >= 10000) {
            return MessageFormat.format("{0,number,#.#} km", (distanceMeters / 1000f));
        }
        if (distanceMeters > 1500) {
            return MessageFormat.format("{0,number,#.#} km", (distanceMeters / 1000f));
        }
        if (distanceMeters > 900) {
            return MessageFormat.format("{0,number,#.##} km", (distanceMeters / 1000f));
        }
        return distanceMeters + " m";
    }

    /**
     * Get a conversion factor for changing zoom to tile coordinates.
     */
    public static double zoomScale(float zoom) {
        //Use a bit shift for non-negative zoom levels close to a whole number
        if (zoom >= 0 && zoom - Math.floor(zoom) < 0.05) {
            // For whole zooms this equals 2^zoom, for example 1 << 3 = 8. A fraction below 0.05 is
            // dropped, so zoom 3.04 also gives 8.
            return 1 << (int) zoom;
        }
    	return Math.pow(2, zoom);
    }

    /**
     * Transform a longitude coordinate to a X tile coordinate.
     */
    public static double longitudeToTileX(float zoom, double longitude) {
		// Maps -180..180 onto 0..1, then scales by the tile count. For example, longitude 0 at
		// zoom 1 gives x 1.0.
		double x = (normalizeLongitude(longitude) + 180.0) / 360.0;
        return x * GeoUtils.zoomScale(zoom);
    }

    /**
     * Transform a latitude coordinate to a tile Y tile coordinate.
     */
    public static double latitudeToTileY(float zoom, double latitude) {
        latitude = GeoUtils.normalizeLatitude(latitude);
        double lat = latitude;
        // Mercator ln(tan φ + sec φ), which is 0 at the equator.
        double y = Math.log(Math.tan(Math.toRadians(lat)) + (1 / Math.cos(Math.toRadians(lat))));
        if (Double.isInfinite(y) || Double.isNaN(y)) {
            //At the poles the projection diverges, so clamp just below them
            lat = lat < 0 ? -89.9 : 89.9;
            y =  Math.log(Math.tan(Math.toRadians(lat)) + (1 / Math.cos(Math.toRadians(lat))));
        }
        // Maps the projection to 0 at the top edge and 1 at the bottom, so latitude 0 gives 0.5
        // before scaling.
        y = (1 - (y / Math.PI)) / 2;
        return y * GeoUtils.zoomScale(zoom);
    }

    /**
     * Restrain a number of latitude degrees between -90 and 90.
     */
    public static double normalizeLatitude(double latitude) {
        // Shifts by 180 per pass, so 100 becomes -80 and 200 becomes 20.
        while(latitude < -90 || latitude > 90) {
        	if (latitude < 0) {
        		latitude += 180;
        	}
        	else {
        		latitude -= 180;
        	}
        }
    	return latitude;
    }

    /**
     * Restrain a number of longitude degrees between -180 and 180.
     */
    public static double normalizeLongitude(double longitude) {
        // Shifts by 360 per pass, so 190 becomes -170 and -540 becomes -180.
        while(longitude < -180 || longitude > 180) {
        	if (longitude < 0) {
        		longitude += 360;
        	}
        	else {
        		longitude -= 360;
        	}
        }
    	return longitude; 
    }

    /**
     * Transform a tile Y-coordinate to latitude.
     */
    public static double tileYToLatitude(float zoom, double y) {
        double zoomFactor = GeoUtils.zoomScale(zoom);
        // y at half the tile count gives latitude 0.
        double latRad = Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / zoomFactor)));
        return latRad * 180.0 / Math.PI;
    }
    
	public static double tileXToLongitude(float zoom, double x) {
        double zoomFactor = GeoUtils.zoomScale(zoom);
        // The inverse of longitudeToTileX: x 0 is -180, and x equal to the tile count is 180.
        return (x / zoomFactor) * 360.0 - 180.0;
    }
}
