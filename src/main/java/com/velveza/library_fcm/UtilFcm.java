/*
 * Registers this app install with a push server for each host and account, and keeps the FCM token
 * and per-host notification switches in the "FCM_TOKEN" shared preferences. getInstance builds one
 * lazily created object whose device fields are fixed at construction from the package name passed
 * first. initDeviceToken only stores the token; doRegister, doUnRegister and doClean read it back
 * through isFcmTokenNull and then send a Gson-built JSON string to the server asynchronously. A
 * successful register triggers the matching GCM unregister through UtilGcm, while unregister and
 * clean call UtilGcm first. All three requests share one counter for retries after transport
 * failures.
 */
package com.velveza.library_fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cgis.CgiService;
import cgis.RetrofitFactory;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UtilFcm {

    private static final String TAG = UtilFcm.class.getName();
    /**
     * Cached token; null until initDeviceToken runs or isFcmTokenNull finds one in preferences.
     */
    private String mFcmToken = null;
    private UtilGcm utilGcm;
    /**
     * Shared by the register, unregister and clean callbacks; it is put back to zero only when a
     * chain gives up after three retries.
     */
    private int mRetryCount = 0;
    private String mModel;
    private String mAppId;
    private String mDeviceType;
    private String mAndroidId;
    private static volatile UtilFcm instance = null;

    private UtilFcm(String packageNameString) {
        initDeviceInfo(packageNameString);
        utilGcm = new UtilGcm();
    }

    /**
     * Only the first package name matters: later calls return the existing object whatever
     * argument they pass.
     */
    public static UtilFcm getInstance(String packageNameString) {
        if (instance == null) {
            instance = new UtilFcm(packageNameString);
        }
        return instance;
    }

    /**
     * Builds the key "block_" + lowercased hostId + lowercased account, with a null account
     * treated as empty; hostId must not be null since it is lowercased directly. Example: hostId
     * "AB12", account "Admin" gives "block_ab12admin".
     */
    public void togglePushNotification(Context context, String hostId, String account, boolean isAllowed) {
        hostId = hostId.toLowerCase();
        account = account == null ? "" : account;
        account = account.toLowerCase();

        SharedPreferences customGcmPref = context.getApplicationContext().getSharedPreferences("FCM_TOKEN", 0);
        SharedPreferences.Editor customGcmPrefEditor = customGcmPref.edit();
        customGcmPrefEditor.putBoolean("block_" + hostId + account, isAllowed).apply();
    }

    public boolean shouldSendNotification(Context context, String hostId, String account) {
        hostId = hostId.toLowerCase();
        account = account == null ? "" : account;
        account = account.toLowerCase();

        SharedPreferences customGcmPref = context.getApplicationContext().getSharedPreferences("FCM_TOKEN", 0);
        // Reads the key written by togglePushNotification and defaults to true, so a host never
        // toggled still gets notifications.
        return customGcmPref.getBoolean("block_" + hostId + account, true);
    }

    public void initDeviceToken(Context context, String deviceToken) {
        /* Only save the FCM token here, no network operation here.
        * */
        mFcmToken = deviceToken;
        // The token sits in the same "FCM_TOKEN" file as the switches, under "token", where
        // isFcmTokenNull looks for it.
        SharedPreferences sharedPref = context.getSharedPreferences("FCM_TOKEN", 0);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString("token", mFcmToken).apply();
    }

    /**
     * Only use for update token.
     */
    public void doRegister(Context context, ArrayList<HashMap<String, String>> hashMapList) {
        Log.d(TAG, "FCM token has refreshed, try re-register all nas/account which size = " + hashMapList.size());
        if (!isFcmTokenNull(context)) {
            for (int x = 0; x < hashMapList.size(); x++) {
                doRegister(context, String.valueOf(hashMapList.get(x).get("mac")), String.valueOf(hashMapList.get(x).get("account")));
            }
        }
    }

    public void doRegister(Context context, String hostId, String account) {
        if (!isFcmTokenNull(context)) {
            CgiService cgiService = RetrofitFactory.createRetrofit("https://push-server.example", CgiService.class);
            Map<String, String> fcmRegisterData = new HashMap<>();
            fcmRegisterData.put("DeviceName", mModel);
            fcmRegisterData.put("AppId", mAppId);
            fcmRegisterData.put("DeviceType", mDeviceType);
            fcmRegisterData.put("HostId", hostId);
            fcmRegisterData.put("DeviceToken", mFcmToken);
            fcmRegisterData.put("Account", account);

            Gson gson = new Gson();
            // The map becomes a single JSON object string, which is passed to the service method
            // as one parameter.
            String params = gson.toJson(fcmRegisterData);
            Call<ResponseBody> registerCall = cgiService.registerFcmService(params);
            registerCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a response carrying a body counts as success, and only then is the
                    // older GCM registration for the same host and account removed.
                    if (response.body() != null) {
                        Log.v(TAG, "FCM register response : " + response.body().toString());
                        /**
                         * Only sync GCM unregister if FCM register success.
                         */
                        utilGcm.doUnRegister(context, mAppId, hostId, account);
                    } else if (response.errorBody() != null) {
                        Log.v(TAG, "FCM register error : " + response.errorBody().toString());
                    } else {
                        Log.v(TAG, "FCM register failed anyway...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Retries while the shared counter is 0, 1 or 2, so one call makes up to four
                    // attempts before this branch logs and resets the counter.
                    if (mRetryCount < 3) {
                        Log.v(TAG, "FCM register retry " + mRetryCount);
                        mRetryCount++;
                        doRegister(context, hostId, account);
                    } else {
                        Log.v(TAG, "FCM register failed for all retry...");
                        mRetryCount = 0;
                    }
                }
            });
        }
    }

    public void doUnRegister(Context context, String hostId, String account) {
        /**
         * For Unregister, we put GCM unregister on top of the task chain.
         */
        utilGcm.doUnRegister(context, mAppId, hostId, account);
        if (!isFcmTokenNull(context)) {
            CgiService cgiService = RetrofitFactory.createRetrofit("https://push-server.example", CgiService.class);
            Map<String, String> fcmRemoveData = new HashMap<>();
            fcmRemoveData.put("AppId", mAppId);
            fcmRemoveData.put("HostId", hostId);
            fcmRemoveData.put("DeviceToken", mFcmToken);
            // Unlike registration, no DeviceName or DeviceType is sent here.
            fcmRemoveData.put("Account", account);

            Gson gson = new Gson();
            String params = gson.toJson(fcmRemoveData);
            Call<ResponseBody> unregisterCall = cgiService.unRegisterFcmService(params);
            unregisterCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        Log.v(TAG, "FCM unregister response : " + response.body().toString());
                    } else if (response.errorBody() != null) {
                        Log.v(TAG, "FCM unregister error : " + response.errorBody().toString());
                    } else {
                        Log.v(TAG, "FCM unregister failed anyway...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Uses the same shared counter as register and clean, so their retries draw on
                    // one count.
                    if (mRetryCount < 3) {
                        Log.v(TAG, "FCM unregister retry " + mRetryCount);
                        mRetryCount++;
                        doUnRegister(context, hostId, account);
                    } else {
                        Log.v(TAG, "FCM unregister failed for all retry...");
                        mRetryCount = 0;
                    }
                }
            });

        }
    }

    public void doClean(Context context) {
        /**
         * For Clean, we put GCM clean on top of the task chain.
         */
        utilGcm.doClean(context, mAppId);
        if (!isFcmTokenNull(context)) {
            CgiService cgiService = RetrofitFactory.createRetrofit("https://push-server.example", CgiService.class);
            // Only AppId and DeviceToken are sent, with no host or account.
            Map<String, String> fcmCleanData = new HashMap<>();
            fcmCleanData.put("AppId", mAppId);
            fcmCleanData.put("DeviceToken", mFcmToken);

            Gson gson = new Gson();
            String params = gson.toJson(fcmCleanData);

            Call<ResponseBody> cleanCall = cgiService.removeFcmService(params);
            cleanCall.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.body() != null) {
                        Log.v(TAG, "FCM clean response : " + response.body().toString());
                    } else if (response.errorBody() != null) {
                        Log.v(TAG, "FCM clean error : " + response.errorBody().toString());
                    } else {
                        Log.v(TAG, "FCM clean failed anyway...");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Retries follow the same rule as register, with the whole clean, GCM part
                    // included, run again each time.
                    if (mRetryCount < 3) {
                        Log.v(TAG, "FCM clean retry " + mRetryCount);
                        mRetryCount++;
                        doClean(context);
                    } else {
                        Log.v(TAG, "FCM clean failed for all retry...");
                        mRetryCount = 0;
                    }
                }
            });
        }
    }

    private void initDeviceInfo(String packageNameString) {
        mModel = Build.MODEL;
        // An unrecognised package gives -1, which is sent as the string "-1".
        mAppId = String.valueOf(getAppId(packageNameString));
        // A fixed value sent as DeviceType with every register request.
        mDeviceType = "2";
    }

    private boolean isFcmTokenNull(Context context) {
        // Preferences are read only while the cached token is null; once found, the cached value
        // is used until initDeviceToken replaces it.
        if (mFcmToken == null) {
            SharedPreferences sharedPref = context.getSharedPreferences("FCM_TOKEN", 0);
            mFcmToken = sharedPref.getString("token", null);
        }
        return mFcmToken == null ? true : false;
    }

    /**
     * Matches three package names ignoring case; for example "com.velveza.aidownload" gives 3, and
     * anything else gives -1.
     */
    private int getAppId(String packageNameString) {
        int appID = -1;

        if (packageNameString.equalsIgnoreCase("as.arc.aicontrol")) {
            appID = 5;
        } else if (packageNameString.equalsIgnoreCase("com.velveza.aidownload")) {
            appID = 3;
        } else if (packageNameString.equalsIgnoreCase("com.velveza.aisecure")) {
            appID = 9;
        }

        return appID;
    }
}
