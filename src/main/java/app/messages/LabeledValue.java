/*
 * The payload of a CSAR source frame: origin, ID number and unit, as package-private strings.
 */
package app.messages;

public class LabeledValue {
    String origin;
    String idNumber;
    String unit;
}
