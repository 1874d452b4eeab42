/*
 * Shows a banner image that opens a link. The launching intent supplies "imageURL" and "linkURL",
 * which are wrapped in a small HTML anchor and image and shown in a WebView. Any link the WebView
 * tries to follow is handed to an external ACTION_VIEW activity instead, and the close image
 * finishes the activity.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class BannerActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_banner);
		super.onCreate(savedInstanceState);

		String imageURL = getIntent().getStringExtra("imageURL");
		final String linkURL = getIntent().getStringExtra("linkURL");

		WebView wv = ((WebView) findViewById(R.id.web_view_ads));
		
		wv.setWebChromeClient(new WebChromeClient());
		// Returning true after starting the viewer keeps the WebView on the banner page, so
		// tapping the image opens linkURL in whichever app handles ACTION_VIEW.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("testeo", "string**************="+url);
			}
			
		});
		wv.getSettings().setJavaScriptEnabled(true);

		
		// htmlEncode escapes quotes and angle brackets so each URL stays inside its attribute; for
		// example a link containing " becomes &quot; rather than ending the href early.
		String urlText = "<a href=\"" + TextUtils.htmlEncode(linkURL) + "\"><img src=\"" + TextUtils.htmlEncode(imageURL) + "\"></a>";
		Log.d("fcbk", urlText);
		// The markup is loaded as inline data, so the page holds only the anchor and image.
		wv.loadDataWithBaseURL(null, urlText, "text/html", "utf-8", "");
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(false);
		// A transparent WebView background lets only the image show over the activity layout.
		wv.setBackgroundColor(0x00000000);
		
		ImageView closeBt = (ImageView)findViewById(R.id.close_ad);
		
		closeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BannerActivity.this.finish();
			}
		});
		

	}
}
