/*
 * Shows a match card built from the JSON string in the "args" argument: header, title, text, two
 * team logos, an optional action image and an optional HTML body shown in a WebView. Empty header,
 * action or body values hide their views. onCreateView fills a freshly inflated card and falls
 * back to an error layout on any exception. refreshFragment re-fills the view kept in myView.
 */
package com.ralvirix.baseclient.v4.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentMatchCard extends BaseFragment
{	
	public ShowFragmentMatchCard() 
	{}
	
	/**
	 * Holds the last inflated view, the one refreshFragment fills again.
	 */
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("sh_card", "onCreateView");
		
		View v;
		try {
			
			myView = inflater.inflate(R.layout.card_match, container, false);
			v = myView; 
			
			findAndInitViews(v);	
		}
		catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			v = myView;
			Log.e("CreateViewError", "ShowTextFragment", e);
		}
		
		return v;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	protected void findAndInitViews(View v) 
	{		
		String json = getArguments().getString("args");
		TextView txtHeader = (TextView) v.findViewById(R.id.txtHeader);
		TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		TextView txtText = (TextView) v.findViewById(R.id.txtText);
		ImageView imgAction = (ImageView) v.findViewById(R.id.imgAction);
		ImageView imgTeam1Logo = (ImageView) v.findViewById(R.id.imgTeam1Logo);
		ImageView imgTeam2Logo = (ImageView) v.findViewById(R.id.imgTeam2Logo);

		WebView cardBody = (WebView) v.findViewById(R.id.cardBody);

		try {
			JSONObject dataText;
			dataText = new JSONObject(json);
			// Keys header, text, title, logo1, logo2 and action are read with getString and so
			// must be present, though some may be empty; body is read with optString and may be
			// absent.
			JSONObject fields = dataText.getJSONObject("fields");

			String HeaderString = fields.getString("header");
			// An empty header hides the header label entirely instead of showing a blank line.
			if (HeaderString != null && !HeaderString.equals(""))
				txtHeader.setText(fields.getString("header"));
			else
				txtHeader.setVisibility(View.GONE);
			
			String text = fields.getString("text");
			txtText.setText(text);

			txtTitle.setText(fields.getString("title"));
			
			String url1 = fields.getString("logo1");
			if (url1 != null && !url1.equals(""))
			{
				Picasso.with(getActivity()).load(url1).into(imgTeam1Logo);
			}
			
			String url2 = fields.getString("logo2");
			if (url2 != null && !url2.equals(""))
			{
				Picasso.with(getActivity()).load(url2).into(imgTeam2Logo);
			}

			// An empty action URL hides the action image rather than leaving the layout's image.
			String urlAction = fields.getString("action");
			if (urlAction != null && !urlAction.equals(""))
			{
				Picasso.with(getActivity()).load(urlAction).into(imgAction);
			}
			else
			{
				imgAction.setVisibility(View.GONE);
			}

			// optString gives "" when body is missing, which hides the WebView.
			String bodyHtml = fields.optString("body");
			if (!bodyHtml.equals("")) {
				// The HTML is loaded as data with no base URL and an empty history URL.
				cardBody.loadDataWithBaseURL(null, bodyHtml, "text/html", "utf-8", "");
			}
			else
			{
				cardBody.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d("sh_card", "json2=" + json);
	}
	
	@Override
	public void refreshFragment() {
		findAndInitViews(myView);
		super.refreshFragment();
	}
	
	/**
	 * Preferred way to create the card, since findAndInitViews reads its data from the "args"
	 * argument.
	 */
	public static ShowFragmentMatchCard newInstance(String argsJson) 
	{
		ShowFragmentMatchCard f = new ShowFragmentMatchCard();
		Bundle args = new Bundle();
		args.putString("args", argsJson);
		f.setArguments(args);
		
		return f;
	}

}
