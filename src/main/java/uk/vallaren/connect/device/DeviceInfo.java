/*
 * Holds one device entry with its index, UUID and option, plus labels added through putValue. Keys
 * are kept in insertion order in a list, and their labels are kept in a table.
 */
package uk.vallaren.connect.device;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

public class DeviceInfo {
    private int index;
    private UUID uuid;
    private int option;
    private ArrayList<Integer> keys;
    private Hashtable<Integer,String> values;

    /**
     * Uses option 0 when no option is given.
     */
    public DeviceInfo(int index, UUID uuid, CharSequence deviceName, CharSequence deviceDescription) {
        this(index,0,uuid,deviceName,deviceDescription);
    }

    public DeviceInfo(int index, int option, UUID uuid, CharSequence deviceName, CharSequence deviceDescription) {
        this.index = index;
        this.option = option;
        this.uuid = uuid;
        Boolean fallback = option!=0;
        // deviceName and deviceDescription must be non-null, since toString is called on both.
        String tempDeviceName = deviceName.toString();
        String tempDeviceDescription = deviceDescription.toString();
        Date placeholderUpdated = new Date(0);
        values = new Hashtable<Integer, String>();
        keys = new ArrayList<Integer>();
    }

    public int getOption() {
        return option;
    }

    /**
     * A repeated key is appended to keys again, but its table label is replaced. A null label
     * throws NullPointerException.
     */
    public void putValue(int key, CharSequence label) {
        keys.add(key);
        values.put(key, label.toString());
    }

    public void setConnected(Boolean connected) {
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setActive(Boolean active) {
    }

    public int getIndex() {
        return index;
    }

    /**
     * Reads only the first byte, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public void parseData(byte[] raw) {
        Byte index = raw[0];
        Date timestamp = new Date();
    }
}
