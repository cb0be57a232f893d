/*
 * Takes a value with a name and description, both of which must be non-null for toString.
 */
package uk.vallaren.connect.device;

public class NamedValue {
    public NamedValue(int value, CharSequence name, CharSequence description) {
        Integer tempValue = value;
        String tempName = name.toString();
        String tempDescription = description.toString();
    }
}
