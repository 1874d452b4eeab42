/*
 * Binds a JSONArray of YouTube Data API items to RecyclerView items for
 * ShowYoutubeListFragmentV2's two-column grid. ViewHolder finds each item's views once.
 * onBindViewHolder fills in the thumbnail, title, description and date, then stores the video id
 * as the tag of the item's root view. The fragment's item-touch listener reads that tag to launch
 * the video, so this adapter sets no click handlers itself.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeRecyclerAdapter extends RecyclerView.Adapter<YoutubeRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its length on each call.
     */
    private JSONArray mJSONVideos;
    Context mContext;

    // Provide a suitable constructor (depends on the kind of dataset)
    public YoutubeRecyclerAdapter(Context context, JSONArray videos) {
        mJSONVideos = videos;
        mContext = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public YoutubeRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(YoutubeRecyclerAdapter.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        try {

            // Holders are reused, so the texts and the tag are cleared first; any of them skipped
            // here, whether its key is absent or an earlier step threw, stays empty.
            holder.mTitle.setText("");
            holder.mDescription.setText("");
            holder.mPublishDate.setText("");
            holder.mMainView.setTag("");
            // A position past the end of the array throws here, and the holder keeps its cleared
            // values.
            final JSONObject jsonItem = mJSONVideos.getJSONObject(position);

            Log.d("YoutubeListAdapter","json video "+jsonItem.toString());

            final JSONObject snippet = jsonItem.getJSONObject("snippet");

            if (snippet.has("thumbnails")) {
                String thumbURL;
                // Prefers high, then medium, then default. If none of them exists, the lookup
                // throws and the text fields and the tag are skipped.
                if (snippet.getJSONObject("thumbnails").has("high")) {
                    thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                } else if (snippet.getJSONObject("thumbnails").has("medium")) {
                    thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                } else {
                    thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                }

                Picasso.with(mContext)
                        .load(thumbURL)
                        .placeholder(R.drawable.placeholder_landscape)
                        .into(holder.mThumb);
            }

            if (snippet.has("title")) {
                holder.mTitle.setText(snippet.getString("title"));
            }

            if (snippet.has("description")) {
                holder.mDescription.setText(snippet.getString("description"));
            }

            if (snippet.has("publishedAt")) {
                String strDate = snippet.getString("publishedAt");
                // Keeps the first 10 characters, the date part of the timestamp. A shorter value
                // throws before the tag is set.
                strDate = strDate.substring(0, 10);
                holder.mPublishDate.setText(strDate);
            }

            String videoId = "";

            String kind = jsonItem.optString("kind");

            // kind decides where the id is found: the string id for youtube#video, id.videoId for
            // youtube#searchResult, and snippet.resourceId.videoId for youtube#playlistItem. Other
            // kinds give an empty id.
            if (kind.equals("youtube#video")) {
                videoId = jsonItem.optString("id");
            } else if (kind.equals("youtube#searchResult")) {
                videoId = jsonItem.optJSONObject("id").optString("videoId");
            } else if (kind.equals("youtube#playlistItem")) {
                JSONObject resourceId = snippet.optJSONObject("resourceId");
                if (resourceId != null) {
                    videoId = resourceId.optString("videoId");
                }
            }

            Log.d("youtube","id="+videoId);

            // Set last, so if any step after the clearing throws, the tag stays empty instead of
            // holding this item's id.
            holder.mMainView.setTag(videoId);

        }catch (Exception ex){
            Log.e("YoutubeListAdapter","getView", ex);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mJSONVideos.length();
    }

    /**
     * Caches the item's child views when the holder is created, so binding does not search the
     * layout again. mMainView is the item's root view, which carries the id tag.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public TextView mDescription;
        public TextView mPublishDate;
        public ImageView mThumb;
        public View mMainView;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView)v.findViewById(R.id.youtubeTitle);
            mDescription = (TextView)v.findViewById(R.id.youtubeDescription);
            mPublishDate = (TextView)v.findViewById(R.id.youtubePublishDate);
            mThumb = (ImageView)v.findViewById(R.id.youtubeThumb);
            mMainView = v;
        }
    }

}
