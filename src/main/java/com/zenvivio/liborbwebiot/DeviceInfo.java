/*
 * Holds a device's sid and name; clone() makes a shallow copy and toString() prints them on two
 * lines, e.g. "sid:abc\nname:Cam".
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;

public class DeviceInfo implements Serializable, Cloneable {
    private final String TAG = this.getClass().getSimpleName();

    public String sid;
    public String name;

    @Override
    public DeviceInfo clone() throws CloneNotSupportedException {
        DeviceInfo new_device_info = null;
        new_device_info = (DeviceInfo) super.clone();
        return new_device_info;
    }

    @Override
    public String toString() {
        return String.format("sid:%s\nname:%s", sid, name);
    }
}
