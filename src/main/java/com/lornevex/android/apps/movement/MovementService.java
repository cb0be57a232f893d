/*
 * Runs as a sticky Android service that turns motion-sensor events into heading samples for
 * TrackLogger. onStartCommand must run first: it sets the static instance, creates the four
 * filters and the OrientationTracker, and registers the screen-off receiver. Accelerometer,
 * magnetometer and gyroscope events feed the tracker. Linear-acceleration values are kept and
 * remapped by pitch; if two filters accept them, they become TimedSample entries carrying yaw. The
 * static lists carry these through SessionGrouper to TrackLogger. With inertial navigation off,
 * enough pending samples call onMovementDetected and stop the sensors.
 */
package com.lornevex.android.apps.movement;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.movement.detection.AdaptiveTrigger;
import com.lornevex.android.apps.movement.detection.BufferStage;
import com.lornevex.android.apps.movement.detection.GapTrigger;
import com.lornevex.android.apps.movement.detection.SessionGrouper;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android service that reads the motion sensors and passes detected
 * movement on to the location tracker.
 */
public class MovementService extends Service implements SensorEventListener {
    public static final String TAG = AppConstants.appTag;
    /**
     * startSensors registers these in this order. A missing sensor, other than a skipped
     * gyroscope, unregisters all of them.
     */
    private int[]              sensorTypes;
    public TrackLogger         locationTracker;
    /**
     * Set only after every required sensor has registered. startSensors and stopSensors return
     * early based on it, and OrientationTracker's timer task skips its blend while it is false.
     */
    private boolean            sensing;
    /**
     * Holds the latest linear-acceleration values. It is null until the first such event, and no
     * sample is detected before then.
     */
    private float[]            gravity;
    private OrientationTracker orientationTracker;
    protected static boolean   debugEnabled;
    public static long         lastUpdateNanos;
    /**
     * Set in onStartCommand and read by OrientationTracker's timer task through getInstance, so it
     * is null until the service has started.
     */
    private static MovementService instance;

    /**
     * Picks the axis of the acceleration values to use, depending on the given angle.
     */
    public static float[] remapAxes(float heading, float[] gravity) {
        // The angle's absolute value is tested against 0, 360, 180 and then 90, each with an open
        // 45-degree window. So 100 or -120 picks index 1, 20 picks index 2 in a four-element
        // array, and 45 or 270 falls through to a three-element array holding index 2.
        if (Math.abs(Math.abs(heading) - 0.0F) < 45.0F || Math.abs(Math.abs(heading) - 360.0F) < 45.0F || Math.abs(Math.abs(heading) - 180.0F) < 45.0F) {
            gravity = new float[]{0.0F, 0.0F, gravity[2], 0.0F};
        } else if (Math.abs(Math.abs(heading) - 90.0F) < 45.0F) {
            gravity = new float[]{0.0F, 0.0F, gravity[1], 0.0F};
        } else {
            gravity = new float[]{0.0F, 0.0F, gravity[2]};
        }

        return gravity;
    }

    private SensorManager       sensorManager;
    /**
     * Static, so these lists outlive a single service instance; samples is a copy-on-write list,
     * and the other two are plain ArrayLists.
     */
    public static CopyOnWriteArrayList<TimedSample> samples = new CopyOnWriteArrayList<>();
    public static ArrayList<TimedSample> trackedSamples = new ArrayList<>();
    public static ArrayList<TimedSample> pendingSamples = new ArrayList<>();
    private GapTrigger distanceFilter;
    private SessionGrouper stateFilter;
    private BufferStage headingFilter;
    private final BroadcastReceiver screenOffReceiver;
    private AdaptiveTrigger        motionFilter;

    public MovementService() {
        this.sensorTypes = new int[]{Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};
        this.sensing = false;
        this.screenOffReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // On screen-off while sensing, the listeners are dropped and re-registered 500 ms
                // later. sensing is cleared first because startSensors returns at once while it is
                // true.
                if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                    if (MovementService.this.sensing) {
                        Runnable runnableCode = new Runnable() {
                            public void run() {
                                MovementService.this.sensorManager.unregisterListener(MovementService.this);
                                MovementService.this.sensing = false;
                                MovementService.this.startSensors(MovementService.this.locationTracker.isInertialNavEnabled());
                            }
                        };
                        Handler handler = new Handler();
                        handler.postDelayed(runnableCode, 500L);
                    }
                }

            }
        };
    }

    public static MovementService getInstance() {
        return instance;
    }

    public OrientationTracker getOrientationTracker() {
        return this.orientationTracker;
    }

    public void onSensorData(int type, long sensorTimestampNanos, float[] values) {
        // With debugLogging, the event's own timestamp in nanoseconds is used; otherwise
        // wall-clock milliseconds. The same value goes to the filters, the samples and the
        // gyroscope integration.
        long sensorTimestamp = MovementState.debugLogging ? sensorTimestampNanos : System.currentTimeMillis();
        if (this.orientationTracker == null) {
            this.orientationTracker = new OrientationTracker();
        }

        lastUpdateNanos = System.nanoTime();
        switch (type) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                // Copied because the framework may reuse the event's values array.
                this.gravity = values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                this.orientationTracker.updateAccelerometer(values);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                this.orientationTracker.updateMagnetometer(values);
                break;
            case Sensor.TYPE_GYROSCOPE:
                this.orientationTracker.onGyroscope(values, sensorTimestamp);
        }

        // hasAngles is already true, with zeroed angles, before the timer task first runs, so
        // samples can start as soon as gravity is set.
        if (this.gravity != null && this.orientationTracker.hasAngles()) {
            float[] remapped = remapAxes((float) this.orientationTracker.getAnglesDegrees()[1], this.gravity);
            // && short-circuits, so distanceFilter only sees vectors that motionFilter has
            // accepted.
            if (this.motionFilter.detect(remapped, sensorTimestamp) && this.distanceFilter.detect(remapped, sensorTimestamp)) {
                samples.add(new TimedSample(sensorTimestamp, this.orientationTracker.getYawDegrees()));
            }
        }

        if (samples.size() > 4) {
            // lastIdx marks where entries added during groupSamples begin, so only those are
            // adjusted and forwarded.
            int lastIdx = trackedSamples.size();
            this.stateFilter.groupSamples(0);

            for (int i = lastIdx; i < trackedSamples.size(); ++i) {
                trackedSamples.get(i).value += this.orientationTracker.getHeading();
                if (!MovementState.debugLogging) {
                    this.locationTracker.addSample(trackedSamples.get(i));
                }

                // Pending samples collect only while inertial navigation is off, and they count
                // toward the trigger below.
                if (!this.locationTracker.isInertialNavEnabled()) {
                    pendingSamples.add(trackedSamples.get(i));
                }

                if (MovementState.tracking) {
                    // Copies deadReckonedFix so later changes to it do not alter the stored point.
                    MovementState.trackPoints.add(new Location(this.locationTracker.deadReckonedFix));
                }
            }
        }

        // With inertial navigation off, the eleventh pending sample calls onMovementDetected and
        // stops sensing. Clearing the list makes the next session count from zero.
        if (pendingSamples.size() > 10 && !this.locationTracker.isInertialNavEnabled()) {
            this.locationTracker.onMovementDetected();
            this.stopSensors();
            pendingSamples.clear();
        }

    }

    /**
     * Returns whether sensing is on. A sensor is skipped only when it is a missing gyroscope and
     * interiaNav is false, so in that case the other three still register. Any other missing
     * sensor unregisters everything and returns false, and any Throwable is swallowed.
     */
    protected boolean startSensors(boolean interiaNav) {
        try {
            if (this.sensing) {
                return true;
            }

            TrackLogger.log("Turning on sensors.");
            this.sensorManager = (SensorManager) this.getSystemService("sensor");
            int[] types = this.sensorTypes;
            int typeCount = types.length;

            for (int j = 0; j < typeCount; ++j) {
                int type = types[j];
                Sensor sensor = this.sensorManager.getDefaultSensor(type);
                if (sensor != null || type != Sensor.TYPE_GYROSCOPE || interiaNav) {
                    if (sensor != null) {
                        this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        this.sensorManager.unregisterListener((SensorEventListener) this);
                        TrackLogger.log("We do not have the correct sensors. " + (interiaNav ? "IntertialNav" : "GPS Sleep") + " disabled.", Log.ERROR);
                        return this.sensing;
                    }
                }
            }

            this.sensing = true;
        } catch (Throwable e) {
            ;
        }

        return this.sensing;
    }

    /**
     * Returns the filters in the order motion, distance, state, heading; all are null before
     * onStartCommand.
     */
    protected Object[] getSensorFilters() {
        return new Object[]{this.motionFilter, this.distanceFilter, this.stateFilter, this.headingFilter};
    }

    public boolean isSensing() {
        return this.sensing;
    }

    /**
     * Does nothing unless sensing; otherwise removes this listener from every sensor and clears
     * the flag.
     */
    protected void stopSensors() {
        if (!this.sensing) {
            return;
        }
        TrackLogger.log("Turning off sensors.");
        this.sensorManager = (SensorManager) this.getSystemService("sensor");
        this.sensorManager.unregisterListener((SensorEventListener) this);
        this.sensing = false;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each step sits in its own try, so one failure does not skip the rest. The receiver is
     * unregistered in finally, and the IllegalArgumentException from a receiver that was never
     * registered is ignored.
     */
    public void onDestroy() {
        try {
            try {
                super.onDestroy();

                try {
                    TrackLogger.log("MovementService onDestroy. Killing all sensors.");
                } catch (Exception e) {
                    ;
                }

                try {
                    // Ends the timer task. If orientationTracker is null, the exception skips the
                    // next line, but stopSensors below still unregisters while sensing is true.
                    this.orientationTracker.stopTimer();
                    this.sensorManager.unregisterListener((SensorEventListener) this);
                } catch (Exception e) {
                    ;
                }

                // The direct unregister above leaves sensing true, so this still logs, unregisters
                // again and clears the flag.
                this.stopSensors();
            } finally {
                try {
                    this.unregisterReceiver(this.screenOffReceiver);
                } catch (IllegalArgumentException e) {
                    ;
                }
            }
        } catch (Throwable e) {
            ;
        }

    }

    public void onSensorChanged(SensorEvent event) {
        this.onSensorData(event.sensor.getType(), event.timestamp, event.values);
    }

    /**
     * Every start command rebuilds the filters and the tracker, discarding earlier state. Any
     * Throwable is only logged, and the return in finally always yields START_STICKY, so the
     * system restarts the service after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            super.onStartCommand(intent, flags, startId);
            Logger2.debug(TAG, "@@@======== MovementService ========@@@");
            instance = this;

            try {
                // True when the configured level's ordinal is at or after DEBUG in the enum; any
                // failure reading the config leaves it false.
                debugEnabled = LifeRingApplication.getInstance().getConfig().getLogLevel().ordinal() >= AppConstants.LogLevel2.DEBUG.ordinal();
            } catch (Exception e) {
                debugEnabled = false;
            }

            this.motionFilter = new AdaptiveTrigger();
            this.distanceFilter = new GapTrigger();
            this.stateFilter = new SessionGrouper();
            this.headingFilter = new BufferStage();
            this.registerReceiver(this.screenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
            this.locationTracker = LifeRingApplication.getInstance().getMovementTracker();
            this.orientationTracker = new OrientationTracker();
        } catch (Throwable e) {
            Log.w(TAG, "Error Init'ing MovementService", e);
        } finally {
            return START_STICKY;
        }

    }
}
