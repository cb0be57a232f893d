package com.lornevex.android.apps.movement.detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Step peaks: a reading far above the running mean fires once the signal turns down again. */
public class AdaptiveTriggerTest {

	private static boolean feed(AdaptiveTrigger trigger, float value, long time) {
		return trigger.detect(new float[] { 0f, 0f, value }, time);
	}

	@Test
	public void aPeakFiresWhenTheSignalTurnsAndSmallSwingsDoNot() {
		AdaptiveTrigger trigger = new AdaptiveTrigger();
		long t = 0;
		for (int i = 0; i < 20; i++) {
			assertFalse("quiet swing " + i, feed(trigger, (i % 2 == 0) ? 0.2f : -0.2f, t += 20));
		}
		assertFalse(feed(trigger, 1.0f, t += 20));
		assertFalse("still rising", feed(trigger, 4.0f, t += 20));
		assertTrue("turn after the peak", feed(trigger, 1.0f, t += 20));
		// The threshold factor stays within its bounds.
		assertTrue(trigger.getThresholdFactor() >= 0.5 && trigger.getThresholdFactor() <= 2.0);
	}
}
