/*
 * Wraps a TunnelAPIs instance for LAN use: a client lookup of addresses by sid, and a host listen
 * for one sid at a time, tracked by startHostErr, where 0 means listening.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import com.zenvivio.m2m.TunnelAPIs;

import java.util.HashMap;

public class ZenvivioLANManager {
    private final String TAG = "ZenvivioLANManager";

    private int startHostErr = -1;
    private static ZenvivioLANManager instance = null;
    private final TunnelAPIs invoker = new TunnelAPIs();

    private String mListeningSID;

    public ZenvivioLANManager() {

    }

    public HashMap<String, String> QueryClientIP(String... sids) {
        HashMap<String, String> ret = new HashMap<>();
        String resultstring = invoker.startClientLan(sids);

        try {
            if (resultstring != null) {
                String[] arraystring = resultstring.split(";");
                for (String x : arraystring) {
                    if (x != null && x.length() > 1) {
                        String[] sidAndIp = x.split(":");
                        if (sidAndIp != null && sidAndIp.length == 2) {
                            ret.put(sidAndIp[0], sidAndIp[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "QueryClientIP " + e.toString());
        }

        return ret;
    }

    /**
     * Returns -1 while a listen is already active.
     */
    public int StartHostListen(String sid) {
        if (isListening()) {
            return -1;
        }
        mListeningSID = sid;
        startHostErr = invoker.startHostLan(sid);
        return startHostErr;
    }

    /**
     * When not listening, returns the stored code (-1, or the failed start's result) without
     * calling stopLan.
     */
    public int StopHostListen() {
        if (startHostErr != 0) {
            return startHostErr;
        }
        mListeningSID = null;
        startHostErr = -1;
        return invoker.stopLan();
    }

    public boolean isListening() {
        return (startHostErr == 0);
    }
}
