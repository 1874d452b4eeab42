/*
 * Binds a list of RSS items to a ListView, with the row at position 0 in a featured layout and
 * every other row in the feed layout, both filled by setItem. Items with YouTube ids open their
 * article only from the description and play the first video from the image or the play icon.
 * Items without video open their article from the image, the description or the whole row. Every
 * article opens through MainActivity.showSection with the section name followed by "?position=N".
 * setRssNewItems swaps in a new list and makes the ListView query it again.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.RssReader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RssListViewAdapter extends BaseAdapter {
    private static final int TYPE_FEED = 0;
    private static final int TYPE_FEATURED = 1;

    private ArrayList<RssReader.RssItem> mRssItems;
    private MainActivity mActivity;

    private String mSectionName;


    public RssListViewAdapter(MainActivity activity, ArrayList<RssReader.RssItem> rssItems, String sectionName) {
        mActivity = activity;
        mRssItems = rssItems;
        mSectionName = sectionName;
    }

    /**
     * Replaces the reference to the list; notifyDataSetChanged makes the ListView call getCount
     * and getView again.
     */
    public void setRssNewItems(ArrayList<RssReader.RssItem> rssItems) {
        mRssItems = rssItems;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mRssItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mRssItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is featured, so the featured layout appears once at the top.
        return position == 0 ? TYPE_FEATURED : TYPE_FEED;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of types that getItemViewType returns, so the ListView keeps a
        // separate recycling pool per layout and the LinearLayout casts below always receive a
        // view of the right layout.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("rss.get", "position=" + position);
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_FEATURED: {
                // Recycled views keep the previous item's listeners and visibility, which is why
                // setItem resets each of them in both branches.
                LinearLayout rlLayout = (convertView == null)
                        ? (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.rss_featured_list_item, parent, false)
                        : (LinearLayout) convertView;
                setItem(position, rlLayout);
                return rlLayout;
            }
            case TYPE_FEED:
            default: {
		LinearLayout llLayout = (convertView == null)
			? (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.rss_list_item, parent, false)
			: (LinearLayout) convertView;
                setItem(position, llLayout);
                return llLayout;
            }
        }
    }
    
    private void setItem(final int position, LinearLayout rlLayout) {
    	final TextView title = (TextView) rlLayout.findViewById(R.id.rss_title);
        final TextView description = (TextView) rlLayout.findViewById(R.id.rss_description);
        TextView comments = (TextView) rlLayout.findViewById(R.id.rss_comments);
        TextView pubDate = (TextView) rlLayout.findViewById(R.id.rss_pub_date);
        final ImageView image = (ImageView) rlLayout.findViewById(R.id.rss_image);
        ImageView playIcon = (ImageView) rlLayout.findViewById(R.id.rss_image_play);

        Picasso p = Picasso.with(mActivity);
        // The image is loaded with the landscape placeholder, scaled with fit and centerCrop to
        // the view's measured size.
        p.load(mRssItems.get(position).getImageURL()).placeholder(R.drawable.placeholder_landscape).fit().centerCrop().into(image);

        pubDate.setText(mRssItems.get(position).getPubDate());
        title.setText(mRssItems.get(position).getTitle());
        // The description is HTML, rendered through Html.fromHtml.
        description.setText(Html.fromHtml(mRssItems.get(position).getDescription()));

        if (mRssItems.get(position).getYoutubeIDS().size() > 0) {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
                    mActivity.showSection(mSectionName + "?position=" + position);
                }
            });
            String firstVideoId = mRssItems.get(position).getYoutubeIDS().get(0);
            // Clears the row and image listeners that a recycled non-video row may carry, so in
            // video items only the description and play targets respond.
            rlLayout.setOnClickListener(null);
            rlLayout.setClickable(false);
            image.setOnClickListener(null);
            image.setClickable(false);
            // The play icon is hidden first and shown again only when the first video id is not
            // empty.
            if (playIcon != null) {   playIcon.setVisibility(View.GONE); }

            // With an empty first id the image stays unclickable and the play icon stays hidden.
            if(!firstVideoId.equals("")) {
                //si es una noticia en youtube, al hacer click en la imagen ejecuta el yt player
                final String finalVideoId = firstVideoId;
                View.OnClickListener youtubeFeaturedClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shows a wait dialog, then launches the standalone player only when the
                        // YouTube API service reports SUCCESS. The player starts at 0 ms with
                        // autoplay on and lightbox mode off, using the string resource
                        // google_maps_key as the developer key and request code 1.
                        mActivity.showWaitDialog(mActivity.getString(R.string.wait));
                        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mActivity).equals(YouTubeInitializationResult.SUCCESS)) {
                            Intent intent = YouTubeStandalonePlayer.createVideoIntent(mActivity, mActivity.getString(R.string.google_maps_key), finalVideoId, 0, true, false);
                            mActivity.startActivityForResult(intent, 1);
                        }
                    }
                };

                // findViewById returns null when a layout has no play icon, hence the checks.
                if (playIcon != null) {
                    Log.d("rss.show.playicon", "position=" + position);
                    playIcon.setVisibility(View.VISIBLE);
                    playIcon.setOnClickListener(youtubeFeaturedClickListener);
                }

                image.setOnClickListener(youtubeFeaturedClickListener);
            }
        //caso en q la noticia no tenga video, comportamiento normal
        } else {
            if (playIcon != null) {   playIcon.setVisibility(View.GONE); }

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
                    mActivity.showSection(mSectionName + "?position=" + position);
                }
            });

            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("rss.show.sivideo", mSectionName + "?position=" + position);
                    mActivity.showSection(mSectionName + "?position=" + position);
                }
            });

            Log.d("rss.show.videofalse", "position=" + position);
            // For items without video the whole row opens the article, as well as the image and
            // the description.
            rlLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("rss.show.novideo", mSectionName + "?position=" + position);
                    mActivity.showSection(mSectionName + "?position=" + position);
                }
            });
        }
    }


}
