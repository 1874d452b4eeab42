package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirix.baseclient.v4.TwitterHelper;

/**
 * Shows the Twitter authorization page of the "auth_url" extra. The redirect to
 * TwitterHelper.CALLBACK_URL ends it with TWITTER_ACTIVITY_RESULT and the "oauth_verifier" extra.
 */
public class TwitterLoginActivity extends Activity {
    public static final int TWITTER_ACTIVITY_RESULT = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(TwitterHelper.CALLBACK_URL)) {
                    Intent result = new Intent();
                    result.putExtra("oauth_verifier", Uri.parse(url).getQueryParameter("oauth_verifier"));
                    setResult(TWITTER_ACTIVITY_RESULT, result);
                    finish();
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("auth_url"));
    }
}
