/*
 * Turns a JSON array of ranking descriptors into ViewPager pages, one per array slot, each titled
 * with that entry's "name".
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ralvirix.baseclient.v4.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingPagerAdapter  extends FragmentStatePagerAdapter {
    Context mContext;
    JSONArray mRankingsArray;

    public RankingPagerAdapter(FragmentManager fragmentManager, Context context, JSONArray rankingsArray) {
        super(fragmentManager);
        mContext = context;
        mRankingsArray =  rankingsArray;
    }

    /**
     * An entry whose "type" is "social" becomes a friends ranking for its "route", and any other
     * type becomes a general ranking. A slot that is not a JSON object falls back to a general
     * ranking on the "period" route, which getPageTitle titles "General".
     */
    @Override
    public Fragment getItem(int position) {
        JSONObject ranking = mRankingsArray.optJSONObject(position);
        BaseFragment f = null;
        if(ranking != null) {
            String type = ranking.optString("type");
            String route = ranking.optString("route");
            if(type.equals("social"))
                f =  new ShowRankingFriendsFragment(route);
            else
                f = new ShowRankingGeneralFragment(true, route);
        }
        else 
            f = new ShowRankingGeneralFragment(true, "period");
        
        return f;
    }

    /**
     * The page count follows the array length, so it also counts slots that are not objects.
     */
    @Override
    public int getCount() {
        return mRankingsArray.length();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        JSONObject ranking = mRankingsArray.optJSONObject(position);
        if(ranking != null)
            return ranking.optString("name");
        else
            return "General";
    }
	
}
