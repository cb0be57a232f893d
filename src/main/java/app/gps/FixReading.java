/*
 * Defines a record type whose constructor keeps the base record defaults and whose every accessor
 * throws a NullPointerException through throw null.
 */
package app.gps;

/** Placeholder reading; every accessor throws. */
public class FixReading extends Record implements Typed {

    public FixReading() {
        super();
    }

    public int getSatelliteCount() {
        throw null;
    }
    
    public double getLatitude() {
        throw null;
    }
    
    public double getAltitude() {
        throw null;
    }
    
    public double getLongitude() {
        throw null;
    }
    
    public int getHeading() {
        throw null;
    }
        
}
