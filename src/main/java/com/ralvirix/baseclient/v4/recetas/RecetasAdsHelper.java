/*
 * Opens the sponsor web page in a browser and records an analytics event for the current atcode,
 * tagged with the caller's label, such as "Pager" from the banner.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.libs.utils.AtcodeManager;

public class RecetasAdsHelper {


    public static  void openSaltenaWebPage(Activity activity, String label) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.recipe-sponsor.example/"));
        activity.startActivity(browserIntent);
        // The event is sent after the browser activity is started and uses the application
        // context.
        GoogleAnalyticsManager.sendEventToAnalytics(activity.getApplicationContext(),AtcodeManager.currentAtcode, "la_saltena_add", label);
    }

}
