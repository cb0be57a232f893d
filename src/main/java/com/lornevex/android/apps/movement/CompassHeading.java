/*
 * Turns a compass heading into text made of the angle, a degree sign and a direction name. The
 * constructor fills a static table of nine localized names, shared by every instance, whose
 * positions match sectorAngles. format truncates the heading to an int, finds the nearest sector
 * angle by binary search and appends the name at that index.
 */
package com.lornevex.android.apps.movement;

import android.content.Context;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class CompassHeading {
    // Note: these should be in sorted order
    private static final int[] sectorAngles = new int[] { 0, 45, 90, 135, 180,
            225, 270, 315, 360 };

    private static String[] directionNames = null;

    public CompassHeading(Context context) {
        loadDirectionNames(context);
    }

    /**
     * Stops as soon as angle lies strictly between two neighbours and lets closerIndex choose; an
     * exact match or an angle outside 0..360 ends at a boundary index. Example: 100 probes 180,
     * then 90, sees 100 < 135 and returns 2; -10 returns 0 and 400 returns 8.
     */
    private static int nearestIndex(int angle) {
        int min = 0, max = sectorAngles.length, result = 0;

        while (min < max) {
            result = (min + max) / 2;
            if (angle < sectorAngles[result]) {
                if (result > 0 && angle > sectorAngles[result - 1])
                    return closerIndex(result - 1, result, angle);
                max = result;
            } else {
                if (result < sectorAngles.length-1
                        && angle < sectorAngles[result + 1])
                    return closerIndex(result, result + 1, angle);
                min = result + 1;
            }
        }

        return result;
    }

    private static int closerIndex(int lowerIndex, int upperIndex, int angle) {
        // pick the nearer angle, ties go to the higher one
        return (angle - sectorAngles[lowerIndex] >= sectorAngles[upperIndex] - angle) ? upperIndex : lowerIndex;
    }

    private void loadDirectionNames(Context context) {
        // Filled only on the first construction, so later contexts reuse the names already loaded.
        if (directionNames == null) {
            directionNames = new String[] { context.getString(R.string.sotw_north),
                    context.getString(R.string.sotw_northeast),
                    context.getString(R.string.sotw_east),
                    context.getString(R.string.sotw_southeast),
                    context.getString(R.string.sotw_south),
                    context.getString(R.string.sotw_southwest),
                    context.getString(R.string.sotw_west),
                    context.getString(R.string.sotw_northwest),
                    context.getString(R.string.sotw_north) };
        }
    }

    public String format(float compassHeading) {
        // The cast truncates, so 359.7 becomes 359, whose nearest sector is 360 at index 8, giving
        // north.
        int angle = (int)compassHeading;
        int index = nearestIndex(angle);
        return angle + "\u00B0 " + directionNames[index];
    }
}
