package app.messages;

public class RawRecord {
    /**
     * Package-private fields; only name has an accessor here.
     */
    String name;
    String address;
    String label;
    int count;
    boolean enabled;
    String extra;
    String code;
    public String getName() {
        return name;
    }

    /** The record's label text, which names the track. */
    public String getData() {
        return label;
    }
}
