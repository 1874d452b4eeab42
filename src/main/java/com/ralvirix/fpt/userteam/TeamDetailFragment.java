/*
 * Shows the header and section pager for the user's chosen team in the current atcode.
 * onCreateView loads the saved team JSON from shared preferences, parses it into a TeamItem and
 * fills in the name, fan count, logo and cover. When the team has metadata, its id drives the
 * fixture lookups for the next match, the top scorers with pictures and the goal video ids. All of
 * these go into TeamDetailPagerAdapter together with the listeners the host set earlier. A failure
 * in that part is logged and leaves the header without a pager.
 */
package com.ralvirix.fpt.userteam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.fixture.FixtureController;
import com.ralvirix.baseclient.v4.fixture.FixtureObject;
import com.ralvirix.baseclient.v4.fixture.FixtureRecyclerAdapter;
import com.ralvirix.baseclient.v4.fixture.ScorerData;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.youtube.YoutubeListAdapter;
import com.ralvirix.fpt.FPTData;
import com.ralvirix.fpt.IFPTData;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONObject;

public class TeamDetailFragment extends BaseFragment {
    private View mView;
    private JSONClasses.TeamItem mUserTeam;
    private ViewPager mPager;
    private TeamDetailPagerAdapter mPagerAdapter;
    private String mAtcode;
    private FotosFragment.UploadMediaRequest mUploadMediaRequest;

    private FixtureRecyclerAdapter.OnMatchSelectedListener mOnMatchSelectedListener;
    FotosAdapter.IOnImageClickListener mOnImageClickListener;
    private YoutubeListAdapter.OnVideoSelectedListener mOnVideoSelectedListener;

    @Override
    public String getFragmentPageName() {
        return "teamDetailFragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mAtcode = getArguments().getString("atcode");
        // Reads the stored team string for this atcode; when it is null or empty, the plain layout
        // is returned with nothing filled in.
        String team = Utilities.loadStringFromSharedPrefs(getActivity(),mAtcode,"userTeam");
        Log.d("userTeam",String.valueOf(team));
        try {
            mView = inflater.inflate(R.layout.fragment_team_detail, container, false);
            if (team != null && !team.isEmpty()) {
                Gson gson = new GsonBuilder().create();
                mUserTeam = gson.fromJson(team, JSONClasses.TeamItem.class);
                findAndInitViews(mView, mUserTeam, mAtcode);
            }
        } catch (Exception ex) {
            Log.e("userTeam", team, ex);
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }
        return mView;
    }


    private void findAndInitViews(View view, JSONClasses.TeamItem userTeam, String atcode) {
        ImageView cover = (ImageView)view.findViewById(R.id.team_cover);
        ImageView logo = (ImageView)view.findViewById(R.id.team_logo);

        TextView name = (TextView)view.findViewById(R.id.team_name);
        TextView fans = (TextView)view.findViewById(R.id.team_fans);
        TextView nextMatch = (TextView)view.findViewById(R.id.team_next_match);

        // For example, an amount of 42 shows "42 Hinchas Conectados".
        fans.setText(userTeam.amount + " Hinchas Conectados");
        name.setText(userTeam.name);

        ImageHelper.loadBaseImage(getActivity(), userTeam.logo, logo, getResources().getDrawable(R.drawable.placeholder_teamlogo_big), "medium");
        ImageHelper.loadBaseImage(getActivity(),userTeam.cover, cover, getResources().getDrawable(R.drawable.bg_layout_stats),"medium");

        // Without metadata there is no team id, so no fixtures are read and no pager adapter is
        // set.
        if (userTeam.metadata != null) {
            try {

                Log.d("teamDetail", "id " + userTeam.metadata.id);


                FixtureObject.FixtureMatch[] matches = FixtureController.getMatchesByTeam(getActivity(), userTeam.metadata.id, atcode);

                Log.d("teamDetail", "matches " + matches.length);

                // Takes the first match, in the order FixtureController returns them, whose time
                // in epoch milliseconds is later than now. If none is, the next-match text keeps
                // its layout value.
                for (FixtureObject.FixtureMatch match : matches)
                {
                    if (match.time > System.currentTimeMillis()) {
                        nextMatch.setText("Proximo Partido: " + match.status);
                        break;
                    }
                }

                // Scorers get their picture URLs filled in before the pager receives them.
                ScorerData[] scorerDatas = getBestScorersByTeam(userTeam, atcode, matches);

                Log.d("teamDetail", "scorers " + scorerDatas.length);

                String[] idVideosGoles = FixtureController.getIdVideosGoles(getActivity(), userTeam.metadata.id, atcode, matches);
                Log.d("teamDetail", "goles "+idVideosGoles);

                // The listeners reach the adapter only here, so the host must call this fragment's
                // setters before its view is created for them to take effect.
                mPagerAdapter = new TeamDetailPagerAdapter(getChildFragmentManager(), scorerDatas, idVideosGoles, matches, atcode, userTeam);

                mPagerAdapter.setOnVideoSelectedListener(mOnVideoSelectedListener);
                mPagerAdapter.setOnImageClickListener(mOnImageClickListener);
                mPagerAdapter.setUploadMediaRequest(mUploadMediaRequest);
                mPagerAdapter.setOnMatchSelectedListner(mOnMatchSelectedListener);

                mPager = (ViewPager) view.findViewById(R.id.sectionTeamPager);
                mPager.setAdapter(mPagerAdapter);
            } catch (Exception ex) {
                Log.e("teamDetail","error", ex);
            }
        } else {
            Log.w("teamDetail","metadata is null");
        }

    }

    /**
     * Gets the team's top scorers for the given matches, then looks up each scorer by exact name
     * in the picture map from FPTData. The ScorerData objects are changed in place, and the same
     * array is returned.
     */
    private ScorerData[] getBestScorersByTeam(JSONClasses.TeamItem userTeam, String atcode, FixtureObject.FixtureMatch[] matches) {
        ScorerData[] ret = FixtureController.getBestScorersByTeam(getActivity(), userTeam.metadata.id, atcode, matches);

        IFPTData fptData = new FPTData();
        JSONObject jugadoresPictures = fptData.getJugadoresPictures(getActivity(), atcode, userTeam.metadata.id);

        if (jugadoresPictures != null) {
            Log.d("FPTData", "jugadoresPictures " + jugadoresPictures.toString());

            for (int i = 0; i< ret.length; i++)
            {
                ScorerData scorer = ret[i];

                if (jugadoresPictures.has(scorer.name)) {
                    // For example, an entry "A": {"image": "u"} sets A's picture to "u". An entry
                    // without "image" gives an empty string, which ScorersAdapter shows as the
                    // placeholder logo.
                    scorer.picture = jugadoresPictures.optJSONObject(scorer.name).optString("image");
                    Log.d("FPTData", "encontre picture " + scorer.picture);
                } else {
                    Log.d("FPTData", "no encontre " + scorer.name);
                }
            }
        } else {
            // With no picture map, every scorer keeps the picture FixtureController gave it.
            Log.d("FPTData","jugadoresPictures es null");
        }
        return ret;
    }

    /**
     * Returns the same value as getFragmentPageName.
     */
    public String getFragmentTag() {
        return "teamDetailFragment";
    }

    public void setOnMatchSelectedListner(FixtureRecyclerAdapter.OnMatchSelectedListener listener) {
        mOnMatchSelectedListener = listener;
    }

    public void setUploadMediaRequest(FotosFragment.UploadMediaRequest listener) {
        mUploadMediaRequest = listener;
    }

    public void setOnImageClickListener(FotosAdapter.IOnImageClickListener listener) {
        mOnImageClickListener = listener;
    }

    public void setOnVideoSelectedListener(YoutubeListAdapter.OnVideoSelectedListener listener) {
        mOnVideoSelectedListener= listener;
    }
}
