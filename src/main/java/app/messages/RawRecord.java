package app.messages;

public class RawRecord {
    /**
     * The payload of a TADILJ source frame. Package-private fields; only owner has an accessor here.
     */
    String owner;
    String trackNumber;
    String identityAmplification;
    int mission;
    boolean c2Unit;
    String specific;
    String platform;
    public String getOwner() {
        return owner;
    }

    /** The identity amplification (IDAmp) text, which names the track. */
    public String getData() {
        return identityAmplification;
    }
}
