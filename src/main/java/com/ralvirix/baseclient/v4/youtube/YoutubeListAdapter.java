/*
 * Binds a JSONArray of YouTube Data API items to ListView rows and reports taps through
 * OnVideoSelectedListener. getView reuses convertView when it can and hands the row to
 * getViewFromChannel. That method fills in the thumbnail, title, description and date, then
 * installs a click handler that works out the video id from the item's kind. The thumbnail size is
 * chosen from the display width given to the constructor. addVideos appends a further page into
 * the same array and asks the list to redraw.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListAdapter extends BaseAdapter{

    /**
     * Held by reference, not copied, so addVideos also grows the caller's array.
     */
    private JSONArray mJSONVideos;
    private MainActivity mMainActivity;
    /**
     * Used only to choose the thumbnail size in getViewFromChannel.
     */
    private int mDisplayWidth;

    public YoutubeListAdapter(MainActivity mainActivity, JSONArray videos, int displayWidth){
        mJSONVideos = videos;
        mMainActivity=mainActivity;
        mDisplayWidth = displayWidth;
    }

    @Override
    public int getCount() {
        return mJSONVideos.length();
    }

    /**
     * Returns the item's JSON text, not a JSONObject. For an out-of-range position, JSONArray.get
     * throws; the exception is logged and null is returned.
     */
    @Override
    public Object getItem(int position){
    Object json = null;

        Log.d("YoutubeListAdapter", "getItem position " + position);
    try {
            json = mJSONVideos.get(position).toString();

    } catch (JSONException e) {
            Log.e("YoutubeListAdapter","getItem",e);
    }

    return json; }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d("YoutubeListAdapter","getView position "+position);

        // Reuses a recycled row when the list offers one; the clearing in getViewFromChannel keeps
        // the previous item's texts from showing.
        View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater=LayoutInflater.from(mMainActivity);
            row=inflater.inflate(R.layout.youtube_list_item, parent, false);
        }

        return getViewFromChannel(position, row, parent);
    }

    /**
     * Binds one item into the row. The texts and the click listener are cleared first, so a field
     * that is absent, or never reached because parsing threw, stays empty in a recycled row.
     */
    private View getViewFromChannel(final int position, View row, ViewGroup parent) {

        ((TextView) row.findViewById(R.id.youtubeTitle)).setText("");
        ((TextView) row.findViewById(R.id.youtubeDescription)).setText("");
        ((TextView) row.findViewById(R.id.youtubePublishDate)).setText("");
        row.setOnClickListener(null);
        try {

            final JSONObject jsonItem = mJSONVideos.getJSONObject(position);

            Log.d("YoutubeListAdapter","json video "+jsonItem.toString());

            final JSONObject snippet = jsonItem.getJSONObject("snippet");

            if (snippet.has("thumbnails")) {
                JSONObject thumbs = snippet.getJSONObject("thumbnails");
                String thumbURL;
                // Uses width thresholds among the sizes present: above 640 takes maxres, above 480
                // standard, above 320 high, above 120 medium, and anything else default. Width 600
                // skips maxres, because 600 is not above 640, and takes standard if present,
                // otherwise falling through to high, medium or default. If default is missing at
                // the last step, the lookup throws and the rest of the row is left blank.
                if (thumbs.has("maxres") && mDisplayWidth > 640){
                    thumbURL = thumbs.getJSONObject("maxres").getString("url");
                }else
                if (thumbs.has("standard") && mDisplayWidth > 480){
                    thumbURL = thumbs.getJSONObject("standard").getString("url");
                }else
                if (thumbs.has("high") && mDisplayWidth > 320){
                    thumbURL = thumbs.getJSONObject("high").getString("url");
                }else
                if (thumbs.has("medium") && mDisplayWidth > 120) {
                    thumbURL = thumbs.getJSONObject("medium").getString("url");
                } else {
                    thumbURL = thumbs.getJSONObject("default").getString("url");
                }

                ImageView youtubeThumb = (ImageView) row.findViewById(R.id.youtubeThumb);

                Picasso.with(mMainActivity)
                .load(thumbURL)
                .placeholder(R.drawable.placeholder_landscape)
                .into(youtubeThumb);

            }

            if (snippet.has("title")) {
                TextView youtubeTitle = (TextView) row.findViewById(R.id.youtubeTitle);
                youtubeTitle.setText(snippet.getString("title"));
            }
            if (snippet.has("description")) {
                TextView youtubeDescription = (TextView) row.findViewById(R.id.youtubeDescription);
                youtubeDescription.setText(snippet.getString("description"));
            }
            if (snippet.has("publishedAt")) {
                TextView youtubePublishDate = (TextView) row.findViewById(R.id.youtubePublishDate);
                String strDate = snippet.getString("publishedAt");
                // Keeps the first 10 characters, the date part of the timestamp. A shorter value
                // throws, the outer catch logs it, and the click handler is not installed.
                strDate = strDate.substring(0, 10);
                youtubePublishDate.setText(strDate);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        String videoId = "";

                        String kind = jsonItem.optString("kind");

                        // The id lives in a different place for each kind: a plain string for
                        // youtube#video, id.videoId for youtube#searchResult, and
                        // snippet.resourceId.videoId for youtube#playlistItem. Any other kind
                        // leaves the id empty but still calls the listener.
                        if (kind.equals("youtube#video")) {
                            videoId = jsonItem.optString("id");
                        } else if (kind.equals("youtube#searchResult")) {
                            videoId = jsonItem.optJSONObject("id").optString("videoId");
                        } else if (kind.equals("youtube#playlistItem")) {
                            JSONObject playlistSnippet = jsonItem.optJSONObject("snippet");
                            if (playlistSnippet != null) {
                                JSONObject resourceId = playlistSnippet.optJSONObject("resourceId");
                                if (resourceId != null) {
                                    videoId = resourceId.optString("videoId");
                                }
                            }
                        }

                        Log.d("youtube","id="+videoId);

                        // Without a listener, the tap is only logged.
                        if (mOnVideoSelectedListener != null) {
                            mOnVideoSelectedListener.OnYoutubeSelected(snippet.optString("title"),videoId);
                        }else{
                            Log.d("youtube","no listener");
                        }

                    }catch (Exception ex){
                        Log.e("YoutubeListAdapter","row.onClick",ex);
                    }
                }
            });

        }catch (Exception ex){
            Log.e("YoutubeListAdapter","getView", ex);
        }

        return row;
    }

    // Implement Listener for video selection
    public interface OnVideoSelectedListener {
        void OnYoutubeSelected(String videoTitle,String videoId);
    }

    // Declare our listener
    OnVideoSelectedListener mOnVideoSelectedListener;

    /**
     * Only one listener is kept, so a later call replaces the earlier one. Passing null turns taps
     * into log entries only.
     */
    public void setOnVideoSelectedListener(OnVideoSelectedListener listener)
    {
        mOnVideoSelectedListener = listener;
    }

    /**
     * Copies each item of arrayResult onto the end of mJSONVideos, then notifies the ListView so
     * the new rows appear. An item that cannot be read is logged and skipped.
     */
    public void addVideos(JSONArray arrayResult) {
        for (int i = 0; i < arrayResult.length(); i ++){
            try {
                mJSONVideos.put(arrayResult.get(i));
            } catch (JSONException e) {
                Log.e("YoutubeListAdapter","error getting "+i,e);
            }
        }
        this.notifyDataSetChanged();
    }
}
