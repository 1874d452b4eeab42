/*
 * Binds an array of CurrentMatch entries to list rows and turns row clicks into listener calls or
 * video playback. Each row shows the tournament title, team names and logos, and a score and date
 * badge chosen by the match type "next", "live" or "finished". The interactive and stats buttons
 * forward the bound match to listeners registered through the two setters; these are read at click
 * time, so they may be set after rows are bound. The streaming button passes the match's stream id
 * to openVideo, which starts the YouTube standalone player or falls back to a web URL.
 */
package com.ralvirix.fpt.context;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

public class ContextAdapter extends RecyclerView.Adapter<ContextAdapter.ViewHolder> {

    public interface OnInteractivoListener {
        void onInteractivoSelected(CurrentMatch match);
    }
    public interface OnMatchSelectedListner {
        void onMatchSelected(CurrentMatch match);
    }

    /**
     * Both listeners stay null until their setters are called, and clicks on the matching buttons
     * do nothing while they are null.
     */
    OnInteractivoListener mOnInteractivoListener;
    OnMatchSelectedListner mOnMatchSelectedListener;

    /**
     * Holds the array reference passed to the constructor; a null array yields zero rows through
     * getItemCount.
     */
    private CurrentMatch[] mDataset;
    Activity mActivity;

    /**
     * Caches one row's child views so that binding avoids repeated findViewById calls when a row
     * is recycled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtDate,txtTournament, txtLocalTeamShortName, txtVisitorTeamShortName, txtMatchData, matchResult;
        public ImageView imgLocalTeamFlag, imgVisitorTeamFlag;
        public Button btnStreaming, btnStats, btnInteractive;
        public View mainView;
        /**
         * Holds the layout's original date background, so a "next" row can restore it after a
         * recycled holder had a solid color set for a live or finished match.
         */
        public Drawable.ConstantState dateBackground;

        public ViewHolder(View contextListItem) {
            super(contextListItem);
            txtDate = (TextView) contextListItem.findViewById(R.id.txtDate);
            dateBackground = txtDate.getBackground() != null ? txtDate.getBackground().getConstantState() : null;
            txtTournament = (TextView)contextListItem.findViewById(R.id.txtTournament);
            txtLocalTeamShortName = (TextView) contextListItem.findViewById(R.id.localTeamShortName);
            txtVisitorTeamShortName = (TextView) contextListItem.findViewById(R.id.visitorTeamShortName);
            txtMatchData = (TextView) contextListItem.findViewById(R.id.txtMatchData);
            imgVisitorTeamFlag = (ImageView) contextListItem.findViewById(R.id.visitorTeamFlag);
            imgLocalTeamFlag = (ImageView) contextListItem.findViewById(R.id.localTeamFlag);
            btnInteractive = (Button) contextListItem.findViewById(R.id.btnInteractive);
            btnStreaming = (Button) contextListItem.findViewById(R.id.btnStreaming);
            btnStats = (Button) contextListItem.findViewById(R.id.btnStats);
            mainView = contextListItem.findViewById(R.id.mainLayout);
            matchResult = (TextView)contextListItem.findViewById(R.id.match_result);
        }

    }
    public ContextAdapter(CurrentMatch[] myDataset, Activity activity){
        mActivity = activity;
        mDataset = myDataset;
    }

    @Override
    public ContextAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.context_list_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // position indexes straight into mDataset, so it must stay within getItemCount.
        final CurrentMatch match = mDataset[position];
        // Renders any HTML markup in the title, and a null title shows as empty text.
        holder.txtTournament.setText(Html.fromHtml(match.data.title != null ? match.data.title : ""));
        holder.txtLocalTeamShortName.setText(match.data.team1.name);
        holder.txtVisitorTeamShortName.setText(match.data.team2.name);
        // Only these three type strings set the result, date and detail views; any other type
        // leaves them as they are.
        switch(match.type) {
            case "next":
                holder.matchResult.setText("-");
                holder.txtDate.setText(match.data.getDate());
                // newDrawable builds a fresh drawable from the saved state for each bind, and a
                // null state clears the background.
                holder.txtDate.setBackgroundDrawable(holder.dateBackground != null ? holder.dateBackground.newDrawable() : null);
                holder.txtMatchData.setText(match.data.data);
                break;
            case "live":
                // The scores are Integer objects joined as text, so scores 2 and 1 show as "2-1".
                holder.matchResult.setText(match.data.team1.score + "-" + match.data.team2.score);
                holder.txtDate.setText("AHORA");
                holder.txtDate.setBackgroundColor(Color.parseColor("#6B0604"));
                // A live match shows its state comment when that comment is non-empty and falls
                // back to the general data text otherwise.
                if(!match.data.state.comment.equals("")) {
                    holder.txtMatchData.setText(match.data.state.comment);
                } else {
                    holder.txtMatchData.setText(match.data.data);
                }
                break;
            case "finished":
                holder.matchResult.setText(match.data.team1.score + "-" + match.data.team2.score);
                holder.txtDate.setText("FINALIZADO");
                holder.txtDate.setBackgroundColor(Color.parseColor("#040f68"));
                holder.txtMatchData.setText(match.data.data);
                break;
        }

        // Visibility is set in both branches because a recycled holder may still hold the previous
        // match's setting.
        if(match.data.isInteractive) {
            holder.btnInteractive.setVisibility(View.VISIBLE);
        } else {
            holder.btnInteractive.setVisibility(View.GONE);
        }

        // The streaming button appears only when the match has a non-empty stream id at the end of
        // the liveStream chain.
        if(match.data != null & match.data.liveStream != null && match.data.liveStream.parameters != null && match.data.liveStream.parameters.id != null && !match.data.liveStream.parameters.id.isEmpty()) {
            holder.btnStreaming.setVisibility(View.VISIBLE);
        } else {
            holder.btnStreaming.setVisibility(View.GONE);
        }
        // Logos load through ImageHelper, and each callback sets the bitmap on the holder captured
        // here while it still shows this match.
        holder.imgLocalTeamFlag.setTag(match);
        holder.imgVisitorTeamFlag.setTag(match);
        ImageHelper.getImage(mActivity, match.data.team1.logo, new AtcodeManager.BitmapCallback() {
            @Override
            public void onFinishRequest(Bitmap bitmap) {
                if (holder.imgLocalTeamFlag.getTag() == match) {
                    holder.imgLocalTeamFlag.setImageBitmap(bitmap);
                }
            }
        });
        ImageHelper.getImage(mActivity, match.data.team2.logo, new AtcodeManager.BitmapCallback() {
            @Override
            public void onFinishRequest(Bitmap bitmap) {
                if (holder.imgVisitorTeamFlag.getTag() == match) {
                    holder.imgVisitorTeamFlag.setImageBitmap(bitmap);
                }
            }
        });

        // The click checks the same id chain again, and any NullPointerException from the check or
        // from openVideo is caught. The match is then serialized to JSON with Gson and sent to
        // Crashlytics as a warning log, followed by the exception itself.
        holder.btnStreaming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if (match.data != null & match.data.liveStream != null && match.data.liveStream.parameters != null && match.data.liveStream.parameters.id != null && !match.data.liveStream.parameters.id.isEmpty()) {
                        openVideo(match.data.liveStream.parameters.id);
                    }}catch (NullPointerException e){
                    Gson gson = new GsonBuilder().create();
                    String json = gson.toJson(match);
                    Crashlytics.log(Log.WARN,"ContextStreaming",json);
                    Crashlytics.logException(e);
                }
            }
        });

        holder.btnInteractive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnInteractivoListener != null) {
                    mOnInteractivoListener.onInteractivoSelected(match);
                }
            }
        });

        // The handler forwards the bound match to the match-selected listener, and only the stats
        // button uses it.
        View.OnClickListener goExpand = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnMatchSelectedListener!=null) {
                    mOnMatchSelectedListener.onMatchSelected(match);
                }
            }
        };
        holder.btnStats.setOnClickListener(goExpand);
    }

    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.length : 0;
    }

    public void setOnInteractivoListener(OnInteractivoListener listener) {
        this.mOnInteractivoListener = listener;
    }
    public void setOnMatchSelected(OnMatchSelectedListner listener) {
        this.mOnMatchSelectedListener = listener;
    }

    /**
     * Starts a video for the given id with request code 1 through the stored activity. When the
     * YouTube API service reports SUCCESS, it builds a standalone-player intent with a string
     * resource as the developer key, start time 0, autoplay on and lightbox mode off. Otherwise it
     * opens the watch URL for the id with ACTION_VIEW.
     */
    public void openVideo (String id) {
        if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(mActivity)
                .equals(YouTubeInitializationResult.SUCCESS)) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                    mActivity, mActivity.getString(R.string.google_maps_key), id, 0, true, false);
            mActivity.startActivityForResult(intent, 1);
        } else {
            mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://www.youtube.com/watch?v=" + id)), 1);
        }
    }
}
