/*
 * Binds an array of media JSON objects to grid cells, each with an image, a play icon and a title.
 * onCreateViewHolder stores the parent's Context in _Context, which onBindViewHolder then uses to
 * load images. A "video" item shows its splash.base image and, on tap, reports its caption plus
 * src, src_hls and src_rtsp. A "youtube" item picks a thumbnail by display width and reports its
 * caption and a video id, located according to youtubeData.kind. Both the image and the play icon
 * call the same listener method, which is read at tap time.
 */
package com.ralvirix.baseclient.v4.videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
	private JSONArray mDataset;
	OnVideoSelectedListener mOnVideoSelectedListener;
	/**
	 * Width in pixels, used only to choose the YouTube thumbnail size.
	 */
	private final int mDisplayWidth;
	/**
	 * Set when the first holder is created; binding always follows creation, so it is set by the
	 * time onBindViewHolder runs.
	 */
	Context _Context;
	
	public void setOnVideoSelectedListener(OnVideoSelectedListener listener){
		mOnVideoSelectedListener = listener;
	}
	
	/**
	 * Note the parameter order: the callback receives src, then src_hls, then src_rtsp.
	 * OnYoutubeSelected may receive "" as the video id when its kind is not recognised.
	 */
	public interface OnVideoSelectedListener{
		public void OnVideoSelected(String caption,					 								    						 
									 String url,
									 String src_hls,
									 String src_rtsp);
		public void OnYoutubeSelected(String caption,
											  String videoId);
	}
	
	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView mImageView;
		public ImageView mPlayIcon;
		public TextView mVideoTitle;
		
		public ViewHolder(View v) {
			super(v);
			mImageView = (ImageView) v.findViewById(R.id.picture);
			mPlayIcon = (ImageView) v.findViewById(R.id.play_icon);
			mVideoTitle = (TextView) v.findViewById(R.id.video_title);
		}
	}

	public VideoListAdapter(JSONArray myDataset, int windowWidth) {
		mDataset = myDataset;
		mDisplayWidth = windowWidth;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public VideoListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		_Context = parent.getContext();
		View v = LayoutInflater.from(_Context)
				.inflate(R.layout.square_video_grid_item, parent, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		JSONObject video = mDataset.optJSONObject(position);

		if(video != null){
			// optString gives "" when "type" is missing, which matches neither branch, so such a
			// cell is not rebound.
			String type = video.optString("type");
			if(type.equals("video")){
				holder.mPlayIcon.setImageResource(R.drawable.play_icon);
				final String caption = video.optString("caption");
				// An empty caption hides the title, so the cell shows only the image.
				if(caption.isEmpty()){
					holder.mVideoTitle.setVisibility(View.GONE);
				}else{
					holder.mVideoTitle.setVisibility(View.VISIBLE);
				}
				holder.mVideoTitle.setText(caption);
				JSONObject splash = video.optJSONObject("splash");
				JSONObject baseThumb = splash != null ? splash.optJSONObject("base") : null;


				try {
					if(baseThumb != null){
						ImageHelper.loadBaseImage(_Context, baseThumb, holder.mImageView, _Context.getResources().getDrawable(R.drawable.placeholder), "small");
					}else{
						// Cancelling any pending load stops an older image from landing in this
						// recycled view after the placeholder is set.
						Picasso.with(_Context).cancelRequest(holder.mImageView);
						holder.mImageView.setImageResource(R.drawable.placeholder);
					}
					JSONObject data = video.optJSONObject("data");
					if(data != null){

						final String url = data.optString("src");
						final String url_rtsp = data.optString("src_rtsp");
						final String url_hls = data.optString("src_hls");

						holder.mImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(mOnVideoSelectedListener != null){
									mOnVideoSelectedListener.OnVideoSelected(caption, url, url_hls, url_rtsp);
								}
							}
						});
						holder.mPlayIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(mOnVideoSelectedListener != null){
									mOnVideoSelectedListener.OnVideoSelected(caption, url, url_hls, url_rtsp);
								}
							}
						});
					}else{
						// Clearing both listeners stops a recycled cell from playing the previous
						// item's video.
						holder.mImageView.setOnClickListener(null);
						holder.mPlayIcon.setOnClickListener(null);
					}
				} catch (JSONException e) {
					Crashlytics.logException(e);
				}
			} else if(type.equals("youtube")){
				holder.mPlayIcon.setImageResource(R.drawable.play_icon_youtube);
				final String caption = video.optString("caption");
				if(caption.isEmpty()){
					holder.mVideoTitle.setVisibility(View.GONE);
				}else{
					holder.mVideoTitle.setVisibility(View.VISIBLE);
				}
				holder.mVideoTitle.setText(caption);
				JSONObject youtubeData = video.optJSONObject("youtubeData");
				JSONObject snippet = youtubeData.optJSONObject("snippet");
				if(snippet.has("thumbnails")){
					JSONObject thumbs = snippet.optJSONObject("thumbnails");
					String thumbURL;
					// Each tier needs both the key and a minimum width. For example, width 720
					// uses maxres if present; width 600, or 720 without maxres, uses standard;
					// width 400 uses high; width 100 falls back to default.
					if(thumbs.has("maxres") && mDisplayWidth > 640){
						thumbURL = thumbs.optJSONObject("maxres").optString("url");
					}else if(thumbs.has("standard") && mDisplayWidth > 480){
						thumbURL = thumbs.optJSONObject("standard").optString("url");
					}else if(thumbs.has("high") && mDisplayWidth > 320){
						thumbURL = thumbs.optJSONObject("high").optString("url");
					}else if(thumbs.has("medium") && mDisplayWidth > 120){
						thumbURL = thumbs.optJSONObject("medium").optString("url");
					}else{
						thumbURL = thumbs.optJSONObject("default").optString("url");
					}
					Picasso.with(_Context).load(thumbURL).placeholder(R.drawable.placeholder_landscape).into(holder.mImageView);


					String videoId = "";
					// The kind decides where the id lives: a plain string for youtube#video,
					// id.videoId for youtube#searchResult, and snippet.resourceId.videoId for
					// youtube#playlistItem. Any other kind leaves it "".
					String kind = youtubeData.optString("kind");
					if(kind.equals("youtube#video")){
						videoId = youtubeData.optString("id");
					}else if(kind.equals("youtube#searchResult")){
						videoId = youtubeData.optJSONObject("id").optString("videoId");
					}else if(kind.equals("youtube#playlistItem")){
						JSONObject resourceId = snippet.optJSONObject("resourceId");
						if(resourceId != null){
							videoId = resourceId.optString("videoId");
						}
					}
					
					final String finalVideoId = videoId;
					holder.mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							if(mOnVideoSelectedListener != null){
								mOnVideoSelectedListener.OnYoutubeSelected(caption,finalVideoId);
							}
						}
					});
					holder.mPlayIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							
							if(mOnVideoSelectedListener != null){
								mOnVideoSelectedListener.OnYoutubeSelected(caption,finalVideoId);
							}
						}
					});
				}else{
					// Without thumbnails the cell shows the landscape placeholder and ignores
					// taps.
					Picasso.with(_Context).cancelRequest(holder.mImageView);
					holder.mImageView.setImageResource(R.drawable.placeholder_landscape);
					holder.mImageView.setOnClickListener(null);
					holder.mPlayIcon.setOnClickListener(null);
				}
			}					
		}
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// The count includes entries that are not objects; those bind nothing and keep the
		// recycled cell's content.
		return mDataset.length();
	}

	
}
