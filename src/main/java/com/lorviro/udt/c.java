package com.lorviro.udt;

import com.barchart.udt.ErrorUDT;

import java.net.SocketException;

public class c extends SocketException {

	/**
	 * Protected, so only this package or subclasses can create instances.
	 */
	protected c(final int errorNumer,
			final ErrorUDT errorCode, final String errorMessage) {
		super(ErrorUDT.descriptionFrom(errorNumer, errorCode.getCode(), errorMessage));
	}

}
