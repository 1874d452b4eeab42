/*
 * Shows one RSS item in detail: its title, an image loaded through Picasso, its HTML body and,
 * when the item carries YouTube IDs, a featured video that plays on tap plus a list of the other
 * videos, whose titles and thumbnails come from one YouTube Data API request. Both onCreateView
 * and refreshFragment call findAndInitViews, so it must tolerate repeated calls on the same view.
 * For that reason the rows it adds to the video layout are tracked in mVideoRows and removed
 * before each rebuild. The item is set only through the constructor that newInstance uses. Video
 * taps open the standalone YouTube player from the hosting MainActivity.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShowRssFeedDetailFragment extends BaseFragment {

	
	public String getFragmentTag() {
		return "fragmentRSSDetail";
	}	
	
	private RssReader.RssItem mRssItem;
	private MainActivity mActivity;
	String mSectionName;
	private View myView;
	/**
	 * Rows inflated for the secondary videos. Each API response removes the rows added by an
	 * earlier one before adding its own, so a refresh does not stack duplicate rows.
	 */
	private final List<View> mVideoRows = new ArrayList<View>();
	
	public ShowRssFeedDetailFragment() {
	}
	
	/**
	 * The only place mRssItem is assigned. findAndInitViews dereferences it straight away, so a
	 * null item ends in the error layout through the catch in onCreateView.
	 */
	public ShowRssFeedDetailFragment(RssReader.RssItem rssItem) {
		mRssItem = rssItem;  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = inflater.inflate(R.layout.fragment_show_rss_detalle, container, false);
			mActivity = (MainActivity)getActivity();
			myView = view;
			findAndInitViews(view, inflater);
			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowRssFeedDetailFragment", e);
			return myView;
		}
	}

	@Override
	
	public String getFragmentPageName() {
		return "RSSDetail";
	}
    
	protected void findAndInitViews(View v, final LayoutInflater inflater) {
		
		// Loading placeholder for the video section. It is hidden once the featured video is wired
		// up, or once the first secondary row is added.
		View youtubeLayoutLoading = v.findViewById(R.id.youtube_layout_loading);
		
        ImageView imView = (ImageView) v.findViewById(R.id.rss_image);
        TextView title = (TextView) v.findViewById(R.id.rss_title);
        TextView content = (TextView) v.findViewById(R.id.rss_webview);   				
		
		if (title != null) {
			title.setText(mRssItem.getTitle());
		}
		
		// Picasso loads the image asynchronously and shows the landscape placeholder until the
		// image arrives or if the load fails.
		Picasso.with(getActivity())
			.load(mRssItem.getImageURL())
			.placeholder(R.drawable.placeholder_landscape)
			.into(imView);
		
		String contentEncoded = mRssItem.getContentEncoded();
		if (contentEncoded != null) {
			// Html.fromHtml turns the encoded markup into styled text. A null body leaves the
			// TextView as the layout defines it.
			content.setText(Html.fromHtml(contentEncoded));
		}
		
		// The video section appears only when there is at least one ID. The play icon is made
		// visible even if the first ID is empty.
		if (mRssItem.getYoutubeIDS() != null && mRssItem.getYoutubeIDS().size() > 0) {
			View playIcon = v.findViewById(R.id.rss_image_play);
			playIcon.setVisibility(View.VISIBLE);
			
			// The first ID is the featured video. It plays from the play icon or the main image
			// rather than from a list row.
			String videoId = mRssItem.getYoutubeIDS().get(0);
			if (!videoId.equals("")) {
				v.findViewById(R.id.youtube_layout).setVisibility(View.VISIBLE);
			
				final String finalVideoId = videoId;
		        View.OnClickListener youtubeFeaturedClickListener = new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	mActivity.showWaitDialog(mActivity.getString(R.string.wait));
		            	
		            	// The player opens only when the YouTube service check returns SUCCESS.
		            	// Otherwise the tap only shows the wait dialog.
		            	if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mActivity).equals(YouTubeInitializationResult.SUCCESS)) {
		                    // Use the native player.
		                    Intent intent = YouTubeStandalonePlayer.createVideoIntent(
		                            mActivity, mActivity.getString(R.string.google_maps_key), finalVideoId, 0, true, false);
		                    // createVideoIntent gets start time 0 ms, autoplay true and lightbox
		                    // mode false. Request code 1 routes the result to MainActivity's
		                    // activity-result handling.
		                    mActivity.startActivityForResult(intent, 1);
		                } 
		            }
		        };
		        
		        playIcon.setOnClickListener(youtubeFeaturedClickListener);

		        imView.setOnClickListener(youtubeFeaturedClickListener);
		        
		        youtubeLayoutLoading.setVisibility(View.GONE);
			}
			
			// the remaining videos are listed below the featured one
			if (mRssItem.getYoutubeIDS().size() >= 2) {
				
				// Joins every ID after the first into one comma list, so a single request covers
				// them all. For example, [a, b, c] becomes "b,c". [a, ""] gives "", which skips
				// the request.
				String videoIds = TextUtils.join(",", mRssItem.getYoutubeIDS().subList(1, mRssItem.getYoutubeIDS().size()));
				
				if (!videoIds.equals("")) {
					final View youtubeLayout = v.findViewById(R.id.youtube_layout);
					youtubeLayout.setVisibility(View.VISIBLE);
					
			    	// Now, get info from each video
			    	String urlList = getString(R.string.youtube_api_url) + "videos?id=" + videoIds + "&part=snippet,topicDetails,statistics&key=" + getString(R.string.google_browser_api_key);
			    	
					// The response is handled in list order. Only the snippet part is read, even
					// though topicDetails and statistics are requested too.
					ApiCalls.getExternalUrl(urlList, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			    		public void onSuccess(String result) {
			    			if (result != null && !result.equals("")) {
				    			try {
					                JSONArray items;
									// optJSONArray returns null when "items" is missing. The old
									// rows are still cleared, and no new ones are added.
									items = new JSONObject(result).optJSONArray("items");
									// Needed because refreshFragment reruns this whole method
									// against the same layout.
									for (View row : mVideoRows) {
										((LinearLayout) youtubeLayout).removeView(row);
									}
									mVideoRows.clear();
				    				if (items != null && items.length() > 0) {
				    					for (int j = 0; j < items.length(); j++ ) {
				    						
											JSONObject item = items.optJSONObject(j);
											
											// Inflated without a parent and attached to the video
											// layout by hand further down.
											View vYoutube = inflater.inflate(R.layout.rss_youtube_item, null, false);

											TextView youtubeTitle = (TextView) vYoutube.findViewById(R.id.youtubeLiveTitle);
											ImageView youtubeThumb = (ImageView) vYoutube.findViewById(R.id.youtubeLiveThumb);
											
											// getJSONObject throws when an item has no snippet.
											// The catch then ends the loop, so later items are
											// skipped while rows already added stay.
											JSONObject snippet = item.getJSONObject("snippet");
											
											youtubeTitle.setText(snippet.optString("title"));
											
											if (snippet.has("thumbnails")) {
												String thumbURL = "";
												
												// Picks the best thumbnail available, in the order
												// high, then medium, then default.
												if (snippet.getJSONObject("thumbnails").has("high")) {
													thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
												} else if (snippet.getJSONObject("thumbnails").has("medium")) {
													thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
												} else {
													thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
												}
												
												Picasso.with(mActivity).load(thumbURL).
												placeholder(R.drawable.placeholder_vid_2x).
												into(youtubeThumb);
											}

											String videoId = "";

											// An id can be an object that holds videoId or a plain
											// string, as the videos endpoint returns. An item with
											// neither keeps videoId as "".
											if (item.optJSONObject("id") != null) {
									           videoId = item.getJSONObject("id").getString("videoId");
									        } else {
									           if (!item.optString("id").equals("")) {
									        	   videoId = item.optString("id");
									           }									        	
									        }

											Log.d("rss.youtube", "id=" + videoId);
									        
									        final String finalVideoId = videoId;

									        // Same player launch as the featured video, but
									        // without the wait dialog.
									        View.OnClickListener youtubeFeaturedClickListener = new View.OnClickListener() {
									            @Override
									            public void onClick(View view) {
									            	if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mActivity).equals(YouTubeInitializationResult.SUCCESS)) {
								                        // Use the native player.
								                        Intent intent = YouTubeStandalonePlayer.createVideoIntent(
								                                mActivity, mActivity.getString(R.string.google_maps_key), finalVideoId, 0, true, false);
								                        mActivity.startActivityForResult(intent, 1);
								                    } 
									            }
									        };
									        
									        vYoutube.setOnClickListener(youtubeFeaturedClickListener);
									        
											((LinearLayout) youtubeLayout).addView(vYoutube);
											mVideoRows.add(vYoutube);
											
											// Runs for every row. The first row added is what
											// hides the loading view.
											youtubeLayoutLoading.setVisibility(View.GONE);
				    					}
				    				}
								} catch (Exception e) {
					                Log.e("ShowRssFeedDetailFragment", "get list url", e);
								}
			    			}
			    		}				
			    		// Failures are only logged. The loading view stays visible unless the
			    		// featured video already hid it.
			    		public void onFailure(String responseInfo, Throwable e) {
			                Log.e("ShowRssFeedDetailFragment", responseInfo, e);
			    		}
			    	});  // end getExternalUrl			
				}
			}
		}

		
	}

	@Override
	public void refreshFragment() {
		// No inflater is passed in on refresh, so one is taken from the activity to rebind myView.
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		findAndInitViews(myView, inflater);
		
		super.refreshFragment();
	}
	
	/**
	 * The item goes through the constructor, not through an arguments Bundle.
	 */
	public static ShowRssFeedDetailFragment newInstance(RssReader.RssItem rssItem) {
		ShowRssFeedDetailFragment f = new ShowRssFeedDetailFragment(rssItem);
	    return f;
	}


}
