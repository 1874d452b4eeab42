/*
 * Loads the "url" argument into a WebView with JavaScript enabled and UTF-8 as the default text
 * encoding. When showProgress is set, MainActivity's wait dialog is shown and then dismissed once
 * page progress reaches 100. A load error replaces the page with a bundled asset error page.
 * newInstance builds the fragment with the dialog turned off.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;

public class ShowIframeFragment extends BaseFragment {

    /**
     * Decides whether the host's wait dialog is shown while the page loads; the no-argument
     * constructor turns it on.
     */
    boolean showProgress = true;

    public ShowIframeFragment() {
        super();
        showProgress = true;
    }

    /**
     * This flag lives only in the field, not in the arguments, so a fragment the framework
     * recreates through the no-argument constructor gets true again.
     */
    public ShowIframeFragment(boolean progress) {
        super();
        showProgress = progress;
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    public String getFragmentTag() {
        return "fragmentIFrame";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_iframe, container, false);
            findAndInitViews(v);
            return v;
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowIframeFragment", e);
            return v;
        }
    }

    /**
     * With no "url" argument nothing is loaded. The host activity is cast to MainActivity, so this
     * fragment needs that activity when the dialog is used.
     */
    private void findAndInitViews(View v) {
        String url = getArguments().getString("url");
        if (url != null) {
            if (url != null) {
                Log.d("ShowIframeFragment", "url " + url);
                final WebView webView = (WebView) v.findViewById(R.id.webView);

                if (showProgress)
                    ((MainActivity) getActivity()).showWaitDialog(getString(R.string.loading));

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDefaultTextEncodingName("utf-8");

                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        // Only a progress of 100 shows the WebView and closes the dialog. The
                        // activity is checked for null because this callback can come after the
                        // fragment has been detached.
                        if (progress == 100) {
                            webView.setVisibility(View.VISIBLE);
                            if (showProgress) {
                                try {
                                    FragmentActivity fa = getActivity();
                                    if (fa != null) {
                                        ((MainActivity) fa).dismissWaitDialog();
                                    }
                                } catch (Exception e) {
                                    Log.e("ShowIframeFragment", "onProgressChanged", e);
                                }
                            }
                        }
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                                                String failingUrl) {
                        // On any reported load error the WebView loads the asset page in place of
                        // the failed URL.
                        webView.loadUrl("file:///android_asset/myerrorpage.html");
                    }
                });
                webView.loadUrl(url);
            }

        }
    }

    /**
     * Creates a fragment with no wait dialog and the URL stored under "url", which
     * findAndInitViews reads.
     */
    public static ShowIframeFragment newInstance(String url) {
        ShowIframeFragment f = new ShowIframeFragment(false);
        Bundle args1 = new Bundle();
        args1.putString("url", url);
        f.setArguments(args1);
        return f;
    }
}
