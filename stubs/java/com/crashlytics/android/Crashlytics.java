// Stand-in for the Crashlytics library (com.crashlytics.android), which no registry serves: only the
// members this app calls. Reports go to android.util.Log; user and key values are kept in memory.
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> values = new HashMap<String, String>();

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void setUserName(String name) {
        setString("userName", name);
    }

    public static void setUserEmail(String email) {
        setString("userEmail", email);
    }

    public static void setUserIdentifier(String identifier) {
        setString("userIdentifier", identifier);
    }

    public static void setString(String key, String value) {
        synchronized (values) {
            values.put(key, value);
        }
        Log.d(TAG, key + "=" + value);
    }
}
