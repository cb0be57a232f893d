package com.lorviro.udt;

import java.net.SocketException;

public class c extends SocketException {

	/**
	 * Protected, so only this package or subclasses can create instances.
	 */
	protected c(final int errorNumer,
			final b errorCode, final String errorMessage) {
		super(b.a(errorNumer, errorCode.a(), errorMessage));
	}

}
