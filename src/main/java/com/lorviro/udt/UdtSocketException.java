/*
 * Turns a UDT error into a SocketException whose message ErrorUDT.descriptionFrom builds.
 */
package com.lorviro.udt;

import com.barchart.udt.ErrorUDT;

import java.net.SocketException;

public class UdtSocketException extends SocketException {

	protected UdtSocketException(final int errorNumber,
			final ErrorUDT errorCode, final String errorMessage) {
		// errorCode is dereferenced here, so a null one throws NullPointerException.
		super(ErrorUDT.descriptionFrom(errorNumber, errorCode.getCode(), errorMessage));
	}

}
