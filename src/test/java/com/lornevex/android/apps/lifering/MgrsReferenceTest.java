package com.lornevex.android.apps.lifering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lornevex.android.apps.lifering.util.CoordinateConverter;

import javax.measure.unit.SI;

import org.junit.Test;

/** The grid overlay's MGRS references lead back to the points they were made from. */
public class MgrsReferenceTest {
	private static MgrsReference parse(String mgrs) {
		String[] t = mgrs.split(" ");
		return MgrsReference.valueOf(Integer.parseInt(t[0]), t[1].charAt(0), t[2].toCharArray(),
				Integer.parseInt(t[3]), Integer.parseInt(t[4]), SI.METER);
	}

	@Test
	public void referencesRoundTripInEveryHemisphereAndZoneParity() {
		double[][] points = { {38.8895, -77.0353}, {-33.8568, 151.2153}, {51.5007, -0.1246},
				{-54.8019, -68.3030}, {64.1466, -21.9426}, {0.5, 32.5} };
		CoordinateConverter converter = new CoordinateConverter();
		for (double[] p : points) {
			String mgrs = converter.toMgrs(p[0], p[1]);
			MgrsReference.Position back = MgrsReference.toLatLong(parse(mgrs));
			assertEquals(mgrs, p[0], back.getOrdinate(0), 0.0001);
			assertEquals(mgrs, p[1], back.getOrdinate(1), 0.0001);
		}
	}

	@Test
	public void lettersOutsideTheGridGiveNoPoint() {
		assertNull(MgrsReference.toLatLong(parse("18 S IO 00000 00000")));
	}
}
