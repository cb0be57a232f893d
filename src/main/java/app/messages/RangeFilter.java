/*
 * Holds a channel plus minimum and maximum bounds on two values, and tests a channel and value
 * pair against them. While the channel is negative, matches accepts everything. Otherwise the
 * channel must be equal and both values must lie within their inclusive bounds. describe prints
 * the settings as "channel secondMin/firstMin/secondMax/firstMax".
 */
package app.messages;

public class RangeFilter {
    private int         channel = -1;
    private long        secondMin = 0;
    private long        firstMin = 0;
    private long        secondMax = 0;
    private long        firstMax = 0;
    
    public static String formatRange(int channel,long secondMin,long firstMin,long secondMax,long firstMax) {
        // The second bounds come before the first bounds in this text; for example, channel 2 with
        // first 1..9 and second 0..5 gives "2 0/1/5/9".
        return String.format("%d %d/%d/%d/%d", channel, secondMin, firstMin, secondMax, firstMax);
    }
    public RangeFilter() {}
    
    public String describe() {
        return formatRange(channel, secondMin, firstMin, secondMax, firstMax);
    }
    
    public void setChannel(int value) {
        channel = value;
    }
    
    public void setFirstMax(long value) {
        firstMax = value;
    }
    
    public boolean matches(int chan, long first, long second) {
        // A negative channel matches everything. With the default zero bounds, a set channel
        // passes only first = 0 and second = 0.
        if ( channel >= 0 ) {
            if ( chan != channel ) {
                return false;
            }
            // Bounds are inclusive: with firstMin 1 and firstMax 9, first = 9 passes and 10 fails.
            // A minimum set above its maximum rejects every value.
            if ( first < firstMin || first > firstMax || second < secondMin || second > secondMax ) {
                return false;
            }
        }
        return true;
    }    
    public long getFirstMax() {
        return firstMax;
    }
    public void setSecondMin(long value) {
        secondMin = value;
    }
    public long getSecondMin() {
        return secondMin;
    }
    public void setSecondMax(long value) {
        secondMax = value;
    }
    public long getSecondMax() {
        return secondMax;
    }
    public void setFirstMin(long value) {
        firstMin = value;
    }
    public long getFirstMin() {
        return firstMin;
    }
    public int getChannel() {
        return channel;
    }
}
