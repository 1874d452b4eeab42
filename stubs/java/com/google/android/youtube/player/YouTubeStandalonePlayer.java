// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer {

    /** Extra of a result intent naming a YouTubeInitializationResult. */
    public static final String EXTRA_INITIALIZATION_RESULT = "initialization_result";

    /**
     * An ACTION_VIEW intent for the video's watch page, for the YouTube app or a browser.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
            int timeMillis, boolean autoplay, boolean lightboxMode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
    }

    /**
     * The result named by the intent's EXTRA_INITIALIZATION_RESULT, else UNKNOWN_ERROR.
     */
    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent) {
        String name = intent.getStringExtra(EXTRA_INITIALIZATION_RESULT);
        return name != null ? YouTubeInitializationResult.valueOf(name) : YouTubeInitializationResult.UNKNOWN_ERROR;
    }
}
