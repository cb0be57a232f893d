/*
 * Groups a label, a value and a unit as package-private strings.
 */
package app.messages;

public class LabeledValue {
    String label;
    String value;
    String unit;
}
