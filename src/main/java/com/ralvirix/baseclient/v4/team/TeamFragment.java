/*
 * Shows one pager page with a team's upper-cased name, its connected count and its logo, and
 * reports a tap on the logo to a listener. The JSONObject constructor keeps the team in a field
 * and also stores its string form under "team" in the arguments. When the fragment is created with
 * the no-argument constructor, onCreate parses the team back from those arguments. The listener is
 * set separately and is not stored in the arguments, so a recreated page has none until
 * setTeamSelectedListener is called again.
 */
package com.ralvirix.baseclient.v4.team;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamFragment extends Fragment {
	
	JSONObject mTeam;

	/**
	 * Receives the page's team object when its logo is tapped.
	 */
	public interface TeamSelectedListener {
		public void onTeamSelected(JSONObject team);
	}
	private TeamSelectedListener mTeamSelectedListener;
	public void setTeamSelectedListener(TeamSelectedListener listener){ 
		Log.d("team.set.listener", "listener: " + (listener != null));
		mTeamSelectedListener = listener;
	}
	
	/**
	 * A null team stores a null string, so onCreate leaves mTeam null and the page shows the bare
	 * layout.
	 */
	public TeamFragment (JSONObject team){
		mTeam = team;
		Bundle args = new Bundle();
		args.putString("team", team != null ? team.toString() : null);
		setArguments(args);
	}
	public TeamFragment (){
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page that the system recreates gets its team back from its arguments.
		if (mTeam == null && getArguments() != null && getArguments().getString("team") != null) {
			try {
				// On a parse failure the error is only logged and mTeam stays null, so
				// findAndInitViews fills in nothing.
				mTeam = new JSONObject(getArguments().getString("team"));
			} catch (JSONException e) {
				Log.e("TeamFragment", "team", e);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v;
		
		try{			
			v = inflater.inflate(R.layout.team_fragment, container, false);
			findAndInitViews(v);
		}catch(Exception e){
			v = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError" , "ShowRankingFragment", e);
		}
		return v;		
	}
	
	private void findAndInitViews(View v){
		// Errors here are only logged, so onCreateView still returns the team layout, possibly
		// only partly filled.
		try{			
			ImageView teamLogo = (ImageView) v.findViewById(R.id.teamLogo);
			TextView teamName = (TextView) v.findViewById(R.id.teamName);
			TextView teamAmount = (TextView) v.findViewById(R.id.teamAmount);
			if(mTeam != null){					
				// optString returns "" for a missing name and optInt returns 0 for a missing
				// amount; for example, amount 12 shows "12 " followed by the localized suffix.
				String name = mTeam.optString("name");
				Log.d("team.adapter.name", name);
				int amount = mTeam.optInt("amount");	
				teamName.setText(name.toUpperCase());	
				teamAmount.setText(amount + " " + getString(R.string.team_fragment_conectados));	
				JSONObject logo = mTeam.optJSONObject("logo");									
				// Without a "logo" object the view keeps the image set in the layout.
				if(logo != null){											 
					ImageHelper.loadBaseImage(getActivity(), logo, teamLogo, getResources().getDrawable(R.drawable.placeholder_teamlogo_big),"small");
				}							

				JSONObject cover = mTeam.optJSONObject("cover");									
				if(cover != null){											 
					ImageHelper.loadBaseImage(getActivity(), cover, null, getResources().getDrawable(R.drawable.placeholder_teamlogo_big),"small");
				}	
				// The listener field is read at tap time, so a listener set after the view was
				// built is still used.
				teamLogo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.d("team.selected", mTeam.toString());
						Log.d("team.selected", "mTeamSelectedListener " + (mTeamSelectedListener != null));
						if(mTeamSelectedListener != null){
							mTeamSelectedListener.onTeamSelected(mTeam);
						}
					}
				});
			}
		}catch(Exception e){
			Log.e("TeamFragment", "findAndInitViews", e);
		}
	}
}
