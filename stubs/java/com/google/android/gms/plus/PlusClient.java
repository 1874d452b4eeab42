// Stand-in for the Google+ sign-in client of Google Play services (PlusClient), which no registry
// serves: only the members GooglePlusHelper calls. There is no Google account service here, so it
// never signs anyone in: connect() answers on the main thread with a failed ConnectionResult
// (SERVICE_MISSING, no resolution), and the signed-in calls throw as the client does when not
// connected.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
        }

        public PlusClient build() {
            return new PlusClient(failedListener);
        }
    }

    private final OnConnectionFailedListener failedListener;

    private PlusClient(OnConnectionFailedListener failedListener) {
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
            }
        });
    }

    public void disconnect() {
    }

    // Never connected: no connect() succeeds here.
    public boolean isConnected() {
        return false;
    }

    public void clearDefaultAccount() {
        throw notConnected();
    }

    public String getAccountName() {
        throw notConnected();
    }

    public Person getCurrentPerson() {
        throw notConnected();
    }

    private static IllegalStateException notConnected() {
        return new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }
}
