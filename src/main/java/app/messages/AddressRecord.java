/*
 * The payload of an NFFI source frame: transponder id, name, symbol and system strings, exposing only the name.
 */
package app.messages;

public class AddressRecord {
    String transponderId;
    String name;
    String symbol;
    String system;

    public String getName() {
        return(name);
    }
}
