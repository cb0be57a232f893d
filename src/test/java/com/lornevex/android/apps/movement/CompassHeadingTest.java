package com.lornevex.android.apps.movement;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Headings read as whole degrees and the nearest of the eight compass points. */
@RunWith(RobolectricTestRunner.class)
public class CompassHeadingTest {

	@Test
	public void headingsTakeTheNearestPointAndWrapToNorth() {
		CompassHeading heading = new CompassHeading(RuntimeEnvironment.getApplication());
		assertEquals("100\u00B0 E", heading.format(100f));
		assertEquals("22\u00B0 N", heading.format(22.9f));
		assertEquals("23\u00B0 NE", heading.format(23f));
		assertEquals("359\u00B0 N", heading.format(359.9f));
		assertEquals("225\u00B0 SW", heading.format(225f));
	}
}
