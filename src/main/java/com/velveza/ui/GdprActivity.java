/*
 * Shows the consent layout. Accepting stores false under ShouldShow in the private GDPR
 * preferences, returns RESULT_OK and closes. Declining or pressing Back calls finishAffinity,
 * which closes this activity and every activity below it in the task.
 */
package com.velveza.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velveza.aifoto.R;

/** First-run consent screen that Launcher starts (request 9633) while prefs GDPR/ShouldShow is true. */
public class GdprActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdpr);

		findViewById(R.id.gdpr_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// apply() updates the in-memory preferences at once and writes them to disk in the
				// background, so the flag is already false when the caller gets the result.
				getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("ShouldShow", false).apply();
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.gdpr_decline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishAffinity();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishAffinity();
	}
}
