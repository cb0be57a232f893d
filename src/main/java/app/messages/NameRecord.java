/*
 * The payload of a JDSS source frame: system, transponder id, symbol and name as package-private strings.
 */
package app.messages;

public class NameRecord {
    String system;
    String transponderId;
    String symbol;
    String name;

    public String getTransponderId() {
        return(transponderId);
    }

    public String getName() {
        return(name);
    }
}
