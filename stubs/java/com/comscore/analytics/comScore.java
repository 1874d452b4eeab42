// Stand-in for the comScore analytics library (com.comscore.analytics), which no registry serves:
// only the members this app calls. The analytics host is not rebuilt, so events are only logged.
package com.comscore.analytics;

import android.util.Log;

import java.util.HashMap;

public class comScore {

    private static final String TAG = "comScore";

    public static void onEnterForeground() {
        Log.d(TAG, "onEnterForeground");
    }

    public static void onExitForeground() {
        Log.d(TAG, "onExitForeground");
    }

    public static void view(HashMap<String, String> labels) {
        Log.d(TAG, "view " + labels);
    }
}
