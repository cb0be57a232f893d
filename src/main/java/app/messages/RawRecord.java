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
}
