// Stand-in for the Google+ sign-in client of Google Play services (PlusClient), which no registry
// serves: only the members GooglePlusHelper calls. There is no Google account service here; the
// client signs in with the phone's own Google account (AccountManager, type "com.google") that the
// app has chosen. As the service keeps that choice itself, it is kept on the phone: the account's user
// data "chosenBy" holds the package of the app that chose it. While the app has no chosen account
// (the first sign-in, and again after clearDefaultAccount) connect() fails with SIGN_IN_REQUIRED,
// whose resolution is the phone's account chooser for "com.google"; the phone, answering the chooser,
// marks the account it picks, and the app's next connect() connects it. connect() answers on the main
// thread; the current person is built from the account (id and e-mail: the account name; display
// name: the account's user data "displayName"; no image). Without a Google account on the phone
// connect() fails with SERVICE_MISSING (no resolution), and the signed-in calls throw as the client
// does when not connected.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public PlusClient build() {
            return new PlusClient(context, callbacks, failedListener);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private Account account;   // the signed-in account; null while not connected

    private PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccountManager manager = AccountManager.get(context);
                Account[] accounts = manager.getAccountsByType("com.google");
                for (Account a : accounts) {
                    if (context.getPackageName().equals(manager.getUserData(a, "chosenBy"))) {
                        account = a;
                        callbacks.onConnected(null);
                        return;
                    }
                }
                if (accounts.length == 0) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
                } else {
                    Intent chooser = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
                }
            }
        });
    }

    public void disconnect() {
        account = null;
    }

    public boolean isConnected() {
        return account != null;
    }

    public void clearDefaultAccount() {
        AccountManager.get(context).setUserData(connected(), "chosenBy", null);
    }

    public String getAccountName() {
        return connected().name;
    }

    public Person getCurrentPerson() {
        final Account a = connected();
        final String name = AccountManager.get(context).getUserData(a, "displayName");
        return new Person() {
            public String getId() {
                return a.name;
            }

            public String getDisplayName() {
                return name;
            }

            public Image getImage() {
                return new Image() {
                    public String getUrl() {
                        return null;
                    }
                };
            }
        };
    }

    private Account connected() {
        if (account == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        return account;
    }
}
