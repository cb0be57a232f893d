package com.lornevex.android.apps.movement.detection;

import static org.junit.Assert.assertEquals;

import com.lornevex.android.apps.movement.MovementService;
import com.lornevex.android.apps.movement.TimedSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Steps are tracked in runs of at least eight; a pause of 4 s or more starts a new run with the step after it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SessionGrouperTest {

	@Test
	public void theStepAfterAPauseOpensTheNextRun() {
		MovementService.samples.clear();
		MovementService.trackedSamples.clear();
		SessionGrouper grouper = new SessionGrouper();
		long t = 10_000;
		for (int i = 0; i < 8; i++) {
			MovementService.samples.add(new TimedSample(t += 500, 0f));
		}
		grouper.groupSamples(0);
		assertEquals(8, MovementService.trackedSamples.size());

		// Five seconds of standing still, then eight more steps.
		t += 5000;
		for (int i = 0; i < 8; i++) {
			MovementService.samples.add(new TimedSample(t += 500, 0f));
		}
		grouper.groupSamples(0);
		assertEquals(16, MovementService.trackedSamples.size());
		assertEquals(8, MovementService.samples.size());
	}
}
