package com.lornevex.android.apps.lifering.googleMaps.scaleView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utilities for computing locations on a sphere of the earth's size.
 */
public class GeoUtils  {

    /**
     *  Radius of earth in kilometers
     */
    private static final double RADIUS = 6371.137;

    /**
     * Offset point by a given distance along a given bearing.
     *
     * @param point      The point to offset.
     * @param distance   The distance to offset, in meters.
     * @param bearing    Bearing in degrees, where 0 is north.
     *
     * @return The offset point.
     */
    public static LatLng offset(final LatLng point, final double distance, final double bearing) {
        // Great-circle destination on a sphere of RADIUS km. Inputs are in degrees and converted
        // to radians.
        final double originLatitude = Math.toRadians(point.latitude);
        final double originLongitude = Math.toRadians(point.longitude);
        final double bearingInRadians = Math.toRadians(bearing);

        final double sinInitialLat = Math.sin(originLatitude);
        // Angular distance in radians
        final double distanceInKilometers = (distance / 1000) / RADIUS;

        // Angular distance is meters / 1000 / RADIUS. For example, 1000 m gives 1 / 6371.137 ≈
        // 1.57e-4 rad.
        final double newSinInitialLat =
                sinInitialLat * Math.cos(distanceInKilometers) + Math.cos(originLatitude) *
                Math.sin(distanceInKilometers) * Math.cos(bearingInRadians);
        double newPointLatitude = Math.asin(newSinInitialLat);

        final double newY =
                Math.sin(bearingInRadians) * Math.sin(distanceInKilometers) * Math.cos(originLatitude);
        final double newX =
                Math.cos(distanceInKilometers) - Math.sin(originLatitude) * Math.sin(newPointLatitude);
        // The longitude is not wrapped, so results near the antimeridian can fall outside ±180.
        double newPointLongitude = originLongitude + Math.atan2(newY, newX);

        return new LatLng(Math.toDegrees(newPointLatitude), Math.toDegrees(newPointLongitude));
    }
}
