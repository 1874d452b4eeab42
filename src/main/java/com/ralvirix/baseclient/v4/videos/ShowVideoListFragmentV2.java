/*
 * Shows a two-column grid of the atcode's medias that carry any of this section's tags. The
 * arguments supply "tags" as a JSON array string, "atcode" and "id". findAndInitViews first shows
 * the list last cached in shared preferences, then sends two list requests, one for type "video"
 * and one for "youtube". Each successful response is filtered by tag into ids appended to _IDS.
 * Once the number of resolved requests equals the number sent, getMediaFullJson fetches the full
 * medias for all the ids in one call, caches them and rebuilds the adapter. refreshFragment zeroes
 * the counters and _IDS before starting a new round.
 */
package com.ralvirix.baseclient.v4.videos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoListFragmentV2 extends BaseFragment {

    private RecyclerView mRecyclerView;
    private VideoListAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Ids from every successful request are appended here. refreshFragment clears the list
     * before issuing new requests.
     */
    ArrayList<String> _IDS = new ArrayList<String>();

    View mView;
    private JSONArray _sectionTags;
    /**
     * totalPedidos counts list requests sent and pedidosResueltos the successful ones;
     * getMediaFullJson only acts when they are equal, so at 1 of 2 it waits and at 2 of 2 it
     * fetches.
     */
    int totalPedidos = 0;
    int pedidosResueltos = 0;
    /**
     * Holds the last full media array; it is replaced on each full fetch and written to the cache.
     */
    JSONArray _medias = new JSONArray();
    private String _AtcodeName;
    private String _id;
    VideoListAdapter.OnVideoSelectedListener mOnVideoSelectedListener;
    /**
     * Screen width in pixels, passed to the adapter, which uses it to pick YouTube thumbnail
     * sizes.
     */
    private int mDisplayWidth;
    
    public String getFragmentTag() {
        return "fragmentVideoList";
    }

	@Override
	public String getFragmentPageName() {
		return "videoPage";
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Any exception in this block, such as "tags" not being a JSON array, shows the error
            // layout instead.
            _sectionTags = new JSONArray(getArguments().getString("tags"));
            _AtcodeName = getArguments().getString("atcode");
            _id = getArguments().getString("id");
            mView = inflater.inflate(R.layout.fragment_show_media_section, container, false);
            mRecyclerView = (RecyclerView) mView.findViewById(R.id.media_recycler);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Must run after mRecyclerView and its layout manager are set, because a cached list
            // is bound to the adapter right away.
            findAndInitViews(mView);
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoListFragment", e);
        }
        return mView;
    }

    private void getDataFromApi(String type) {
        // Counted before sending, so the pending request is included in the total the equality
        // check waits for.
        totalPedidos++;
        ApiCalls.get("atcode/" + _AtcodeName + "/medias?type=" + type,
                null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String json) {
                        if (json != null && !json.isEmpty()) {
                            try {
                                JSONArray mediaJSON = new JSONArray(json);

                                ArrayList<String> ids = filterMedias(mediaJSON, toList(_sectionTags));

                                // addAll keeps duplicates if both responses list the same id.
                                _IDS.addAll(ids);
                                pedidosResueltos++;
                                // When the fragment is detached, getActivity is null: the counter
                                // is still updated, but no full fetch is made.
                                Context context = getActivity();
                                if (context != null) {
                                    getMediaFullJson(context, _IDS);
                                }
                            } catch (Exception jsonE) {
                                // A parse error is only logged, and pedidosResueltos is not
                                // incremented for this response.
                                Crashlytics.logException(jsonE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String json, Throwable e) {
                        // A failure is only logged and leaves pedidosResueltos unchanged, so the
                        // equality check is not met for this round.
                        Log.d("testeo", "falla=" + e.toString());
                    }
                });
    }

    private void getMediaFullJson(Context context, ArrayList<String> ids) {
        // only fetch full media once every pending request has been resolved
        if (pedidosResueltos == totalPedidos) {
            // With no matching ids no fetch is made, and the grid keeps whatever cached list it
            // showed.
            if (ids.size() > 0) {
                // The ids are sent as one comma-separated string; for example, ["a1","b2"] becomes
                // "a1,b2".
                AtcodeManager.getMedia(context, TextUtils.join(",", ids.toArray()), new AtcodeManager.MediaCallback() {
                    @Override
                    public void onFinishRequest(String json) {
                        try {
                            // The reply may be an array or a single object, and a single object is
                            // wrapped in a one-element array. Any other start leaves _medias
                            // unchanged, and that earlier array is still saved and shown.
                            if (json.startsWith("[")) {
                                _medias = new JSONArray(json);
                            } else if (json.startsWith("{")) {
                                _medias = new JSONArray();
                                _medias.put(new JSONObject(json));
                            }

                            // The cache key is "videolist" plus the section id, stored under the
                            // atcode name; findAndInitViews reads it back on the next open or
                            // refresh.
                            Utilities.saveStringToSharedPrefs(getActivity(), _AtcodeName, "videolist" + _id, _medias.toString());
                            setAdapter(_medias);
                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        }
    }

    public static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            // Each element is converted with optString, so every entry becomes a string for the
            // contains check in filterMedias.
            String value = array.optString(i);
            list.add(value);
        }
        return list;
    }
    
    /**
     * An id is added once, also for a media carrying two section tags.
     */
    private ArrayList<String> filterMedias(JSONArray medias, List<String> filtros) {
        ArrayList<String> ret = new ArrayList<String>();

        // For example, filters ["a"] and a media tagged ["b","a"] yields that media's _id; entries
        // that are not objects, or that lack a "tags" array, are skipped.
        for (int i = 0; i < medias.length(); i++) {
            JSONObject obj = medias.optJSONObject(i);
            if (obj != null) {
                JSONArray tags = obj.optJSONArray("tags");
                if (tags != null) {
                    for (int j = 0; j < tags.length(); j++) {
                        if (filtros.contains(tags.optString(j))) {
                            ret.add(obj.optString("_id"));
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public void setOnVideoSelectedListener(VideoListAdapter.OnVideoSelectedListener listener) {
        mOnVideoSelectedListener = listener;
    }

    private void setAdapter(JSONArray mediaList){
        Activity activity = getActivity();
        // A detached fragment has no activity, so the update is skipped; otherwise the screen
        // width is read again on each call.
        if(activity != null){
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mDisplayWidth = size.x;
            mAdapter = new VideoListAdapter(mediaList, mDisplayWidth);
            // The listener is copied when the adapter is made, so calling
            // setOnVideoSelectedListener later only reaches adapters created afterwards.
            mAdapter.setOnVideoSelectedListener(mOnVideoSelectedListener);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    private void findAndInitViews(View v) {
        // The cached list is shown at once, before either network reply arrives.
        String savedData = Utilities.loadStringFromSharedPrefs(getActivity(), _AtcodeName,"videolist" + _id);
        if(savedData != null && !savedData.isEmpty()){
            try {
                setAdapter(new JSONArray(savedData));
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }
        getDataFromApi("video");
        getDataFromApi("youtube");
    }
    
    @Override
    public void refreshFragment() {
    	// Re-shows the cached list and issues both requests again, with the ids and counters
    	// started from zero.
    	_IDS.clear();
    	totalPedidos = 0;
    	pedidosResueltos = 0;
    	// Reuses the existing mView, so the recycler and its layout manager from onCreateView are
    	// kept.
    	findAndInitViews(mView);
    	super.refreshFragment();
    }
}
