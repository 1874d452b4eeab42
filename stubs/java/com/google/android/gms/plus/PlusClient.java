// Stand-in for the Google+ sign-in client of Google Play services (PlusClient), which no registry
// serves: only the members GooglePlusHelper calls. There is no Google account service here; the
// client signs in with the phone's own Google account (AccountManager, type "com.google"; the first
// one where there are several): connect() answers on the main thread with onConnected, and the
// current person is built from that account (id and e-mail: the account name; display name: the
// account's user data "displayName"; no image). Without such an account connect() fails with
// SERVICE_MISSING (no resolution), and the signed-in calls throw as the client does when not connected.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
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
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts.length == 0) {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
                } else {
                    account = accounts[0];
                    callbacks.onConnected(null);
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

    // The account is read from the phone at each connect(): nothing else is kept to clear.
    public void clearDefaultAccount() {
        connected();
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
