/*
 * Shows a poll's answered response as an HTML page: newInstance stores a JSON string under the
 * "args" key, and onCreateView inflates the layout and calls findAndInitViews. findAndInitViews
 * parses that string, styles the title and loads the "html" field into a transparent WebView. If
 * inflating or parsing throws, the error layout is shown instead. refreshFragment reruns the same
 * setup on the existing view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPollAnsweredResponseFragment extends com.ralvirix.baseclient.v4.fragments.BaseFragment {
	// Views
	private View myView;
	protected WebView htmlView;

	public ShowPollAnsweredResponseFragment() {
		// Empty constructor
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		try {
			myView = inflater.inflate(
					R.layout.fragment_show_poll_answered_response, container,
					false);
			findAndInitViews(myView);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPollAnsweredResponseFragment", e);
		}
		return myView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View v) throws JSONException {

		// Requires an "args" argument whose JSON contains an "html" string; a missing key throws
		// JSONException, which onCreateView turns into the error layout.
		JSONObject args = new JSONObject(getArguments().getString("args"));

		// Get views
		htmlView = (WebView) v.findViewById(R.id.webViewResult);
		TextView title = (TextView) v.findViewById(R.id.sh_result_title);
		// Set views and data
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		title.setTextColor(defColor);
		title.setTypeface(AtcodeManager.fontFace);
		htmlView.setWebViewClient(new stayOnAppWebView());
		// Fully transparent, so the fragment's background shows behind the HTML.
		htmlView.setBackgroundColor(0x00000000);

		String html = args.getString("html");
		// Loads the string itself as page content rather than fetching a URL; the last argument
		// sets the history URL to an empty string.
		htmlView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");

		htmlView.setVisibility(View.VISIBLE);
		htmlView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
			}
		});
	}

	@Override
	public void refreshFragment() {
		try {
			findAndInitViews(myView);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.refreshFragment();
	}

	public static ShowPollAnsweredResponseFragment newInstance(String args) {
		ShowPollAnsweredResponseFragment fragment = new ShowPollAnsweredResponseFragment();

		Bundle bundle = new Bundle();
		bundle.putString("args", args);
		fragment.setArguments(bundle);

		return fragment;
	}

	// WebviewClient to show the internal urls inside the app
	private class stayOnAppWebView extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the link in this same WebView and returns true, so the system does not hand
			// the URL to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
