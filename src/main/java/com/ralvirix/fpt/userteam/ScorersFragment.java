/*
 * Lists a team's scorers vertically from the ScorerData array passed through newInstance.
 * onCreateView reads the array back from the arguments and hands it to ScorersAdapter. If anything
 * in that setup throws, the error layout is shown instead.
 */
package com.ralvirix.fpt.userteam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirix.baseclient.v4.fixture.ScorerData;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.fpt.R;

public class ScorersFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ScorersAdapter mAdapter;


    @Override
    public String getFragmentPageName() {
        return "Scorer Fragment";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView;
        try {
            mView = inflater.inflate(R.layout.fragment_team_scorers, container, false);
            // A null array makes the length check in findAndInitViews throw, and the catch turns
            // that into the error layout.
            ScorerData[] myDataSet = ((ScorerData[])getArguments().getSerializable("scorers"));

            findAndInitViews(mView, myDataSet);
        } catch (Exception ex) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }
        return mView;
    }

    private void findAndInitViews(View view, ScorerData[] myDataSet) {

        mRecyclerView = (RecyclerView) view.findViewById(R.id.scorer_list);
        View layoutNoData = view.findViewById(R.id.layout_no_data);

        if (mRecyclerView != null) {
            mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            // With no scorers, no adapter is set and the no-data layout is left as it is.
            if (myDataSet.length > 0) {
                mAdapter = new ScorersAdapter(getActivity(), myDataSet);
                mRecyclerView.setAdapter(mAdapter);

                mRecyclerView.setVisibility(View.VISIBLE);
                layoutNoData.setVisibility(View.GONE);
            }

        }
    }

    public static ScorersFragment newInstance(ScorerData[] scorerDatas) {
        ScorersFragment f = new ScorersFragment();

        Bundle args = new Bundle();
        // The array travels in the arguments bundle as a Serializable, so a recreated fragment
        // gets it back from there.
        args.putSerializable("scorers", scorerDatas);
        f.setArguments(args);

        return f;
    }
}
