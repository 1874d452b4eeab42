package com.ralvirix.baseclient.v4.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.videos.ShowVideoListFragmentV2;
import com.ralvirix.baseclient.v4.videos.VideoListAdapter;
import com.ralvirix.libs.utils.AtcodeManager;

/**
 * Video section (menu type "videos"): ShowVideoListFragmentV2 with the arguments it also reads,
 * which MainActivity.openVideoList does not pass ("atcode" and "id", the cache key, here the
 * section tags), and a listener that plays the tapped video.
 */
public class ShowVideoListFragment extends ShowVideoListFragmentV2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments().putString("atcode", AtcodeManager.currentAtcode);
        getArguments().putString("id", getArguments().getString("tags"));

        setOnVideoSelectedListener(new VideoListAdapter.OnVideoSelectedListener() {
            @Override
            public void OnVideoSelected(String caption, String url, String src_hls, String src_rtsp) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/mp4");
                startActivity(intent);
            }

            @Override
            public void OnYoutubeSelected(String caption, String videoId) {
                startActivity(YouTubeStandalonePlayer.createVideoIntent(getActivity(),
                        getString(R.string.google_maps_key), videoId, 0, true, false));
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
