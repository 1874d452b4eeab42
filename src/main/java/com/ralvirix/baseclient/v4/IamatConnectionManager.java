package com.ralvirix.baseclient.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvirix.libs.utils.Utilities;

/**
 * Network and socket state. Every connectivity change reaches the current callback on the main
 * thread; the socket state is only held here for MainActivity and the poll screens.
 */
public class IamatConnectionManager {
    private static IamatConnectionManager mInstance;
    private static Context mContext;
    private static ConnectionStateCallback mCallback;
    private static volatile int mSocketIOState = 0;

    /**
     * On a device the system keeps CONNECTIVITY_ACTION sticky, so the NetworkReceiver registered
     * right after this call hears the current state at once. Where no such broadcast is kept, the
     * current state is posted to the main thread instead, so the callback installed after this
     * call still gets its first change.
     */
    public static IamatConnectionManager getInstance(Context context) {
        mContext = context.getApplicationContext();
        if (mInstance == null) {
            mInstance = new IamatConnectionManager();
        }
        if (context.registerReceiver(null, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyState(mContext);
                }
            });
        }
        return mInstance;
    }

    public static void setConnectionCallback(ConnectionStateCallback callback) {
        mCallback = callback;
    }

    /** 0 disconnected, 1 connected, 2 connecting. */
    public static void setSocketIOState(int state) {
        mSocketIOState = state;
    }

    public static int getSocketIOState() {
        return mSocketIOState;
    }

    public static NetworkInfo.State getNetworkState() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null ? info.getState() : NetworkInfo.State.DISCONNECTED;
    }

    private static void notifyState(Context context) {
        boolean connected = Utilities.isOnline(context);
        if (mCallback != null) {
            mCallback.onStateChanged(connected);
        }
    }

    public static class ConnectionStateCallback {
        public void onStateChanged(boolean connected) {
            Log.d("IamatConnectionManager", "onStateChanged " + connected);
        }
    }

    /**
     * Registered for CONNECTIVITY_ACTION without a Handler, so it and the callback run on the main
     * thread.
     */
    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyState(context);
        }
    }
}
