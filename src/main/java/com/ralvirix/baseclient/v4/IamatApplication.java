package com.ralvirix.baseclient.v4;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for classes that have none of their own (CustomLocationManager).
 */
public class IamatApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
