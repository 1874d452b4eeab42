/*
 * Shows a pushed ranking. newInstance stores the JSON text under "args", and onCreateView inflates
 * fragment_show_ranking and lets findAndInitViews parse it. The ranked array feeds a
 * RankingListViewAdapterV2, and the optional "me" object fills a summary line or hides it. Any
 * exception while building, such as JSON with neither list key, falls back to the error layout
 * with a log entry.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RankingListViewAdapterV2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live ranking page (sh_ranking): the pushed "users" or "ranking" list and, when present, the
 * user's own place ("me").
 */
public class ShowRankingFragment extends BaseFragment {

    public String getFragmentTag() {
        return "fragmentRanking";
    }

    @Override
    public String getFragmentPageName() {
        return "rankingVivo";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            v = inflater.inflate(R.layout.fragment_show_ranking, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowRankingFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) throws JSONException {
        JSONObject data = new JSONObject(getArguments().getString("args"));
        // When both keys exist "users" wins; when neither does, getJSONArray throws and the error
        // layout is shown.
        JSONArray users = data.has("users") ? data.getJSONArray("users") : data.getJSONArray("ranking");

        // Not from the menu: points are read per atcode (points.<atcode>.total).
        ListView list = (ListView) v.findViewById(R.id.ranking_listview);
        // The adapter gets the array back as JSON text, not as the parsed object.
        list.setAdapter(new RankingListViewAdapterV2(getActivity(), users.toString(), null, false));

        TextView meTV = (TextView) v.findViewById(R.id.ranking_me);
        JSONObject me = data.optJSONObject("me");
        if (me != null) {
            // For me {position: 3, points: 120, data: {name: "Sam"}} the line reads "#3 Sam - 120"
            // followed by the _puntos string; a missing "data" throws, a missing position or
            // points leaves that part empty.
            meTV.setText("#" + me.optString("position") + " " + me.getJSONObject("data").optString("name")
                    + " - " + me.optString("points") + getString(R.string._puntos));
        } else {
            meTV.setVisibility(View.GONE);
        }
    }

    /**
     * The JSON goes into the arguments, so a fragment recreated by the system still has its data.
     */
    public static ShowRankingFragment newInstance(String dataJson) {
        ShowRankingFragment f = new ShowRankingFragment();
        Bundle args = new Bundle();
        args.putString("args", dataJson);
        f.setArguments(args);
        return f;
    }
}
