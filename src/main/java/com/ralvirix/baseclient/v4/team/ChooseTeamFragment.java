/*
 * Shows the current atcode's teams in a swipeable pager with next and previous arrow buttons.
 * onCreateView inflates the layout and calls findAndInitViews, and falls back to an error layout
 * on any exception. findAndInitViews reads the "teams" array from AtcodeManager's info for the
 * current atcode and hands it, with the selection listener, to a TeamPagerAdapter. It then wires
 * the arrows, plus a page-change listener that hides each arrow at its end of the list.
 */
package com.ralvirix.baseclient.v4.team;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseTeamFragment extends Fragment {

	View mView;
	private ViewPager mPager;
	private TeamPagerAdapter mTeamAdapter;
	/**
	 * Stays null when the atcode info has no "teams" array; the arrow handlers and the page
	 * listener read it.
	 */
	private JSONArray mTeams;
    TeamFragment.TeamSelectedListener mTeamSelectedListener;
	
	public ChooseTeamFragment (TeamFragment.TeamSelectedListener listener){
        mTeamSelectedListener = listener;
    }
	/**
	 * Leaves mTeamSelectedListener null, so the adapter is built with a null listener.
	 */
	public ChooseTeamFragment (){
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d("chooseteam", "create");
		// Any exception during inflation or setup, such as a missing view or atcode info, swaps in
		// the error layout instead of crashing.
		try{			
			mView = inflater.inflate(R.layout.fragment_choose_team, container, false);
			findAndInitViews(mView);
			Log.d("chooseteam", "teams " + mTeams);				
		}catch(Exception e){			
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError" , "ShowAboutFragment", e);
		}
		return mView;
	}
	
	private void findAndInitViews(View v){
        mPager = (ViewPager) mView.findViewById(R.id.team_pager);

        JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode);
        
        // A missing "teams" key, or a value that is not an array, leaves mTeams null and the pager
        // with no adapter.
        if(atcodeInfo.has("teams")) {
        	mTeams = atcodeInfo.optJSONArray("teams");
            if(mTeams != null){
            	Log.d("teams.choose.pager.adapter", "ok " + mTeams);
    			mTeamAdapter = new TeamPagerAdapter(getActivity(), getChildFragmentManager(), mTeams, mTeamSelectedListener);    			
    			mPager.setAdapter(mTeamAdapter);
            }
        }        
        
        final ImageView btnNext = (ImageView) v.findViewById(R.id.btn_next_team);
        // With one team or none there is no next page, so the arrow starts hidden; when mTeams is
        // null it stays visible.
        if(mTeams != null && mTeams.length() <= 1){
        	btnNext.setVisibility(View.GONE);
        }
        btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int current = mPager.getCurrentItem();
				// For example, with 3 teams and the pager on index 1, a tap moves to index 2.
				if(mTeams != null && current < mTeams.length()){
					mPager.setCurrentItem(current + 1, true);
				}
			}
		});
        
        final ImageView btnPrevious = (ImageView) v.findViewById(R.id.btn_previous_team);
        // The pager opens on the first page, so there is nothing before it; onPageSelected shows
        // the arrow once the index is above 0.
        btnPrevious.setVisibility(View.GONE);
        btnPrevious.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int current = mPager.getCurrentItem();
				if(current > 0){
					mPager.setCurrentItem(current - 1, true);
				}
			}
		});
        
        // Visibility is recomputed on each page selection: with 3 teams, index 0 shows only next,
        // index 1 shows both, and index 2 shows only previous.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				if(index > 0){
					btnPrevious.setVisibility(View.VISIBLE);
				}else{
					btnPrevious.setVisibility(View.GONE);
				}
				
				if(index < mTeams.length() -1){
					btnNext.setVisibility(View.VISIBLE);
				}else{
					btnNext.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
    }
}
