package org.wordpress.passcodelock;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the WordPress passcode-lock fork's keyboard screen (not served): a 4-digit pin typed on
 * an on-screen keypad (layout/passcode_keyboard.xml); a full pin goes to {@link #onPinLockInserted}.
 */
public abstract class AbstractPasscodeKeyboardActivity extends AppCompatActivity {
    static final int PIN_LENGTH = 4;

    protected EditText mPinCodeField;
    protected TextView topMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_keyboard);
        mPinCodeField = (EditText) findViewById(R.id.pin_field);
        topMessage = (TextView) findViewById(R.id.passcodelock_prompt);
    }

    public void onDigit(View v) {
        if (mPinCodeField.length() < PIN_LENGTH) {
            mPinCodeField.append(((Button) v).getText());
            if (mPinCodeField.length() == PIN_LENGTH) {
                onPinLockInserted();
            }
        }
    }

    public void onErase(View v) {
        int length = mPinCodeField.length();
        if (length > 0) {
            mPinCodeField.getText().delete(length - 1, length);
        }
    }

    protected void showPasswordError() {
        mPinCodeField.setText("");
        Toast.makeText(this, R.string.passcodelock_wrong_passcode, Toast.LENGTH_SHORT).show();
    }

    protected DefaultAppLock getAppLock() {
        return AppLockManager.getInstance().getCurrentAppLock();
    }

    protected abstract void onPinLockInserted();
}
