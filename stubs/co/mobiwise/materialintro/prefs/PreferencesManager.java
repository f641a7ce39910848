/*
 * Unlike the library's class, nothing here resets one id or all of them.
 */
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Stand-in for MaterialIntroView's PreferencesManager (library not served): which intros were shown. */
public class PreferencesManager {
    private final SharedPreferences sharedPreferences;

    public PreferencesManager(Context context) {
        sharedPreferences = context.getSharedPreferences("material_intro_preferences", Context.MODE_PRIVATE);
    }

    public boolean isDisplayed(String id) {
        return sharedPreferences.getBoolean(id, false);
    }

    public void setDisplayed(String id) {
        sharedPreferences.edit().putBoolean(id, true).apply();
    }
}
