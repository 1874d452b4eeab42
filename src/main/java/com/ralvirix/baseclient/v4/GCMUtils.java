package com.ralvirix.baseclient.v4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.IOException;

/**
 * Push registration per atcode, and the hand-over of incoming pushes to the app's receivers.
 */
public class GCMUtils {

    /**
     * Turns pushes on for the current atcode and registers with the push service off the main
     * thread.
     */
    public static void registerGCM(Context ctx) {
        Utilities.saveBooleanToSharedPrefs(ctx, AtcodeManager.currentAtcode, "allowPushNotifications", true);
        final Context appContext = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = GoogleCloudMessaging.getInstance(appContext).register(appContext.getString(R.string.gcm_sender_id));
                    Log.d("GCM", "registered " + regId);
                } catch (IOException e) {
                    Log.e("GCM", "register", e);
                }
            }
        }).start();
    }

    /**
     * Turns pushes off for the current atcode; NotificationReceiver then shows none for it.
     */
    public static void unregisterPushInServer(Context ctx) {
        Utilities.saveBooleanToSharedPrefs(ctx, AtcodeManager.currentAtcode, "allowPushNotifications", false);
        Log.d("GCM", "push off for " + AtcodeManager.currentAtcode);
    }

    /**
     * Entry point of an incoming push (extras "message", "title", "atcode", "uri"). It goes on as
     * the ordered broadcast "<package>.PUSH_ACTION": MainActivity takes it while in front, the
     * NotificationReceiver of the manifest shows it otherwise.
     */
    public static void onMessage(Context ctx, Bundle data) {
        Intent intent = new Intent(ctx.getPackageName() + "." + MainActivity.NOTIFICATION_ACTION_FILTER);
        intent.putExtras(data);
        ctx.sendOrderedBroadcast(intent, null);
    }
}
