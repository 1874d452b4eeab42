/*
 * Shows a two-column grid of YouTube videos, plus an optional featured video card, configured by a
 * JSON string passed as the "args" fragment argument. findAndInitViews parses that JSON, builds
 * the request URL in getURLList and stores it in mSearchURL, then starts the featured-video
 * request and the list request. Both requests report back through ApiCalls response handlers,
 * which check isAdded() before touching views. The wait dialog is closed only in loadVideos'
 * callbacks, so both places that open it go on to call loadVideos. An optional "search" argument
 * replaces any configured query and suppresses the featured video.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RecyclerItemClickListener;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowYoutubeListFragmentV2 extends BaseFragment {

    MainActivity mMainActivity;
    View mView;
    /**
     * Whether this fragment opens and closes the activity's wait dialog. The no-argument
     * constructor sets it to true, and newInstance builds the fragment with false.
     */
    boolean showProgress = true;

    YoutubeListAdapter mYoutubeListAdapter;
    /**
     * The layout manager and adapter are replaced with new ones on every successful load that has
     * items, so a later page replaces the grid contents rather than extending them.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private String mSearchURL;
    /**
     * Looked up on the first response and reused by later ones.
     */
    private RecyclerView mRecyclerView;
    /**
     * Kept so the previous listener can be removed before a new one is added on each load, which
     * keeps listeners from accumulating across reloads.
     */
    private RecyclerView.OnItemTouchListener mItemClickListener;

    /**
     * Stays empty unless a "menuId" argument is given; getSearchDeeplink builds on it.
     */
    private String mMenuId = "";
    /**
     * Chosen by setNoDataText before the list request and shown when a response reports zero
     * results.
     */
    private String mNoDataText = "";

    /**
     * The system uses this constructor when it re-creates the fragment, which sets showProgress
     * back to true even for fragments first built through newInstance.
     */
    public ShowYoutubeListFragmentV2(){
        showProgress = true;
    }

    public ShowYoutubeListFragmentV2(boolean progress){
        showProgress = progress;
    }

    @Override
    public String getFragmentPageName() {
        return "youtube_feed";
    }

    public String getFragmentTag() {
        return "fragmentYoutubeFeed";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("ShowYoutubeListFragment","onCreateView");

        try {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_feeds_youtube_v2, container, false);

            // Initialize view objects
            mMainActivity = (MainActivity) getActivity();

            // mMainActivity must be set before this call, because findAndInitViews opens the wait
            // dialog through it and setNoDataText reads its strings.
            findAndInitViews(mView, inflater);

        }catch (Exception e){
            // A failure outside findAndInitViews' own try, such as missing arguments or a host
            // activity that is not MainActivity, swaps in the error layout instead of crashing.
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError","ShowPeopleListFragment",e);
        }

        return mView;
    }

    public void findAndInitViews(View v, LayoutInflater inflater) {

        // Get extras from Bundle
        String args = getArguments().getString("args");

        Log.d("ShowYoutubeListFragment","args "+args);

        // Both values are null for a fragment built by newInstance, which stores only "args"; a
        // null search counts as no search term.
        String search = getArguments().getString("search");
        String menuId = getArguments().getString("menuId");

        if (menuId != null) {
            setMenuId(menuId);
        }

        try {
            // A missing or malformed "args" string throws here, and the catch below logs it, so
            // nothing is loaded. A missing "apiType" reads as an empty string, which getURLList
            // maps to the search endpoint.
            JSONObject jsonArgs = new JSONObject(args);

            // Get youtube API request
            mSearchURL = getURLList(jsonArgs.optJSONObject("parameters"),jsonArgs.optString("apiType"),search);

            // getURLList has already run, so an empty "parameters" object throws before the dialog
            // appears. Only loadVideos' callbacks dismiss it, so it is shown only with "parameters".
            if (showProgress && jsonArgs.has("parameters")) {
                mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
            }

            // Find featured video
            if (jsonArgs.has("featured") && (search == null || search.equals(""))){

                // The featured card is requested only when there is no search term, so search
                // results appear without it.
                getFeaturedItem(inflater, jsonArgs);

            }

            // Without "parameters" the wait dialog was never opened and no list request is made.
            if (jsonArgs.has("parameters")) {

                setNoDataText(jsonArgs.optJSONObject("parameters"));

                // Get youtube video list
                loadVideos(inflater, "");

            }

        }catch (Exception ex){
            Log.e("youtube","featured error",ex);
        }
    }

    /**
     * Picks the live-specific empty-state text when the configured eventType is "live", as in
     * {"eventType":"live"}; any other value, or no value, gives the general text.
     */
    private void setNoDataText(JSONObject parameters){
        if (parameters.optString("eventType").equals("live")) {
            mNoDataText = mMainActivity.getString(R.string.youtube_no_data_live);
        } else {
            mNoDataText = mMainActivity.getString(R.string.youtube_no_data);
        }
    }

    /**
     * Builds the URL as base URL, then endpoint, then the fixed part and key, then the configured
     * parameters, then the encoded search term. Type "playlist" selects playlistItems, "videos"
     * selects videos, and anything else selects search. For example, type "search" with parameters
     * {"channelId":"C","q":"music"} and search "cute cats" gives a search URL carrying channelId=C
     * and q=cute+cats, and the configured q=music is dropped.
     */
    private String getURLList(JSONObject parameters, String type, String search) throws JSONException {

        String url = getString(R.string.youtube_api_url);

        if (type.equals("playlist")){
            url = url + "playlistItems";
        }else if (type.equals("videos")){
            url = url + "videos";
        }else{
            url = url + "search";
        }

        url = url + "?part=snippet&key="+getString(R.string.google_browser_api_key);

        // A configured "q" parameter is only used when no search term is given
        for (int i = 0; parameters != null && i < parameters.names().length(); i ++){
            String name = parameters.names().getString(i);

            // Operator precedence makes this (name is q and there is no search) or (name is not
            // q). Every other name is kept, and q is kept only when the search term is null or
            // empty.
            if (name.equals("q") && (search == null || search.equals("")) || !name.equals("q")){
                url = url + "&"+name+"="+parameters.getString(name);
            }
        }

        if (search != null && !search.equals("")) {
            try {
                // URLEncoder applies form encoding, so spaces become "+". If the encoding were
                // unsupported, the raw term would be appended.
                search = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("ShowYoutubeListFragment", "encoding " + search, e);
            }
            url = url + "&q=" + search;
        }

        return url;
    }

    /**
     * Requests the single video named by the configured "featured" id, with the snippet,
     * topicDetails and statistics parts. On success it builds the card and puts it into
     * featured_video_layout, replacing any earlier card, so a refresh does not add a second one.
     */
    private void getFeaturedItem(final LayoutInflater inflater, JSONObject jsonArgs) throws JSONException {

        // Get video information to display
        String featured = jsonArgs.getString("featured");

        String urlFeatured = getString(R.string.youtube_api_url) + "videos?id=" + featured + "&part=snippet,topicDetails,statistics&key=" + getString(R.string.google_browser_api_key);

        ApiCalls.getExternalUrl(urlFeatured, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                if (response != null && !response.equals("")) {
                    try {
                        JSONObject featuredObject = new JSONObject(response);

                        // Prepare to display featured video
                        LinearLayout featuredLayout = (LinearLayout) mView.findViewById(R.id.featured_video_layout);

                        // The layout is passed only for layout params. The card is attached
                        // further down, once the layout is known to exist and the fragment is
                        // still added.
                        View featuredView = inflater.inflate(R.layout.youtube_featured_list_item, featuredLayout, false);

                        if (featuredLayout != null && isAdded()) {

                            setFeaturedView(featuredView, featuredObject);

                            featuredLayout.removeAllViews();
                            featuredLayout.addView(featuredView);

                        }
                    } catch (Exception ex) {
                        Log.e("ShowYoutubeListFragment", "get featured url", ex);
                    }
                }
            }

            @Override
            public void onFailure(final String responseBody, Throwable error) {
                // A failed request is only logged, and no card is shown.
                Log.e("ShowYoutubeListFragment", responseBody, error);
            }

        });
    }

    /**
     * Fills the card from the first item of the response; an empty or missing items array leaves
     * the card blank and not clickable. The thumbnail preference is high, then medium, then
     * default. A thumbnails object lacking all three throws here and skips the remaining fields
     * and the click handler.
     */
    private void setFeaturedView(View featuredView, JSONObject featuredObject){
        try {

            JSONArray items = featuredObject.optJSONArray("items");

            if (items != null && items.length() > 0) {
                JSONObject snippet = items.getJSONObject(0).getJSONObject("snippet");

                if (snippet.has("thumbnails")) {
                    String thumbURL;
                    if (snippet.getJSONObject("thumbnails").has("high")) {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                    } else if (snippet.getJSONObject("thumbnails").has("medium")) {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                    } else {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                    }

                    ImageView youtubeThumb = (ImageView) featuredView.findViewById(R.id.youtubeThumb);

                    Picasso
                            .with(mMainActivity)
                            .load(thumbURL)
                            .placeholder(R.drawable.placeholder_vid_2x)
                            .into(youtubeThumb);

                }

                if (snippet.has("title")) {
                    // Put title in featured image
                    TextView youtubeTitle = (TextView) featuredView.findViewById(R.id.youtubeTitle);
                    youtubeTitle.setText(snippet.getString("title"));

                }

                if (snippet.has("description")) {
                    TextView youtubeDescription = (TextView) featuredView.findViewById(R.id.youtubeDescription);
                    youtubeDescription.setText(snippet.getString("description"));
                }

                if (snippet.has("publishedAt")) {
                    TextView youtubePublishDate = (TextView) featuredView.findViewById(R.id.youtubePublishDate);
                    // Keeps the first 10 characters, the date part of an ISO 8601 timestamp. A
                    // shorter value throws StringIndexOutOfBoundsException, which this method's
                    // JSONException catch does not handle; onSuccess logs it instead, so the card
                    // is never attached.
                    youtubePublishDate.setText(snippet.getString("publishedAt").substring(0, 10));
                }

                // Read as a plain string, the same way the adapters read the id of items of kind
                // youtube#video.
                String videoId = items.getJSONObject(0).getString("id");

                featuredView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the YouTube API service is available, opens the standalone player
                        // at 0 ms with autoplay on and lightbox mode off. Otherwise it opens the
                        // video's watch page through a view intent. Both paths use request code 1.
                        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mMainActivity).equals(YouTubeInitializationResult.SUCCESS)) {
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent(mMainActivity, mMainActivity.getString(R.string.google_maps_key), videoId, 0, true, false);
                            mMainActivity.startActivityForResult(intent, 1);
                        } else {
                            mMainActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)), 1);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Log.e("ShowYoutubeListFragment","onclick featured",e);
        }
    }

    /**
     * Requests one page of results: mSearchURL, plus the pageToken when one is given, so the first
     * call passes an empty token. When showProgress is set, every callback path closes the wait
     * dialog, including an empty response, an unparsable response, a failed request and a response
     * that arrives after the fragment is detached.
     */
    private void loadVideos(final LayoutInflater inflater, final String pageToken) {

        // Get video list from the YouTube API
        String url = mSearchURL;

        if (pageToken != null && !pageToken.equals("")) {
            url = url + "&pageToken=" + pageToken;
        }

        Log.d("youtube.URL",mSearchURL);

        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {

                if (response != null && !response.equals("") && isAdded()) {

                    Log.i("ShowYoutubeListFragment", "response " + response);

                    try {
                        JSONObject youtubeResponse = new JSONObject(response);

                        // If pageInfo is missing, optJSONObject returns null and this line throws;
                        // the catch below still closes the dialog.
                        int total = youtubeResponse.optJSONObject("pageInfo").optInt("totalResults");

                        // No data
                        View layoutNoData = mView.findViewById(R.id.layout_youtube_no_data);
                        TextView txtYoutubeNoData = (TextView) mView.findViewById(R.id.txt_youtube_no_data);

                        if (mRecyclerView == null) {
                            mRecyclerView = (RecyclerView) mView.findViewById(R.id.youtube_recycler);
                        }

                        // totalResults decides between showing the no-data panel with mNoDataText
                        // and showing the grid.
                        if (total == 0){
                            mRecyclerView.setVisibility(View.GONE);
                            layoutNoData.setVisibility(View.VISIBLE);
                            txtYoutubeNoData.setText(mNoDataText);
                        }else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            layoutNoData.setVisibility(View.GONE);

                            JSONArray arrayResult = youtubeResponse.optJSONArray("items");

                            // The grid is rebuilt only while the fragment is added and visible and
                            // the page has items. Otherwise it is made visible with whatever
                            // adapter it already had.
                            if (arrayResult != null && arrayResult.length() > 0 && isAdded() && isVisible()) {

                                // Put objects in view
                                mRecyclerView = (RecyclerView) mView.findViewById(R.id.youtube_recycler);
                                if (mItemClickListener != null) {
                                    mRecyclerView.removeOnItemTouchListener(mItemClickListener);
                                }
                                mItemClickListener = new RecyclerItemClickListener(mMainActivity, new RecyclerItemClickListener.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
                                        // Expects the tapped view to carry the video id as its
                                        // tag, which YoutubeRecyclerAdapter.onBindViewHolder sets
                                        // on each item's root view.
                                        String videoId = view.getTag().toString();
                                        mMainActivity.launchYoutubeVideo(videoId);

                                    }
                                });
                                mRecyclerView.addOnItemTouchListener(mItemClickListener);

                                // use this setting to improve performance if you know that changes
                                // in content do not change the layout size of the RecyclerView
                                mRecyclerView.setHasFixedSize(true);

                                // use a two-column grid layout manager
                                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                                mRecyclerView.setLayoutManager(mLayoutManager);

                                // specify an adapter
                                mAdapter = new YoutubeRecyclerAdapter(mMainActivity, arrayResult);
                                mRecyclerView.setAdapter(mAdapter);
                            }
                        }

                        if (showProgress) {
                            mMainActivity.dismissWaitDialog();
                        }

                    } catch (Exception ex) {
                        Log.e("ShowYoutubeListFragment", "response not json", ex);
                        if (showProgress) {
                            mMainActivity.dismissWaitDialog();
                        }
                    }
                } else if (showProgress) {
                    mMainActivity.dismissWaitDialog();
                }
            }

            @Override
            public void onFailure(final String responseBody, Throwable error) {
                Log.e("ShowYoutubeListFragment", responseBody, error);
                if (showProgress) {
                    mMainActivity.dismissWaitDialog();
                }
            }

        });
    }

    /**
     * Inflates a load-more item for listView. Its click opens the wait dialog when showProgress is
     * set, then requests the page named by pageToken; loadVideos' callbacks close that dialog.
     */
    private void setLoadMoreView(final LayoutInflater inflater, RecyclerView listView, final String pageToken){
        View loadMoreView = inflater.inflate(R.layout.youtube_more_list_item, listView, false);
        loadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (showProgress) {
                    mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
                }

                loadVideos(inflater, pageToken);
            }
        });

        Log.d("ShowYoutubeListFragment", "more item added to footer");
    }

    @Override
    public void refreshFragment(){

        // Re-runs the whole setup with a fresh inflater: the arguments are re-read, the URL is
        // rebuilt and both requests are repeated, all before BaseFragment's own refresh. It relies
        // on onCreateView having already set mView and mMainActivity.
        LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        findAndInitViews(mView, inflater);

        super.refreshFragment();

    }

    /**
     * Writes nothing to outState; after re-creation the fragment rebuilds everything from its
     * arguments Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Creates a fragment with the wait dialog turned off and only the "args" JSON set, so it has
     * no search term and mMenuId stays empty. For example,
     * {"apiType":"playlist","parameters":{"playlistId":"P"}} lists the items of playlist P.
     */
    public static ShowYoutubeListFragmentV2 newInstance(String jsonArgs){
        ShowYoutubeListFragmentV2 fragment = new ShowYoutubeListFragmentV2(false);
        Bundle args = new Bundle();
        args.putString("args",jsonArgs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean searchImplemented(){
        return true;
    }

    public String getMenuId() {
        return mMenuId;
    }

    public void setMenuId(String menuId) {
        this.mMenuId = menuId;
    }

    /**
     * Joins the menu id and the raw search term. Menu id "videos" with term "cats" gives
     * "videos?search=cats"; a fragment from newInstance has an empty menu id and gives
     * "?search=cats".
     */
    @Override
    public String getSearchDeeplink(String searchTerm) {
        return getMenuId() + "?search=" + searchTerm;
    }

}
