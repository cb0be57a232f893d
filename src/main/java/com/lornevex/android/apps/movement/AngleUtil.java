/*
 * Picks a heading in degrees within [0, 360). It uses the bearing when sensing is ready, a finite
 * bearing exists and the finite speed is at least 0.5; otherwise a finite sensor heading;
 * otherwise 0.
 */
package com.lornevex.android.apps.movement;

public final class AngleUtil {
   public static double chooseHeading(double sensorHeadingDegrees, boolean sensingReady, double bearingDegrees, boolean hasBearing, double travelSpeed) {
      if (sensingReady && hasBearing && isFiniteValue(bearingDegrees) && isFiniteValue(travelSpeed) && travelSpeed >= 0.5D) {
         return normalizeDegrees(bearingDegrees);
      } else {
         return isFiniteValue(sensorHeadingDegrees) ? normalizeDegrees(sensorHeadingDegrees) : 0.0D;
      }
   }

   private static boolean isFiniteValue(double value) {
      return !Double.isNaN(value) && !Double.isInfinite(value);
   }

   private static double normalizeDegrees(double degrees) {
      // An input of -90 gives (-90 + 360) % 360 = 270, and 450 gives (90 + 360) % 360 = 90.
      return (degrees % 360.0D + 360.0D) % 360.0D;
   }
}
