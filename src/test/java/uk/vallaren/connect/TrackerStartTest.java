package uk.vallaren.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.StartupActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import uk.vallaren.connect.type.ConnectionState;

/**
 * The program's start with ROCKSTAR_ENABLED set: the application starts the satellite tracker with
 * the setting's app key. No key passes registration here, so the tracker waits behind the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TrackerStartTest.SettingsFirst.class)
public class TrackerStartTest {

	private static File startupSettings() {
		return new File(AppConstants.configDir, "agis_startup_loc_init.def");
	}

	/** No tracker made yet in this process, and the startup settings file turns it on with an app key. */
	private static void enableTracker() {
		ReflectionHelpers.setStaticField(R7DeviceManager.class, "appContext", null);
		ReflectionHelpers.setStaticField(R7DeviceManager.class, "instance", null);
		try {
			Files.write(startupSettings().toPath(),
					"ROCKSTAR_ENABLED 0123456789abcdef0123456789abcdef\n".getBytes(StandardCharsets.UTF_8));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The program as started on a device whose settings are already in place; the manager is made once per process. */
	public static class SettingsFirst extends LifeRingApplication {
		@Override
		public void onCreate() {
			AppConstants.configDir.mkdirs();
			new File(AppConstants.configDir, "agis_loc_init.def").delete();
			enableTracker();
			super.onCreate();
		}
	}

	@After
	public void cleanUp() {
		startupSettings().delete();
		new File(AppConstants.configDir, "agis_loc_init.def").delete();
	}

	@Test
	public void theSettingStartsTheTrackerBehindItsKeyCheck() {
		LifeRingApplication app = LifeRingApplication.getInstance();
		R7DeviceManager manager = R7DeviceManager.getInstance();
		assertSame(app, manager.connectionListener.get());
		assertSame(app, manager.scanListener.get());
		// the setting's key is refused: nothing that needs registration began
		ShadowLooper.idleMainLooper();
		assertEquals(ConnectionState.R7ConnectionStateIdle, ReflectionHelpers.getField(manager, "connectionState"));
		// memory pressure reaches the started tracker
		app.onTrimMemory(80);

		// what registerApplication starts once a key has passed; no key is made here
		manager.startRegistered((short) 5);
		ShadowLooper.idleMainLooper();
		assertEquals(ConnectionState.R7ConnectionStateDiscovering, ReflectionHelpers.getField(manager, "connectionState"));
		manager.stopScan();
	}

	/** The setting turned on while the program runs: the launcher's settings reload starts the tracker, so memory pressure reaches it. */
	@Test
	@Config(application = LifeRingApplication.class)
	public void aSettingsReloadStartsTheTracker() {
		Robolectric.buildActivity(StartupActivity.class).setup();
		enableTracker();
		Robolectric.buildActivity(StartupActivity.class).setup();
		LifeRingApplication app = LifeRingApplication.getInstance();
		app.onTrimMemory(80);
		assertSame(app, R7DeviceManager.getInstance().connectionListener.get());
	}
}
