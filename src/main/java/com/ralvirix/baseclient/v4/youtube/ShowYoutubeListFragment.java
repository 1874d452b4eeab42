/*
 * Displays a list of YouTube videos in a fragment, optionally with one featured video above the
 * list. onCreateView inflates the layout and measures the screen width, then findAndInitViews
 * parses the JSON passed in the "args" argument. getURLList builds the list request,
 * getFeaturedItem fetches the featured video and loadVideos fetches pages of results, and each
 * response is drawn into mView from its asynchronous callback. A footer added by setLoadMoreView
 * asks for further pages using the token kept in mNextPageToken. onCreateView must run before
 * refreshFragment or any load, because it sets mMainActivity and mView, which every callback uses.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowYoutubeListFragment extends BaseFragment {
	private static final String TAG = "ShowYoutubeListFragment";

	/**
	 * When true, a wait dialog is shown before a list request and dismissed when the response
	 * arrives; newInstance turns it off.
	 */
	boolean showProgress = true;

	/**
	 * Screen width in pixels, set in onCreateView; it picks the featured thumbnail size and is
	 * passed to the list adapter.
	 */
	int mDisplayWidth = 0;

	YoutubeListAdapter mYoutubeListAdapter;
    MainActivity mMainActivity;
    View mView;
	private String mSearchURL;
    private String mMenuId="";
    private String mNoDataText="";
    /**
     * Next-page token from the latest list response; an empty value means there is no further page
     * to request.
     */
    private String mNextPageToken="";

	public ShowYoutubeListFragment() {
		showProgress = true;
	}

	public ShowYoutubeListFragment(boolean progress) {
		showProgress = progress;
	}

	/**
	 * Builds a fragment without the wait dialog and stores the JSON under "args". The "search" and
	 * "menuId" keys read later come from the same bundle, so they stay null unless a caller adds
	 * them.
	 */
	public static ShowYoutubeListFragment newInstance(String args1) {
		ShowYoutubeListFragment f = new ShowYoutubeListFragment(false);

		// Supply the JSON args as an argument.
		Bundle args = new Bundle();
		args.putString("args", args1);
		f.setArguments(args);
		return f;
	}


    @Override
    public String getFragmentPageName() {
        return "youtube_feed";
    }

    public String getFragmentTag() {
        return "fragmentYoutubeFeed";
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");


		// Any exception while inflating or initialising swaps in the error layout, so the fragment
		// still returns a view.
		try {
			mView = inflater.inflate(R.layout.fragment_feeds_youtube,
							container, false);

			mMainActivity = (MainActivity) getActivity();

			// Display.getSize gives the usable width in pixels, which later decides which
			// thumbnail resolution is requested.
			Display display = mMainActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			mDisplayWidth = size.x;
			findAndInitViews(mView, inflater);
			return mView;
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPeopleListFragment", e);
			return mView;
		}
	}

    /**
     * Reads the arguments, builds the list URL and starts the featured and list requests. Any
     * exception is logged and swallowed, leaving the screen without data.
     */
    public void findAndInitViews(View v, final LayoutInflater inflater) {
        String args = getArguments().getString("args");
        Log.d(TAG, "args " + args);
        String search = getArguments().getString("search");

        // menuId is only overwritten when present, so a refresh without it keeps the previous
        // value.
        String menuId=getArguments().getString("menuId");
        if (menuId!=null) {
            setMenuId(menuId);
        }

        try {
            JSONObject jsonArgs = new JSONObject(args);
            mSearchURL = this.getURLList(jsonArgs.optJSONObject("parameters"), jsonArgs.optString("apiType"), search);
            // The dialog is shown only when a list request follows, because only the loadVideos
            // callbacks dismiss it; the featured request never does.
            if (showProgress && jsonArgs.has("parameters")) {
                mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
            }
            // The featured video is hidden from search results: it is requested only when no
            // search term is given.
            if (jsonArgs.has("featured") && (search == null || search.equals(""))) {
                getFeaturedItem(inflater, jsonArgs);
            }
            if (jsonArgs.has("parameters")) {
                setNoDataText(jsonArgs.optJSONObject("parameters"));
                loadVideos(inflater, "");
            }

        } catch (Exception ex) {
            Log.e("youtube", "featured error", ex);
        }
    }

    private void setNoDataText(JSONObject parameters) {
        if (parameters.optString("eventType").equals("live")) {
            mNoDataText = mMainActivity.getString(R.string.youtube_no_data_live);
        } else {
            mNoDataText = mMainActivity.getString(R.string.youtube_no_data);
        }
    }


    /**
     * Builds the request from the API base URL, an endpoint picked by type and the key. For
     * example, type "playlist", parameters {"playlistId":"X"} and search "a b" give base +
     * "playlistItems?part=snippet&key=K&playlistId=X&q=a+b". Any type other than "playlist" or
     * "videos" uses "search".
     */
    private String getURLList(JSONObject parameters, String type, String search) throws org.json.JSONException {
        String url = getString(R.string.youtube_api_url);

        if (type.equals("playlist")) {
            url += "playlistItems";
        } else if (type.equals("videos")) {
            url += "videos";
        } else {
            url += "search";
        }
        url += "?part=snippet&key=" + getString(R.string.google_browser_api_key);

        // Parameters are appended in the order names() returns them. Their values are added as
        // given, without URL encoding.
        for (int i = 0; parameters != null && i < parameters.names().length(); i++) {


            String name = parameters.names().getString(i);
            // This condition skips a configured "q" only when a search term exists, so the user's
            // term replaces it rather than being added twice.
            if ((name.equals("q") && (search == null || search.equals(""))) || !name.equals("q")) {
                url += "&" + name + "=" + parameters.getString(name);
            }

        }
        if (search != null && !search.equals("")) {
            try {
                // URLEncoder turns spaces into "+". If encoding failed, the raw term would still
                // be appended below.
                search = URLEncoder.encode(search, "utf-8");
            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "encoding " + search, ex);
            }
            url += "&q=" + search;
        }

        return url;
    }

    /**
     * Requests snippet, topicDetails and statistics for the video id in "featured". On success,
     * the view is rebuilt inside featured_video_layout.
     */
    private void getFeaturedItem(final LayoutInflater inflater, JSONObject jsonArgs) throws org.json.JSONException {
        String featured = jsonArgs.getString("featured");
        String urlFeatured = getString(R.string.youtube_api_url) + "videos?id=" + featured + "&part=snippet,topicDetails,statistics&key=" + getString(R.string.google_browser_api_key);
        ApiCalls.getExternalUrl(urlFeatured, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null && !response.equals("")) {
                    try {
                        JSONObject featuredObject = new JSONObject(response);
                        //set featured object
                        LinearLayout featuredLayout = (LinearLayout) mView.findViewById(R.id.featured_video_layout);

                        View featuredView = inflater.inflate(R.layout.youtube_featured_list_item, featuredLayout, false);
                        // The callback is asynchronous, so the layout is only touched while the
                        // fragment is still attached.
                        if (featuredLayout != null && isAdded()) {
                            setFeaturedView(featuredView, featuredObject);

                            // Add the featured view to the layout
                            featuredLayout.removeAllViews();
                            featuredLayout.addView(featuredView);
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "get featured url", ex);
                    }
                }


            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
                Log.e(TAG, responseBody, error);
            }
        });
    }

    /**
     * Fills the featured view from the first item. The thumbnail is the largest size whose width
     * bound the screen exceeds. For example, width 600 skips maxres (needs more than 640) and
     * takes standard if present. Otherwise it tries high, then medium, and falls back to default.
     * If "default" is missing, the JSONException skips the title and the other fields.
     */
    private void setFeaturedView(View featuredView, JSONObject featuredObject) {
        try {
            JSONArray items = featuredObject.optJSONArray("items");
            if (items != null && items.length() > 0) {

                final JSONObject snippet = items.getJSONObject(0).getJSONObject("snippet");

                if (snippet.has("thumbnails")) {
                    JSONObject thumbs = snippet.getJSONObject("thumbnails");
                    String thumbURL = "";
                    if (thumbs.has("maxres") && mDisplayWidth > 640) {
                        thumbURL = thumbs.getJSONObject("maxres").getString("url");
                    } else if (thumbs.has("standard") && mDisplayWidth > 480) {
                        thumbURL = thumbs.getJSONObject("standard").getString("url");
                    } else if (thumbs.has("high") && mDisplayWidth > 320) {
                        thumbURL = thumbs.getJSONObject("high").getString("url");
                    } else if (thumbs.has("medium") && mDisplayWidth > 120) {
                        thumbURL = thumbs.getJSONObject("medium").getString("url");
                    } else {
                        thumbURL = thumbs.getJSONObject("default").getString("url");
                    }

                    ImageView youtubeThumb = (ImageView) featuredView.findViewById(R.id.youtubeThumb);
                    Picasso.with(mMainActivity).load(thumbURL).placeholder(R.drawable.placeholder_vid_2x).into(youtubeThumb);

                }
                if (snippet.has("title")) {
                    TextView youtubeTitle = (TextView) featuredView.findViewById(R.id.youtubeTitle);
                    youtubeTitle.setText(snippet.getString("title"));
                }
                if (snippet.has("description")) {
                    TextView youtubeDescription = (TextView) featuredView.findViewById(R.id.youtubeDescription);
                    youtubeDescription.setText(snippet.getString("description"));
                }

                if (snippet.has("publishedAt")) {
                    TextView youtubePublishDate = (TextView) featuredView.findViewById(R.id.youtubePublishDate);
                    // Keeps the first ten characters of publishedAt, the YYYY-MM-DD part of the
                    // ISO 8601 timestamp.
                    youtubePublishDate.setText(snippet.getString("publishedAt").substring(0, 10));
                }

                // For the videos endpoint, an item's id is a plain string, unlike search results.
                final String videoId = items.getJSONObject(0).getString("id");

                featuredView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read at click time, so a listener set after the view was
                        // built still receives the click.
                        if (mOnVideoSelectedListener != null) {
                            mOnVideoSelectedListener.OnYoutubeSelected(snippet.optString("title"), videoId);
                        }
                    }
                });
            }
        } catch (org.json.JSONException ex) {
            Log.e(TAG, "onclick featured", ex);
        }
    }

	YoutubeListAdapter.OnVideoSelectedListener mOnVideoSelectedListener;

	/**
	 * Stores the listener and passes it to an existing adapter; adapters created later in
	 * loadVideos are given it there.
	 */
	public void setOnVideoSelectedListener(
			YoutubeListAdapter.OnVideoSelectedListener listener) {
		mOnVideoSelectedListener = listener;
		if (mYoutubeListAdapter != null) {
			mYoutubeListAdapter.setOnVideoSelectedListener(listener);
		}
	}

	/**
	 * Fetches one page of the list. An empty or null token means the first page, which replaces
	 * the adapter; any other token appends its items to the current adapter.
	 */
	private void loadVideos(final LayoutInflater inflater, final String pageToken) {

        String url = mSearchURL;

        if (pageToken!=null && !pageToken.equals("")) {
            url += "&pageToken=" + pageToken;
        }

		ApiCalls.getExternalUrl(url, null,
				new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
                        Log.d("videos", response);
						// The response arrives asynchronously, so the views are used only while the
						// fragment is still added; otherwise only the wait dialog is dismissed.
						if (response != null && !response.equals("") && isAdded()) {

							try {
								JSONObject youtubeResponse = new JSONObject(
										response);
                                int total=youtubeResponse.optJSONObject("pageInfo").optInt("totalResults");
                                int perPage =youtubeResponse.optJSONObject("pageInfo").optInt("resultsPerPage");

                                View layoutNoData=mView.findViewById(R.id.layout_youtube_no_data);
                                TextView txtYoutubeNoData = (TextView) mView.findViewById(R.id.txt_youtube_no_data);


                                ListView listView = (ListView) mView.findViewById(R.id.youtube_listview);
                                // A total of zero hides the list and shows the no-data text chosen
                                // earlier by setNoDataText.
                                if (total==0) {
                                    listView.setVisibility(View.GONE);
                                    layoutNoData.setVisibility(View.VISIBLE);
                                    txtYoutubeNoData.setText(mNoDataText);
                                } else {
                                    listView.setVisibility(View.VISIBLE);
                                    layoutNoData.setVisibility(View.GONE);
                                    mNextPageToken = youtubeResponse.optString("nextPageToken");



                                    // The footer is added only once, and only when the results
                                    // span more than one page. Its click handler loads with the
                                    // latest next-page token.
                                    if (total>perPage && listView.getFooterViewsCount()==0) {
                                        setLoadMoreView(inflater, listView);
                                    }

                                    JSONArray arrayResult = youtubeResponse.optJSONArray("items");

                                    if (arrayResult != null && arrayResult.length() > 0) {
                                        Log.d("videos", "Entra 1 =" + pageToken);
                                        // A new adapter is made for the first page, or when none
                                        // exists yet. This is why a refresh resets the list
                                        // instead of appending to it.
                                        if (mYoutubeListAdapter == null ||  pageToken==null || pageToken.equals("")) {
                                            Log.d("videos", "Entra 2" );
                                            mYoutubeListAdapter = new YoutubeListAdapter(mMainActivity, arrayResult, mDisplayWidth);
                                            mYoutubeListAdapter.setOnVideoSelectedListener(mOnVideoSelectedListener);
                                            listView.setAdapter(mYoutubeListAdapter);

                                        } else {
                                            mYoutubeListAdapter.addVideos(arrayResult);
                                        }

                                    }
                                }
                                if (showProgress) {
                                    mMainActivity.dismissWaitDialog();
                                }


							} catch (Exception ex) {
								Crashlytics.logException(ex);

							}
						} else if (showProgress) {
							mMainActivity.dismissWaitDialog();
						}
					}

					@Override
					public void onFailure(String responseBody, Throwable error) {
						Log.e(TAG, responseBody, error);
						if (showProgress) {
                            mMainActivity.dismissWaitDialog();
                        }
					}
				});

	}

	/**
	 * Inflates the "more" row and attaches it as the ListView footer. The click handler reads
	 * mNextPageToken when tapped, not when the footer was created.
	 */
	private void setLoadMoreView(final LayoutInflater inflater, ListView listView) {
		View loadMoreView = inflater.inflate(
				R.layout.youtube_more_list_item, listView, false);

		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty token means the last page is already shown.
				if (mNextPageToken.equals(""))
					return;
				if (showProgress) {
                    mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
                }
				loadVideos(inflater, mNextPageToken);

			}
		});
		listView.addFooterView(loadMoreView);
		Log.d(TAG, "more item added to footer");
	}

	@Override
	public void refreshFragment() {
		// Runs the whole initialisation again with the current arguments, so the featured view and
		// the first page are requested anew. It relies on mMainActivity and mView from
		// onCreateView.
		LayoutInflater inflater = (LayoutInflater) mMainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAndInitViews(mView, inflater);

		super.refreshFragment();
	}

	/**
	 * Left empty, so nothing is put into outState here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean searchImplemented() {
		// Returning true tells BaseFragment callers that this screen accepts a search term, which
		// arrives through the "search" argument.
		return true;

	}

    public String getMenuId() {
        return mMenuId;
    }

    public void setMenuId(String mMenuId) {
        this.mMenuId = mMenuId;
    }

    /**
     * Builds the link from the menu id and the raw term. For example, menuId "m1" and "cats" give
     * "m1?search=cats"; with no menuId it is "?search=cats".
     */
    @Override
    public String getSearchDeeplink(String searchTerm) {
        return getMenuId()+"?search=" + searchTerm;
    }
}
