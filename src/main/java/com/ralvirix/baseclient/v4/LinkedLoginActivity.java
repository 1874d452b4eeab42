package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the LinkedIn authorization page of the "auth_url" extra. The redirect to the OAuth
 * callback ends it with LINKEDIN_ACTIVITY_RESULT and the "oauth_verifier" extra. Subclasses
 * name another callback and result code.
 */
public class LinkedLoginActivity extends Activity {
	public static final int LINKEDIN_ACTIVITY_RESULT = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(callbackUrl())) {
					Intent result = new Intent();
					result.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
					setResult(resultCode(), result);
					finish();
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("auth_url"));
	}

	protected String callbackUrl() {
		return LinkedInHelper.OAUTH_CALLBACK_URL;
	}

	protected int resultCode() {
		return LINKEDIN_ACTIVITY_RESULT;
	}
}
