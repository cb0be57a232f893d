/*
 * Detects peaks in the third element of each orientation array. At each change of direction it
 * compares the last buffered value with the absolute running mean plus sensitivityScale times
 * thresholdFactor. updateThreshold refreshes both from the running sums on every fifth count, and
 * after a hit the two buffered values leave the sums.
 */
package com.lornevex.android.apps.movement.detection;

public class AdaptiveTrigger extends Trigger {
    private float[] window = new float[2];

	/**
	 * Static, so one value scales the threshold of every instance.
	 */
	public static double sensitivityScale = 1;

	private double mean;

	private float currentValue;

	double thresholdFactor = 1;

	private float windowSize;
	private float windowSum;
	private float windowSumSquares;
	private double sampleCount;

	private boolean rising;

	private int warmup = -1;

	private int updateInterval = 5;

	/**
	 * Population standard deviation sqrt(|n·Σx² − (Σx)²|)/n, clamped to 0.5..2; samples 1 and 3
	 * give sqrt(2·10 − 16)/2 = 1.
	 */
	private void updateThreshold() {
		// Standard deviation from the running sums
		double stdDev = Math.abs(windowSize * windowSumSquares
				- Math.pow(windowSum, 2));
		stdDev = Math.abs(Math.sqrt(stdDev) / windowSize);

		if (stdDev < .5) {
			thresholdFactor = .5;
		} else if (stdDev > 2) {
			thresholdFactor = 2;
		} else {
			thresholdFactor = stdDev;
		}

		mean = windowSum / windowSize;
	}

    public double getThresholdFactor() {
        return thresholdFactor;
    }

	public boolean detect(float[] fusedOrientation, long timestamp) {

		currentValue = fusedOrientation[2];

		boolean adaptiveTrigger = false;

		// warmup is set to 2 on a hit and drops by one per call, so the next two samples stay out
		// of the sums before it reaches -1 again.
		if (warmup < 0) {
			windowSize++;
			windowSum += currentValue;
			windowSumSquares += Math.pow(currentValue, 2);
		}

		float delta = currentValue - window[0];
		// A direction change means window[0] was a local peak or trough; a zero delta leaves
		// rising unchanged.
		if (rising && delta < 0 || !rising && delta > 0) {
			if (Math.abs(window[0]) > Math.abs(mean) + sensitivityScale
					* thresholdFactor) {
				adaptiveTrigger = true;
				// drop the buffered values from the running sums
				for (int i = 0; i < window.length; i++) {
					if (window[i] < 0) {
						sampleCount++;
					}
					windowSize--;
					windowSum -= window[i];
					windowSumSquares -= Math.pow(window[i], 2);
				}
				warmup = window.length;
			}
		}
		if (delta > 0) {
			rising = true;
		} else if (delta < 0) {
			rising = false;
		}

		sampleCount++;

		if (sampleCount % updateInterval == 0) {
			updateThreshold();
		}

		for (int i = window.length - 1; i > 0; i--) {
			window[i] = window[i - 1];
		}
		window[0] = currentValue;

		warmup--;

		return adaptiveTrigger;

	}
}
