/*
 * Plays a YouTube video inside the fragment and fills in its title and description from the
 * YouTube Data API. findAndInitViews reads data.id from the "args" argument into the field
 * featured. When featured is non-empty, a YouTubePlayerSupportFragment is added as a child and
 * initialized with this fragment as listener, and the video lookup request is sent. Those two
 * steps then complete through separate callbacks: onInitializationSuccess cues featured in the
 * player, and the HTTP success handler sets the text views. An empty id skips both, leaving the
 * bare layout.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowYoutubeFragmentPlayer extends BaseFragment implements YouTubePlayer.OnInitializedListener {


    private View myView;
    /**
     * Video id shared with the player callback; empty means no video. It is set before initialize
     * is called, so onInitializationSuccess reads the parsed value.
     */
    String featured = "";

    @Override
    public String getFragmentPageName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.fragment_show_youtube_player, container, false);

            findAndInitViews(myView);

        } catch (Exception ex) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoFragment", ex);
        }




        return myView;
    }

    private void findAndInitViews(View v) {
        // With no arguments this throws outside the try block, and onCreateView shows the error
        // layout.
        String args = getArguments().getString("args");
        Log.d("youtube", "args " + args);
        try {
            JSONObject jsonArgs = new JSONObject(args);
            // A missing or malformed "data" object is logged and leaves featured empty, so no
            // player or request is created.
            if (jsonArgs.getJSONObject("data").has("id")) {
                featured = jsonArgs.getJSONObject("data").getString("id");
            } else {
                featured = "";
            }
        } catch (Exception ex) {
            Log.e("youtube", "featured error", ex);
        }


        if (!featured.equals("")) {

            Log.d("ShowYoutubeFragment", "featured on init " + featured);


            YouTubePlayerSupportFragment mYoutubePlayerFragment = new YouTubePlayerSupportFragment();
            // Initialization reports back to onInitializationFailure or onInitializationSuccess on
            // this fragment.
            mYoutubePlayerFragment.initialize(getString(R.string.google_maps_key), this);


            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes whatever child fragment the container held before adding the new
            // player.
            fragmentTransaction.replace(R.id.fragment_youtube_player, mYoutubePlayerFragment);
            fragmentTransaction.commit();


            // Fetch the video's title and description from the YouTube Data API
            String url = getString(R.string.youtube_api_url) + "videos?id=" + featured + "&part=snippet,topicDetails,statistics&key=" + getString(R.string.google_browser_api_key);

            ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {


                    if (response != null && !response.equals("")) {
                        try {

                            JSONArray items = new JSONObject(response).getJSONArray("items");
                            // Only the first item is used; an empty items array, e.g. for an
                            // unknown id, leaves the text views unchanged.
                            if (items.length() > 0) {
                                JSONObject item = items.getJSONObject(0);
                                if (item != null && item.has("snippet")) {

                                    JSONObject snippet = item.getJSONObject("snippet");

                                    if (snippet.has("title")) {
                                        // Looked up through the myView field, since the callback
                                        // runs outside findAndInitViews.
                                        TextView youtubeTitle = (TextView) myView.findViewById(R.id.youtubeLiveTitle);
                                        youtubeTitle.setText(snippet.getString("title"));
                                    }

                                    if (snippet.has("description")) {
                                        TextView youtubeDescription = (TextView) myView.findViewById(R.id.youtubeLiveSubtitle);
                                        youtubeDescription.setText(snippet.getString("description"));
                                    }


                                } else {
                                    Log.e("ShowYoutubeFragment", "no snippet");
                                }

                            }
                        } catch (Exception ex) {
                            Log.e("ShowYoutubeFragment", "get featured url", ex);
                        }
                    }
                }

                @Override
                public void onFailure(String response, Throwable ex) {
                    Log.e("ShowYoutubeFragment", response, ex);
                }


            });


        }



    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {

        // Failure is only logged by its enum name.
        Log.e("ShowYoutubeFragment", error.name());

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

        player.setPlayerStateChangeListener(new VideoListener());
        Log.d("ShowYoutubeFragment", "featured on succes" + featured);
        // cueVideo loads the video without starting playback; the user starts it from the player.
        player.cueVideo(featured);

    }


    private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {
        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded(String s) {
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            if (reason == YouTubePlayer.ErrorReason.UNEXPECTED_SERVICE_DISCONNECTION) {
            }
        }
    }

}
