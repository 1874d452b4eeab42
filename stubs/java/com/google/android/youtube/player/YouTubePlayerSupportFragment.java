// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: only the members this app calls.
// There is no player service here, so initialize() always reports SERVICE_MISSING.
package com.google.android.youtube.player;

import android.support.v4.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public YouTubePlayerSupportFragment() {
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }
}
