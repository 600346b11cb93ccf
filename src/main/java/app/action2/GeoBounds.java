/*
 * Holds a fixed latitude/longitude box, built either around a center and a radius in kilometres or
 * from a map's visible bounds.
 */
package app.action2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;

/** A latitude/longitude box for location searches. */
public class GeoBounds {
    /**
     * Kilometres per degree of latitude, used as a flat approximation.
     */
    private static final double KM_PER_DEGREE = 111.32;

    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;

    private GeoBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    /** The box reaching radius from center to the north, south, east and west. */
    public static GeoBounds fromCenter(Location center, Distance radius) {
        // A 10 km radius gives 10 / 111.32, about 0.0898 degrees north and south.
        double latitudeDelta = radius.getKilometers() / KM_PER_DEGREE;
        // A degree of longitude shrinks with the cosine of latitude, and the 0.01 floor keeps the
        // divisor positive at the poles.
        double cosLatitude = Math.max(Math.cos(Math.toRadians(center.getLatitude())), 0.01);
        // At latitude 60, where the cosine is 0.5, the same 10 km spans about 0.18 degrees east
        // and west.
        double longitudeDelta = radius.getKilometers() / (KM_PER_DEGREE * cosLatitude);
        return new GeoBounds(center.getLatitude() - latitudeDelta, center.getLatitude() + latitudeDelta,
                center.getLongitude() - longitudeDelta, center.getLongitude() + longitudeDelta);
    }

    /** The visible map region; the location is the reference point sent beside it. */
    public static GeoBounds fromBounds(Location location, LatLngBounds bounds) {
        // The southwest corner gives the minimums and the northeast corner the maximums.
        return new GeoBounds(bounds.southwest.latitude, bounds.northeast.latitude,
                bounds.southwest.longitude, bounds.northeast.longitude);
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }
}
