package org.wordpress.passcodelock;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the WordPress passcode-lock fork's unlock screen (not served): the lock shows it; the
 * right passcode closes it and sets {@link #verified}, which the sign-in screens read.
 */
public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {
    public static boolean verified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        verified = false;
        topMessage.setText(R.string.passcodelock_prompt_message);
    }

    @Override
    protected void onPinLockInserted() {
        if (getAppLock().verifyPassword(mPinCodeField.getText().toString())) {
            verified = true;
            setResult(RESULT_OK);
            finish();
        } else {
            showPasswordError();
        }
    }

    @Override
    public void onBackPressed() {
        getAppLock().forcePasswordLock();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }
}
