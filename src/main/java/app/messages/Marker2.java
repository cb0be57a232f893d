package app.messages;

/**
 * The payload of a crosshair (XHAIR) source frame: sensor, two angles and shot number; there is no behaviour.
 */
public class Marker2 {
	
	int sensor;
	float firstAngle;
	float secondAngle;
	String shotNumber;
	
}
