/*
 * Shows a team's user-uploaded photos in a three-column grid and offers an upload button. The
 * atcode and team name come from the arguments set by newInstance. onCreateView inflates the
 * layout, wires the views and starts an asynchronous fetch whose response fills mFotos and calls
 * showFotos. showFotos also runs during view setup, which matters when mFotos was already loaded
 * for an earlier view. Image click and upload callbacks come from the host through the setters and
 * are only passed on.
 */
package com.ralvirix.fpt.userteam;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.JSONClasses;

public class FotosFragment extends BaseFragment {
    private View mView;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private FotosAdapter mAdapter;
    private JSONClasses.ImageMedia[] mFotos;
    private View mLayoutNoData;
    FotosAdapter.IOnImageClickListener mOnImageClickListener;
    UploadMediaRequest mUploadMediaRequest;

    private String mAtcode;

    @Override
    public String getFragmentPageName() {
        return "Fotos";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Any exception here, including missing arguments, swaps in the error layout. The fetch is
        // skipped if the failure comes before it starts.
        try {
            mView = inflater.inflate(R.layout.fragment_team_fotos, container, false);
            mAtcode = getArguments().getString("atcode");
            findAndInitViews(mView);
            String teamName = getArguments().getString("teamName");
            getFotosAguante(mAtcode, teamName);
        } catch (Exception ex) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
        }
        return mView;
    }

    public void setUploadMediaRequest(UploadMediaRequest listener) {
        mUploadMediaRequest = listener;
    }

    private void findAndInitViews(View view) {

        Button uploadMedia = (Button) view.findViewById(R.id.upload_media);
        uploadMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                // getActivity is null once the fragment is detached, so the analytics event is
                // skipped then; the upload callback still runs if one was set.
                if (context != null) {
                    GoogleAnalyticsManager.sendEventToAnalytics(context, mAtcode, "uploadMedia", "fotoDelAguante");
                }
                if (mUploadMediaRequest != null) {
                    mUploadMediaRequest.OnUploadMediaRequested();
                }
            }
        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.fotos_recycler);
        mLayoutNoData = view.findViewById(R.id.layout_no_data);

        if (mRecyclerView != null) {
            Log.d("aguante", "mRecyclerView no es null en create");
            mRecyclerView.setHasFixedSize(true);

            // three-column grid
            mLayoutManager = new GridLayoutManager(getActivity(),3, GridLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Rebuilds the grid from photos already held; on first creation mFotos is still null
            // and this does nothing.
            showFotos();

        }
    }

    private void showFotos() {
        // An empty or absent result creates no adapter and leaves the no-data layout as it is.
        if (mFotos != null && mFotos.length > 0) {
            Log.d("aguante", "showing fotos " + mFotos.length);
            mAdapter = new FotosAdapter(getActivity(),mFotos);
            // The click listener is copied into the adapter only here, so setOnImageClickListener
            // must be called before the photos are shown for it to reach this grid.
            mAdapter.setOnImageClickListener(mOnImageClickListener);

            Log.d("aguante", "mRecyclerView null "+(mRecyclerView == null));
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mAdapter);

                mRecyclerView.setVisibility(View.VISIBLE);
                mLayoutNoData.setVisibility(View.GONE);
            }
        }
    }

    public void getFotosAguante(String atcode, String teamName) {
        // The team name becomes the tag, so "Club Uno" becomes "CLUB_UNO" and the query ends in
        // tags=user_upload_CLUB_UNO.
        String teamTag = teamName.toUpperCase().replace(" ","_");
        ApiCalls.get("atcode/" + atcode + "/medias/?tags=user_upload_" + teamTag, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final String response) {
                Log.d("aguante","on success");
                Gson gson = new GsonBuilder().create();
                JSONClasses.ImageMedia[] medias = gson.fromJson(response, JSONClasses.ImageMedia[].class);
                Log.d("aguante", "medias " + medias.length);
                // Kept in the field so a later view recreation can show the photos again without
                // fetching them again.
                mFotos = medias;
                showFotos();
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                // A failed request is only logged, and the grid stays as it was.
                Log.e("aguante",responseBody,error);
            }
        });
    }

    public void setOnImageClickListener(FotosAdapter.IOnImageClickListener listener) {
        mOnImageClickListener = listener;
    }

    /**
     * Stores both values as arguments, which onCreateView reads back by the same keys.
     */
    public static FotosFragment newInstance(String atcode, String teamName) {
        FotosFragment f = new FotosFragment();

        Bundle args = new Bundle();
        args.putString("atcode",atcode);
        args.putString("teamName",teamName);
        f.setArguments(args);

        return f;
    }

    /**
     * The host implements this to react when the upload button is pressed.
     */
    public interface UploadMediaRequest {
        void OnUploadMediaRequested();
    }
}
