/*
 * Holds a device's capability lists, support flags and identity strings; the constructor starts
 * with empty lists and all flags false, and leaves the identity strings null.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;
import java.util.ArrayList;

public class CGIDeviceInfo  implements Serializable, Cloneable {
    public ArrayList<String> PTZ;
    public ArrayList<String> VIDEO_QUALITY;
    public ArrayList<String> PICTURE_ADJUSTMENT;
    public boolean SUPPORT_NOTIFY;
    public boolean SUPPORT_PUSHTOTALK;
    public boolean SUPPORT_FISHEYE;

    public String DeviceName;
    public String DeviceType;
    public String HardwareVersion;
    public String SerialNum;
    public String SoftwareVersion;



    public CGIDeviceInfo() {
        PTZ=new ArrayList<String>();
        VIDEO_QUALITY=new ArrayList<String>();
        PICTURE_ADJUSTMENT=new ArrayList<String>();
        SUPPORT_NOTIFY=false;
        SUPPORT_PUSHTOTALK=false;
        SUPPORT_FISHEYE=false;
    }


    /**
     * Shallow copy: the clone shares the three lists with the original, so adding to one adds to
     * both.
     */
    @Override
    protected CGIDeviceInfo clone() throws CloneNotSupportedException
    {
        return (CGIDeviceInfo)super.clone();
    }
}
