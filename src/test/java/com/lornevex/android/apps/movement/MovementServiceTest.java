package com.lornevex.android.apps.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import app.messages.SessionManager;
import app.messages.TrackFile;

/** GPS assist: a poor GPS fix turns the step sensors on, and each detected step moves the estimated position. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MovementServiceTest {

	private static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void stepsMoveTheEstimatedPositionWhenGpsIsPoor() throws InterruptedException {
		LifeRingApplication app = LifeRingApplication.getInstance();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		for (int type : new int[] { Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
				Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ORIENTATION }) {
			shadowSensors.addSensor(ShadowSensor.newInstance(type));
		}
		app.getConfig().setGpsAssist(true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// As the distress screen does: the tracker starts the movement service.
		TrackLogger logger = new TrackLogger();
		app.setTrackLogger(logger);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MovementService.class.getName(), started.getComponent().getClassName());
		ServiceController<MovementService> controller = Robolectric.buildService(MovementService.class, started).create().startCommand(0, 1);
		try {
			MovementService service = controller.get();

			// A 30 m fix is poor: the step sensors come on, the estimate starts at the fix.
			Location start = fix(52.0, 4.0, 30f);
			shadowOf(locations).simulateLocation(start);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(logger.isSensorsActive());
			assertTrue(service.isSensing());

			// Ten steps, half a second apart (the service stamps readings with the wall clock): a quiet
			// swing, then an acceleration peak.
			Sensor linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			float[] step = { 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 1.0f, 4.0f, 1.0f, -0.2f, 0.2f, -0.2f };
			for (int n = 0; n < 10; n++) {
				for (float v : step) {
					shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear)
							.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] { 0f, 0f, v }).build());
				}
				Thread.sleep(500);
			}

			// A still worse fix far away: the dead-reckoned estimate becomes the position.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			shadowOf(locations).simulateLocation(fix(52.01, 4.0, 60f));
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(AppConstants.LocationSource.DEADRECKONING, app.getLocationSource());

			Location estimate = logger.currentFix();
			assertEquals("AGIS_DEADRECKONING", estimate.getProvider());
			// Heading north (no rotation sensed): ten steps of 0.7 m.
			assertEquals(7.0, start.distanceTo(estimate), 0.05);
			assertTrue(estimate.getLatitude() > start.getLatitude());
			assertEquals(30 + 10 * Math.tan(Math.toRadians(20)) * 0.7, estimate.getAccuracy(), 0.01);
		} finally {
			controller.destroy();
		}
	}

	/** GPS sleep: the set time without movement turns GPS off, and steps turn it on again. */
	@Test
	public void gpsSleepsWithoutMovementAndWakesOnSteps() throws InterruptedException {
		LifeRingApplication app = LifeRingApplication.getInstance();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		for (int type : new int[] { Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
				Sensor.TYPE_ORIENTATION }) {
			shadowSensors.addSensor(ShadowSensor.newInstance(type));
		}
		app.getConfig().applyEntry(new String[] { "GPS_SLEEP", "1", "0" });
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// the main screen makes the tracker, which starts the movement service
		Robolectric.buildActivity(LifeRingMain.class).setup();
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!MovementService.class.getName().equals(started.getComponent().getClassName()));
		ServiceController<MovementService> controller = Robolectric.buildService(MovementService.class, started).create().startCommand(0, 1);
		try {
			shadowOf(locations).simulateLocation(fix(52.0, 4.0, 5f));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

			// a second without movement: at the next 2 s check GPS is off (sleeping) and the step sensors are on
			for (int i = 0; i < 400 && app.getGpsState() != AppConstants.SourceStatus.STATIONARY; i++) {
				Thread.sleep(20);
				ShadowSystemClock.advanceBy(Duration.ofMillis(250));
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
			assertSame(AppConstants.SourceStatus.STATIONARY, app.getGpsState());
			assertTrue(controller.get().isSensing());

			// steps: GPS comes back on
			Sensor linear = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			float[] step = { 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 1.0f, 4.0f, 1.0f, -0.2f, 0.2f, -0.2f };
			for (int n = 0; n < 30 && shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(); n++) {
				for (float v : step) {
					shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(linear)
							.setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[] { 0f, 0f, v }).build());
				}
				Thread.sleep(500);
			}
			assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
			assertSame(AppConstants.SourceStatus.SYNC, app.getGpsState());
		} finally {
			controller.destroy();
		}
	}

	@Test
	public void aGoodGpsFixFromProgramStartBecomesTheOwnPosition() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildActivity(LifeRingMain.class).setup();

		Location fix = fix(52.0, 4.0, 5f);
		fix.setBearing(90f);
		shadowOf(locations).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52.0, app.getConfig().getLatitude(), 1e-6);
		assertEquals(4.0, app.getConfig().getLongitude(), 1e-6);

		// the own track holds the fix its reports read: position and heading
		TrackFile own = SessionManager.getOwnTrack();
		assertEquals(52.0, own.getDetails().getFix().getLatitude(), 1e-6);
		assertEquals(90.0, own.getCourse(), 1e-6);
	}
}
