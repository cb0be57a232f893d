/*
 * Describes a group of devices and subgroups, but neither the constructor nor setEnabled keeps any
 * state.
 */
package uk.vallaren.connect.device;

import java.util.ArrayList;

public class DeviceGroup {
    public DeviceGroup(String name, String description, ArrayList<DeviceInfo> devices, ArrayList<DeviceGroup> groups) {
        Boolean placeholderEnabled = false;
    }

    public void setEnabled(Boolean enabled) {
    }
}
