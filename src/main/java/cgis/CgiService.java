/*
 * Describes a Retrofit interface for three form-encoded POST requests to the push host, each
 * sending one caller-built JSON string and returning the raw response body.
 */
package cgis;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface CgiService {
    String APP_ID = "AppId";
    String DEVICE_NAME = "DeviceName";
    String DEVICE_TOKEN = "DeviceToken";
    String DEVICE_TYPE = "DeviceType";
    String HOST_ID = "HostId";
    String ACCOUNT = "Account";

    String HOST = "http://push.example";
    String REG_URL = "/api/register.php";
    String REMOVE_URL = "/api/removeAppDevice.php";
    String UN_REG_URL = "/api/remove.php";

    /**
     * The whole payload travels in a single field named json, and Retrofit URL-encodes it and
     * resolves the path against the base URL given to its builder.
     */
    @FormUrlEncoded
    @POST(REG_URL)
    Call<ResponseBody> registerFcmService(@Field("json") String jString);

    @FormUrlEncoded
    @POST(REMOVE_URL)
    Call<ResponseBody> removeFcmService(@Field("json") String jString);

    @FormUrlEncoded
    @POST(UN_REG_URL)
    Call<ResponseBody> unRegisterFcmService(@Field("json") String jString);
}
