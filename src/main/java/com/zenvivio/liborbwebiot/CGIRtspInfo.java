/*
 * Holds RTSP URLs keyed by integer, plus a channel count and a status that both start at 0;
 * clone() shares the AliveUrls map with the original.
 */
package com.zenvivio.liborbwebiot;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CGIRtspInfo  implements Serializable, Cloneable {
    public Map<Integer, String> AliveUrls = new HashMap<Integer, String>();
    public int MAX_Channels = 0;
    public int STATUS = 0;
    public CGIRtspInfo() {
    }

    @Override
    protected CGIRtspInfo clone() throws CloneNotSupportedException
    {
        return (CGIRtspInfo)super.clone();
    }
}
