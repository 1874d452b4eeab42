package com.ralvirix.baseclient.v4;

import android.content.Context;
import android.util.Log;

/**
 * Analytics hits. The analytics service is not rebuilt here, so hits are only logged.
 */
public class GoogleAnalyticsManager {

    public static void sendEventToAnalytics(Context ctx, String atcode, String category, String action) {
        Log.d("Analytics", "event " + atcode + " " + category + " " + action);
    }

    public static void sendViewToAnalytics(Context ctx, String atcode, String pageName) {
        Log.d("Analytics", "view " + atcode + " " + pageName);
    }
}
