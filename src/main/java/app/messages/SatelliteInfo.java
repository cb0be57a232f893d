package app.messages;

/**
 * The orbit of a space track as the map reads it: the object id is the space record's name and
 * the nine readings of the record are, in order, mean motion, inclination, eccentricity, RAAN,
 * argument of perigee, B*, mean anomaly, semi-major axis and epoch.
 */
public class SatelliteInfo {

    public final String objectId;
    public final double meanMotion;
    public final double inclination;
    public final double eccentricity;
    public final double raan;
    public final double argPerigee;
    public final double bStar;
    public final double meanAnomaly;
    public final double semiMajor;
    public final double epoch;
    private final boolean valid;

    public SatelliteInfo(SpaceAmplificationMessage data) {
        objectId = data.name;
        meanMotion = data.reading1;
        inclination = data.reading2;
        eccentricity = data.reading3;
        raan = data.reading4;
        argPerigee = data.reading5;
        bStar = data.reading6;
        meanAnomaly = data.reading7;
        semiMajor = data.reading8;
        epoch = data.reading9;
        valid = data.isValid();
    }

    /** All readings are numbers. */
    public boolean isValid() {
        return valid;
    }
}
