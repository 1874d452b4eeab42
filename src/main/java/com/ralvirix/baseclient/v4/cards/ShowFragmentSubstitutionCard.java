/*
 * Shows a player-substitution card built from a JSON string that newInstance stores in the
 * fragment arguments. onCreateView inflates the card layout and calls findAndInitViews. That
 * method parses the string and fills two mirrored panels, entering from fields.first and leaving
 * from fields.second. If inflation or binding throws, the error layout is shown and showingError
 * is set, so refreshFragment stops rebinding. Images load through Picasso, with a placeholder
 * avatar for empty URLs. Each HTML body is rendered in a WebView, or the WebView is hidden when
 * the body is empty.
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

public class ShowFragmentSubstitutionCard extends BaseFragment{
	private View myView;
	/**
	 * True only after onCreateView fell back to the error layout, meaning myView has none of the
	 * card's views.
	 */
	private boolean showingError;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		Log.d("sh_card", "onCreateView");
		View v = null;
		// A JSONException is caught inside findAndInitViews and never reaches this catch. Other
		// exceptions do reach it, such as a NullPointerException when a leaving view is missing
		// from the layout, and they swap in the error layout.
		try{
			showingError = false;
			myView = inflater.inflate(R.layout.card_substitution, container, false);
			v = myView;
			findAndInitViews(v);
			return v;
		}catch(Exception ex){
			showingError = true;
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowTextFragment", ex);
			return myView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}
	

	/**
	 * The arguments are re-read on every call, so a refresh rebinds from the same stored JSON
	 * string.
	 */
	protected void findAndInitViews(View v){
		String args = getArguments().getString("args");
		
		ImageView enterImage = (ImageView)v.findViewById(R.id.enter_image);
		ImageView enteringPlayer = (ImageView)v.findViewById(R.id.entering_player);
		TextView enteringNumber = (TextView)v.findViewById(R.id.entering_number);
		TextView enteringName = (TextView)v.findViewById(R.id.entering_name);
		TextView enteringTeam = (TextView)v.findViewById(R.id.entering_team);
		TextView enteringPosition = (TextView)v.findViewById(R.id.entering_position);
		WebView enteringCard = (WebView)v.findViewById(R.id.entering_card_body);
		
		ImageView leavingImage = (ImageView)v.findViewById(R.id.leaving_image);
		ImageView leavingPlayer = (ImageView)v.findViewById(R.id.leaving_player);
		TextView leavingNumber = (TextView)v.findViewById(R.id.leaving_number);
		TextView leavingName = (TextView)v.findViewById(R.id.leaving_name);
		TextView leavingTeam = (TextView)v.findViewById(R.id.leaving_team);
		TextView leavingPosition = (TextView)v.findViewById(R.id.leaving_position);
		WebView leavingCard = (WebView)v.findViewById(R.id.leaving_card_body);
		
		
		// getString throws when a key is absent, so the first missing key skips every later step.
		// For example, with no "second" object the entering panel is filled and the leaving panel
		// keeps its layout defaults.
		try {
			JSONObject json2 = new JSONObject(args);
			JSONObject fields = json2.getJSONObject("fields");
			JSONObject enteringJSON = fields.getJSONObject("first");

			//GET ENTERING INFORMATION
			String enteringActionURL = enteringJSON.getString("action");
			// Each entering view is null-checked, so a layout lacking one of them simply skips
			// that field.
			if(enterImage!=null){
				if(enteringActionURL==null||enteringActionURL.equals("")){
					enterImage.setImageResource(R.drawable.avatar_usuario_anonimo);
				}else{
					Picasso.with(getActivity())
					  .load(enteringActionURL).fit().centerCrop()
					  .into(enterImage);
				}
			}
			String enteringPlayerURL = enteringJSON.getString("player");
			if(enteringPlayer!=null){
				if(enteringPlayerURL==null||enteringPlayerURL.equals("")){
					enteringPlayer.setImageResource(R.drawable.avatar_usuario_anonimo);
				}else{
					// Player photos are cropped to fill and then rounded with a factor of .18f,
					// while the action image is only cropped.
					Picasso.with(getActivity())
					  .load(enteringPlayerURL).fit().centerCrop()
					  .transform(new RoundedTransformation(.18f))
					  .into(enteringPlayer);
				}
			}
			if(enteringNumber!=null)enteringNumber.setText(enteringJSON.getString("number"));
			if(enteringTeam!=null)enteringTeam.setText(enteringJSON.getString("team"));
			if(enteringName!=null)enteringName.setText(enteringJSON.getString("name"));
			if(enteringPosition!=null)enteringPosition.setText(enteringJSON.getString("position"));
			if(enteringCard!=null){
				String enteringBodyHtml = enteringJSON.getString("body");
				if(!enteringBodyHtml.equals("")){
					// With a null base URL and an empty history URL, the body is rendered as UTF-8
					// HTML. An empty body uses GONE so the WebView takes no space.
					enteringCard.loadDataWithBaseURL(null, enteringBodyHtml, "text/html", "utf-8", "");
				}else{
					enteringCard.setVisibility(View.GONE);
				}
			}
			
			//GET LEAVING INFORMATION
			JSONObject leavingJSON = fields.getJSONObject("second");
		
			String leavingURL = leavingJSON.getString("action");
			if(leavingURL==null||leavingURL.equals("")){
				leavingImage.setImageResource(R.drawable.avatar_usuario_anonimo);
			}else{
				Picasso.with(getActivity())
				  .load(leavingURL).fit().centerCrop()
				  .into(leavingImage);
			}
			String leavingPlayerURL = leavingJSON.getString("player");
			if(leavingPlayerURL==null||leavingPlayerURL.equals("")){
				leavingPlayer.setImageResource(R.drawable.avatar_usuario_anonimo);
			}else{
				Picasso.with(getActivity())
				  .load(leavingPlayerURL).fit().centerCrop()
				  .transform(new RoundedTransformation(.18f))
				  .into(leavingPlayer);
			}
			leavingNumber.setText(leavingJSON.getString("number"));
			leavingTeam.setText(leavingJSON.getString("team"));
			leavingName.setText(leavingJSON.getString("name"));
			leavingPosition.setText(leavingJSON.getString("position"));
			String leavingBodyHtml = leavingJSON.getString("body");
			if(!leavingBodyHtml.equals("")){
				leavingCard.loadDataWithBaseURL(null, leavingBodyHtml, "text/html", "utf-8", "");
			}else{
				leavingCard.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Logs the raw arguments even when parsing failed part way.
		Log.d("sh_card", "json2="+args);
	}

	/**
	 * myView is whichever layout onCreateView inflated, including the error layout after a
	 * failure; views are only rebound when the card layout is showing.
	 */
	public void refreshFragment(){
		if(!showingError)this.findAndInitViews(myView);
		super.refreshFragment();
	}

	/**
	 * The JSON travels in the arguments Bundle under "args", which the fragment keeps when it is
	 * recreated, so findAndInitViews can parse it again later.
	 */
	public static ShowFragmentSubstitutionCard newInstance(String argsString) {
		ShowFragmentSubstitutionCard f = new ShowFragmentSubstitutionCard();

		Bundle args = new Bundle();
		args.putString("args", argsString);
		f.setArguments(args);
		Log.d("sh_card", "newInstance");
		return f;
	}

}
