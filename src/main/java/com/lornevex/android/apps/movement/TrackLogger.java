/*
 * Tracks the device position from two sources, platform location fixes and a step-by-step
 * dead-reckoned estimate, and keeps the app-wide location source, sync state and fix state in the
 * LifeRingApplication singleton up to date. The constructor registers GPS status, GNSS, NMEA and
 * location listeners and a broadcast receiver, seeds lastGpsFix and a dead-reckoned copy from last
 * known locations, and starts MovementService. Each platform fix passes through onLocationUpdate:
 * it measures distance and accuracy, may run applyGpsFix to switch source by comparing accuracies,
 * then records the fix through applyFix and appends it to a recording file. Steps arrive through
 * addSample, which moves deadReckonedFix one stepLength along the step heading and widens its
 * accuracy. periodicCheck is meant to be called repeatedly: it watches for missing sensor data,
 * ages the sync state on every tenth call, and turns GPS off after the configured sleep without
 * movement, while onMovementDetected turns it back on.
 */
package com.lornevex.android.apps.movement;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.movement.detection.AdaptiveTrigger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.velrolor.osm.views.util.constants.MathConstants;

import app.fields.ServiceBridge;
import app.gps.FixReading;
import app.messages.FixPosition;
import app.messages.SessionManager;
import app.messages.StatusReporter;
import app.messages.TrackFile;
import app.messages.UserLog;

/**
 * Holds two candidate positions, lastGpsFix from the platform and deadReckonedFix advanced by
 * steps; currentFix hands out one of them depending on the app's location source.
 */
@SuppressLint("SimpleDateFormat")
public class TrackLogger implements MathConstants {
    private LifeRingApplication app;
    /**
     * Step-advanced position, always built as a copy of a GPS fix with its provider renamed to
     * "AGIS_DEADRECKONING", which toFixPosition checks to tell the two kinds apart. Its accuracy
     * only grows per step (inflateAccuracy) until clampDeadReckoning replaces it with a fresh copy
     * of lastGpsFix.
     */
    protected Location deadReckonedFix;
    /**
     * Latest platform fix, a network last-known location, or a fix built from a ServiceBridge
     * frame; it can be null before any fix because getLastKnownLocation returns null when nothing
     * is cached.
     */
    private Location lastGpsFix;
    /**
     * Starts true because the constructor registers the GPS listeners itself; stopGps and startGps
     * flip it and return at once when it already has the wanted value.
     */
    private boolean gpsListening;
    private LocationManager locationManager;
    private GpsStatus gpsStatus;
    /**
     * Speed of the last non-network fix in knots; getSpeedEstimate prefers it while the track is
     * paused, and only if it is positive.
     */
    private double speedKnots;
    /**
     * Second fallback for getSpeedEstimate while paused, used only when positive.
     */
    private double storedSpeed;
    /**
     * Set by stopGps once it gets past its gpsListening check, even when no LocationManager is
     * available.
     */
    private long lastStopMillis;
    /**
     * Tilt in degrees used by inflateAccuracy; the constructor sets 20.
     */
    private double tiltAngle;
    /**
     * Whether this class last asked MovementService to start the step sensors; applyGpsFix chooses
     * its branch partly on this flag.
     */
    private boolean sensorsActive;
    /**
     * Forced dead-reckoning mode read from config by checkDeadReckoning; while true, startGps,
     * stopSensors and clampDeadReckoning return early and onLocationUpdate stops before applyFix.
     */
    private boolean deadReckoning;
    private Iterable<GpsSatellite> satellites;
    /**
     * Copied once when the class is initialised, so later changes to MovementService.debugEnabled
     * are not seen here.
     */
    private static boolean debugEnabled = MovementService.debugEnabled;
    /**
     * Meters moved per detected step; static and public, so every instance and any caller share
     * one value, read by addSample and inflateAccuracy.
     */
    public static double stepLength = 0.7;
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat timestampFormat;

    static {
        TrackLogger.timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    }

    /**
     * Registered on the application at the end of the constructor and unregistered in stop.
     */
    final BroadcastReceiver gpsReceiver;
    boolean gpsFixed;
    boolean gpsEnabled;
    /**
     * recordFile is created lazily by appendToRecording; the two streams are reopened on each
     * append and closed again in its finally block and in stop.
     */
    File recordFile;
    FileOutputStream recordStream;
    OutputStream recordOutput;
    /**
     * Format strings picked by index in applyGpsFix: 0 when sensors start, 1 when switching to
     * dead reckoning, 2 and 3 when switching back to GPS with or without stopping sensors.
     */
    private String[] accuracyMessages;
    /**
     * Two NMEA listeners exist because the constructor, startGps and stopGps pick one by API
     * level; both pass the sentence to parseNmeaSentence.
     */
    private OnNmeaMessageListener nmeaListener;
    private GpsStatus.NmeaListener legacyNmeaListener;
    /**
     * Kept in a field so stopGps can unregister and startGps can register the same callback again.
     */
    private GnssStatus.Callback gnssCallback;
    /**
     * Counts updateSyncState calls, which act only when this is a multiple of 10.
     */
    private int periodicCounter;
    private final LocationListener locationListener;
    private final GpsStatus.Listener gpsStatusListener;
    /**
     * Accuracy in meters of the last fix given to updateAccuracy; isMoving and the snapback test
     * in applyGpsFix compare distances against it.
     */
    private float gpsAccuracy;
    /**
     * Meters between the last fix and the point whose latitude and longitude come from
     * app.getSpeedLimit() and app.getSignalLevel(), as computed in updateAccuracy.
     */
    private float lastDistance;
    /** When the last movement was seen (a moving fix, or steps that woke GPS); GPS sleep counts from it. */
    private long lastMoveMillis = System.currentTimeMillis();
    /**
     * Kept at no more than 20 entries by removing the oldest before each add in onLocationUpdate.
     */
    public ArrayList<FixPosition> fixHistory;
    /**
     * Last altitude parsed from field 9 of a GGA sentence.
     */
    double nmeaAltitude;

    @SuppressLint({"MissingPermission"})
    public TrackLogger() {
        this.app = LifeRingApplication.getInstance();
        this.tiltAngle = 20.0;
        this.gpsListening = true;
        this.nmeaAltitude = 0.0;
        this.locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                if (location == null) {
                    return;
                }
                // Runs the full fix processing before the speed handling below, so the track and
                // app state see the fix first.
                TrackLogger.this.onLocationUpdate(location);
                final TrackFile current = SessionManager.getCurrent();
                if (location.hasSpeed()) {
                    // Network fixes do not update speedKnots or the track speeds, yet any fix
                    // carrying a speed still sets the provider and the app to SYNC below.
                    if (!location.getProvider().equals("network")) {
                        // m/s to knots
                        TrackLogger.this.speedKnots = location.getSpeed() * 1.94384449;
                        if (current != null) {
                            current.setMinSpeedWithUnit(location.getSpeed(), AppConstants.MeasureUnit.METERS);
                            // Stores the result of AngleUtil.chooseHeading, given the track's
                            // current speed and the fix's bearing and speed flags, through
                            // setSpeedLimit.
                            current.setSpeedLimit(AngleUtil.chooseHeading(current.getCurrentSpeed(), location.hasBearing(), location.getBearing(), location.hasSpeed(), location.getSpeed()));
                        }
                    }
                    if (current != null) {
                        current.setProvider(AppConstants.SourceStatus.SYNC);
                    }
                    LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.SYNC);
                }
            }

            @Override
            public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            }

            @Override
            public void onProviderEnabled(final String provider) {
            }

            @Override
            public void onProviderDisabled(final String provider) {
            }
        };
        this.gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(final int event) {
                try {
                    // "location" is the string value of Context.LOCATION_SERVICE.
                    final LocationManager locationManager = (LocationManager) TrackLogger.this.app.getSystemService("location");
                    if (locationManager == null) {
                        return;
                    }
                    // getGpsStatus fills the instance passed in when it is non-null, so the
                    // previous status object is reused across events.
                    TrackLogger.this.gpsStatus = locationManager.getGpsStatus(TrackLogger.this.gpsStatus);
                    Iterable<GpsSatellite> satellites = null;
                    if (TrackLogger.this.gpsStatus != null && TrackLogger.this.gpsStatus.getSatellites() != null) {
                        satellites = TrackLogger.this.gpsStatus.getSatellites();
                    }
                    // Left null when no status or satellite list is available; any exception in
                    // this block leaves the earlier value in place.
                    TrackLogger.this.satellites = satellites;
                } catch (Exception ex) {
                }
                // The track provider is refreshed only for first fix, started and stopped; other
                // events leave refreshProvider false.
                boolean refreshProvider = true;
                try {
                    // Java still matches the named cases although default is written first; only
                    // first fix, stopped and started events keep refreshProvider true.
                    switch (event) {
                        default:
                            refreshProvider = false;
                            break;
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            Logger2.info(AppConstants.appTag, "GPS_EVENT_FIRST_FIX");
                            TrackLogger.this.onFirstFix();
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            TrackLogger.this.onGpsStopped();
                            Logger2.info(AppConstants.appTag, "GPS_EVENT_STOPPED");
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            TrackLogger.this.onGpsStarted();
                            Logger2.info(AppConstants.appTag, "GPS_EVENT_STARTED");
                            break;
                    }
                    if (refreshProvider) {
                        final TrackFile current = SessionManager.getCurrent();
                        if (current != null) {
                            current.setProvider(LifeRingApplication.getInstance().getSyncState());
                        }
                    }
                } catch (Exception ex2) {
                }
            }
        };
        this.recordStream = null;
        this.recordOutput = null;
        // Each message takes the fix accuracy through %.1f, so 12.34 prints as 12.3.
        this.accuracyMessages = new String[]{"GPS Accuracy is medium[%.1f]. Turning Dead Reckoning on.", "GPS Accuracy is low[%.1f]. Switching to Dead Reckoning.", "GPS Accuracy is very high[%.1f]. Turning off Deadreckoning.", "GPS Accuracy is medium[%.1f]. Switching to GPS.", "New GPS Accuracy[%.1f] is better than Deadreckoning accuracy[%.1f]. Stealing the location update."};
        this.gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    final Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The "enabled" extra gives the new state; turning GPS off only clears
                        // gpsEnabled and changes no app state.
                        if (intent.getAction().equals("android.location.GPS_ENABLED_CHANGE")) {
                            TrackLogger.this.gpsEnabled = extras.getBoolean("enabled", false);
                            if (TrackLogger.this.gpsEnabled) {
                                LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
                                LifeRingApplication.getInstance().getTransferQueue().setGpsStatus('G');
                            }
                        } else if (TrackLogger.this.locationManager.isProviderEnabled("gps") && intent.getAction().equals("android.location.GPS_FIX_CHANGE")) {
                            // A lost fix is handled like GPS stopping and a gained fix like a
                            // first fix, then the track provider copies the resulting sync state.
                            TrackLogger.this.gpsFixed = extras.getBoolean("enabled", false);
                            if (!TrackLogger.this.gpsFixed) {
                                TrackLogger.this.onGpsStopped();
                            } else {
                                TrackLogger.this.onFirstFix();
                            }
                            final TrackFile current = SessionManager.getCurrent();
                            if (current != null) {
                                current.setProvider(LifeRingApplication.getInstance().getSyncState());
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        };
        this.nmeaListener = new OnNmeaMessageListener() {
            @Override
            public void onNmeaMessage(final String message, final long timestamp) {
                TrackLogger.this.parseNmeaSentence(message);
            }
        };
        this.legacyNmeaListener = new GpsStatus.NmeaListener() {
            @Override
            public void onNmeaReceived(final long timestamp, final String nmea) {
                TrackLogger.this.parseNmeaSentence(nmea);
            }
        };
        Logger2.debug(AppConstants.appTag, "@@@======== LocationControl ========@@@");
        // Initial capacity matches the 20-entry cap kept by onLocationUpdate.
        this.fixHistory = new ArrayList<FixPosition>(20);
        boolean gpsFailed = false;
        // GPS is the starting source before any fix has been seen.
        LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
        this.locationManager = (LocationManager) this.app.getSystemService("location");
        if (this.locationManager != null) {
            try {
                // Failure is ignored here, so the remaining registrations still run.
                this.locationManager.addGpsStatusListener(this.gpsStatusListener);
            } catch (Exception ex) {
            }
            try {
                this.locationManager.registerGnssStatusCallback(this.gnssCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(final GnssStatus gnssStatus) {
                        for (int satelliteCount = gnssStatus.getSatelliteCount(), i = 0; i < satelliteCount; ++i) {
                            gnssStatus.getConstellationType(i);
                            gnssStatus.getCn0DbHz(i);
                            gnssStatus.usedInFix(i);
                        }
                    }
                });
            } catch (Exception ex2) {
            }
            try {
                try {
                    // Asks for gps fixes at most every 2000 ms and 1 m; an
                    // IllegalArgumentException is caught on its own so NMEA registration still
                    // runs.
                    this.locationManager.requestLocationUpdates("gps", 2000L, 1.0f, this.locationListener);
                } catch (IllegalArgumentException ex3) {
                    ex3.printStackTrace();
                }
                try {
                    // OnNmeaMessageListener needs API level 24 (Build.VERSION_CODES.N); older
                    // devices get the GpsStatus.NmeaListener variant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.locationManager.addNmeaListener(this.nmeaListener);
                    } else {
                        this.locationManager.addNmeaListener(this.legacyNmeaListener);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // If anything in this block throws, the catch marks gpsFailed and the cached
                // network location is tried instead.
                this.lastGpsFix = this.locationManager.getLastKnownLocation("gps");
                (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
            } catch (Exception ex4) {
                Logger2.debug(AppConstants.appTag, "Exception accessing gps provider - error: " + ((ex4.getMessage() != null) ? ex4.getMessage() : "") + " attempting network provider...");
                gpsFailed = true;
            }
            // Fall back to the network provider only when the gps provider failed
            if (gpsFailed) {
                try {
                    // Only a cached network location is read here; no network updates are
                    // requested.
                    this.lastGpsFix = this.locationManager.getLastKnownLocation("network");
                } catch (Exception ex) {
                    Logger2.debug(AppConstants.appTag, "Exception accessing network provider " + ((ex.getMessage() != null) ? ex.getMessage() : "") + " - GPS Fault...");
                    // Both providers failed: FAULT sync state, fix state 0 and status ' ', the
                    // same trio onGpsStopped sets.
                    LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.FAULT);
                    LifeRingApplication.getInstance().setFixState(0);
                    LifeRingApplication.getInstance().getTransferQueue().setGpsStatus(' ');
                } catch (Throwable ex) {
                }
            }
            try {
                // Runs whether or not gpsFailed is set and prefers the cached gps location over
                // the network one; only a gps location also reseeds deadReckonedFix.
                if (this.locationManager.getLastKnownLocation("gps") != null) {
                    this.lastGpsFix = this.locationManager.getLastKnownLocation("gps");
                    (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
                } else if (this.locationManager.getLastKnownLocation("network") != null) {
                    this.lastGpsFix = this.locationManager.getLastKnownLocation("network");
                }
            } catch (Exception ex) {
                Logger2.debug(AppConstants.appTag, "Exception reading last known location " + ((ex.getMessage() != null) ? ex.getMessage() : ""));
            }
        } else {
            // Without a LocationManager no listener is registered and the app starts in the FAULT
            // state.
            LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.FAULT);
            LifeRingApplication.getInstance().setFixState(0);
            LifeRingApplication.getInstance().getTransferQueue().setGpsStatus(' ');
        }
        try {
            // A failure to start the service is logged and construction goes on; other Throwables
            // are swallowed.
            this.app.startService(new Intent(this.app, MovementService.class));
        } catch (Exception ex5) {
            Log.w(AppConstants.appTag, "Failed to start MovementService", ex5);
        } catch (Throwable ex5) {
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.location.GPS_ENABLED_CHANGE");
        filter.addAction("android.location.GPS_FIX_CHANGE");
        // Registered on the application context, so stop must unregister it through the same
        // object.
        LifeRingApplication.getInstance().registerReceiver(this.gpsReceiver, filter);
        this.setupListeners();
    }

    private void setupListeners() {
    }

    /**
     * Marks a usable GPS fix: source GPS, SYNC, fix state 2, status 'G', and the idle clock reset
     * to now.
     */
    private void onFirstFix() {
        LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
        LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.SYNC);
        LifeRingApplication.getInstance().setFixState(2);
        LifeRingApplication.getInstance().getTransferQueue().setGpsStatus('G');
        LifeRingApplication.getInstance().setIdleTime(LifeRingApplication.getInstance().getNowMillis());
    }

    /**
     * Maps the app's location source to a status character: GPS to 'G', NETWORK to 'N', anything
     * else, dead reckoning included, to 'D'; the ' ' status is set only by the failure paths.
     */
    private void updateSourceStatus() {
        StatusReporter transferQueue;
        char c;
        if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.GPS) {
            transferQueue = LifeRingApplication.getInstance().getTransferQueue();
            c = 'G';
        } else if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.NETWORK) {
            transferQueue = LifeRingApplication.getInstance().getTransferQueue();
            c = 'N';
        } else {
            transferQueue = LifeRingApplication.getInstance().getTransferQueue();
            c = 'D';
        }
        transferQueue.setGpsStatus(c);
    }

    /**
     * GPS stopped or fix lost: FAULT, fix state 0 and a blank status.
     */
    private void onGpsStopped() {
        LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.FAULT);
        LifeRingApplication.getInstance().setFixState(0);
        LifeRingApplication.getInstance().getTransferQueue().setGpsStatus(' ');
    }

    /**
     * GPS running but no fix yet: source GPS, sync state ON and fix state -1 until onFirstFix sets
     * 2.
     */
    private void onGpsStarted() {
        LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
        LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.ON);
        LifeRingApplication.getInstance().setFixState(-1);
        LifeRingApplication.getInstance().getTransferQueue().setGpsStatus('G');
    }

    /**
     * Each Location field is filled from the FixReading getter named beside it, and the time comes
     * from ServiceBridge.getTimeMillis(), not from the reading.
     */
    private static Location locationFromReading(final FixReading fixReading) {
        final Location location = new Location("gps");
        location.setAltitude(fixReading.getSatelliteCount());
        location.setBearing((float) fixReading.getLatitude());
        location.setLatitude(fixReading.getAltitude());
        location.setLongitude(fixReading.getLongitude());
        location.setSpeed(fixReading.getHeading());
        location.setTime(ServiceBridge.getTimeMillis());
        return location;
    }

    /**
     * Appends one record per call to gps_recorder under AppConstants.configDir, creating the
     * directory if needed; errors are logged and never thrown to the caller.
     */
    private void appendToRecording(final Location location) {
        try {
            if (this.recordFile == null) {
                this.recordFile = new File(AppConstants.configDir + "/gps_recorder");
            }
            if (!this.recordFile.getParentFile().exists()) {
                this.recordFile.getParentFile().mkdirs();
            }
            // Captures position, speed, bearing and time of the fix; the record's text length and
            // CSV line are written below.
            final PositionRecord positionRecord = new PositionRecord(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), location.getBearing(), location.getTime());
            try {
                // Opens the file in append mode on every call; closing recordOutput in finally
                // flushes the buffer and also closes recordStream beneath it.
                this.recordOutput = new BufferedOutputStream(this.recordStream = new FileOutputStream(this.recordFile, true));
                if (this.recordOutput != null) {
                    // Each record is a fixed five-byte prefix, one byte from getTextLength(), then
                    // the CSV text bytes.
                    this.recordOutput.write(0);
                    this.recordOutput.write(36);
                    this.recordOutput.write(0);
                    this.recordOutput.write(0);
                    this.recordOutput.write(0);
                    this.recordOutput.write(positionRecord.getTextLength());
                    this.recordOutput.write(positionRecord.toCsvLine().getBytes());
                }
            } catch (Exception ex) {
            } finally {
                if (this.recordOutput != null) {
                    this.recordOutput.close();
                }
            }
        } catch (Exception ex2) {
            Logger2.error(AppConstants.appTag, "addToGPSRecorder Exception e:" + ex2.getMessage());
        }
    }

    /**
     * Logs at VERBOSE level.
     */
    protected static void log(final String message) {
        log(message, Log.VERBOSE);
    }

    protected static void log(final String message, final int level) {
        // DEBUG messages pass only when debugEnabled is set; every other level always passes.
        if (TrackLogger.debugEnabled || level != Log.DEBUG) {
            // Levels without a case, ERROR for one, reach only the data manager log below.
            switch (level) {
                case Log.VERBOSE:
                    Logger2.verbose(AppConstants.appTag, message);
                    break;
                case Log.DEBUG:
                    Logger2.debug(AppConstants.appTag, message);
                    break;
                case Log.INFO: {
                    Logger2.info(AppConstants.appTag, message);
                    break;
                }
                case Log.WARN:
                    Logger2.warn(AppConstants.appTag, message);
                    break;
                default:
                    break;
            }
            // Every message that passes the filter is also written to the data manager log with
            // type 'N'.
            LifeRingApplication.getInstance().getDataManager().log('N', AppConstants.appTag, message);
        }
    }

    /**
     * Appends the two fix lists as CSV files named "<name> -- DR.csv" and "<name> -- GPS.csv" in
     * DeadReckoningLogs on external storage. Slashes become dashes so the name cannot open a
     * subdirectory: "a/b" becomes "a-b -- DR.csv".
     */
    public static void writeDeadReckoningLogs(String name, final ArrayList<Location> deadReckonedFixes, final ArrayList<Location> gpsFixes) {
        try {
            name = name.replace('/', '-');
            System.currentTimeMillis();
            final File file = new File(Environment.getExternalStorageDirectory() + "/DeadReckoningLogs/", name + " -- DR.csv");
            // Created once; the GPS file below lies in the same directory.
            file.getParentFile().mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            final PrintWriter printWriter = new PrintWriter(new FileOutputStream(file, true));
            // The header is written on each call, so a file appended to twice holds two header
            // lines.
            printWriter.println("time,latitude,longitude,heading,accuracy,speed");
            for (final Location location : deadReckonedFixes) {
                printWriter.println(location.getTime() + "," + location.getLatitude() + "," + location.getLongitude() + "," + location.getBearing() + "," + location.getAccuracy() + "," + location.getSpeed());
            }
            printWriter.close();
            final File gpsFile = new File(Environment.getExternalStorageDirectory() + "/DeadReckoningLogs/", name + " -- GPS.csv");
            if (!gpsFile.exists()) {
                gpsFile.createNewFile();
            }
            final PrintWriter gpsWriter = new PrintWriter(new FileOutputStream(gpsFile, true));
            gpsWriter.println("time,latitude,longitude,heading,accuracy,speed");
            for (final Location gpsFix : gpsFixes) {
                gpsWriter.println(gpsFix.getTime() + "," + gpsFix.getLatitude() + "," + gpsFix.getLongitude() + "," + gpsFix.getBearing() + "," + gpsFix.getAccuracy() + "," + gpsFix.getSpeed());
            }
            gpsWriter.close();
        } catch (Exception ex) {
            Log.e(AppConstants.appTag, "FAILED! Name: " + name, ex);
            log("Failed trying to log to debug file.");
        }
    }

    /**
     * Location.distanceBetween writes the distance to array[0] and, with a length of 3, the
     * initial and final bearings to array[1] and array[2]; only the distance is kept.
     */
    private void updateAccuracy(final Location location) {
        final float[] array = new float[3];
        this.gpsAccuracy = location.getAccuracy();
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), this.app.getSpeedLimit(), this.app.getSignalLevel(), array);
        this.lastDistance = array[0];
    }

    /**
     * Handles only sentences starting with "$"; matching "GGA" anywhere in the first field accepts
     * any talker prefix such as GPGGA or GNGGA.
     */
    private void parseNmeaSentence(final String sentence) {
        try {
            if (sentence.startsWith("$")) {
                final String[] split = sentence.split(",");
                // Field 9 of a GGA sentence is the altitude
                if (split[0].contains("GGA") && !split[9].isEmpty()) {
                    // A sentence with fewer than 10 fields or a non-numeric altitude throws, and
                    // the catch below prints it and keeps the old nmeaAltitude.
                    this.nmeaAltitude = Double.parseDouble(split[9]);
                    final TrackFile current = SessionManager.getCurrent();
                    if (current != null) {
                        // The altitude in meters is stored on the current track through
                        // setSpeedLimitWithUnit.
                        current.setSpeedLimitWithUnit(this.nmeaAltitude, AppConstants.MeasureUnit.METERS);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a null location it falls back to the cached gps location unless the app reports GPS as
     * locked; if still null, the else branch at the end tries the cached network location.
     */
    private void onLocationUpdate(Location location) {
        if (location == null) {
            final LocationManager locationManager = (LocationManager) this.app.getSystemService("location");
            if (locationManager == null || LifeRingApplication.getInstance().isGpsLocked()) {
                return;
            }
            location = locationManager.getLastKnownLocation("gps");
        }
        if (location != null) {
            // A fix whose time equals the app's last fix time is dropped as a repeat.
            if (LifeRingApplication.getInstance().getLastFixTime() == location.getTime()) {
                return;
            }
            this.updateAccuracy(location);
            this.lastGpsFix = location;
            // With GPS assist on and no forced mode, applyGpsFix may switch the source; with
            // assist off the source is forced back to GPS.
            if (LifeRingApplication.getInstance().getConfig().isGpsAssistEnabled() && !this.deadReckoning) {
                this.applyGpsFix();
            } else if (!this.deadReckoning) {
                LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
            }
            this.updateSourceStatus();
            // While dead reckoning is the source, the dead-reckoned position is recorded in place
            // of the incoming fix, and only the GPS fix is added to fixHistory.
            if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
                // Dropping the oldest entry at exactly 20 keeps the list at 20 after the add.
                if (this.fixHistory.size() == 20) {
                    this.fixHistory.remove(0);
                }
                LifeRingApplication.getInstance().setAccuracyMeters((int) this.currentFix().getAccuracy());
                LifeRingApplication.getInstance().getSessionManager().recordLocation(this.currentFix());
                this.fixHistory.add(toFixPosition(location));
                return;
            }
            // In GPS mode with assist on, the history gets an empty FixPosition instead of the
            // fix.
            if (LifeRingApplication.getInstance().getConfig().isGpsAssistEnabled()) {
                if (this.fixHistory.size() >= 20) {
                    this.fixHistory.remove(0);
                }
                this.fixHistory.add(new FixPosition());
            }
            // Forced dead reckoning records nothing further from GPS.
            if (this.deadReckoning) {
                return;
            }
            // A moving fix restarts the GPS sleep timer in periodicCheck and is also published to
            // config through applyFix.
            if (this.isMoving()) {
                this.lastMoveMillis = System.currentTimeMillis();
                this.applyFix(location, true);
            } else {
                this.applyFix(location, false);
            }
            // Only fixes that went through applyFix reach the recording file.
            this.appendToRecording(location);
        } else {
            try {
                final LocationManager locationManager = (LocationManager) this.app.getSystemService("location");
                if (locationManager != null && !LifeRingApplication.getInstance().isGpsLocked()) {
                    final Location lastKnownLocation = locationManager.getLastKnownLocation("network");
                    if (lastKnownLocation != null) {
                        LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.NETWORK);
                        this.updateSourceStatus();
                        // A cached network fix is applied as moving, so it is published to config
                        // as well.
                        this.applyFix(lastKnownLocation, true);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Accuracy is cast to int for setDecimals, so 7.8 becomes 7.
     */
    private static FixPosition toFixPosition(final Location location) {
        final FixPosition fixPosition = new FixPosition();
        fixPosition.setLatitude(location.getLatitude());
        fixPosition.setLongitude(location.getLongitude());
        fixPosition.setTimestamp(location.getTime());
        fixPosition.setHeading(location.getBearing());
        fixPosition.setDecimals((int) location.getAccuracy());
        int satelliteCount;
        // Dead-reckoned positions get source DEADRECKONING and satellite count 4; any other
        // provider gets GPS and 1.
        if (location.getProvider().equals("AGIS_DEADRECKONING")) {
            fixPosition.handleChatItem(AppConstants.LocationSource.DEADRECKONING);
            satelliteCount = 4;
        } else {
            fixPosition.handleChatItem(AppConstants.LocationSource.GPS);
            satelliteCount = 1;
        }
        fixPosition.setSatelliteCount(satelliteCount);
        return fixPosition;
    }

    /**
     * Writes the fix into config: latitude and longitude, the current track's getMinSpeed as
     * altitude in feet when non-zero, fix type 'G', a heading from chooseHeading, speed in m/s,
     * and the app's last sync time as timestamp.
     */
    private void publishLocation(final Location location) {
        if (location == null) {
            return;
        }
        // Read before the config writes, so the timestamp is the app's last sync time and not the
        // fix's own time.
        final long lastSyncTime = LifeRingApplication.getInstance().getLastSyncTime();
        this.app.getConfig().setLatitude(location.getLatitude());
        this.app.getConfig().setLongitude(location.getLongitude());
        if (SessionManager.getCurrent() != null) {
            final double minSpeed = SessionManager.getCurrent().getMinSpeed();
            if (minSpeed != 0.0) {
                this.app.getConfig().setAltitudeWithUnit(minSpeed, AppConstants.MeasureUnit.FEET);
            }
        }
        this.app.getConfig().setFixType('G');
        // AngleUtil.chooseHeading gets the previous config heading and the fix's bearing and speed
        // flags.
        this.app.getConfig().setHeading(AngleUtil.chooseHeading(this.app.getConfig().getHeading(), location.hasBearing(), location.getBearing(), location.hasSpeed(), location.getSpeed()));
        this.app.getConfig().setSpeedWithUnit(location.getSpeed(), AppConstants.MeasureUnit.METERS_PER_SECOND);
        this.app.getConfig().setTimestamp(lastSyncTime);
    }

    /**
     * Chooses between GPS and dead reckoning by comparing lastGpsFix accuracy with a 9 m threshold
     * and with the dead-reckoned accuracy, then reseeds the dead-reckoned fix through
     * clampDeadReckoning. Example: sensors active, dead-reckoned accuracy 2 m, GPS accuracy 12 m,
     * so 12 >= 2 + 9 and the source becomes DEADRECKONING.
     */
    private void applyGpsFix() {
        // A fix older than 60 s is ignored without reaching clampDeadReckoning at the end.
        if (System.currentTimeMillis() - this.lastGpsFix.getTime() > 60000L) {
            log("Not using GPS location with time of: " + this.lastGpsFix.getTime() + ", Diff: " + (System.currentTimeMillis() - this.lastGpsFix.getTime()));
            return;
        }
        if (this.deadReckonedFix == null) {
            (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
        }
        // While tracking is on, every accepted GPS fix is copied for the debug CSV that stop
        // writes.
        if (MovementState.tracking) {
            MovementState.pendingPoints.add(new Location(this.lastGpsFix));
        }
        // Poor GPS (9 m or worse) with sensors off only starts the sensors; the source does not
        // change here.
        if (this.lastGpsFix.getAccuracy() >= 9.0f && !this.sensorsActive) {
            this.startSensors();
            this.log(String.format(this.accuracyMessages[0], this.lastGpsFix.getAccuracy()));
        } else if (this.lastGpsFix.getAccuracy() >= this.deadReckonedFix.getAccuracy() + 9.0f && this.sensorsActive) {
            if (LifeRingApplication.getInstance().getLocationSource() != AppConstants.LocationSource.DEADRECKONING) {
                // Whole seconds by integer division: 60,999 ms gives 60, which is not over 60, so
                // the switch happens without the snapback test.
                if ((System.currentTimeMillis() - this.deadReckonedFix.getTime()) / 1000L > 60L) {
                    // Snapback test: when both the moved distance and the gap between the GPS and
                    // dead-reckoned fixes exceed a positive gpsAccuracy, the source stays and only
                    // a warning is logged.
                    if (this.lastDistance > this.gpsAccuracy && this.gpsAccuracy > 0.0f && this.lastGpsFix.distanceTo(this.deadReckonedFix) > this.gpsAccuracy) {
                        log("LocationControl -- GPS SNAPBACK WARNING", Log.WARN);
                    } else {
                        LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.DEADRECKONING);
                        this.log(String.format(this.accuracyMessages[1], this.lastGpsFix.getAccuracy()));
                    }
                } else {
                    LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.DEADRECKONING);
                    this.log(String.format(this.accuracyMessages[1], this.lastGpsFix.getAccuracy()));
                }
            }
        } else if (this.lastGpsFix.getAccuracy() <= this.deadReckonedFix.getAccuracy() && LifeRingApplication.getInstance().getLocationSource() != AppConstants.LocationSource.GPS) {
            LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
            if (this.lastGpsFix.getAccuracy() <= 9.0f) {
                this.stopSensors();
                this.log(String.format(this.accuracyMessages[2], this.lastGpsFix.getAccuracy()));
            } else {
                this.log(String.format(this.accuracyMessages[3], this.lastGpsFix.getAccuracy()));
            }
        }
        this.clampDeadReckoning();
    }

    /**
     * Used when map settings are enabled: reads the latest ServiceBridge frame and acts only when
     * its time differs from the app's last sync time. No frame puts the app into the FAULT state.
     */
    private void processLatestFix() {
        final FixReading currentFrame = ServiceBridge.getCurrentFrame();
        if (currentFrame != null) {
            Logger2.debug(AppConstants.appTag, String.format("%s - checkGpsStatus - latestLoc = \n locTime [%s]\n loc latitude [%f] \n loc longitude [%f] \n", "DEADRECKONING", (ServiceBridge.getTimeMillis() <= 0L) ? "no time" : TrackLogger.timestampFormat.format(new Date(ServiceBridge.getTimeMillis())), currentFrame.getAltitude(), currentFrame.getLongitude()));
            Logger2.debug(AppConstants.appTag, String.format("%s - checkGpsStatus last/curr: %s - %s :: %d - %d\n", "DEADRECKONING", (LifeRingApplication.getInstance().getLastSyncTime() <= 0L) ? "no last time" : TrackLogger.timestampFormat.format(new Date(LifeRingApplication.getInstance().getLastSyncTime())), (ServiceBridge.getTimeMillis() <= 0L) ? "no latest time" : TrackLogger.timestampFormat.format(new Date(ServiceBridge.getTimeMillis())), LifeRingApplication.getInstance().getLastSyncTime(), ServiceBridge.getTimeMillis()));
            // Only a new frame time counts as a fresh fix and marks SYNC.
            final long timeMillis = ServiceBridge.getTimeMillis();
            if (LifeRingApplication.getInstance().getLastSyncTime() != timeMillis) {
                LifeRingApplication.getInstance().setIdleTime(timeMillis);
                LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.SYNC);
                LifeRingApplication.getInstance().setFixState(2);
                LifeRingApplication.getInstance().getTransferQueue().setGpsStatus('G');
                final Location lastGpsFix = locationFromReading(currentFrame);
                this.lastGpsFix = lastGpsFix;
                this.applyGpsFix();
                this.updateSourceStatus();
                // If applyGpsFix moved the source off GPS, the frame is neither published nor
                // recorded.
                if (LifeRingApplication.getInstance().getLocationSource() != AppConstants.LocationSource.GPS) {
                    return;
                }
                this.publishLocation(lastGpsFix);
                this.updateAccuracy(lastGpsFix);
                this.applyFix(lastGpsFix, true);
                // Stores the raw frame in the session after applyFix has recorded its Location.
                LifeRingApplication.getInstance().getSessionManager().recordReading(currentFrame);
            }
        } else {
            LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.FAULT);
            LifeRingApplication.getInstance().setFixState(0);
            LifeRingApplication.getInstance().getTransferQueue().setGpsStatus(' ');
        }
    }

    /**
     * Acts only on every tenth call; with periodicCheck as caller, calls 1 to 9 return and call 10
     * runs. STATIONARY is left untouched.
     */
    private void updateSyncState() {
        ++this.periodicCounter;
        if (this.periodicCounter % 10 != 0) {
            return;
        }
        if (LifeRingApplication.getInstance().getSyncState() == AppConstants.SourceStatus.STATIONARY) {
            return;
        }
        // No sync for 20 s while SYNC: with GPS assist, sensors start and the source becomes
        // DEADRECKONING, leaving the sync state SYNC; without it, the state drops to COAST.
        if (LifeRingApplication.getInstance().getSyncState() == AppConstants.SourceStatus.SYNC && LifeRingApplication.getInstance().getNowMillis() - LifeRingApplication.getInstance().getLastSyncTime() >= 20000L) {
            if (LifeRingApplication.getInstance().getConfig().isGpsAssistEnabled()) {
                if (!this.sensorsActive) {
                    this.startSensors();
                }
                LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.DEADRECKONING);
            } else {
                LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.COAST);
            }
        } else if (LifeRingApplication.getInstance().getSyncState() != AppConstants.SourceStatus.SYNC && LifeRingApplication.getInstance().getNowMillis() - LifeRingApplication.getInstance().getLastSyncTime() >= 60000L && !LifeRingApplication.getInstance().getConfig().isGpsAssistEnabled() && LifeRingApplication.getInstance().getConnectionMode() != 2) {
            LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.FAULT);
            LifeRingApplication.getInstance().getTransferQueue().setGpsStatus(' ');
        }
        // The current track's provider copies the app's sync state on every call that gets this
        // far.
        final TrackFile current = SessionManager.getCurrent();
        if (current != null) {
            current.setProvider(LifeRingApplication.getInstance().getSyncState());
        }
    }

    /**
     * Reacts when no sensor sample has arrived for over 2 s while dead reckoning is the source or
     * GPS is off. Example: lastUpdateNanos 3e9 ns ago gives 3.0 s.
     */
    private void checkSensorTimeout() {
        final double secondsSinceSample = (System.nanoTime() - MovementService.lastUpdateNanos) / 1.0E9;
        if ((LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.DEADRECKONING || !this.gpsListening) && secondsSinceSample > 2.0) {
            LifeRingApplication.getInstance().getDataManager().log('N', AppConstants.appTag, "Not receiving sensor data. Turning off step detection.", UserLog.DEFAULT_LEVEL);
            // With GPS off the fallback is to turn GPS on, which startGps refuses in forced mode;
            // with GPS on the sensors are stopped.
            if (!this.gpsListening) {
                this.startGps();
            } else {
                this.stopSensors();
            }
        }
    }

    private void inflateAccuracy() {
        final Location deadReckonedFix = this.deadReckonedFix;
        // Adds tan(tilt) times stepLength per step: tan(20 degrees) is about 0.364, times 0.7 m is
        // about 0.25 m.
        deadReckonedFix.setAccuracy((float) (deadReckonedFix.getAccuracy() + Math.tan(Math.toRadians(this.tiltAngle)) * TrackLogger.stepLength));
    }

    private boolean isMoving() {
        // Moving means either a speed source is configured and lastDistance exceeds 1.38E-4, or
        // accuracy is known and the distance is at least the accuracy. Example: accuracy 5 m and
        // distance 6 m count as moving.
        return (LifeRingApplication.getInstance().getConfig().hasSpeedSource() && this.lastDistance > 1.38E-4) || (this.gpsAccuracy > 0.0f && this.lastDistance >= this.gpsAccuracy);
    }

    /**
     * Order: knots while paused, storedSpeed while paused, then the statistics' mean speed; a
     * missing track or statistics gives 0.0, and a non-positive mean is returned as is.
     */
    public double getSpeedEstimate(final TrackFile trackFile) {
        if (trackFile != null && trackFile.isPaused() && this.speedKnots > 0.0) {
            return this.speedKnots;
        }
        if (trackFile != null && trackFile.isPaused() && this.storedSpeed > 0.0) {
            return this.storedSpeed;
        }
        double meanSpeed = 0.0;
        if (trackFile != null && trackFile.getStatistics() != null && trackFile.getStatistics().getSpeedSource() != null) {
            meanSpeed = trackFile.getStatistics().getSpeedSource().getMeanSpeed();
            if (meanSpeed > 0.0) {
                return meanSpeed;
            }
        }
        return meanSpeed;
    }

    /**
     * Clears forced dead reckoning so startGps can proceed and restarts the sleep timer; a later
     * checkDeadReckoning call re-reads config and can set the flag again.
     */
    public void onMovementDetected() {
        this.lastMoveMillis = System.currentTimeMillis();
        this.deadReckoning = false;
        this.startGps();
    }

    /**
     * Marks a fresh fix in app state (idle time now, last refresh at the fix time, SYNC, fix state
     * 2, accuracy cut to whole meters) and records it in the session. Only moving fixes are
     * published to config, and only while GPS is not locked; exceptions are printed and swallowed.
     */
    public void applyFix(final Location location, final boolean moving) {
        try {
            Logger2.debug(AppConstants.appTag, String.format("%s -  moving check %f %f %d [%b %b %b]", "DEADRECKONING", this.lastDistance, this.gpsAccuracy, LifeRingApplication.getInstance().getSyncState().ordinal(), LifeRingApplication.getInstance().getConfig().hasSpeedSource() && this.lastDistance > 1.38E-4, this.gpsAccuracy > 0.0f && this.lastDistance >= this.gpsAccuracy, LifeRingApplication.getInstance().getSyncState() != AppConstants.SourceStatus.SYNC));
            LifeRingApplication.getInstance().setIdleTime(LifeRingApplication.getInstance().getNowMillis());
            LifeRingApplication.getInstance().setLastRefresh(location.getTime());
            LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.SYNC);
            LifeRingApplication.getInstance().setFixState(2);
            LifeRingApplication.getInstance().setAccuracyMeters((int) location.getAccuracy());
            if (moving) {
                if (!LifeRingApplication.getInstance().isGpsLocked()) {
                    this.publishLocation(location);
                }
                LifeRingApplication.getInstance().getSessionManager().recordLocation(location);
            } else {
                LifeRingApplication.getInstance().getSessionManager().recordLocation(location);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the dead-reckoned fix one step along timedSample.value, read as a heading in degrees,
     * and stamps it with the sample time. Example: stepLength 0.7 m over 6378137 m is about
     * 1.0975e-7 rad; heading 0 at latitude 0 adds about 6.29e-6 degrees of latitude.
     */
    protected void addSample(final TimedSample timedSample) {
        try {
            // Seeds the fix from lastGpsFix when none exists yet; if it is still null, the lines
            // below throw and the catch logs the step as an error.
            if (this.deadReckonedFix == null) {
                this.clampDeadReckoning();
            }
            // Angular length of one step on the Earth's sphere, then the destination point along the heading
            final double angularDistance = TrackLogger.stepLength / 6378137.0;
            final double latRadians = Math.toRadians(this.deadReckonedFix.getLatitude());
            final double lonRadians = Math.toRadians(this.deadReckonedFix.getLongitude());
            final double newLatRadians = Math.asin(Math.sin(latRadians) * Math.cos(angularDistance) + Math.cos(latRadians) * Math.sin(angularDistance) * Math.cos(Math.toRadians(timedSample.value)));
            final double newLonRadians = lonRadians + Math.atan2(Math.sin(Math.toRadians(timedSample.value)) * Math.sin(angularDistance) * Math.cos(latRadians), Math.cos(angularDistance) - Math.sin(latRadians) * Math.sin(newLatRadians));
            this.inflateAccuracy();
            this.deadReckonedFix.setLatitude(Math.toDegrees(newLatRadians));
            this.deadReckonedFix.setLongitude(Math.toDegrees(newLonRadians));
            this.deadReckonedFix.setBearing(timedSample.value);
            this.deadReckonedFix.setTime(timedSample.timestamp);
            // The log line reads MovementService state; if that throws, the position has already
            // moved and only the warning below is logged.
            this.log("Step Taken -- Heading: " + timedSample.value + ", Acc: " + this.deadReckonedFix.getAccuracy() + ", Theta: " + MovementService.getInstance().getOrientationTracker().getAnglesDegrees()[1] + ", SD: " + ((AdaptiveTrigger) MovementService.getInstance().getSensorFilters()[0]).getThresholdFactor() + ", #: " + MovementService.trackedSamples.size());
        } catch (Exception ex) {
            Log.w(AppConstants.appTag, "Error adding step!", ex);
        }
    }

    public void checkDeadReckoning() {
        // Re-read from config on every call. Enabling it starts sensors and stops GPS, and nothing
        // but onMovementDetected turns GPS back on.
        this.deadReckoning = this.app.getConfig().isGpsAssistEnabled();
        if (this.deadReckoning) {
            this.startSensors();
            this.stopGps();
            // The source is forced even while GPS fixes keep arriving from the last registration.
            LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.DEADRECKONING);
        }
    }

    public AppConstants.LocationSource getLocationSource() {
        return LifeRingApplication.getInstance().getLocationSource();
    }

    public double getSpeedKnots() {
        return this.speedKnots;
    }

    public double getStoredSpeed() {
        return this.storedSpeed;
    }

    public Location getLastGpsFix() {
        return this.lastGpsFix;
    }

    public long getLastStopMillis() {
        return this.lastStopMillis;
    }

    public Iterable<GpsSatellite> getSatellites() {
        return this.satellites;
    }

    /**
     * Only the GPS source returns lastGpsFix; NETWORK and dead reckoning both return
     * deadReckonedFix.
     */
    public Location currentFix() {
        return (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.GPS) ? this.lastGpsFix : this.deadReckonedFix;
    }

    /**
     * Ready only when config is not stationary and holds at least one sample.
     */
    public boolean isLocationReady() {
        return !this.app.getConfig().isStationary() && this.app.getConfig().getSampleCount() > 0;
    }

    public boolean isSensorsActive() {
        return this.sensorsActive;
    }

    public boolean isInertialNavEnabled() {
        return this.deadReckoning;
    }

    /**
     * Unregisters every GPS listener and marks GPS off. Without a LocationManager it returns after
     * setting lastStopMillis, leaving gpsListening true.
     */
    protected void stopGps() {
        if (!this.gpsListening) {
            return;
        }
        final LocationManager locationManager = (LocationManager) this.app.getSystemService("location");
        this.lastStopMillis = System.currentTimeMillis();
        if (locationManager == null) {
            return;
        }
        // GpsStatus listeners are refused from Android 12 on, as in the constructor.
        try {
            // Each removal has its own try so one failure does not skip the rest.
            locationManager.removeGpsStatusListener(this.gpsStatusListener);
        } catch (Exception ex) {
        }
        try {
            if (this.gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(this.gnssCallback);
            }
        } catch (Exception ex) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(this.nmeaListener);
            } else {
                locationManager.removeNmeaListener(this.legacyNmeaListener);
            }
        } catch (Exception ex) {
        }
        try {
            locationManager.removeUpdates(this.locationListener);
        } catch (Exception ex) {
        }
        // Cleared only after all removals have been tried, so a later startGps registers
        // everything again.
        this.gpsListening = false;
        if (this.app.getConfig().isVibrateEnabled()) {
            LifeRingApplication.getInstance().vibrate(200);
        }
        LifeRingApplication.getInstance().getDataManager().log('N', "GPS", "GPS turned off. Movement not detected.");
    }

    protected void startGps() {
        // Refuses to start while dead reckoning is forced, so the GPS shutdown in
        // checkDeadReckoning holds until onMovementDetected clears the flag.
        if (this.gpsListening || this.deadReckoning) {
            return;
        }
        final LocationManager locationManager = (LocationManager) this.app.getSystemService("location");
        System.currentTimeMillis();
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.addGpsStatusListener(this.gpsStatusListener);
        } catch (Exception ex) {
        }
        try {
            if (this.gnssCallback != null) {
                locationManager.registerGnssStatusCallback(this.gnssCallback);
            }
        } catch (Exception ex) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.addNmeaListener(this.nmeaListener);
            } else {
                locationManager.addNmeaListener(this.legacyNmeaListener);
            }
        } catch (Exception ex) {
        }
        // Not wrapped in try: a failure here propagates to the caller and gpsListening stays
        // false.
        locationManager.requestLocationUpdates("gps", 2000L, 1.0f, this.locationListener);
        this.gpsListening = true;
        // SYNC is set as soon as updates are requested, before any fix arrives.
        LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.SYNC);
        if (this.app.getConfig().isVibrateEnabled()) {
            LifeRingApplication.getInstance().vibrate(200);
        }
        LifeRingApplication.getInstance().getDataManager().log('N', "GPS", "Turned GPS on. Steps detected.");
    }

    /**
     * Moves the dead-reckoned fix to the coordinates the current track returns from getAvgSpeed
     * and getPeakSpeed, timed now; with no current track it does nothing.
     */
    public void syncDeadReckonedFix() {
        try {
            try {
                final TrackFile current = SessionManager.getCurrent();
                if (current == null) {
                    return;
                }
                // If deadReckonedFix is null this throws, and the catch rebuilds it from
                // lastGpsFix; a failure there is swallowed by the outer catch.
                this.deadReckonedFix.setLatitude(current.getAvgSpeed());
                this.deadReckonedFix.setLongitude(current.getPeakSpeed());
                this.deadReckonedFix.setTime(System.currentTimeMillis());
            } catch (NullPointerException ex) {
                (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
            }
        } catch (Exception ex2) {
        }
    }

    /**
     * Runs sensor timeout, sync aging, then either the ServiceBridge path or the GPS sleep logic;
     * any exception is logged as type 'E' and not rethrown.
     */
    public void periodicCheck() {
        try {
            // Debug tracking is on when the configured GPS quality is 2 or more.
            MovementState.tracking = (LifeRingApplication.getInstance().getConfig().getGpsQuality() >= 2);
            this.checkSensorTimeout();
            this.updateSyncState();
            // With map settings enabled, fixes come from processLatestFix and the GPS sleep logic
            // below is skipped.
            if (LifeRingApplication.getInstance().getMapSettings().isEnabled()) {
                this.processLatestFix();
                return;
            }
            // GPS is turned back on whenever it is off and config reports stationary.
            if (!this.gpsListening && this.app.getConfig().isStationary()) {
                this.startGps();
            }
            // GPS sleep: after the set time without movement GPS goes off and the step sensors
            // watch for movement; onMovementDetected wakes GPS.
            final int sleepSeconds = this.app.getConfig().getEffectiveGpsSleep();
            if (sleepSeconds > 0 && this.gpsListening && !this.deadReckoning
                    && System.currentTimeMillis() - this.lastMoveMillis >= sleepSeconds * 1000L) {
                this.stopGps();
                // STATIONARY makes updateSyncState skip its aging until something else changes the
                // state.
                LifeRingApplication.getInstance().setSyncState(AppConstants.SourceStatus.STATIONARY);
                // the sensor watchdog counts from the sensors' start, not from their last reading before
                MovementService.lastUpdateNanos = System.nanoTime();
                MovementService.getInstance().startSensors(false);
            }
            if (LifeRingApplication.getInstance().getSyncState() == AppConstants.SourceStatus.STATIONARY) {
                return;
            }
        } catch (Exception ex) {
            LifeRingApplication.getInstance().getDataManager().log('E', AppConstants.appTag, "Error while periodically checking DR/GPS.");
            Logger2.errorWithThrowable(AppConstants.appTag, "Error while periodically checking DR/GPS.", ex);
        }
    }

    /**
     * Writes the debug CSV files when tracking is on, stops MovementService and GPS, unregisters
     * the receiver, then closes the recording streams, ignoring errors, including null streams
     * when nothing was recorded.
     */
    public void stop() {
        log("LocationControl.stop(). Turning off DR and GPS.");
        if (MovementState.tracking) {
            writeDeadReckoningLogs("Gyro Tests Debug Log", MovementState.trackPoints, MovementState.pendingPoints);
        }
        if (MovementService.getInstance() != null) {
            MovementService.getInstance().stopSelf();
        }
        this.stopGps();
        LifeRingApplication.getInstance().unregisterReceiver(this.gpsReceiver);
        try {
            this.recordOutput.close();
        } catch (Exception ex) {
        }
        try {
            this.recordStream.close();
        } catch (Exception ex2) {
        }
    }

    /**
     * Forced dead reckoning keeps the sensors running; otherwise a DEADRECKONING source falls back
     * to GPS.
     */
    protected void stopSensors() {
        if (this.deadReckoning) {
            return;
        }
        this.sensorsActive = false;
        MovementService.getInstance().stopSensors();
        if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
            LifeRingApplication.getInstance().setLocationSource(AppConstants.LocationSource.GPS);
        }
    }

    /**
     * Starts the sensors with true, then reseeds the dead-reckoned fix so steps start from the
     * best known position.
     */
    protected void startSensors() {
        this.sensorsActive = true;
        MovementService.getInstance().startSensors(true);
        this.clampDeadReckoning();
    }

    /**
     * Replaces the dead-reckoned fix with a copy of lastGpsFix when none exists or GPS is more
     * accurate, and also when it is over 60 s old, lies farther from GPS than the GPS accuracy,
     * and GPS accuracy is under twice its own.
     */
    public void clampDeadReckoning() {
        if (this.deadReckoning) {
            return;
        }
        if (this.lastGpsFix != null && (this.deadReckonedFix == null || this.lastGpsFix.getAccuracy() < this.deadReckonedFix.getAccuracy())) {
            (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
        }
        // Example: dead reckoning 6 m and 90 s old, GPS 10 m and 15 m away; 15 > 10 and 10 < 12,
        // so the fix is reset to GPS.
        if (System.currentTimeMillis() - this.deadReckonedFix.getTime() > 60000L && this.deadReckonedFix.distanceTo(this.lastGpsFix) > this.lastGpsFix.getAccuracy() && this.lastGpsFix.getAccuracy() < this.deadReckonedFix.getAccuracy() * 2.0f) {
            (this.deadReckonedFix = new Location(this.lastGpsFix)).setProvider("AGIS_DEADRECKONING");
        }
    }
}
