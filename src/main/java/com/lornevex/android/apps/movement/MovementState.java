/*
 * Holds static flags and location lists shared across the movement code. MovementService reads
 * tracking and debugLogging and appends copies of dead-reckoned fixes to trackPoints.
 */
package com.lornevex.android.apps.movement;

import android.location.Location;

import java.util.ArrayList;

public class MovementState {
    public static boolean tracking;
    public static boolean debugLogging;
    public static ArrayList<Location> trackPoints;
    public static ArrayList<Location> pendingPoints;

    static {
        new ArrayList<>();
        new ArrayList<>();
        trackPoints = new ArrayList<>();
        pendingPoints = new ArrayList<>();
    }

}
