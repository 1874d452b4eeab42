/*
 * Shows an atcode's images in a two-column grid, first from cached JSON and then from the API.
 * onCreateView reads the "tags" and "atcode" arguments, sets up the RecyclerView and calls
 * findAndInitViews. That method rebuilds the adapter from the "imagelist" string in shared
 * preferences and starts a list request of type "image". Medias from the list that share a section
 * tag add their ids to _IDS. Once every started request is answered, AtcodeManager fetches the
 * full media JSON for those ids, which is cached and displayed. refreshFragment repeats this
 * cache-then-fetch sequence.
 */
package com.ralvirix.baseclient.v4.images;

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

public class ShowImageListFragmentV2 extends BaseFragment {

    private JSONArray _sectionTags;
    private String _AtcodeName;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ImageGridAdapter mAdapter;

    private int mDisplayWidth;

    View mView;

    /**
     * Ids gathered from every list response; never cleared, so it keeps growing across refreshes.
     */
    ArrayList<String> _IDS = new ArrayList<>();

    /**
     * totalPedidos counts list requests started and pedidosResueltos counts those answered,
     * success or failure. The full fetch runs only when the two are equal. Example: two refreshes
     * in a row make the total 2; the first success sees 1≠2 and waits, the second sees 2==2 and
     * fetches.
     */
    int totalPedidos = 0;
    int pedidosResueltos = 0;

    public String getFragmentTag() {
        return "fragmentVideoList";
    }

    @Override
    public String getFragmentPageName() {
        return "videoPage";
    }

    /**
     * Latest full media array; it is saved to preferences and handed to the adapter.
     */
    JSONArray _medias = new JSONArray();

    ImageGridAdapter.OnImageSelectedListener mOnImageSelectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // Any failure in this block, such as missing arguments or "tags" not being a JSON
            // array string, swaps in the error layout.
            String tags = getArguments().getString("tags");

            _sectionTags = new JSONArray(tags);
            _AtcodeName = getArguments().getString("atcode");

            mView = inflater.inflate(R.layout.fragment_show_media_section, container, false);

            mRecyclerView = (RecyclerView) mView.findViewById(R.id.media_recycler);

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // use a two-column grid layout manager
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
            mRecyclerView.setLayoutManager(mLayoutManager);

            findAndInitViews(mView);

        } catch (Exception ex) {
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoListFragment", ex);
        }
        return mView;
    }

    private void getDataFromApi(String type) {
        // Counts started list requests. The full media request waits until every started request
        // has finished.
        totalPedidos = totalPedidos + 1;
        // Example: atcode "abc" with type "image" requests "atcode/abc/medias?type=image".
        String url = "atcode/" + _AtcodeName + "/medias?type=" + type;
        ApiCalls.get(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // Counted before parsing, so a null or empty response still counts as answered,
                // though it does not start the full fetch.
                pedidosResueltos++;
                if (response != null && !response.isEmpty()){

                    try {
                        JSONArray mediaJSON = new JSONArray(response);
                        ArrayList<String> ids = filterMedias(mediaJSON, toList(_sectionTags));
                        // IDs build up across requests and refreshes; an id already present is
                        // not added again.
                        for (String id : ids) {
                            if (!_IDS.contains(id)) {
                                _IDS.add(id);
                            }
                        }

                        // getActivity is null once the fragment is detached; the full fetch is
                        // then skipped.
                        Context context = getActivity();
                        if (context != null) {
                            getMediaFullJson(context, _IDS);
                        }

                    } catch (Exception jsonE) {
                        Crashlytics.logException(jsonE);
                    }
                }


            }

            @Override
            public void onFailure(String responseText, Throwable e) {
                // A failure counts as answered but never starts the full fetch itself; only a
                // later success can.
                pedidosResueltos++;
                Log.d("testeo", "falla=" + e.toString());
            }
        });
    }

    private void getMediaFullJson(Context context, ArrayList<String> ids){
        if (pedidosResueltos == totalPedidos) {
            if (ids.size() > 0) {

                // Ids are sent comma-joined, e.g. ["a","b"] becomes "a,b".
                AtcodeManager.getMedia(context, TextUtils.join(",", ids.toArray()), new AtcodeManager.MediaCallback() {
                    @Override
                    public void onFinishRequest(String media) {
                        try {

                            // An array replaces _medias and a single object is wrapped into a
                            // one-element array. Any other text leaves the previous _medias, which
                            // is then saved and shown again.
                            if (media.startsWith("[")) {
                                _medias = new JSONArray(media);
                            } else if (media.startsWith("{")) {
                                _medias = new JSONArray();
                                _medias.put(new JSONObject(media));
                            }

                            //Guardamos el media
                            Utilities.saveStringToSharedPrefs(getActivity(), _AtcodeName, "imagelist", _medias.toString());

                            //Hacemos el adapter
                            setAdapter(_medias);

                        } catch (JSONException e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Converts each element to its string form with optString so tags can be matched with
     * List.contains.
     */
    public static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        for (int i = 0, l = array.length(); i < l; i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Returns the "_id" of every media sharing at least one tag with filtros. A media is added
     * once, so with tags ["a","b"] and filtros ["a","b"] its id appears once.
     */
    private ArrayList<String> filterMedias(JSONArray medias, List<String> filtros) {
        ArrayList<String> ret = new ArrayList<>();
        for (int i = 0; i < medias.length(); i++) {
            JSONObject obj = medias.optJSONObject(i);
            if (obj != null){
                JSONArray tags = obj.optJSONArray("tags");
                if (tags != null){
                    for (int j = 0; j < tags.length(); j++){
                        if (filtros.contains(tags.optString(j))){
                            // optString gives "" when "_id" is missing, and that "" is still
                            // added.
                            ret.add(obj.optString("_id"));
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Stored and handed to each adapter built in setAdapter. A call made after an adapter exists
     * reaches only later adapters.
     */
    public void setOnVideoSelectedListener(ImageGridAdapter.OnImageSelectedListener listener) {
        mOnImageSelectedListener = listener;
    }

    private void setAdapter(JSONArray medias){

        Activity activity = getActivity();
        if (activity != null){


            // Screen width in pixels, passed to each new adapter.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mDisplayWidth = size.x;

            mAdapter = new ImageGridAdapter(medias, mDisplayWidth);
            mAdapter.setOnVideoSelectedListener(mOnImageSelectedListener);
            // Each call installs a new adapter, so the grid is rebuilt from scratch with the given
            // array.
            mRecyclerView.setAdapter(mAdapter);
        }

    }

    private void findAndInitViews(View v){


        // Cached under the atcode name and "imagelist", written after each full fetch; it is shown
        // at once, before the network answers.
        String savedData = Utilities.loadStringFromSharedPrefs(getActivity(), _AtcodeName, "imagelist");
        if (savedData != null) {
            if (!savedData.isEmpty()) {
                try {
                    JSONArray jImages = new JSONArray(savedData);
                    setAdapter(jImages);

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        // The request always runs, even when cached data was shown.
        getDataFromApi("image");

    }

    @Override
    public void refreshFragment() {
        // Reruns cache display and request; each call raises totalPedidos by one.
        findAndInitViews(mView);
        super.refreshFragment();
    }

}
