/*
 * Shows a contact-support web page in a WebView, with an address that carries the user's language
 * code, region, device and app details. onCreate picks a layout by API level, binds the views and
 * toolbar, then starts TaskGetIpInfo, which sets mCountry and mContinent in the background. Its
 * onPostExecute calls setupWebView, which builds the URL from those fields and loads it. Unlike
 * the feedback screen, the locale is mapped to a short site language code. The service name and
 * version are sent only when the service name is not "ADM".
 */
package com.velveza.ui.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.LoginTool;
import com.velveza.library_velveza_ui.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
public class SupportActivity extends AppCompatActivity {
	// Base address. buildURL appends the query to this field in place; in this class it runs once,
	// from the task's onPostExecute.
	private String mUrl = "https://www.nasvendor.example/about/contact_support";
	private WebView mWebView;
	private WebViewClient mWebViewClient;
	private SharedPreferences mPref;
	private String mPrimaryMail;
	// Stays empty until TaskGetIpInfo fills it, and is sent as an empty parameter in that case.
	private String mContinent = "";
	private String mCountry = "";
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 21 the activity_faq_neo layout is used. Both layouts must provide the webview,
		// progressbar and toolbar ids, because findViews and setToolBar look them up.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			setContentView(R.layout.activity_faq_neo);
		}else{
			setContentView(R.layout.activity_faq);
		}

		mPref = getSharedPreferences("feedback",
				Context.MODE_PRIVATE);
		findViews();
		setToolBar();
		new TaskGetIpInfo().execute();
	}

	private void findViews() {
		mWebView = (WebView) findViewById(R.id.webview);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
	}

	// The navigation click listener closes the screen. The white title applies to one package
	// only.
	private void setToolBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.CONTACT_SUPPORT_TITLE);
		if(getPackageName().equalsIgnoreCase("com.velveza.aimusics")){
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		}
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Safe to dereference only because setSupportActionBar ran just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	// Maps the default locale to a site language code by prefix. Examples: zh_TW gives "zh_tw",
	// de_DE gives "ger", ja_JP gives "jpn", and pt_BR gives "en". A language-only locale such as
	// "de" has no underscore, matches no prefix, and also gives "en".
	private String getLanguage() {
		String mId = Locale.getDefault().toString().toLowerCase();
		mId = mId.toLowerCase();
		if (mId.startsWith("zh_")) {
			if (mId.startsWith("zh_tw")) {
				mId = "zh_tw";
			} else if ((mId.startsWith("zh_hk") || mId.startsWith("zh_mo")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mId = "zh_tw";
			} else if (mId.startsWith("zh_cn")) {
				mId = "zh_cn";
			} else {
				mId = "en";
			}
		} else if (mId.startsWith("en_")) {
			mId = "en";
		} else if (mId.startsWith("cs_")) {
			mId = "cs";
		} else if (mId.startsWith("es_")) {
			mId = "es";
		} else if (mId.startsWith("de_")) {
			mId = "ger";
		} else if (mId.startsWith("ko_")) {
			mId = "kor";
		} else if (mId.startsWith("fr_")) {
			mId = "fre";
		} else if (mId.startsWith("it_")) {
			mId = "ita";
		} else if (mId.startsWith("tr_")) {
			mId = "tr";
		} else if (mId.startsWith("ja_")) {
			mId = "jpn";
		} else if (mId.startsWith("nl_")) {
			mId = "dut";
		} else if (mId.startsWith("ru_")) {
			mId = "rus";
		} else {
			mId = "en";
		}
		return mId;
	}

	private void setupWebView() {
		mWebView.canGoBack();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Input is disabled while resources load and re-enabled in onPageFinished.
				mWebView.setEnabled(false);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.setEnabled(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every followed link in this WebView; true means the host handled it.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			// Console output from the page is consumed and not logged.
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return true;
			}

			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);
				// The bar shows partial progress and is hidden at 0 or at 100 and above.
				if (newProgress >= 100 || newProgress == 0) {
					mProgressBar.setVisibility(View.GONE);
				}
			};
		});
		mWebView.loadUrl(buildURL());
	}

	private String getNasModel() {
		// Null becomes "" so that URLEncoder.encode does not throw.
		return LoginTool.config_model == null ? "" : LoginTool.config_model;
	}

	private String getNasFirmwareVersion() {
		return LoginTool.config_version == null ? "" : LoginTool.config_version;
	}

	// Appends the parameters in fixed order, beginning with "?" and joining with "&". Every value
	// except lan is URL-encoded, and the mobile app fields use their own parameter names.
	private String buildURL() {
		try {
			String AND = "&", mParams = "?";

			mParams += "lan=" + getLanguage();
			mParams += AND + "continent=" + URLEncoder.encode(mContinent, "UTF-8");
			mParams += AND + "country=" + URLEncoder.encode(mCountry, "UTF-8");
			mParams += AND + "model=" + URLEncoder.encode(getNasModel(), "UTF-8");
			mParams += AND + "firmware=" + URLEncoder.encode(getNasFirmwareVersion(), "UTF-8");
			// Any package whose service name resolves to "ADM", including unknown packages, sends
			// neither nas_app nor app_version.
			if (!getAdmServiceName().equalsIgnoreCase("ADM")) {
				mParams += AND + "nas_app=" + URLEncoder.encode(getAdmServiceName(), "UTF-8");
				mParams += AND + "app_version=" + URLEncoder.encode(getADMServiceVersion(), "UTF-8");
			}
			mParams += AND + "mobile_app_name=" + URLEncoder.encode(getAppName(), "UTF-8");
			mParams += AND + "mobile_app_version=" + URLEncoder.encode(getAppVersion(), "UTF-8");
			mParams += AND + "device=" + URLEncoder.encode(buildDeviceInfo(), "UTF-8");

			mUrl += mParams;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return mUrl;
	}

	// Picks the server-side version source by package. Packages not listed here keep "", and null
	// or "0" also become "". For example, the package whose service name is set in the last branch
	// of getAdmServiceName is not listed here, so it sends nas_app with an empty app_version.
	private String getADMServiceVersion() {
		String appName = getPackageName();
		String mVersion = "";

		if (appName.equalsIgnoreCase("as.arc.aicontrol")) {
			mVersion = LoginTool.config_version;
		}
		if (appName.equalsIgnoreCase("com.velveza.aidownload")) {
			mVersion = LoginTool.mNasAppVersion;
		}
		if (appName.equalsIgnoreCase("com.velveza.aidata.phone")) {
			mVersion = LoginTool.config_version;
		}
		if (appName.equalsIgnoreCase("aiphoto.init") || appName.equalsIgnoreCase("com.velveza.aifoto")) {
			mVersion = LoginTool.mNasAppVersion;
		}
		if (appName.equalsIgnoreCase("aimusics.main") || appName.equalsIgnoreCase("com.velveza.aimusics")) {
			mVersion = LoginTool.mNasAppVersion;
		}
		if (appName.equalsIgnoreCase("com.velveza.aisecure")) {
			mVersion = LoginTool.mNasAppVersion;
		}
		if (mVersion == null || mVersion.equalsIgnoreCase("0")) {
			mVersion = "";
		}
		return mVersion;
	}

	// Package-to-label mapping covering two more packages than the feedback screen. Unknown
	// packages get the first branch's label.
	private String getAppName() {
		String appName = getPackageName();
		String mAppName = "AiMaster";
		if (appName.equalsIgnoreCase("as.arc.aicontrol")) {
			mAppName = "AiMaster";
		} else if (appName.equalsIgnoreCase("com.velveza.aidownload")) {
			mAppName = "AiDownload";
		} else if (appName.equalsIgnoreCase("com.velveza.aidata.phone")) {
			mAppName = "AiData";
		} else if (appName.equalsIgnoreCase("aiphoto.init") || appName.equalsIgnoreCase("com.velveza.aifoto")) {
			mAppName = "AiFoto";
		} else if (appName.equalsIgnoreCase("aimusics.main") || appName.equalsIgnoreCase("com.velveza.aimusics")) {
			mAppName = "AiMusic";
		} else if (appName.equalsIgnoreCase("com.velveza.aisecure")) {
			mAppName = "AiSecure";
		} else if(appName.equalsIgnoreCase("as.arc.aivideos")){
			mAppName = "AiVideos";
		}
		return mAppName;
	}

	// An unknown package yields "ADM", which makes buildURL skip the service parameters.
	private String getAdmServiceName() {
		String appName = getPackageName();
		String mAdmName = "ADM";
		if (appName.equalsIgnoreCase("as.arc.aicontrol")) {
			mAdmName = "ADM";
		} else if (appName.equalsIgnoreCase("com.velveza.aidownload")) {
			mAdmName = "Download Center";
		} else if (appName.equalsIgnoreCase("com.velveza.aidata.phone")) {
			mAdmName = "ADM";
		} else if (appName.equalsIgnoreCase("aiphoto.init") || appName.equalsIgnoreCase("com.velveza.aifoto")) {
			mAdmName = "Photo Gallery";
		} else if (appName.equalsIgnoreCase("aimusics.main") || appName.equalsIgnoreCase("com.velveza.aimusics")) {
			mAdmName = "Soundsgood";
		} else if (appName.equalsIgnoreCase("com.velveza.aisecure")) {
			mAdmName = "Surveillance Center";
		} else if(appName.equalsIgnoreCase("as.arc.aivideos")){
			mAdmName = "Looksgood";
		}
		return mAdmName;
	}

	// Version name and code joined by an underscore, e.g. "3.0.1_120". Returns null if the package
	// lookup throws.
	private String getAppVersion() {
		PackageInfo pInfo = null;
		String mAppName = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mAppName = pInfo.versionName + "_" + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mAppName;
	}

	// Model text, then " with SDK ", then the API level number.
	private String buildDeviceInfo() {
		String mDeviceInfo = Build.MODEL + " with SDK " + Build.VERSION.SDK_INT;
		return mDeviceInfo;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		// Every menu selection is reported as handled; only the home item triggers back
		// navigation.
		return true;
	}

	// Reads the country from the configuration locale and the continent from the time zone ID, all
	// without network access.
	private class TaskGetIpInfo extends AbstractAsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Uses the first locale of the list on API 24 and above, and the older single
				// locale field below it. Country names are in English.
				mCountry = getResources().getConfiguration().getLocales().get(0).getDisplayCountry(Locale.ENGLISH);
			} else {
				mCountry = getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
			}
			// Continent is the part of the time zone ID before the last '/', e.g. "Europe" in "Europe/Berlin"
			String mTimezone = TimeZone.getDefault().getID();
			int slash = mTimezone.lastIndexOf("/");
			// An ID without a slash, such as "GMT", leaves the continent empty. A nested ID like
			// "America/Indiana/Knox" gives "America/Indiana".
			mContinent = slash >= 0 ? mTimezone.substring(0, slash) : "";
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Called on the main thread once the region fields are set, so the URL built next
			// includes them.
			setupWebView();
		}
	}

}
