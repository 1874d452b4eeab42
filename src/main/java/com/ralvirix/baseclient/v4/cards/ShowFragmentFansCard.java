/*
 * Shows a fan-count card built from the JSON string passed through newInstance under "args": a
 * header, fan totals for two teams, both team logos, and a check mark on the logo of the user's
 * team. The user's team is read from a "userTeam" JSON string in shared preferences for the
 * current atcode. If that is absent or unparsable, it is the first id in the user's "teams" list
 * that matches a team in the atcode info. refreshFragment repeats the same fill on the view kept
 * in myView. If building the view throws, an error layout is shown in its place.
 */
package com.ralvirix.baseclient.v4.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentFansCard extends BaseFragment
{	
	public ShowFragmentFansCard() 
	{}
	
	/**
	 * Holds the last inflated view, the one refreshFragment fills again.
	 */
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.d("sh_card", "onCreateView");
		
		View v;
		// JSONException is handled inside findAndInitViews, so this fallback only catches other
		// failures, such as a missing view or a null argument string.
		try {
			
			myView = inflater.inflate(R.layout.card_fans, container, false);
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
		// Set by newInstance; the Bundle is kept by the fragment system across recreation.
		String json = getArguments().getString("args");
		TextView txtHeader = (TextView) v.findViewById(R.id.txtHeader);
		TextView txtTeam1Qty = (TextView) v.findViewById(R.id.txtTeam1Qty);
		TextView txtTeam2Qty = (TextView) v.findViewById(R.id.txtTeam2Qty);
		ImageView imgTeam1Logo = (ImageView) v.findViewById(R.id.imgTeam1Logo);
		ImageView imgTeam2Logo = (ImageView) v.findViewById(R.id.imgTeam2Logo);
		ImageView imgTeam1LogoOK = (ImageView) v.findViewById(R.id.imgTeam1LogoOK);
		ImageView imgTeam2LogoOK = (ImageView) v.findViewById(R.id.imgTeam2LogoOK);
		try {
			// Expects {"fields": {...}} with header, fansQty1, fansQty2, logo1, logo2, team1Id and
			// team2Id; getString and getInt throw on a missing key, which stops filling there and
			// leaves later views as in the layout.
			JSONObject dataText = new JSONObject(json); 
			JSONObject fields = dataText.getJSONObject("fields");
			txtHeader.setText(fields.getString("header"));
			
			txtTeam1Qty.setText(String.valueOf(fields.getInt("fansQty1")));
			txtTeam2Qty.setText(String.valueOf(fields.getInt("fansQty2")));
			
			String url1 = fields.getString("logo1");
			// An empty logo URL skips the load, leaving the layout's own image.
			if (url1 != null && !url1.equals(""))
			{
				Picasso.with(getActivity()).load(url1).into(imgTeam1Logo);
			}
			
			String url2 = fields.getString("logo2");
			if (url2 != null && !url2.equals(""))
			{
				Picasso.with(getActivity()).load(url2).into(imgTeam2Logo);
			}
			
			JSONObject userJSON = UserDataManager.getUserDataJson(getActivity());
			// optJSONArray returns null when "teams" is absent; findUserTeam accepts that.
			JSONArray userTeams = userJSON.optJSONArray("teams");
			
			JSONObject atcodeTeam = findUserTeam(userTeams);
			if ( atcodeTeam != null )
			{
				String team1Id = fields.getString("team1Id");
				String team2Id = fields.getString("team2Id");
				
				// Team 1 is checked first, so at most one check mark is shown even if both ids
				// match.
				if (team1Id.equals(atcodeTeam.optString("_id")))
				{
					imgTeam1LogoOK.setVisibility(View.VISIBLE);
				}
				else
				{
					if (team2Id.equals(atcodeTeam.optString("_id")))
					{
						imgTeam2LogoOK.setVisibility(View.VISIBLE);
					}	
				}
			}
		}
		catch (JSONException e) {e.printStackTrace();}
		
		Log.d("sh_card", "json2=" + json);
	}

    /**
     * Returns the user's team object or null. A preference entry takes precedence over the team
     * list.
     */
    private JSONObject findUserTeam(JSONArray teams) {

        String userTeamStr =  Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "userTeam");

        if ( userTeamStr != null && !userTeamStr.equals("")) {
            try {
                return new JSONObject(userTeamStr);
            } catch (JSONException ex) {
                Log.e("findUserTeam", "userTeamStr " + userTeamStr, ex);
            }
        }

        if (teams != null && teams.length() > 0) {

            Log.d("menu.team", teams.toString());

            // The user's team order decides priority: for user teams ["t2","t1"] and atcode teams
            // t1, t2, the object for t2 is returned.
            for ( int j = 0; j < teams.length(); j++ ) {

                JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optJSONArray("teams");
                if (atcodeTeams != null) {

                    Log.d("menu.team.atcode", atcodeTeams.toString());

                    for (int i = 0; i < atcodeTeams.length(); i++) {

                        JSONObject object = atcodeTeams.optJSONObject(i);
                        if (object != null && object.optString("_id").equals(teams.optString(j))) {

                            return object;

                        }
                    }
                }

            }

        } else {

            Log.d("menu.team", "team is null");

        }

        // Reached when no preference is set and either no team list exists or no id matches; the
        // caller then shows no check mark.
        return null;
    }

	@Override
	public void refreshFragment() {
		findAndInitViews(myView);
		// Views are filled again before the base class refresh runs.
		super.refreshFragment();
	}
	
	/**
	 * Preferred way to create the card, since findAndInitViews reads its data from the "args"
	 * argument.
	 */
	public static ShowFragmentFansCard newInstance(String argsJson) 
	{
		ShowFragmentFansCard f = new ShowFragmentFansCard();
		Bundle args = new Bundle();
		args.putString("args", argsJson);
		f.setArguments(args);
		
		return f;
	}

}
