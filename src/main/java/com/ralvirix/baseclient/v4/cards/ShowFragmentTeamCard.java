/*
 * Shows a team card from a JSON string that newInstance stores in the fragment arguments.
 * findAndInitViews reads the "fields" object on creation and on every refreshFragment. It fills
 * the team name, a logo, a flag and two HTML WebViews. Fields are read with optString, which
 * returns "" for a missing key, so an absent field hides its view instead of aborting the rest.
 * onCreateView shows the error layout if inflation or binding throws.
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

public class ShowFragmentTeamCard extends BaseFragment{
	private View myView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		Log.d("sh_card", "onCreateView");
		View v = null;
		try{
			myView = inflater.inflate(R.layout.card_team, container, false);
			v = myView;
			findAndInitViews(v);
			return v;
		}catch(Exception ex){
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowTextFragment", ex);
			return myView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}
	

	protected void findAndInitViews(View v){
		String args = getArguments().getString("args");
		TextView team = (TextView)v.findViewById(R.id.team_name);
		ImageView teamLogo = (ImageView)v.findViewById(R.id.team_logo);
		ImageView teamFlag = (ImageView)v.findViewById(R.id.team_flag);
		WebView teamInfo = (WebView)v.findViewById(R.id.team_info);
		WebView cardBody = (WebView)v.findViewById(R.id.card_body);
		// A JSONException comes only from a malformed string or a missing "fields" object, and in
		// that case no view is set.
		try {
			JSONObject json2 = new JSONObject(args);
			JSONObject fields = json2.getJSONObject("fields");
			Log.d("sh_card", "fiels arrived="+fields);
			
			// A missing "team" key leaves the name blank rather than failing.
			team.setText(fields.optString("team"));
			if(teamLogo!=null){

				// The "image" key feeds teamLogo, which is cropped and rounded. An empty URL hides
				// the view; no placeholder is shown.
				String urlImage = fields.optString("image");
				if(urlImage==null||urlImage.equals("")){
					teamLogo.setVisibility(View.GONE);
				}else{
					Picasso.with(getActivity())
					  .load(urlImage).fit().centerCrop()
					  .transform(new RoundedTransformation(.18f))
					  .into(teamLogo);
				}
			}
			if(teamFlag!=null){
				String urlLogo = fields.optString("logo");
				if(urlLogo==null||urlLogo.equals("")){
					teamFlag.setVisibility(View.GONE);
				}else{
					// The flag is loaded at its natural size, without fit or crop.
					Picasso.with(getActivity())
					  .load(urlLogo)
					  .into(teamFlag);
				}
			}
			String infoHtml = fields.optString("info");
			// Empty HTML hides the WebView with GONE, so the layout collapses around it.
			if(!infoHtml.equals("")){
				teamInfo.loadDataWithBaseURL(null, infoHtml, "text/html", "utf-8", "");
			}else{
				teamInfo.setVisibility(View.GONE);
			}
			String bodyHtml = fields.optString("body");
			if(!bodyHtml.equals("")){
				cardBody.loadDataWithBaseURL(null, bodyHtml, "text/html", "utf-8", "");
			}else{
				cardBody.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("sh_card", "json2="+args);
	}

	public void refreshFragment(){
		// Rebinds from the stored arguments before the base class refresh runs.
		this.findAndInitViews(myView);
		super.refreshFragment();
	}

	public static ShowFragmentTeamCard newInstance(String argsString) {
		ShowFragmentTeamCard f = new ShowFragmentTeamCard();

		Bundle args = new Bundle();
		args.putString("args", argsString);
		f.setArguments(args);
		Log.d("sh_card", "newInstance");
		return f;
	}

}
