package org.wordpress.passcodelock;

import android.app.Application;

/** Stand-in for the WordPress passcode-lock fork's AppLockManager (not served): holds the app's lock. */
public class AppLockManager {
    private static AppLockManager instance;
    private DefaultAppLock currentAppLocker;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    public void enableDefaultAppLockIfAvailable(Application currentApp) {
        currentAppLocker = new DefaultAppLock(currentApp);
        currentAppLocker.enable();
    }

    public DefaultAppLock getCurrentAppLock() {
        return currentAppLocker;
    }
}
