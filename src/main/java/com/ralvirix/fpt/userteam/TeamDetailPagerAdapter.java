/*
 * Builds the five pages of a team detail pager: a match fixture list, a photo page for the atcode
 * and team name, a video list of the goal ids, a scorers list and a news feed. The constructor
 * takes the data and the setters take the listeners. getItem reads both each time it creates a
 * page, so a listener set after a page was made does not reach that page. getPageTitle maps the
 * same positions to fixed titles.
 */
package com.ralvirix.fpt.userteam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.baseclient.v4.IamatApplication;
import com.ralvirix.baseclient.v4.fixture.FixtureObject;
import com.ralvirix.baseclient.v4.fixture.FixtureRecyclerAdapter;
import com.ralvirix.baseclient.v4.fixture.ScorerData;
import com.ralvirix.baseclient.v4.fixture.ShowFixtureFragment;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.baseclient.v4.youtube.YoutubeListAdapter;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.JSONClasses;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamDetailPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Positions shared by getItem and getPageTitle; they run 0 to 4, matching the count of 5
	 * returned by getCount.
	 */
	public static final int PARTIDOS_POSITION = 0, AGUANTE_POSITION = 1,
			GOLES_POSITION = 2, SCORERS_POSITION = 3, NOTICIAS_POSITION = 4;
	private final ScorerData[] mScorerDatas;
	private final String[] mIdGoles;
	private final FixtureObject.FixtureMatch[] mMatches;
	/**
	 * Null until setOnMatchSelectedListner is called; the fixtures page receives whatever value
	 * this holds when it is created.
	 */
	private FixtureRecyclerAdapter.OnMatchSelectedListener listener;
	private final String mAtcode;
	private final JSONClasses.TeamItem mTeam;
	private YoutubeListAdapter.OnVideoSelectedListener mOnVideoSelectedListener;

	/**
	 * Keeps the given arrays and team as passed; mTeam must be non-null before the photos page is
	 * built, since getItem reads its name.
	 */
	public TeamDetailPagerAdapter(FragmentManager fm, ScorerData[] scorerDatas,
			String[] idGoles, FixtureObject.FixtureMatch[] matches, String atcode, JSONClasses.TeamItem team) {
		super(fm);
		mScorerDatas = scorerDatas;
		mIdGoles = idGoles;
		mMatches = matches;
		mAtcode = atcode;
		mTeam = team;
	}

	public void setOnVideoSelectedListener(YoutubeListAdapter.OnVideoSelectedListener listener) {
		mOnVideoSelectedListener = listener;
	}
	
	public void setUploadMediaRequest(FotosFragment.UploadMediaRequest listener) {
		mUploadMediaRequest = listener;
	}

	/**
	 * Each call makes a new fragment for the position; any position outside 0 to 4 also yields the
	 * news page through the default branch.
	 */
	@Override
	public Fragment getItem(int position) {
		BaseFragment ret;
		switch (position) {
		case PARTIDOS_POSITION:
			ShowFixtureFragment fixtures = ShowFixtureFragment.newInstance(mMatches, "", -1, -1);
			fixtures.setOnMatchSelected(listener);
			ret = fixtures;
			break;
		case AGUANTE_POSITION:
			FotosFragment fotos = FotosFragment.newInstance(mAtcode, mTeam.name);
			fotos.setOnImageClickListener(mOnImageClickListener);
			fotos.setUploadMediaRequest(mUploadMediaRequest);
			ret = fotos;
			break;
		case GOLES_POSITION:
			// Builds the request for the video list, e.g. ids {"a","b"} give
			// {"parameters":{"id":"a,b"},"apiType":"videos"}.
			JSONObject data = new JSONObject();
			JSONObject params = new JSONObject();
			try {
				params.put("id", TextUtils.join(",", mIdGoles));
				data.put("parameters", params);
				data.put("apiType", "videos");
			} catch (JSONException e) {
				Log.e("TeamDetailPagerAdapter", "getItem " + position, e);
			}
			ShowYoutubeListFragment youtube = ShowYoutubeListFragment.newInstance(data.toString());
			youtube.setOnVideoSelectedListener(mOnVideoSelectedListener);
			ret = youtube;
			break;
		case SCORERS_POSITION:
			ret = ScorersFragment.newInstance(mScorerDatas);
			break;
		case NOTICIAS_POSITION:
		default:
			ret = ShowRssFeedFragment
					.newInstance(
							IamatApplication.getAppContext().getString(R.string.team_news_feed_url),
							"_feed_1401490298007");
			break;
		}
		return ret;
	}

	@Override
	public int getCount() {
		// The pager asks only for positions 0 to getCount()-1, here 0 to 4.
		return 5;
	}

	/**
	 * Titles follow the same positions as getItem, and the default again falls to the news title.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		String ret;
		switch (position) {
		case PARTIDOS_POSITION:
			ret = "Partidos";
			break;
		case AGUANTE_POSITION:
			ret = "El Aguante";
			break;
		case GOLES_POSITION:
			ret = "Goles";
			break;
		case SCORERS_POSITION:
			ret = "Goleadores";
			break;
		case NOTICIAS_POSITION:
		default:
			ret = "Noticias";
			break;
		}
		return ret;
	}

	public void setOnMatchSelectedListner(FixtureRecyclerAdapter.OnMatchSelectedListener listener) {
		this.listener = listener;
	}
	
	FotosAdapter.IOnImageClickListener mOnImageClickListener;

	public void setOnImageClickListener(FotosAdapter.IOnImageClickListener onImageClickListener) {
		this.mOnImageClickListener = onImageClickListener;
	}

	private FotosFragment.UploadMediaRequest mUploadMediaRequest;

}
