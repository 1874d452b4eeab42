/*
 * Shows a player card built from the JSON string in the "args" argument: position, number, name
 * and team text, a rounded player photo, and two optional HTML sections shown in WebViews. An
 * empty image URL shows the anonymous avatar instead, and empty HTML fields hide their WebView.
 * onCreateView fills a freshly inflated card and falls back to an error layout on any exception.
 * refreshFragment re-fills the stored view.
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
import com.ralvirix.baseclient.v4.adapters.RoundedTransformation;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentPlayerCard extends BaseFragment
{	
	public ShowFragmentPlayerCard() 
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
			
			myView = inflater.inflate(R.layout.card_player, container, false);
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
		TextView position = (TextView) v.findViewById(R.id.position);
		TextView number = (TextView) v.findViewById(R.id.number);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView team = (TextView) v.findViewById(R.id.team);
		ImageView player = (ImageView) v.findViewById(R.id.player);

		WebView playerInfo = (WebView) v.findViewById(R.id.player_info);
		WebView cardBody = (WebView) v.findViewById(R.id.card_body);

		try {
			JSONObject dataText = new JSONObject(json);
			// position, number, team, name and image are required keys (getString throws on
			// absence); playerInfo and body may be absent.
			JSONObject fields = dataText.getJSONObject("fields");
			position.setText(fields.getString("position"));
			number.setText(fields.getString("number"));
			team.setText(fields.getString("team"));
			name.setText(fields.getString("name"));
			
			// An empty image URL shows the anonymous avatar; otherwise Picasso scales the image to
			// fill the view, crops it centered, then applies RoundedTransformation.
			String url = fields.getString("image");
			if ( url != null && !url.equals("")) {
				Picasso.with(getActivity())
						.load(url)
						.fit()
						.centerCrop()
						.transform(new RoundedTransformation(0.18f))
						.into(player);
			} else
				player.setImageResource(R.drawable.avatar_usuario_anonimo);

			// optString yields "" for a missing key, which hides the player info WebView.
			String playerInfoHtml = fields.optString("playerInfo");
			if (!playerInfoHtml.equals("")) {
				playerInfo.loadDataWithBaseURL(null, playerInfoHtml, "text/html", "utf-8", "");
			}
			else
			{
				playerInfo.setVisibility(View.GONE);
			}

			String bodyHtml = fields.optString("body");
			if (!bodyHtml.equals("")) {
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
	public static ShowFragmentPlayerCard newInstance(String argsJson) 
	{
		ShowFragmentPlayerCard f = new ShowFragmentPlayerCard();
		Bundle args = new Bundle();
		args.putString("args", argsJson);
		f.setArguments(args);
		
		Log.d("sh_card", "newInstance");
		
		return f;
	}
}
