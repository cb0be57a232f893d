package com.lornevex.android.apps.lifering;

/** The state of the alert being answered: the response code a fires order is answered with. */
public class AlertStatusMessage {
	private int responseCode;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}
