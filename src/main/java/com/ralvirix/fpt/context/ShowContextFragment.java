/*
 * Fragment that lists the matches stored as JSON under the current key in
 * MetadataManager.atcodeContext. onCreateView parses that JSON into a CurrentMatch array and
 * builds the list through findAndInitViews. It shows an error layout instead when the context is
 * missing or empty, or when anything throws. Adapter clicks are relayed to the fragment's own
 * listeners. refreshFragment parses the stored JSON again and rebuilds the adapter on the view
 * created earlier.
 */
package com.ralvirix.fpt.context;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;

public class ShowContextFragment extends BaseFragment {


    public String getFragmentTag() {
        return "fragmentContext";
    }

    @Override
    public String getFragmentPageName() {
        return "homeContextPage";
    }

    public interface OnInteractiveSelectedListener {
        void onInteractiveSelected(CurrentMatch interactiveId);
    }
    public interface OnMatchSelectedListner {
        void onMatchSelected(CurrentMatch id);
    }

    OnInteractiveSelectedListener mOnInteractiveSelectedListener;
    OnMatchSelectedListner mOnMatchSelectedListener;

    private RecyclerView mRecyclerView;
    private ContextAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private CurrentMatch[] myDataset;
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_context, container, false);

            // The lookup key is whatever AtcodeManager.currentAtcode holds when the view is
            // created.
            String ctx = MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode);
            if (ctx == null || ctx.isEmpty()) {
                // The error layout replaces the list layout, and findAndInitViews is not run, so
                // no adapter is created.
                mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            } else {
                Gson gson = new GsonBuilder().create();
                myDataset = gson.fromJson(ctx, CurrentMatch[].class);
                findAndInitViews(mView);
            }
        } catch (Exception e) {
            // Any exception, including a JSON parse failure or a missing view, also falls back to
            // the error layout.
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }

        return mView;
    }

    private void findAndInitViews(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.contextsList);
        // The lookup finds nothing when mView is the error layout, so a later refresh on that view
        // does nothing.
        if(mRecyclerView!=null) {
            mRecyclerView.setHasFixedSize(true);
            // Each call creates a new layout manager and adapter, so a refresh discards the
            // previous list state.
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new ContextAdapter(myDataset, getActivity());
            // The relay reads the fragment's listener field at click time and forwards the match
            // only when a listener is set.
            mAdapter.setOnInteractivoListener(new ContextAdapter.OnInteractivoListener() {
                @Override
                public void onInteractivoSelected(CurrentMatch match) {
                    if (mOnInteractiveSelectedListener != null) {
                        mOnInteractiveSelectedListener.onInteractiveSelected(match);
                    }
                }
            });
            mAdapter.setOnMatchSelected(new ContextAdapter.OnMatchSelectedListner() {
                @Override
                public void onMatchSelected(CurrentMatch match) {
                    if (mOnMatchSelectedListener != null) {
                        mOnMatchSelectedListener.onMatchSelected(match);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);

            // Scrolls to the first match whose type is "live", and the null check skips the loop
            // when nothing was parsed.
            for (int i = 0; myDataset != null && i < myDataset.length; i++) {
                if (myDataset[i].type.equals("live")) {
                    mRecyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Stores ctx in the arguments bundle under the key "context".
     */
    public static ShowContextFragment newInstance(String ctx) {
        ShowContextFragment f = new ShowContextFragment();
        Bundle args = new Bundle();
        args.putString("context", ctx);
        f.setArguments(args);
        return f;
    }


    /**
     * This method set the listener that will detect de event from this fragment.
     * @param listener On interactive listner
     */
    public void setOnInteractiveSelectedListener(OnInteractiveSelectedListener listener) {
        this.mOnInteractiveSelectedListener = listener;
    }

    public void setOnMatchSelected(OnMatchSelectedListner listener){
        this.mOnMatchSelectedListener = listener;
    }

    @Override
    public void refreshFragment() {
        Log.d("lifecycle", "Fragment refreshed in showcontextfragment");
        // A null ctx makes Gson return null, which leaves an empty list. Unlike onCreateView, this
        // method has no catch, so malformed JSON throws to the caller.
        String ctx = MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode);
        Gson gson = new GsonBuilder().create();
        myDataset = gson.fromJson(ctx, CurrentMatch[].class);
        if(mView!=null) {
            findAndInitViews(mView);
        }
    }
}
