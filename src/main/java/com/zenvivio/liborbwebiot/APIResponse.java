/*
 * Turns a server's JSON reply into status fields and provides static helpers that read typed
 * values from a JSONObject. The constructor reads its four fields through jsongetString and then
 * fills in defaults, so api_status, api_status_code and user_status_code are never null
 * afterwards, while messages may be. Each helper swallows lookup errors and returns a fallback (0,
 * false, null or an unchanged list), so callers cannot tell a missing field from a real zero or
 * false. The public DEBUG flag turns on extra logging in some helpers.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse implements Serializable, Cloneable {
    private static final String TAG = "APIResponse";

    public static final String ERR_GENERAL_PARAMETER_FAIL = "G0041";
    public static final String ERR_GENERAL_CTK_UTK_FAIL = "G0042";
    public static final String ERR_GENERAL_CTK_FAIL = "G0043";
    public static final String ERR_GENERAL_UTK_FAIL = "G0044";
    public static final String ERR_GENERAL_DATAUPDATE_FAIL = "G0045";
    public static final String ERR_GENERAL_NODATA_FAIL = "G0046";

    public static final String ERR_USER_PARAMETER_FAIL = "U0021";
    public static final String ERR_USER_ACTIVATION_FAIL = "U0011";
    public static final String ERR_USER_REGISTRATION_FAIL = "U0001";
    public static final String ERR_USER_NOTACTIVATED_FAIL = "U0023";
    public static final String ERR_USER_USERREMOVED_FAIL = "U0022";

    public static final String ERR_PHONE_PARAMETER_FAIL = "Ph001";
    public static final String ERR_PHONE_EXISTS_FAIL = "Ph002";
    public static final String ERR_PHONE_DATAUPDATE_FAIL = "Ph003";

    public static final String ERR_MQTT_DEVICE_AUTH_FAIL = "M0001";
    public static final String ERR_MQTT_PHONE_AUTH_FAIL = "M0002";
    public static final String ERR_MQTT_PARAMETER_FAIL = "M0003";

    public static final String ERR_DEVICE_PARAMETER_FAIL = "Dri001";
    public static final String ERR_DEVICE_PKEY_EXPIRED_FAIL = "Dri002";
    public static final String ERR_DEVICE_SID_REGISTERED_FAIL = "Dri003";
    public static final String ERR_DEVICE_ERR1_FAIL = "Dri004";
    public static final String ERR_DEVICE_ERR2_FAIL = "Dri005";

    public static final String ERR_DEVICEAUTH_ERR1_FAIL = "Dat001";
    public static final String ERR_DEVICEAUTH_ERR2_FAIL = "Dat002";
    public static final String ERR_DEVICEAUTH_ERR3_FAIL = "Dat003";
    public static final String ERR_DEVICEAUTH_ERR4_FAIL = "Dat004";

    /**
     * Each BJ_ code adds 3000 to its base, so these run from 4000 to 4005.
     */
    public static final int BJ_INVALID_SID = 1000 + 3000;
    public static final int BJ_INVALID_TIMEOUT = 1001 + 3000;
    public static final int BJ_HOST_EXISTED = 1002 + 3000;
    public static final int BJ_NOMEMORY = 1003 + 3000;
    public static final int BJ_TIMEOUT = 1004 + 3000;
    public static final int BJ_UNKNOWN = 1005 + 3000;

    public static final int CONN_HOST_RENDEZVOUS_SERVER_ERROR = 2000;
    public static final int CONN_HOST_REGISTER_TAT_SERVER_TIMEOUT = 2001;
    public static final int CONN_HOST_REGISTER_TAT_SERVER_FAIL = 2002;
    public static final int CONN_HOST_SESSION_ID_NOT_REGISTERED = 2003;
    public static final int CONN_HOST_SESSION_ID_ALREADY_REGISTERED = 2004;
    public static final int CONN_HOST_TUNNEL_NOT_EXIST = 2005;
    public static final int CONN_HOST_LOCAL_PORT_ALREADY_USED = 2006;
    public static final int CONN_HOST_LOCAL_PORT_NOT_MAPPED = 2007;
    public static final int CONN_HOST_LOCAL_PORT_NOT_LISTENED = 2008;
    public static final int CONN_HOST_MISSING_CONFIGURATION = 2009;
    public static final int CONN_HOST_NOMEMORY = 2010;

    public static final int CONN_CLIENT_RENDEZVOUS_SERVER_ERROR = 3000;
    public static final int CONN_CLIENT_CONNECT_HOST_TIMEOUT = 3001;
    public static final int CONN_CLIENT_CONNECT_HOST_FAIL = 3002;
    public static final int CONN_CLIENT_SESSION_ID_NOT_REGISTERED = 3003;
    public static final int CONN_CLIENT_SESSION_ID_ALREADY_REGISTERED = 3004;
    public static final int CONN_CLIENT_TUNNEL_NOT_EXIST = 3005;
    public static final int CONN_CLIENT_LOCAL_PORT_ALREADY_USED = 3006;
    public static final int CONN_CLIENT_LOCAL_PORT_NOT_MAPPED = 3007;
    public static final int CONN_CLIENT_LOCAL_PORT_NOT_LISTENED = 3008;
    public static final int CONN_CLIENT_MISSING_CONFIGURATION = 3009;
    public static final int CONN_CLIENT_NOMEMORY = 3010;

    public static final int CONN_ERROR_NONE = 0;

    public static final String API_SUCCESS = "success";

    /**
     * Mutable and shared by all callers; when true, jsongetBoolByString, jsongetJSONArray and
     * jsoninsertJSONArray log each lookup.
     */
    public static boolean DEBUG = false;

    public static final int STATUS_CODE_SIGNUP = 0;
    public static final int STATUS_CODE_LOGIN = 1;
    public static final int STATUS_CODE_LOGOUT = -1;
    public static final int STATUS_CODE_DELETE = -2;
    public static final int STATUS_CODE_UNKONW = -3;

    public String api_status;
    public String user_status_code;

    public String api_status_code;

    public String messages;

    public static final int CONN_SERVER_POST_UNKNOWDATA = 1001;
    public static final int CONN_SERVER_UNKNOWNROLE = 1002;
    public static final int CONN_SERVER_INVALID_SID = 1003;
    public static final int CONN_SERVER_NO_VALID_TAT = 1004;
    public static final int CONN_SERVER_HOST_NOT_EXIST = 1005;
    public static final int CONN_SERVER_UNKNOWNINFO_ERROR = 1006;

    /**
     * Malformed input does not throw: the exception is logged and the defaults below apply, so a
     * parse failure gives api_status "error" and isSuccess() false.
     */
    public APIResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            api_status=jsongetString("api_status", json);
            user_status_code=jsongetString("user_status_code", json);
            api_status_code=jsongetString("api_status_code", json);
            messages = jsongetString("messages", json);
        } catch (Exception e) {
            Log.v(TAG, "JSONException "+ e.toString());
        }
        // Fallbacks for absent fields; user_status_code becomes "-3", the text of
        // STATUS_CODE_UNKONW.
        if(api_status==null)
            api_status="error";
        if(api_status_code==null)
            api_status_code="";

        if(user_status_code == null)
            user_status_code = String.valueOf(STATUS_CODE_UNKONW);
    }

    /**
     * Shallow copy; every field is an immutable String, so reassigning a field on the copy leaves
     * the original unchanged.
     */
    @Override
    public APIResponse clone() throws CloneNotSupportedException {
        APIResponse response=(APIResponse)super.clone();
        return response;
    }

    /**
     * Exact, case-sensitive match: "success" passes, but "Success" or the default "error" does
     * not.
     */
    public boolean isSuccess() {
        return this.api_status != null && this.api_status.equals(API_SUCCESS);
    }

    /**
     * Lowercases the stored value but not strtrue, so strtrue must be lowercase to ever match;
     * with strtrue "yes", a stored "YES" gives true. A missing field gives false.
     */
    public static boolean jsongetBoolByString(String field,JSONObject json,String strtrue)
    {
        boolean result=false;
        try
        {
            String res=json.getString(field);
            if(res!=null && res.toLowerCase().equals(strtrue))
                result=true;
        }
        catch(JSONException e )
        {
        }
        if(DEBUG)
            Log.v(TAG,"jsongetBoolByString: "+field + " "+result);
        return result;
    }

    /**
     * Returns 0 when the field is missing or not convertible, the same as a stored 0.
     */
    public static long jsongetLong(String field,JSONObject json)
    {
        long res=0;
        try
        {
            res=json.getLong(field);
        }
        catch(JSONException e )
        {
        }
        return res;
    }


    /**
     * Same fallback as jsongetLong: 0 for a missing or unconvertible field.
     */
    public static int jsongetInt(String field,JSONObject json)
    {
        int res=0;
        try
        {
            res=json.getInt(field);
        }
        catch(JSONException e )
        {
        }
        return res;
    }

    /**
     * Returns null when the field is missing or holds something other than an array, because the
     * failed cast is caught along with lookup errors; this error is logged even when DEBUG is off.
     */
    public static JSONArray jsongetJSONArray(String field,JSONObject json)
    {
        if(DEBUG)
        {
            Log.d(TAG,"jsongetJSONArray "+field);
        }
        JSONArray array=null;

        try
        {
            array=(JSONArray)json.get(field);
        }
        catch(Exception e)
        {
            Log.d(TAG,"jsongetJSONArray Error = "+e.toString());
        }
        return array;
    }

    /**
     * Appends the array's strings to data in order without clearing it first; a missing field
     * leaves data unchanged. data must be non-null when the array has entries, since only
     * JSONException is caught.
     */
    public static void jsoninsertJSONArray(String field,JSONObject json,ArrayList<String> data)
    {
        if(DEBUG)
        {
            Log.d(TAG,"jsoninsertJSONArray "+field);
        }
        try
        {
            JSONArray array=json.getJSONArray(field);
            if(array!=null && array.length()>0)
            {
                for(int j=0;j<array.length();j++)
                {
                    String temp=array.getString(j);
                    if(DEBUG)
                        Log.d(TAG,"Support "+field+":"+temp);
                    if(temp!=null)
                        data.add(temp);
                }
            }
        }
        catch(JSONException e )
        {
            Log.d(TAG,"jsoninsertJSONArray Error = "+e.toString());
        }
    }

    /**
     * Reads the value as text and parses it, so "3.5" gives 3.5, while a missing field or text
     * such as "abc" gives 0.
     */
    public static double jsongetDouble(String field,JSONObject json)
    {
        double res=0;
        try
        {
            res=Double.parseDouble(json.getString(field));
        }
        catch(JSONException | NumberFormatException e )
        {
        }
        return res;
    }

    /**
     * Returns null if the field is missing.
     */
    public static String jsongetString(String field,JSONObject json)
    {
        String ret=null;
        try
        {
            String utf8val = json.getString(field);

            // Reinterprets the text: each character becomes one ISO-8859-1 byte, and those bytes
            // are decoded as UTF-8, so the two characters "Ã©" become "é". Characters above U+00FF
            // have no ISO-8859-1 byte and come out as "?".
            ret = new String(utf8val.getBytes("ISO-8859-1"),"UTF-8");

        }
        catch(JSONException | UnsupportedEncodingException e )
        {

        }

        return ret;
    }


}
