/*
 * Shows either the privacy statement or the terms of use in a WebView, chosen by the boolean
 * isPrivacy extra that InfoList puts on the starting intent. onCreate picks the theme and layout,
 * then reads the extra before setToolBar so the title matches. setupWebView then attaches clients
 * that drive the progress bar and the enabled state before it loads the page.
 */
package com.velveza.ui.info;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velveza.library_velveza_ui.R;

public class InfoWebpage extends AppCompatActivity { 

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private String mPrivacyUrl = "https://www.vendor.example/privacy";
    private String mTermUrl = "https://www.vendor.example/terms_of_use";
    boolean isPrivacy = false;
  
    @SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        
        // setTheme has to run before setContentView to affect the inflated views, and only this
        // package switches to the Holo light theme.
        if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
        }
        // Lollipop and newer releases use activity_faq_neo, while older releases use activity_faq.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setContentView(R.layout.activity_faq_neo); 
        }
        else
        {
			setContentView(R.layout.activity_faq);
        }
		
        // The extra must be read before setToolBar, which uses it for the title, and the intent
        // must carry extras because getExtras is dereferenced directly.
        isPrivacy = getIntent().getExtras().getBoolean("isPrivacy");
        findViews();
        setToolBar();
        setupWebView();
    } 
    
    private void findViews() { 
    	mWebView = (WebView) findViewById(R.id.webview); 
    	mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
    }
    
    private void setToolBar() { 
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(isPrivacy ? getString(R.string.PRIVACY_STATEMENT) : getString(R.string.TERM_OF_USE));
        // Uses white title text for the same package that got the Holo theme.
        if (getPackageName().equalsIgnoreCase("com.velveza.aimusics")) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View v)
            {
            	InfoWebpage.this.finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    private void setupWebView() { 
    	mWebView.canGoBack(); 

    	// Enable JavaScript 
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	// Disables the WebView as each resource starts loading and re-enables it once the page
    	// finishes, so it ignores input while a page is loading.
    	mWebView.setWebViewClient(new WebViewClient() 
    	{ 
			@Override 
			public void onLoadResource(WebView view, String url)
			{ 
				super.onLoadResource(view, url); 
				mWebView.setEnabled(false); 
			}
			
			@Override 
			public void onPageFinished(WebView view, String url) 
			{ 
				super.onPageFinished(view, url); 
				mWebView.setEnabled(true); 
			} 
			
			@Override 
			public void onReceivedError(WebView view, int errorCode, String description, 
					String failingUrl) 
			{ 
				super.onReceivedError(view, errorCode, description, failingUrl); 
			} 
			
			// Returning true after loading the URL into the same view keeps link navigation inside
			// this activity rather than handing it to another app.
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{ 
				view.loadUrl(url); 
				return true; 
			} 
			
    	}); 
    	
    	mWebView.setWebChromeClient(new WebChromeClient()
		{ 
			// Returning true marks console messages as handled, so the WebView does not log them
			// itself.
			@Override 
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
			{
				return true; 
			} 
			
			@Override 
			public void onProgressChanged(WebView view, int newProgress) 
			{ 
				super.onProgressChanged(view, newProgress); 
				mProgressBar.setVisibility(View.VISIBLE); 
				mProgressBar.setProgress(newProgress); 
				// The progress bar stays visible only while progress is between 1 and 99; a report
				// of 0, or of 100 and above, hides it again.
				if (newProgress >= 100 || newProgress==0) 
				{ 
					mProgressBar.setVisibility(View.GONE); 
				} 
			} 
		});
    	mWebView.loadUrl(buildURL()); 
    } 
    
    private String buildURL() { 
    	// Reads the extra again rather than using the field; both come from the same intent, so
    	// the results agree.
    	boolean isPrivacy = getIntent().getExtras().getBoolean("isPrivacy"); 
    	return isPrivacy ? mPrivacyUrl : mTermUrl; 
    } 
}
