package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LifeRingApplicationTest {

	/** The manifest's Application is created and its onCreate runs: the hub is reachable by both names. */
	@Test
	public void onCreateMakesTheHubReachable() {
		LifeRingApplication app = (LifeRingApplication) RuntimeEnvironment.getApplication();
		assertSame(app, LifeRingApplication.getInstance());
		assertSame(app, LifeRingApplication.v5());
		assertNotNull(app.getConfig());
	}

	/** The server's entitlement decides the features; a malformed entitlement restricts them. */
	@Test
	public void entitlementGatesFeatures() throws Exception {
		LifeRingApplication app = LifeRingApplication.getInstance();
		assertTrue(app.applyEntitlement(new JSONObject()));
		assertTrue(app.hasFeature("chat"));

		assertFalse(app.applyEntitlement(new JSONObject("{\"entitlement\":\"yes\"}")));
		assertFalse(app.hasFeature("chat"));
		assertFalse(app.isFeatureAvailable("messaging"));
	}

	/** No licence file ships, so no licence is offered to the message headers. */
	@Test
	public void noLicenceWithoutAVerifiedFile() {
		assertNull(LifeRingApplication.getInstance().getLicense());
	}
}
