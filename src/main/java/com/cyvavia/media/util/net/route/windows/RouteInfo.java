/*
 * Carries one route's interface address, mask length and metric so that routes can be ranked.
 */
package com.cyvavia.media.util.net.route.windows;

public class RouteInfo implements Comparable<RouteInfo> {

	public final String source;

	public final short maskLength;

	public final short metric;

	public RouteInfo(String source, short maskLength, short metric) {
		this.source = source;
		this.maskLength = maskLength;
		this.metric = metric;
	}
	
	@Override
	public int compareTo(RouteInfo o) {
		// A longer mask sorts first, so 24 comes before 0; equal masks fall back to the lower
		// metric, so 10 comes before 25.
		return this.maskLength != o.maskLength ? o.maskLength - this.maskLength : this.metric - o.metric;
	}

}
