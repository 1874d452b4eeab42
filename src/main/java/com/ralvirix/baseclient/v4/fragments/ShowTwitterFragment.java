/*
 * Shows the results of a Twitter search as a scrolling list, or an error layout if building the
 * view throws. onCreateView inflates the list layout and passes it to findAndInitViews. That
 * method wires the login button and picks the search query: the resource default, or feeds.twitter
 * from the current atcode info when present. Only for an already connected user does it hide the
 * login panel, load page 1 into a new adapter and install a scroll listener that appends later
 * pages. refreshFragment reruns the same setup on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.TwitterStatusListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTwitterFragment extends BaseFragment {

	/**
	 * Holds whichever view onCreateView returned, the list layout or the error layout, so
	 * refreshFragment can rerun setup on it.
	 */
	View mView;
	/**
	 * Set by the page-1 task; the scroll-triggered tasks append to its tweet list and notify it.
	 */
	private TwitterStatusListViewAdapter adapter;

	public String getFragmentTag() {
		return "fragmentTwitterFeed";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {

			mView = inflater.inflate(R.layout.fragment_feeds_tw_listview,
					container, false);
			findAndInitViews(mView);
			return mView;
		} catch (Exception e) {
			View errorView = inflater.inflate(R.layout.fragment_show_error,
					container, false);
			mView = errorView;
			Log.e("CreateViewError", "ShowTwitterFragment", e);
			return errorView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "twitterTimelinePage";

	}

	public void findAndInitViews(View v) {
		final View twitterButton = v.findViewById(R.id.twitter_login);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled before the connect task starts, so a second tap does not
				// launch another login while the wait dialog is showing.
				twitterButton.setEnabled(false);
				((MainActivity)getActivity()).showWaitDialog("Iniciando Sesión");
				new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
			}
		});

		try {
			String feedQuery = getActivity().getString(R.string.default_twitter_feed);

			// A JSONException while reading the atcode info is only logged, and the resource
			// default query is kept.
			try {
				JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(getActivity(),
						AtcodeManager.currentAtcode);
				if (atcodeInfo.has("feeds")) {
					JSONObject feedObject = atcodeInfo.getJSONObject("feeds");
					if (feedObject.has("twitter")) {
						feedQuery = feedObject.getString("twitter");
					}
				}
			} catch (JSONException ex) {
				Log.e("ShowTwitterFragment", "error al cargar el feed", ex);
			}

			// Copied into a final local because the anonymous tasks capture it.
			final String finalFeedQuery = feedQuery;
			// Users who are not connected get no list, and the login layout stays as inflated.
			if (UserDataManager.IsTwitterConnected(getActivity().getApplicationContext())) {
				final ListView lv = (ListView) v.findViewById(R.id.tw_feed_list);
				if (lv != null) {
					lv.setVisibility(View.VISIBLE);
					LinearLayout layoutIniciarSesion = (LinearLayout) v.findViewById(R.id.layoutIniciarSesion);
					layoutIniciarSesion.setVisibility(View.GONE);
					// ***Progress Dialog to notify user
					final ProgressDialog ringProgressDialog = ProgressDialog.show(
							getActivity(),
							getActivity().getString(R.string.wait),
							getActivity().getString(R.string.loading_tweet),
							true, true);

					// Page numbers passed to TwitterSearchTask start at 1 here, and the scroll
					// listener continues from 2.
					new TwitterHelper.TwitterSearchTask(getActivity(), 1) {

						@Override
						protected void onPostExecute(List<twitter4j.Status> tweets) {
							super.onPostExecute(tweets);
							// The dialog is dismissed in both branches; a null or empty result
							// leaves the list without an adapter.
							if (tweets != null && tweets.size() > 0) {
								Log.d("Twitter","Ultimo Tweet "+tweets.get(tweets.size()-1).getId());
								adapter = new TwitterStatusListViewAdapter(
										getActivity(), tweets);
								lv.setAdapter(adapter);

								ringProgressDialog.dismiss();
							}else{
								ringProgressDialog.dismiss();
								Log.d("Twitter","tweets vacio");
							}
						}
					}.execute(finalFeedQuery);

					lv.setOnScrollListener(new AbsListView.OnScrollListener() {

						// These flags are shared by both callbacks. A page is requested only while
						// the user scrolls, the last row is visible and no request is pending.
						boolean scrolling = false;
						boolean loadMore = false;
						// True while a page request is in flight.
						boolean loading = false;
						// The next page to request. It advances only after a non-empty page
						// arrives, so an empty or null result is requested again at the same
						// number on a later scroll.
						int page = 2;

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {

							Log.d("Twitter", "State Changed " + scrollState);

							// Any state other than idle, whether a touch scroll or a fling, counts
							// as scrolling.
							scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

							// The request is also checked here because onScroll may have set
							// loadMore while the list was idle, for example when the list already
							// ends on screen and the user starts dragging.
							if (loadMore && scrolling && !loading) {
								loading = true;

								new TwitterHelper.TwitterSearchTask(getActivity(), page) {

									@Override
									protected void onPostExecute(
											List<twitter4j.Status> tweets) {
										super.onPostExecute(tweets);
										// loading is cleared before the size check, so an empty
										// page still allows a new request.
										loading = false;
										if (tweets != null && tweets.size() > 0) {
											adapter.getTweets().addAll(tweets);
											Log.d("Twitter","Ultimo Tweet "+tweets.get(tweets.size()-1).getId());
											adapter.notifyDataSetChanged();
											page++;
										}
									}

								}.execute(finalFeedQuery);
							}
						}

						// Example: with 20 rows, firstVisibleItem 15 and 5 visible, 15 + 5 = 20 >=
						// 20, so loadMore is true.
						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {

							/**
							 * For each scroll event, check if we have scrolled
							 * down the list far enough that we should load some
							 * more data, and store this fact in loadMore.
							 */
							loadMore = (firstVisibleItem + visibleItemCount >= totalItemCount) ? true
									: false;

							Log.d("Twitter", "loadMore " + loadMore);
							Log.d("Twitter", "scrolling " + scrolling);

							if (loadMore && scrolling && !loading) {
								loading = true;
								Log.d("Twitter", "loadMore " + totalItemCount);

								new TwitterHelper.TwitterSearchTask(getActivity(), page) {

									@Override
									protected void onPostExecute(
											List<twitter4j.Status> tweets) {
										super.onPostExecute(tweets);
										loading = false;
										if (tweets != null && tweets.size() > 0) {
											adapter.getTweets().addAll(tweets);
											Log.d("Twitter","Ultimo Tweet "+tweets.get(tweets.size()-1).getId());
											adapter.notifyDataSetChanged();
											page++;
										}
									}

								}.execute(finalFeedQuery);
							}
						}
					});

				}
			}
		} catch (Exception e) {
                // Any other exception during setup is logged, and the views are left as they were.
                Log.e("ShowTwitterFragment", e.toString());
		}
	}

	@Override
	public void refreshFragment() {
		// Rerunning setup sends a fresh page-1 request and installs a new scroll listener whose
		// page counter restarts at 2.
		findAndInitViews(mView);
		super.refreshFragment();
	}

}
