/*
 * Bit flags on separate bits (1, 2, 4, 8), so states combine with bitwise OR.
 */
package com.cyvavia.media.core.network.client;

public class NetworkClientStatus {

	public static final int KEEPALIVEING = 0b1;
	public static final int READING = 0b10;
	public static final int RECONNECTING = 0b100;
	public static final int WRITING = 0b1000;
}
