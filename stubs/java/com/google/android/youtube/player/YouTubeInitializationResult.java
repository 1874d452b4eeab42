// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: only the members this app calls.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, UNKNOWN_ERROR;

    /**
     * A missing YouTube app can be fixed by the user (by installing it).
     */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(this == SERVICE_MISSING ? "The YouTube app is not installed." : "YouTube: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
