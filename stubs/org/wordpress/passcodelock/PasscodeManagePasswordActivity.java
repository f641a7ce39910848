package org.wordpress.passcodelock;

import android.os.Bundle;

/**
 * Stand-in for the WordPress passcode-lock fork's passcode screen (not served), started by
 * PasscodePreferencesActivity with extra "type": ENABLE_PASSLOCK (new passcode, typed twice),
 * DISABLE_PASSLOCK (current passcode, then the lock is removed) or CHANGE_PASSWORD (current passcode,
 * then a new one twice); extra "message" replaces the first prompt.
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {
    private int type = -1;
    private String unverifiedPasscode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", -1);
        String message = getIntent().getStringExtra("message");
        if (message != null) {
            topMessage.setText(message);
        } else {
            topMessage.setText(type == PasscodePreferencesActivity.ENABLE_PASSLOCK
                    ? R.string.passcodelock_prompt_new : R.string.passcodelock_prompt_message);
        }
    }

    @Override
    protected void onPinLockInserted() {
        String passLock = mPinCodeField.getText().toString();
        mPinCodeField.setText("");
        switch (type) {
            case PasscodePreferencesActivity.DISABLE_PASSLOCK:
                if (getAppLock().verifyPassword(passLock)) {
                    getAppLock().setPassword(null);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showPasswordError();
                }
                break;
            case PasscodePreferencesActivity.ENABLE_PASSLOCK:
                if (unverifiedPasscode == null) {
                    topMessage.setText(R.string.passcodelock_prompt_reenter);
                    unverifiedPasscode = passLock;
                } else if (passLock.equals(unverifiedPasscode)) {
                    getAppLock().setPassword(passLock);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    unverifiedPasscode = null;
                    topMessage.setText(R.string.passcodelock_prompt_new);
                    showPasswordError();
                }
                break;
            case PasscodePreferencesActivity.CHANGE_PASSWORD:
                if (getAppLock().verifyPassword(passLock)) {
                    topMessage.setText(R.string.passcodelock_prompt_new);
                    type = PasscodePreferencesActivity.ENABLE_PASSLOCK;
                } else {
                    showPasswordError();
                }
                break;
        }
    }
}
