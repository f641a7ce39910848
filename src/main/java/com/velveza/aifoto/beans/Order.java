/*
 * Sort orders for lists and, in OFFLINE_ORDER, keys for offline browsing whose leading underscores
 * are part of name(), such as "_mTime".
 */
package com.velveza.aifoto.beans;

public class Order {
    public enum ORDER {
        name_asc,
        name_desc,
        time_asc,
        time_desc
    }

    // for offline browsing
    public enum  OFFLINE_ORDER {
        _name,
        _mTime
    }
}
