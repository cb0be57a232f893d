package com.cyvavia.media.core.network.messagequeue;

import java.util.Random;
import java.util.logging.Logger;

/**
 * SyntheticThrottler simulates network congestion by deciding at random, according
 * to a statistical percentage, whether a message should be throttled.
 *
 */
public class SyntheticThrottler {

	private static final Logger logger = Logger.getLogger(SyntheticThrottler.class.getName());

	// Helps simulate network congestion
	Random rand;
	protected int throttlePercentage;

	public SyntheticThrottler() {
				
		rand = null;
		this.throttlePercentage = 0;
		// The fixed seed gives the same sequence of throttling decisions on every run.
		this.rand = new Random(100l);
		
	}
	
	/**
	 * 
	 * 
	 * @return % of possible throttling to apply
	 */
	public int getThrottlePercentage() {
		return this.throttlePercentage;
	}
	
	/**
	 * 
	 * 
	 * @return true if message should be dropped, false otherwise
	 */
	public boolean isSyntheticallyThrottled() {
		
		// nextInt(100) returns 0 to 99. So 0 never throttles, 100 always does, and 25 throttles
		// about one call in four.
		if(this.rand.nextInt(100) < this.throttlePercentage)
			return true;
		
		else
			return false;
	}
	
	/**
	 * 
	 * 
	 * @param percent Percentage to throttle, from 0 to 100; other values are ignored
	 */
	public void setThrottlePercentage(int percent) {
		// Out-of-range values leave the previous percentage in place.
		if(percent >= 0 && percent <= 100)
			this.throttlePercentage = percent;
	}
}
