package com.cyvavia.media.util.metric;

import java.util.Locale;

public class Metric {

	private Metric() {
	}

	/**
	 * Formats a bit count with a unit prefix, e.g. 1234567 bits as "1.2 Mb" (si) or "1.2 Mib".
	 */
	public static String humanReadableBitCount(long bits, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bits < unit) {
			return bits + " b";
		}
		int exp = (int) (Math.log(bits) / Math.log(unit));
		String prefix = "kMGTPE".charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sb", bits / Math.pow(unit, exp), prefix);
	}
}
