/*
 * Stores one position fix: coordinates in decimal degrees, accuracy, heading, altitude, speed,
 * timestamp, satellite count and a few single-character flags. Setters clamp heading and altitude,
 * and the unit-aware setters convert input into the stored units. describe writes seven values as
 * a comma line. restoreFromFields reads the same seven back in that order from a FieldParser,
 * starting at a given index and leaving offset just past them.
 */
package app.messages;

import android.util.Log;

import java.util.Locale;

import app.fields.FieldParser;

import com.lornevex.android.apps.lifering.AppConstants;

public class FixPosition {

	private static final String logTag = AppConstants.appTag;
	private static final String className = FixPosition.class.getSimpleName();

	private double latitude;
	private double longitude;
	private double accuracy;
	private double heading;
	private double altitude;

	private int decimals;
	private long timestamp;
	private char fixQuality;
	private char fixStatus;
	private int satelliteCount;		// number of satellites tracked
	/**
	 * After a successful restore this points just past the last field read, so a caller can
	 * continue parsing from there.
	 */
	private int offset=0;			// used for restore
	private double speed;
	private char altitudeType = ' ';
	private char precision = ' ';

	public FixPosition() {
		reset();
	}

	/**
	 * Values pass through the setters again, so clamping applies. A null source behaves like the
	 * default constructor.
	 */
	public FixPosition(FixPosition fp) {
		if (fp != null) {
			this.setLatitude(fp.getLatitude());
			this.setLongitude(fp.getLongitude());
			this.setAccuracy(fp.getAccuracy());
			this.setFixQuality(fp.getFixQuality());
			this.setFixStatus(fp.getFixStatus());
			this.setTimestamp(fp.getTimestamp());
			this.setHeading(fp.getHeading());
			this.setAltitude(fp.getAltitude());
			this.setSatelliteCount(fp.getSatelliteCount());
		} else {
			reset();
		}
	}

	public void reset() {
		this.setLatitude(0.0);
		this.setLongitude(0.0);
		this.setAccuracy(0);
		this.setFixQuality('?');
		this.setFixStatus('?');
		this.setTimestamp( FieldParser.currentMillis2());
		this.setHeading(0.0);
		this.setAltitude(0.0);
		this.setSatelliteCount(2);
	}

	public String describe() {
		// Locale.US keeps '.' as the decimal separator, so numbers do not collide with the comma
		// delimiters. %f prints six decimal places.
		return String.format(Locale.US, "%f,%f,%f,%f,%f,%d,%d",this.getLatitude(),this.getLongitude(),
				this.getAccuracy(),this.getHeading(),this.getAltitude(),this.getTimestamp(),this.getSatelliteCount());
	}

	public void  handleChatItem(AppConstants.LocationSource type) {
		// no-op in this class
	}

	/*
	 * Accessor Methods
	 */
	public void setLatitude(double d) { this.latitude = d; }
	public void setLongitude(double d) { this.longitude = d; }
	public void setAccuracy(double d) { this.accuracy = d; }
	public void setFixQuality(char c) { this.fixQuality = c; }
	public void setFixStatus(char c) { this.fixStatus = c;}
	public void setDecimals(int n) { this.decimals = n; }
	public void setTimestamp(long l) { this.timestamp = l; }
	/**
	 * Clamps to 0..3000; for example, -5 becomes 0 and 3500 becomes 3000.
	 */
	public void setAltitude(double d) { this.altitude = d < 0.0 ? 0.0: d; this.altitude = this.altitude > 3000 ? 3000 : this.altitude;}
	public void setSatelliteCount(int n) { this.satelliteCount = n; }
	/**
	 * Clamps to 0..360 without wrapping, so 370 becomes 360 rather than 10, and -10 becomes 0.
	 */
	public void setHeading(double d) {
		this.heading = d < 0.0? 0.0: d;
		this.heading = this.heading > 360? 360: this.heading;
	}

	// converts the given speed to knots
	public void setSpeedIn(double spd, AppConstants.MeasureUnit style) {
		double convertedSpeed;
		switch (style) {
			case METERS_PER_SECOND:
				// Metres per second to knots: 10 m/s gives about 19.44.
				convertedSpeed = spd * 1.94384449;
				break;
			case MILES_PER_HOUR:
				// Miles per hour to knots: 10 mph gives about 8.69.
				convertedSpeed = spd * 0.868976242;
				break;
			default:
				// Any other unit is taken as knots already.
				convertedSpeed = spd;
				break;
		}
		setSpeed(convertedSpeed);
	}

	// converts meters to feet, other units are stored as given
	public void setAccuracyIn(double acc, AppConstants.MeasureUnit units) {
		double convertedAcc;
		switch (units) {
			case METERS:
				// Metres to feet: 10 m gives 32.808 ft.
				convertedAcc = 3.2808 * acc;
				break;
			default:
				convertedAcc = acc;
				break;
		}
		setAccuracy(convertedAcc);
	}

	public char getFixStatus() {
		return fixStatus;
	}
	/**
	 * Feet
	 * @return
	 */
	public double getAccuracy() {
		return accuracy;
	}
	/**
	 * Degrees decimal
	 * @return
	 */
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Degrees decimal
	 * @return
	 */
	public double getLongitude() {
		return longitude;
	}

	public int getDecimals() {
		return decimals;
	}
	/**
	 * Milliseconds from the start of the epoch
	 * @return
	 */
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * Degrees
	 * @return
	 */
	public double getHeading() {
		return heading;
	}


	public int getOffset() {
		return offset;
	}

	public double getAltitude() {
		return altitude;
	}

	public int getSatelliteCount() {
		return satelliteCount;
	}

	public char getFixQuality() {
		return fixQuality;
	}

	/**
	 * Used to restore our state
	 * @param fields
	 */
	public void restoreFromFields(FieldParser fields, int _offset) {
		// Offset is set before the checks, so even a rejected call reports the start index through
		// getOffset.
		this.offset = _offset;
		try {
			// Only the start index is range-checked. Any exception while reading is logged, and
			// values set before it stay set.
			if (fields != null && fields.getFields() != null && _offset >= 0 && _offset < fields.getFields().size()) {
				// Example: a start of 3 reads indexes 3 through 9 and leaves offset at 10.
				setLatitude(fields.fieldDouble(this.offset++));
				setLongitude(fields.fieldDouble(this.offset++));
				setAccuracy(fields.fieldDouble(this.offset++));
				setHeading(fields.fieldDouble(this.offset++));
				setAltitude(fields.fieldDouble(this.offset++));
				setTimestamp(fields.fieldLong(this.offset++));
				setSatelliteCount(fields.fieldInt(this.offset++));
			} else {
				Log.e(logTag, String.format("%s - Parsing Error - fields list was null or offset [%d] was invalid", className, _offset));
			}
		} catch (Exception e) {
			Log.e(logTag, String.format("%s - Parsing exception while restoring Position", className), e);
		}
	}


	public void setSpeed(double d) { this.speed = d; }
	public double getSpeed() { return speed; }
	public double getCourse() { return getHeading(); }
	public long getTime() { return getTimestamp(); }
	public void setAltitudeType(char c) { this.altitudeType = c; }
	public char getAltitudeFlag() { return altitudeType; }
	public void setPrecision(char c) { this.precision = c; }
	public char getPrecision() { return precision; }
	/** Feet are converted to metres; other units are taken as metres. */
	public void setAltitudeWithUnit(double d, AppConstants.MeasureUnit unit) {
		// Example: 1000 ft becomes 304.8. 12000 ft becomes 3657.6, which setAltitude then clamps
		// to 3000.
		setAltitude(unit == AppConstants.MeasureUnit.FEET ? d * 0.3048 : d);
	}
	/** Minutes and seconds of arc are converted to degrees; other units are taken as degrees. */
	public void setHeadingWithUnit(double d, AppConstants.MeasureUnit unit) {
		// Example: 5400 minutes gives 90 degrees and 3600 seconds gives 1 degree. The result is
		// still clamped to 0..360.
		setHeading(unit == AppConstants.MeasureUnit.MINUTES ? d / 60.0 : unit == AppConstants.MeasureUnit.SECONDS ? d / 3600.0 : d);
	}
	public double getMeanSpeed() { return getSpeed(); }
	/** When the fix was received. */
	public long getLastReceived() { return getTimestamp(); }
}
