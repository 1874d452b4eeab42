/*
 * Hosts a swipeable pager of ranking tabs. The "parameters" argument is parsed as JSON and its
 * "types" array is handed to RankingPagerAdapter, which uses the child fragment manager, so each
 * tab is a nested fragment. Title and no-data text take the atcode's body text color.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingPagerFragment extends BaseFragment {

    @Override
    public String getFragmentPageName() {
        return "ranking";
    }

    private TextView mRankingTV;
    private TextView mNoDataTV;
    private ImageView mNoDataImage;

    private ViewPager mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_show_ranking_pager, container,
                false);

        // Color.parseColor throws IllegalArgumentException for a string it cannot read, and
        // nothing here catches it.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        mRankingTV = (TextView) v.findViewById(R.id.rankingText);
        mNoDataTV = (TextView) v.findViewById(R.id.noDataText);
        mNoDataImage = (ImageView) v.findViewById(R.id.noDataImage);

        mRankingTV.setTextColor(defColor);
        mNoDataTV.setTextColor(defColor);


        JSONArray rankingsArray = getParameters();

        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        RankingPagerAdapter adapter = new RankingPagerAdapter(getChildFragmentManager(), getActivity(),  rankingsArray);
        mPager = (ViewPager) v.findViewById(R.id.rankingPager);
        mPager.setAdapter(adapter);
        // This listener is called when the user swipes the screen
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        ShowData();
        return v;
    }


    /**
     * Requires an argument bundle. A missing or empty "parameters" falls back to one "General" tab
     * of type "normal" with route "period". Unparsable JSON gives an empty array, and JSON without
     * "types" gives null, which is passed to the adapter unchanged.
     */
    private JSONArray getParameters() {
        String parameters = getArguments().getString("parameters");
        if (parameters == null || parameters.equals("")) {
            parameters = "{ \"types\" : [ { \"name\" : \"General\", \"type\" : \"normal\", \"route\" : \"period\" } ] }";
        }

        JSONArray array;
        try {

            array = new JSONObject(parameters).optJSONArray("types");

        } catch (JSONException e) {
            Log.e("ranking.pager.parameters",parameters,e);
            array = new JSONArray();
        }

        return array;
    }


    /**
     * Runs unconditionally after the pager is set up, so the no-data views stay hidden even when
     * the tab list is empty.
     */
    private void ShowData() {

        mRankingTV.setVisibility(View.VISIBLE);
        mNoDataTV.setVisibility(View.GONE);
        mNoDataImage.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }


    public String getFragmentTag() {
        return "rankingPagerFragmentTag";
    }


}
