// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: only the members
// GCMUtils calls. It reaches no push service: register() gives this install's registration id, made
// here once and kept per sender. Incoming messages enter the app through GCMUtils.onMessage, where
// the service's receiver would hand them over.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        String key = "regid_" + TextUtils.join(",", senderIds);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString(key, regId).commit();
        }
        return regId;
    }
}
