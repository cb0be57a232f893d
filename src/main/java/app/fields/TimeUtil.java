package app.fields;

/**
 * The seconds/milliseconds conversions under the names the expiry code calls them by; the
 * conversions are FieldParser's.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** Seconds (AGIS time) to milliseconds. */
    public static long toMillis(long seconds) {
        return FieldParser.secondsToMillis(seconds);
    }

    public static long millisToSeconds(long millis) {
        return FieldParser.millisToSeconds(millis);
    }
}
