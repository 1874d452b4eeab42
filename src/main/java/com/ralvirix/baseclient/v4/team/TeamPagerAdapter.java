package com.ralvirix.baseclient.v4.team;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.json.JSONArray;

/**
 * One TeamFragment page per team of the atcode; each page reports a pick to the listener.
 */
public class TeamPagerAdapter extends FragmentStatePagerAdapter {
    FragmentActivity mActivity;
    JSONArray mTeams;
    TeamFragment.TeamSelectedListener mListener;

    public TeamPagerAdapter(FragmentActivity activity, FragmentManager fragmentManager, JSONArray teams,
                            TeamFragment.TeamSelectedListener listener) {
        super(fragmentManager);
        mActivity = activity;
        mTeams = teams;
        mListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        TeamFragment f = new TeamFragment(mTeams.optJSONObject(position));
        f.setTeamSelectedListener(mListener);
        return f;
    }

    @Override
    public int getCount() {
        return mTeams.length();
    }
}
