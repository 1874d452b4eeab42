/*
 * Shows an HTML page inside a WebView. The markup comes either inline from the JSON string passed
 * under the "args" argument or, when that has no "html" key, from a media record fetched by its
 * "_id" through AtcodeManager.getMedia. Either way the markup goes through
 * Utilities.addFontandColor2Webview with the current body text color and font before
 * loadDataWithBaseURL renders it. findAndInitViews does all the setup, and refreshFragment reruns
 * it on the view kept from onCreateView. Link clicks go through a WebViewClient that hands one
 * custom app scheme and mailto links to other apps and lets the WebView load everything else.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowBrowserFragment extends BaseFragment {

	/**
	 * Holds the markup to render; it is replaced by its styled version before loading, and is
	 * filled from the fetched media when the page is loaded by id.
	 */
	protected String mRecievedHtml;
	protected String mRecievedMediaID;
	/**
	 * Reset to null on each setup, so a missing "historyId" does not keep the value from an
	 * earlier run.
	 */
	protected String mRecievedHistoryID;

    protected ProgressBar mProgressBar;
    protected WebView webView;

	/**
	 * Root view kept so refreshFragment can rerun setup on it; after a failed setup it points at
	 * the error layout instead.
	 */
	private View myView;


    public String getFragmentTag() {
        return "fragmentBrowser";
    }


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view;

        try {

            view = inflater.inflate(R.layout.fragment_show_browser, container,
                    false);
            myView = view;

            findAndInitViews(view);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container,
                    false);
			Log.e("CreateViewError", "ShowBrowserFragment", e);
            view = myView;
        }

        return view;

    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    protected void findAndInitViews(View v) {
		try {
			// Reads the JSON string stored by newInstance; malformed JSON lands in the catch below
			// and leaves the fields as far as they had been set.
			JSONObject args = new JSONObject(getArguments().getString("args"));

            mRecievedHistoryID = null;

            if (args.has("historyId")) {
                mRecievedHistoryID = args.getString("historyId");
            }

            // With "html" present the page renders directly; otherwise "_id" is required, and a
            // missing one makes getString throw into the catch below.
            if (args.has("html")) {
				mRecievedHtml = args.getString("html");
			} else {
				mRecievedHtml = null;
				mRecievedMediaID = args.getString("_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        mProgressBar = (ProgressBar)v.findViewById(R.id.browserProgressBar);

    webView = (WebView) v.findViewById(R.id.webView);

        // A fully transparent background lets the fragment's own layout show behind the page.
        webView.setBackgroundColor(0x00000000);
        webView.setVerticalScrollBarEnabled(false);
        
        // The cache directory is scoped by the current atcode, so each atcode gets its own WebView
        // cache; mkdirs also creates any missing parent folders.
        String CACHE_PATH = getActivity().getCacheDir().toString()+"/Iamat/"+AtcodeManager.currentAtcode+"/webviewcache";
        File dir = new File(CACHE_PATH);
        if (!dir.exists())
        	dir.mkdirs();
        
        webView.getSettings().setAppCachePath(CACHE_PATH);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(1); // cache if available
        

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
       

		// There are three cases: inline html renders at once, an id starts an asynchronous fetch
		// whose callback renders later, and neither leaves the WebView empty.
		if (mRecievedHtml == null) {

			if (mRecievedMediaID != null) {

				AtcodeManager.getMedia(getActivity(),
						mRecievedMediaID,
						new AtcodeManager.MediaCallback() {

							@Override
							public void onFinishRequest(
									String media) {

								try {
									JSONObject htmlJSON = new JSONObject(
											media);
									// Expects a response shaped as an object whose "data" object
									// holds "html"; any other shape throws JSONException, and the
									// page stays unloaded.
									mRecievedHtml = htmlJSON.getJSONObject(
											"data").getString("html");
									
									mRecievedHtml = Utilities.addFontandColor2Webview(mRecievedHtml, AtcodeManager.bodyTextColor, AtcodeManager.textFont);
									
									// A null base URL with "text/html" and utf-8 loads the string
									// itself as the document.
									webView.loadDataWithBaseURL(null,
											mRecievedHtml, "text/html",
											"utf-8", ""); 
									
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
			}

		} else {

			mRecievedHtml = Utilities.addFontandColor2Webview(mRecievedHtml, AtcodeManager.bodyTextColor, AtcodeManager.textFont);
			webView.loadDataWithBaseURL(null,
					mRecievedHtml, "text/html",
					"utf-8", ""); 
		}

		// Intercepts navigations started from the page; returning true means the fragment handled
		// the URL, and false lets the WebView load it itself.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
					// A URL in this scheme goes to whatever app registers it, and
					// ActivityNotFoundException falls back to a store listing. Each path reports
					// its own event name to analytics and server stats inside a separate try, so a
					// stats failure does not change the result.
					if (url.startsWith("meli://")) {
					try {
						Intent meliIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(meliIntent);
						try {
							GoogleAnalyticsManager.sendEventToAnalytics(getActivity(),
									AtcodeManager.currentAtcode, "meli_intent", url);
							((MainActivity)getActivity()).sendStatsToServer("meli_intent", url);
						} catch (Exception sere) {
							Log.e("ShowBrowserFragment","urlOverride.error sending meli_intent to stats", sere);
						}
						result = true;
					} catch (ActivityNotFoundException e) {
						Log.e("ShowBrowserFragment", "urlOverride.error", e);
						Intent meliIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.mercadolibre"));
						try {
							startActivity(meliIntent);
						} catch (ActivityNotFoundException storeError) {
							Log.e("ShowBrowserFragment", "urlOverride.error", storeError);
						}
						try {
							GoogleAnalyticsManager.sendEventToAnalytics(getActivity(),
									AtcodeManager.currentAtcode, "meli_app_store", url);
							((MainActivity)getActivity()).sendStatsToServer("meli_app_store", url);
						} catch (Exception sere) {
							Log.e("ShowBrowserFragment","urlOverride.error sending meli_intent to stats", sere);
						}
						result = true;				
					} catch (Exception e) {
						Log.e("ShowBrowserFragment", "urlOverride.error", e);
						// Any other failure returns false, so the WebView tries to load the URL
						// itself.
						result = false;
					}
				} else		
					if (url.startsWith("mailto:")) {
					Log.d("ShowBrowserFragment", "url: "+url);
					final String prefix = "mailto:";
					int indexof = url.indexOf(prefix);
					Log.d("ShowBrowserFragment", "indexof "+indexof);
					String mailto = url.substring(indexof+prefix.length());
					Log.d("ShowBrowserFragment", "mailto: "+mailto);
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailto});
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Registrarme");
					startActivity(Intent.createChooser(sendIntent, "Enviar Email"));
					result = true;
				}
				
				return result;
			}
		});

	}

    @Override
    public void refreshFragment() {
    	// Reruns the whole setup, which re-reads the arguments and reloads the page, before the
    	// base refresh.
    	findAndInitViews(myView);
        super.refreshFragment();
    }


    // newInstance constructor for creating fragment with arguments
    public static ShowBrowserFragment newInstance(String args) {
        // Wraps the JSON string under "args", the key findAndInitViews reads.
        ShowBrowserFragment f = new ShowBrowserFragment();
        Bundle args2 = new Bundle();
        args2.putString("args", args);
        f.setArguments(args2);
        return f;
    }

}
