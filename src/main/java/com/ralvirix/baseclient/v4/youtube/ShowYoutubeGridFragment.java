/*
 * Builds a YouTube Data API request from the JSON string in the fragment's arguments, loads an
 * optional featured video into a header layout, and fills a grid with the videos the list request
 * returns. onCreateView inflates the layout and calls findAndInitViews, which parses the
 * arguments, stores the list URL in mSearchURL, and starts the featured and list requests through
 * ApiCalls.getExternalUrl. The asynchronous callbacks then update views found on mView.
 * showProgress decides whether a wait dialog is shown before the list request and dismissed when
 * it finishes. refreshFragment repeats the whole setup.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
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

public class ShowYoutubeGridFragment extends BaseFragment {

	MainActivity mMainActivity;
	YoutubeListAdapter mYoutubeListAdapter;
	View mView;
	/**
	 * Turns the wait dialog on or off. When on, every outcome of loadVideos dismisses it.
	 * newInstance creates the fragment with it off.
	 */
	boolean showProgress = true;
	/**
	 * Holds the list request without a page token, built by getURLList. loadVideos appends
	 * &pageToken to a copy, so this value stays the first-page URL.
	 */
	private String mSearchURL;
	/**
	 * Prefix of the search deep link. It stays empty unless the arguments carry a menuId.
	 */
	private String mMenuId = "";
	/**
	 * Set by setNoDataText before loadVideos runs, and shown when the response reports zero total
	 * results.
	 */
	private String mNoDataText = "";

	public ShowYoutubeGridFragment(boolean withProgress) {
		this.showProgress = withProgress;
	}

	public ShowYoutubeGridFragment() {
		this.showProgress = true;
	}

	@Override
	public String getFragmentPageName() {
		return "youtube_feed";
	}

	public String getFragmentTag() {
		return "fragmentYoutubeFeed";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d("ShowYoutubeListFragment", "onCreateView");
		// Any exception from inflating or casting the activity is caught here, and so is a missing
		// arguments bundle reaching findAndInitViews, which calls getArguments before its own try.
		// The error layout is then returned instead.
		try {
			mView = inflater.inflate(R.layout.fragment_grid_youtube, container, false);
			mMainActivity = (MainActivity) this.getActivity();
			findAndInitViews(mView, inflater);
			return mView;
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
			Log.e("CreateViewError", "ShowPeopleListFragment", e);
			return mView;
		}
	}


	/**
	 * Reads three bundle keys: "args" as a JSON string, "search" and "menuId". An args value such
	 * as {"apiType":"playlist","parameters":{"playlistId":"P"},"featured":"V"} loads both the
	 * featured video V and playlist P's items.
	 */
	public void findAndInitViews(View v, final LayoutInflater inflater) {
		String args = getArguments().getString("args");
		Log.d("ShowYoutubeListFragment", "args " + args);
		String search = getArguments().getString("search");

		String menuId = getArguments().getString("menuId");
		if (menuId != null) {
			setMenuId(menuId);
		}

		try {
			JSONObject jsonArgs = new JSONObject(args);
			// An empty parameters object gives null names() and throws, so the catch skips both the
			// featured item and the list. Without parameters only the featured item loads.
			mSearchURL = getURLList(jsonArgs.optJSONObject("parameters"), jsonArgs.optString("apiType"), search);
			// The dialog is shown only when a list request follows, because only loadVideos'
			// callbacks dismiss it. The featured request never touches the dialog.
			if (showProgress && jsonArgs.has("parameters")) {
				mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
			}

			// While a search term is active, the featured header is not requested, so only the
			// search results load.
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

	/**
	 * Only an eventType of exactly "live" picks the live-specific message. Any other value, or a
	 * missing one, gets the generic text.
	 */
	private void setNoDataText(JSONObject parameters) {
		if (parameters.optString("eventType").equals("live")) {
			mNoDataText = mMainActivity.getString(R.string.youtube_no_data_live);
		} else {
			mNoDataText = mMainActivity.getString(R.string.youtube_no_data);
		}
	}

	/**
	 * Builds the list URL from a base and an endpoint, then adds query parameters. "playlist" maps
	 * to playlistItems, "videos" to videos, and any other apiType, including an empty one, to
	 * search. For example, parameters {"q":"cats","maxResults":"10"} with search "dog food" give
	 * search?part=snippet&key=K&maxResults=10&q=dog+food. Parameter values are appended as given,
	 * in the order names() returns them.
	 */
	private String getURLList(JSONObject parameters, String type, String search) throws JSONException {
		String url = getString(R.string.youtube_api_url);
		if (type.equals("playlist")) {
			url = url + "playlistItems";
		} else if (type.equals("videos")) {
			url = url + "videos";
		} else {
			url = url + "search";
		}
		url = url + "?part=snippet" + "&key="
				+ getString(R.string.google_browser_api_key);
		for (int i = 0; parameters != null && i < parameters.names().length(); i++) {
			String name = parameters.names().getString(i);
			// Every parameter is kept except q, which is kept only when no search term is given,
			// so the request never carries two q values.
			if ((name.equals("q") && (search == null || search.equals(""))) || !name.equals("q")) {
				url = url + "&" + name + "=" + parameters.getString(name);
			}
		}

		if (search != null  && !search.equals("")) {
			try {
				// UTF-8 is a charset every Java platform supports, so the catch below is not
				// reached in practice. If it were, the raw term would be appended.
				search = URLEncoder.encode(search, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("ShowYoutubeListFragment", "encoding " + search, e);
			}
			url = url + "&q=" + search;
		}
		return url;
	}



	/**
	 * Requests the single video whose id is the "featured" value. On success its view replaces
	 * whatever featured_video_layout held, so repeated calls from refreshFragment never stack
	 * headers. Failures are only logged.
	 */
	private void getFeaturedItem(final LayoutInflater inflater, JSONObject jsonArgs)
			throws JSONException {
		String featured = jsonArgs.getString("featured");
		String urlFeatured = getString(R.string.youtube_api_url) + "videos?id=" + featured + "&part=snippet,topicDetails,statistics" + "&key="
				+ getString(R.string.google_browser_api_key);
		ApiCalls.getExternalUrl(urlFeatured, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String response) {
				if (response != null && !response.equals("")) {
					try {
						JSONObject featuredObject = new JSONObject(response);
						LinearLayout featuredLayout = mView
								.findViewById(R.id.featured_video_layout);
						View featuredView = inflater.inflate(R.layout.youtube_featured_list_item,
								featuredLayout, false);
						// The view is inflated first, but it is attached only when the layout
						// exists and the fragment is still added, so a late response does not
						// touch a detached fragment.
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
			public void onFailure(String responseBody, Throwable error) {
				Log.e("ShowYoutubeListFragment", responseBody,
						error);
			}
		});
	}

	/**
	 * Uses only the first item of the response. The thumbnail is taken from the high size, then
	 * medium, then default. The title, description and date are each set only when present. A
	 * JSONException anywhere stops the remaining steps, including attaching the click listener.
	 */
	private void setFeaturedView(View featuredView, JSONObject featuredObject) {
		try {
			JSONArray items = featuredObject.optJSONArray("items");
			if (items != null && items.length() > 0) {
				JSONObject snippet = items.getJSONObject(0).getJSONObject(
						"snippet");
				if (snippet.has("thumbnails")) {
					String thumbURL;
					if (snippet.getJSONObject("thumbnails").has("high")) {
						thumbURL = snippet.getJSONObject("thumbnails")
								.getJSONObject("high").getString("url");
					} else if (snippet.getJSONObject("thumbnails").has(
							"medium")) {
						thumbURL = snippet.getJSONObject("thumbnails")
								.getJSONObject("medium").getString("url");
					} else {
						thumbURL = snippet.getJSONObject("thumbnails")
								.getJSONObject("default").getString("url");
					}
					ImageView youtubeThumb = featuredView
							.findViewById(R.id.youtubeThumb);
					Picasso.with(mMainActivity).load(thumbURL)
							.placeholder(R.drawable.placeholder_vid_2x)
							.into(youtubeThumb);
				}

				if (snippet.has("title")) {
					TextView youtubeTitle = featuredView
							.findViewById(R.id.youtubeTitle);
					youtubeTitle.setText(snippet.getString("title"));
				}
				if (snippet.has("description")) {
					TextView youtubeDescription = featuredView
							.findViewById(R.id.youtubeDescription);
					youtubeDescription.setText(snippet
							.getString("description"));
				}
				if (snippet.has("publishedAt")) {
					TextView youtubePublishDate = featuredView
							.findViewById(R.id.youtubePublishDate);

					// Keeps the first ten characters, the year-month-day part of an ISO timestamp.
					// A shorter value throws StringIndexOutOfBoundsException, which the catch in
					// onSuccess logs.
					youtubePublishDate.setText(snippet.getString(
							"publishedAt").substring(0, 10));
				}

				final String videoId = items.getJSONObject(0).getString("id");
				featuredView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// When the YouTube service is available, the standalone player opens at
						// time 0 with autoplay on and lightbox mode off. Otherwise a VIEW intent
						// opens the watch URL in whatever app handles it. Both use request code 1.
						if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mMainActivity)
								.equals(YouTubeInitializationResult.SUCCESS)) {
							Intent intent;
							intent = YouTubeStandalonePlayer.createVideoIntent(mMainActivity,mMainActivity.getString(R.string.google_maps_key), videoId, 0, true, false);
							mMainActivity.startActivityForResult(intent, 1);
						} else {
							mMainActivity.startActivityForResult(new Intent(
									Intent.ACTION_VIEW, Uri
									.parse("http://www.youtube.com/watch?v="
											+ videoId)), 1);
						}
					}
				});
			}
		} catch (JSONException e) {
			Log.e("ShowYoutubeListFragment", "onclick featured", e);
		}
	}

	/**
	 * An empty or null pageToken loads the first page. Any other token fetches a further page from
	 * the same mSearchURL.
	 */
	private void loadVideos(final LayoutInflater inflater, final String pageToken) {
		String url = mSearchURL;
		if (pageToken != null && !pageToken.equals("")) {
			url = url + "&pageToken=" + pageToken;
		}
		// The API key is masked before logging
		Log.d("youtube.URL", mSearchURL.replaceAll("key=[^&]*", "key=***"));
		ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// Empty responses, and responses that arrive after the fragment is detached, only
				// dismiss the wait dialog.
				if (response != null && !response.equals("") && isAdded()) {
					Log.i("ShowYoutubeListFragment",
							"response " + response);
					try {
						JSONObject youtubeResponse = new JSONObject(response);
						// A response without pageInfo throws here, and the catch below logs it
						// and dismisses the wait dialog.
						int total = youtubeResponse.optJSONObject("pageInfo")
								.optInt("totalResults");
						int resultsPerPage = youtubeResponse.optJSONObject(
								"pageInfo").optInt("resultsPerPage");
						TextView txtYoutubeNoData = mView
								.findViewById(R.id.txt_youtube_no_data);
						GridView listView = mView
								.findViewById(R.id.youtube_gridview);
						// A total of zero hides the grid and shows mNoDataText. Otherwise the grid
						// is shown and the no-data text hidden.
						if (total == 0) {
							listView.setVisibility(View.GONE);
							txtYoutubeNoData.setVisibility(View.VISIBLE);
							txtYoutubeNoData.setText(mNoDataText);
						} else {
							listView.setVisibility(View.VISIBLE);
							txtYoutubeNoData.setVisibility(View.GONE);
							String nextPageToken = youtubeResponse
									.optString("nextPageToken");
							JSONArray arrayResult = youtubeResponse
									.optJSONArray("items");
							if (arrayResult != null && arrayResult.length() > 0) {
								// Items are appended only for a non-empty token with an existing
								// adapter. A first-page load, such as a refresh with token "",
								// replaces the adapter. A token of "T" with an adapter already
								// present adds the new items to it.
								if (mYoutubeListAdapter != null && pageToken != null && !pageToken.equals("")) {
									Log.d("ShowYoutubeListFragment", "adapter exists "
											+ arrayResult.length());
									mYoutubeListAdapter.addVideos(arrayResult);
								}

								else {
									Log.d("ShowYoutubeListFragment", "adapter is null "
											+ arrayResult.length());
									mYoutubeListAdapter = new YoutubeListAdapter(
											mMainActivity, arrayResult, 0);
									listView.setAdapter(mYoutubeListAdapter);
								}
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
			public void onFailure(String responseBody, Throwable error) {
				Log.e("ShowYoutubeListFragment", responseBody, error);
				if (showProgress) {
					mMainActivity.dismissWaitDialog();
				}
			}
		});
	}

	/**
	 * Adds a footer row to the given ListView. Tapping it shows the dialog if enabled and calls
	 * loadVideos with the captured token, which appends the next page to the adapter.
	 */
	private void setLoadMoreView(final LayoutInflater inflater, ListView listView,
								 final String pageToken) {
		View loadMoreView = inflater.inflate(R.layout.youtube_more_list_item, listView,
				false);
		loadMoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (showProgress) {
					mMainActivity.showWaitDialog(mMainActivity.getString(R.string.loading));
				}
				loadVideos(inflater, pageToken);
			}
		});
		listView.addFooterView(loadMoreView);
		Log.d("ShowYoutubeListFragment", "more item added to footer");
	}

	/**
	 * Gets a fresh inflater from the activity and reruns the setup against the existing mView.
	 * Both requests are issued again, and the list load replaces the adapter because its token is
	 * empty.
	 */
	@Override
	public void refreshFragment() {
		LayoutInflater inflater = (LayoutInflater) mMainActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAndInitViews(mView, inflater);
		super.refreshFragment();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Do Nothing
	}

	/**
	 * Sets only "args", so search and menuId read as null. The fragment loads without a search
	 * term, and mMenuId stays empty.
	 */
	public static ShowYoutubeGridFragment newInstance(String args1) {
		ShowYoutubeGridFragment f = new ShowYoutubeGridFragment(false);

		Bundle args = new Bundle();
		args.putString("args", args1);
		f.setArguments(args);

		return f;
	}

	@Override
	public boolean searchImplemented() {
		return true;
	}

	public String getMenuId() {
		return mMenuId;
	}

	public void setMenuId(String mMenuId) {
		this.mMenuId = mMenuId;
	}

	/**
	 * Joins the menu id and the term unencoded, so menu "m1" and term "cats" give
	 * "m1?search=cats".
	 */
	@Override
	public String getSearchDeeplink(String searchTerm) {
		return getMenuId() + "?search=" + searchTerm;
	}
}
