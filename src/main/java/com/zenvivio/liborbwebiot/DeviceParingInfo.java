/*
 * Holds a pairing key with its creation and expiry times and an error text, all as raw strings
 * that start null; dump() logs each field at verbose level and prints "null" for unset ones.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import java.io.Serializable;

public class DeviceParingInfo implements Serializable, Cloneable {
    private final String TAG = this.getClass().getSimpleName();

    public String pairing_key;
    public String created_at;
    public String expired_at;
    public String error;


    @Override
    public DeviceParingInfo clone() throws CloneNotSupportedException {
        DeviceParingInfo new_pair_info = null;
        new_pair_info = (DeviceParingInfo) super.clone();
        return new_pair_info;
    }


    public DeviceParingInfo() {

    }

    public void dump() {
        Log.v(TAG, "pairing_key:" + pairing_key);
        Log.v(TAG, "created_at:" + created_at);
        Log.v(TAG, "expired_at:" + expired_at);
        Log.v(TAG, "error:" + error);
    }
}
