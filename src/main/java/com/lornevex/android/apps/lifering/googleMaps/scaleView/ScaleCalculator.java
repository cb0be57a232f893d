package com.lornevex.android.apps.lifering.googleMaps.scaleView;

import android.graphics.Point;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Utility for computing the distance and length to display on the scale bar.
 */
class ScaleCalculator {
    // Candidate distances in meters
    private final int[] candidateDistances = new int[]{
            5, 10, 20, 50,
            100, 200, 500, 1000,
            2000, 5000,
            10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000
    };

    // US labels for the candidate distances: feet for the first eight, miles for the rest
    private final int[] unitValues = new int[]{
            15, 30, 50,                      // ft
            150, 300, 500, 1500,                // ft
            3000, 1, 3,                         // ft, mi
            5, 10, 25, 50, 100, 250, 500, 1000     // mi
    };


    /**
     * Fixed reference point. The bar is measured at the camera target instead, so its length
     * reflects the map scale there.
     */
    private final LatLng anchor;

    private ScaleInfo cachedScale;
    private float lastZoom;

    private int distance;

    ScaleCalculator() {
        anchor = new LatLng(23, 105);
        // -1 is not a zoom any camera reports, so the first computeScale call always computes.
        lastZoom = -1;
    }

    /**
     * The case values must match candidateDistances, and each one takes the unitValues entry at
     * the same index. Any other distance yields an empty label.
     */
    private String formatUs(int distance) {
        switch (distance) {
            case 5:
                return unitValues[0] + " ft";
            case 10:
                return unitValues[1] + " ft";
            case 20:
                return unitValues[2] + " ft";
            case 50:
                return unitValues[3] + " ft";
            case 100:
                return unitValues[4] + " ft";
            case 200:
                return unitValues[5] + " ft";
            case 500:
                return unitValues[6] + " ft";
            case 1000:
                return unitValues[7] + " ft";
            case 2000:
                return unitValues[8] + " mi";
            case 5000:
                return unitValues[9] + " mi";
            case 10000:
                return unitValues[10] + " mi";
            case 20000:
                return unitValues[11] + " mi";
            case 50000:
                return unitValues[12] + " mi";
            case 100000:
                return unitValues[13] + " mi";
            case 200000:
                return unitValues[14] + " mi";
            case 500000:
                return unitValues[15] + " mi";
            case 1000000:
                return unitValues[16] + " mi";
            case 2000000:
                return unitValues[17] + " mi";
            default:
                return "";
        }
    }

    private String formatDistance(final int distance) {
        // A return of 1 selects metric labels; any other value selects US labels. Integer division
        // is exact here because every candidate of 1000 or more is a whole number of km.
        if (LifeRingApplication.getInstance().getConfig().enabled() == 1) {
            if (distance < 1000) {
                return distance + " m";
            } else {
                return (distance / 1000) + " km";
            }
        } else {
            return formatUs(distance);
        }
    }

    ScaleInfo computeScale(final Projection projection, final CameraPosition cameraPosition, final boolean forceReload) {
        // Just return the cached value if the zoom did not change and no reload is forced
        if (!(lastZoom != cameraPosition.zoom || forceReload )) {
            return cachedScale;
        }

        // Starts above the limit so the loop runs at least once.
        double length = distance + 1;

        // Find the largest candidate distance whose screen length does not exceed the max width of the scale
        int i = candidateDistances.length;


        int chosenDistance = 0;

        // Walks from the largest candidate down and stops at the first that fits. If none fits, it
        // ends on 5 m (15 ft) with that candidate's length, which may exceed the width.
        while (length > distance && i > 0) {
            chosenDistance = candidateDistances[--i];

            // The offset is taken along a 120° bearing. The bar length is the straight-line pixel
            // distance, whatever the direction. US labels are measured at the feet or miles they
            // show, not at the metric candidate.
            final double meters = LifeRingApplication.getInstance().getConfig().enabled() == 1 ? chosenDistance : unitValues[i] * (i < 8 ? 0.3048 : 1609.344);
            final LatLng offset = GeoUtils.offset(cameraPosition.target, meters, 120);

            final Point start = projection.toScreenLocation(cameraPosition.target);
            final Point end = projection.toScreenLocation(offset);

            // Screen distance between the anchor and the offset point
            length = Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2));
        }

        // Cache current zoom value
        lastZoom = cameraPosition.zoom;

        // Get formatted distance string
        final String formattedDistance = formatDistance(chosenDistance);

        cachedScale = new ScaleInfo(formattedDistance, (float) length);
        return cachedScale;
    }

    void setDistance(int distance) {
        this.distance = distance;
    }
}
