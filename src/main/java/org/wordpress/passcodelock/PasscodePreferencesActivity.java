/*
 * Shows and edits the app-lock settings: turning the passcode lock on or off, changing the
 * passcode, and choosing the lock timeout. Every enabled state and text color on the screen comes
 * from AppLockManager's current lock and its isPasswordLocked(). The switch and modify actions
 * open PasscodeManagePasswordActivity with a "type" extra that is also the request code. Whatever
 * result comes back, onActivityResult calls updateUI to redraw from the lock's new state. The
 * timeout choice is stored in seconds in the "passcode_timer" preferences under "passtime" and is
 * also pushed to the lock.
 */
package org.wordpress.passcodelock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class PasscodePreferencesActivity extends AppCompatActivity {

	/**
	 * Values for the "type" extra sent to PasscodeManagePasswordActivity, reused as request codes
	 * for startActivityForResult.
	 */
	static final int ENABLE_PASSLOCK = 0;
	static final int DISABLE_PASSLOCK = 1;
	static final int CHANGE_PASSWORD = 2;

	/**
	 * Spinner positions in the order setFormatTimeAdapter adds its labels; onItemSelected maps
	 * each one to a timeout in seconds.
	 */
	static final int LOCK_TIME_0 = 0;
	static final int LOCK_TIME_1 = 1;
	static final int LOCK_TIME_2 = 2;
	static final int LOCK_TIME_3 = 3;
	static final int LOCK_TIME_4 = 4;
	static final int LOCK_TIME_5 = 5;
	static final int LOCK_TIME_6 = 6;

	// AlertDialog Manager
	AlertDialogManager alertDialogManager;

	/**
	 * The change-passcode row, which should be usable only while a password lock is set.
	 */
	private RelativeLayout passcode_modifier;
    private TextView switcher_text, modifier_text, timer_modifier_text, hint_text;
    private Spinner spinner;
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_preferences);
        setToolbar();

		// These views must be found before setFormatTimeAdapter runs, because it sets up the
		// spinner and reads the lock state.
		spinner = (Spinner) findViewById(R.id.spinner_format_time);
	    passcode_modifier = (RelativeLayout) findViewById(R.id.passcode_modifier);
	    switcher_text = (TextView) findViewById(R.id.switcher_text);
	    modifier_text = (TextView) findViewById(R.id.modifier_text);
	    timer_modifier_text = (TextView) findViewById(R.id.timer_modifier_text);
	    hint_text = (TextView) findViewById(R.id.hint_text);

        setFormatTimeAdapter();

		// The locked branch leaves passcode_modifier enabled as the layout inflated it, while
		// updateUI sets it to true explicitly.
		if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            // The two named packages get white text (white_40 when the lock is off); any other
            // package gets black text (light_gray when the lock is off).
            if (this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || this.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
                switcher_text.setText(R.string.disable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.white));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.white));
                hint_text.setTextColor(getResources().getColor(R.color.white));
            } else {
                switcher_text.setText(R.string.disable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.black));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.black));
                hint_text.setTextColor(getResources().getColor(R.color.black));
            }
		} else {
			// The spinner is disabled again at the end of setFormatTimeAdapter, so this repeats
			// that result.
			passcode_modifier.setEnabled(false);
			spinner.setEnabled(false);
            if (this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || this.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
                switcher_text.setText(R.string.enable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.white_40));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.white_40));
                hint_text.setTextColor(getResources().getColor(R.color.white_40));
            } else {
                switcher_text.setText(R.string.enable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.light_gray));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.light_gray));
                hint_text.setTextColor(getResources().getColor(R.color.light_gray));
            }
		}
        alertDialogManager = new AlertDialogManager(PasscodePreferencesActivity.this);

	}

	/**
	 * The navigation click goes through onBackPressed, so the toolbar arrow finishes with the same
	 * right-shift animation as the back key.
	 */
	private void setToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.passcode_toolbar);
        mToolbar.setTitle(getResources().getText(R.string.app_lock));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

	/**
	 * Only calls super, so a configuration change needs no extra handling here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Picks DISABLE_PASSLOCK when a lock is set and ENABLE_PASSLOCK otherwise. Disabling hands the
	 * prepared intent and type to alertDialogManager, while enabling starts the manage activity
	 * directly with request code 0 and a left-shift animation.
	 */
	public void goSwitch(View v) {
        int type = AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked() ? DISABLE_PASSLOCK
                : ENABLE_PASSLOCK;
        Intent intent = new Intent(PasscodePreferencesActivity.this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", type);
        if (type == DISABLE_PASSLOCK) {
            alertDialogManager.showDisableAppLockerDialog(intent, type);
        } else {
            startActivityForResult(intent, type);
            overridePendingTransition((R.anim.activity_shift_left_hide),
                    (R.anim.activity_shift_left));
        }
	}

	/**
	 * Always sends CHANGE_PASSWORD with a "message" prompt for the current passcode, and uses
	 * activity_shift_left_hide for both the enter and exit animations.
	 */
	public void goModify(View v) {
		Intent i = new Intent(PasscodePreferencesActivity.this,PasscodeManagePasswordActivity.class);
		i.putExtra("type", CHANGE_PASSWORD);
		i.putExtra("message", getString(R.string.locker_enter_ori_password));
		startActivityForResult(i, CHANGE_PASSWORD);
        overridePendingTransition((R.anim.activity_shift_left_hide),
                (R.anim.activity_shift_left_hide));
	}

    /**
     * The label array and int_time_format are parallel and both must match LOCK_TIME_*. For
     * example, index 4 is "1 " plus the minute string, which is 60 seconds.
     */
    private void setFormatTimeAdapter() {
        String []time_format = {"2 "+getString(R.string.TIMER_SECOND), "5 "+getString(R.string.TIMER_SECOND), "10 "+getString(R.string.TIMER_SECOND), "30 "+getString(R.string.TIMER_SECOND),
            "1 "+getString(R.string.TIMER_MINUTE), "5 "+getString(R.string.TIMER_MINUTE), "10 "+getString(R.string.TIMER_MINUTE)};
        int []int_time_format = {2, 5, 10, 30, 60, 300, 600};
        
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.spinner_textview);
        adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
        // Labels go in by index, so the adapter positions equal the indexes in int_time_format.
        for (int i=0; i<time_format.length; ++i) {
            adapter.add(time_format[i]);
        }
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Mode 0 is a private preferences file. The stored value survives only when the
                // position hits the default case, outside 0 through 6.
                SharedPreferences pref = getSharedPreferences("passcode_timer", 0);
                int time = pref.getInt("passtime", 2);
                
                // Example: position 5 ("5 minutes") gives time = 300.
                switch (position) {
                case LOCK_TIME_0:
                    time = 2;
                    break;
                case LOCK_TIME_1:
                    time = 5;
                    break;
                case LOCK_TIME_2:
                    time = 10;
                    break;
                case LOCK_TIME_3:
                    time = 30;
                    break;
                case LOCK_TIME_4:
                    time = 60;
                    break;
                case LOCK_TIME_5:
                    time = 300;
                    break;
                case LOCK_TIME_6:
                    time = 600;
                    break;

                default:
                    break;
                }
                
                // Both the default timeout and the one-time timeout get the same number of
                // seconds.
                AppLockManager.getInstance().getCurrentAppLock().setDefaultTimeout(time);
                AppLockManager.getInstance().getCurrentAppLock().setOneTimeTimeout(time);
                
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("passtime", time);
                // commit() writes synchronously, so the value is stored before the callback
                // returns.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Restores the saved choice. For example, a stored value of 60 matches index 4, so the
        // spinner selects position 4. If nothing matches, the selection is left as it was.
        SharedPreferences pref = getSharedPreferences("passcode_timer", 0);
        int default_time = pref.getInt("passtime", 2);
        for (int i=0; i<int_time_format.length; ++i) {
            if (int_time_format[i] == default_time) {
                spinner.setSelection(i);
                break;
            }
        }
        
        // The timeout can be picked only while a password lock is set.
        spinner.setEnabled(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every request code falls to default, and neither resultCode nor data is read, so a
		// cancelled or failed child activity still triggers a redraw from the lock's actual state.
		switch (requestCode) {

		default:
			updateUI();
			break;
		}

	}

	/**
	 * Same color and text rules as onCreate, but it also sets passcode_modifier and the spinner
	 * enabled or disabled both ways, because the lock state may have changed in either direction.
	 */
	private void updateUI() {
		if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
			passcode_modifier.setEnabled(true);
			spinner.setEnabled(true);
            if (this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || this.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
                switcher_text.setText(R.string.disable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.white));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.white));
                hint_text.setTextColor(getResources().getColor(R.color.white));
            } else {
                switcher_text.setText(R.string.disable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.black));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.black));
                hint_text.setTextColor(getResources().getColor(R.color.black));
            }
		} else {
			passcode_modifier.setEnabled(false);
			spinner.setEnabled(false);
            if (this.getPackageName().equalsIgnoreCase("com.velveza.aimusics") || this.getPackageName().equalsIgnoreCase("as.arc.aivideos")) {
                switcher_text.setText(R.string.enable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.white_40));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.white_40));
                hint_text.setTextColor(getResources().getColor(R.color.white_40));
            } else {
                switcher_text.setText(R.string.enable_app_locker);
                modifier_text.setTextColor(getResources().getColor(R.color.light_gray));
                timer_modifier_text.setTextColor(getResources().getColor(R.color.light_gray));
                hint_text.setTextColor(getResources().getColor(R.color.light_gray));
            }
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // The up button finishes with the same right-shift animation as onBackPressed; other items
        // go to the superclass, and its return value is passed back.
        if (id == android.R.id.home) {
            finish();
            this.overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
        this.overridePendingTransition(R.anim.activity_shift_right, R.anim.activity_shift_right_hide);
    }

}
