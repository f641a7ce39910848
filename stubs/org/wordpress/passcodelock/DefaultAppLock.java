package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the WordPress passcode-lock fork's app lock (not served). The passcode is kept as a
 * salted SHA-256 hash. While a passcode is set, it watches the app's activities: when one resumes
 * (other than PasscodeUnlockActivity and the disabled activities) after the app was away longer than
 * the timeout, it shows PasscodeUnlockActivity.
 */
public class DefaultAppLock implements Application.ActivityLifecycleCallbacks {
    private static final String PASSWORD_KEY = "passcode_hash";
    private static final String SALT_KEY = "passcode_salt";

    private final Application mApp;
    private final SharedPreferences mPref;
    private String[] mDisabledActivities = new String[0];
    private int mDefaultTimeout;
    private int mLockTimeout;
    private long mLostFocusTime = -1;

    public DefaultAppLock(Application app) {
        mApp = app;
        mPref = app.getSharedPreferences("passcode_lock", Context.MODE_PRIVATE);
        // the timeout PasscodePreferencesActivity keeps
        mDefaultTimeout = app.getSharedPreferences("passcode_timer", 0).getInt("passtime", 2);
        mLockTimeout = mDefaultTimeout;
    }

    public void enable() {
        if (isPasswordLocked()) {
            mApp.unregisterActivityLifecycleCallbacks(this);
            mApp.registerActivityLifecycleCallbacks(this);
        }
    }

    public void disable() {
        mApp.unregisterActivityLifecycleCallbacks(this);
    }

    /** Shows the unlock screen at the next resume, whatever the timeout. */
    public void forcePasswordLock() {
        mLostFocusTime = -1;
    }

    public boolean isPasswordLocked() {
        return mPref.contains(PASSWORD_KEY);
    }

    public void setDisabledActivities(String[] disabledActivities) {
        mDisabledActivities = disabledActivities;
    }

    public void setDefaultTimeout(int seconds) {
        mDefaultTimeout = seconds;
    }

    /** The timeout for the next check only; then the default applies again. */
    public void setOneTimeTimeout(int seconds) {
        mLockTimeout = seconds;
    }

    /** Sets the passcode, or removes it (and the lock) when null. */
    public void setPassword(String password) {
        if (password == null) {
            mPref.edit().remove(PASSWORD_KEY).remove(SALT_KEY).commit();
            disable();
        } else {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
            mPref.edit().putString(SALT_KEY, saltText).putString(PASSWORD_KEY, hash(saltText, password)).commit();
            mLostFocusTime = SystemClock.elapsedRealtime();
            enable();
        }
    }

    public boolean verifyPassword(String password) {
        String stored = mPref.getString(PASSWORD_KEY, null);
        if (stored == null || !MessageDigest.isEqual(stored.getBytes(StandardCharsets.US_ASCII),
                hash(mPref.getString(SALT_KEY, ""), password).getBytes(StandardCharsets.US_ASCII))) {
            return false;
        }
        mLostFocusTime = SystemClock.elapsedRealtime();
        return true;
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isWatched(Activity activity) {
        Class<?> c = activity.getClass();
        return c != PasscodeUnlockActivity.class && !Arrays.asList(mDisabledActivities).contains(c.getSimpleName())
                && !Arrays.asList(mDisabledActivities).contains(c.getName());
    }

    private boolean mustShowUnlockScreen() {
        if (!isPasswordLocked()) return false;
        if (mLostFocusTime < 0) return true;
        int timeout = mLockTimeout;
        mLockTimeout = mDefaultTimeout;
        if (SystemClock.elapsedRealtime() - mLostFocusTime >= timeout * 1000L) {
            mLostFocusTime = -1;
            return true;
        }
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isWatched(activity)) mLostFocusTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isWatched(activity) && mustShowUnlockScreen()) {
            Intent i = new Intent(activity.getApplicationContext(), PasscodeUnlockActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(i);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
