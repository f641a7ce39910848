/*
 * Removes legacy GCM token registrations from the same push server. The token is read from the
 * "GCM_PREF" preferences under "gcm_canonical_id", with an empty value counting as no token.
 * doUnRegister sends AppId, HostId and the token for one host and, on success, records a flag
 * under a key joining token, host id and account, so the same combination is not sent again.
 * doClean sends AppId and the token without a host and blanks the stored token after success.
 * Failures are only logged and never retried.
 */
package com.velveza.library_fcm;

import android.content.Context;
import android.util.Log;

import cgis.CgiService;
import cgis.RetrofitFactory;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UtilGcm {

    /**
     * Uses UtilFcm's class name, so both classes log under the same tag.
     */
    private static final String TAG = UtilFcm.class.getName();

    public void doUnRegister(Context context, String appId, String hostId, String account) {
        String gcmToken = getGcmToken(context);
        // Skips the request when no token is stored or this token, host and account were already
        // unregistered.
        if (gcmToken != null && !isGcmUnregistered(context, gcmToken, hostId, account)) {

            CgiService cgiService = RetrofitFactory.createRetrofit("https://push-server.example", CgiService.class);
            Map<String, String> gcmUnRegisterData = new HashMap<>();
            gcmUnRegisterData.put("AppId", appId);
            gcmUnRegisterData.put("HostId", hostId);
            gcmUnRegisterData.put("DeviceToken", gcmToken);

            Gson gson = new Gson();
            String params = gson.toJson(gcmUnRegisterData);
            // Uses the same unregister endpoint as FCM, with the GCM token as DeviceToken and no
            // Account field, although the account is part of the saved flag key.
            Call<ResponseBody> registerCall = cgiService.unRegisterFcmService(params);
            registerCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        Log.v(TAG, "GCM unregister response : " + response.body().toString());
                        // The flag is saved only when a body comes back; an error body or a
                        // failure leaves it unset, so the next doUnRegister sends the request
                        // again.
                        saveUnRegisterInfo(context, gcmToken, hostId, account);
                    } else if (response.errorBody() != null) {
                        Log.v(TAG, "GCM unregister error : " + response.errorBody().toString());
                    } else {
                        Log.v(TAG, "GCM unregister failed anyway...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.v(TAG, "GCM unregister failed");
                }
            });

        }
    }

    public void doClean(Context context, String appId) {
        String gcmToken = getGcmToken(context);
        if (gcmToken != null) {
            CgiService cgiService = RetrofitFactory.createRetrofit("https://push-server.example", CgiService.class);
            Map<String, String> gcmCleanData = new HashMap<>();
            gcmCleanData.put("AppId", appId);
            gcmCleanData.put("DeviceToken", gcmToken);

            Gson gson = new Gson();
            String params = gson.toJson(gcmCleanData);

            Call<ResponseBody> cleanCall = cgiService.removeFcmService(params);
            cleanCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Once an empty string is stored, getGcmToken returns null, so later
                    // unregister and clean calls send nothing.
                    if (response.body() != null) {
                        Log.v(TAG, "GCM clean response : " + response.body().toString());
                        //Clear the saved GCM token only after the server side has removed it.
                        context.getSharedPreferences("GCM_PREF", 0).edit().putString("gcm_canonical_id", "").apply();
                    } else if (response.errorBody() != null) {
                        Log.v(TAG, "GCM clean error : " + response.errorBody().toString());
                    } else {
                        Log.v(TAG, "GCM clean failed anyway...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.v(TAG, "GCM clean failed");
                }
            });
        }
    }

    private String getGcmToken(Context context) {
        // Defaults to an empty string when nothing is stored, which the next check turns into
        // null.
        String token = context.getSharedPreferences("GCM_PREF", 0).getString("gcm_canonical_id", "");
        if (token.equalsIgnoreCase("")) {
            token = null;
        }
        return token;
    }

    private void saveUnRegisterInfo(Context context, String gcmToken, String hostId, String account) {
        // The key is plain concatenation, for example token "t1", host "h2" and account "a3" give
        // "t1h2a3".
        context.getSharedPreferences("GCM_PREF", 0).edit().putBoolean(gcmToken + hostId + account, true).apply();
    }

    private boolean isGcmUnregistered(Context context, String gcmToken, String hostId, String account) {
        // Defaults to false, so any combination never recorded is treated as still registered.
        return context.getSharedPreferences("GCM_PREF", 0).getBoolean(gcmToken + hostId + account, false);
    }
}
