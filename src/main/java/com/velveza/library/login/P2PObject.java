/*
 * Turns a JSON response string into a flat set of P2P connection fields held in this object. The
 * constructor reads a top-level success flag, then copies values from two optional nested objects,
 * "infos" and "p2p_client_infos", through the setters. The getters and setters then expose each
 * value. Malformed input is caught and logged, so the object keeps Java defaults.
 */
package com.velveza.library.login;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PObject {

    boolean success;

    String ip;
    String timestamp;
    boolean ez_connect;
    String p2pSid;
    String adm_http;
    String adm_https;
    String p2p_reg_port;
    String cloud_id;
    String wan_ip;
    String auth;
    boolean p2p_access;

    /**
     * Only the JSONObject constructor can throw here, because the opt lookups return defaults
     * instead of throwing. On a parse failure no setter runs, so every string stays null and every
     * flag stays false.
     */
    public P2PObject(String mJsonResult) {
        try {
            JSONObject mJson = new JSONObject(mJsonResult);
            // optJSONObject returns null when a key is absent or is not an object. The null checks
            // below therefore leave that section's fields at null or false.
            JSONObject mInfos = mJson.optJSONObject("infos");
            JSONObject mP2PClientInfos = mJson.optJSONObject("p2p_client_infos");

            // A missing or non-boolean success value yields false.
            setSuccess(mJson.optBoolean(JSONDefine.SUCCESS));

            // Inside a section that is present, missing keys become an empty string or false, not
            // null. For example, {"infos":{}} sets p2pSid to "" but leaves ip null.
            if (mInfos != null) {
                setEz_connect(mInfos.optBoolean("ez_connect"));
                setP2pSid(mInfos.optString("p2p_sid"));
                setAdm_http(mInfos.optString("adm_http"));
                setAdm_https(mInfos.optString("adm_https"));
                setP2p_reg_port(mInfos.optString("p2p_reg_port"));
                setCloud_id(mInfos.optString("cloud_id"));
                setWan_ip(mInfos.optString("wan_ip"));
                setP2p_access(mInfos.optBoolean("p2p_access"));
            }
            // These three fields come only from this section, so a response with "infos" but no
            // "p2p_client_infos" leaves auth, ip and timestamp null.
            if (mP2PClientInfos != null){
                setAuth(mP2PClientInfos.optString("auth"));
                setIp(mP2PClientInfos.optString(JSONDefine.IP));
                setTimestamp(mP2PClientInfos.optString("timestamp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(String cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getWan_ip() {
        return wan_ip;
    }

    public void setWan_ip(String wan_ip) {
        this.wan_ip = wan_ip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isEz_connect() {
        return ez_connect;
    }

    public void setEz_connect(boolean ez_connect) {
        this.ez_connect = ez_connect;
    }

    public boolean isP2p_access() {
        return p2p_access;
    }

    public void setP2p_access(boolean p2p_access) {
        this.p2p_access = p2p_access;
    }

    public String getP2pSid() {
        return p2pSid;
    }

    public void setP2pSid(String p2pSid) {
        this.p2pSid = p2pSid;
    }

    public String getAdm_http() {
        return adm_http;
    }

    public void setAdm_http(String adm_http) {
        this.adm_http = adm_http;
    }

    public String getAdm_https() {
        return adm_https;
    }

    public void setAdm_https(String adm_https) {
        this.adm_https = adm_https;
    }

    public String getP2p_reg_port() {
        return p2p_reg_port;
    }

    public void setP2p_reg_port(String p2p_reg_port) {
        this.p2p_reg_port = p2p_reg_port;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }
}
