/*
 * Drives Google+ sign-in through one shared PlusClient. connectWithGoogle starts a connection, and
 * onConnectionFailed opens the Play services resolution screen when there is one. The caller's
 * onActivityResult then hands the outcome back so the helper can connect again. On success
 * onConnected builds a JSON profile and passes it, with the callback, to UserDataManager; a
 * failure shows a toast and reaches the callback's onFailureRequest. The instance is static, so
 * its activity and callback stay in use until destroyInstance clears it.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google+ sign-in, one instance per screen (callers reset it with destroyInstance). A connected
 * account is registered as social net "google" and reported to the registered callback.
 */
public class GooglePlusHelper implements PlusClient.ConnectionCallbacks, PlusClient.OnConnectionFailedListener {
    /**
     * Request code of the resolution activity; onActivityResult ignores results with any other
     * code.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9000;
    private static GooglePlusHelper mInstance;

    private Activity mActivity;
    private PlusClient mPlusClient;
    private AtcodeManager.StringCallback mCallback;
    /**
     * True only while a resolution activity is open, so a stray or repeated result with the same
     * request code is not acted on.
     */
    private boolean mIntentInProgress = false;

    private GooglePlusHelper(Activity activity) {
        mActivity = activity;
        mPlusClient = new PlusClient.Builder(activity, this, this).build();
    }

    /**
     * The activity is used only when the instance is created; later calls return the existing
     * instance, bound to its first activity, until destroyInstance.
     */
    public static GooglePlusHelper getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new GooglePlusHelper(activity);
        }
        return mInstance;
    }

    public static void destroyInstance() {
        if (mInstance != null) {
            mInstance.mPlusClient.disconnect();
        }
        mInstance = null;
    }

    public void setOnregisterUserCallback(AtcodeManager.StringCallback callback) {
        mCallback = callback;
    }

    public void connectWithGoogle() {
        mPlusClient.connect();
    }

    /**
     * Only the sign-in resolution started here is handled; every other result (camera, photo
     * action, cancelled Twitter/LinkedIn logins) is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SIGN_IN || !mIntentInProgress) {
            return;
        }
        // Cleared first so that a later connection failure can start a new resolution.
        mIntentInProgress = false;
        if (resultCode == Activity.RESULT_OK) {
            mPlusClient.connect();
        } else {
            reportFailure();
        }
    }

    public void signOut() {
        if (mPlusClient.isConnected()) {
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Person person = mPlusClient.getCurrentPerson();
        JSONObject js = new JSONObject();
        try {
            js.put("id", person.getId());
            js.put("displayName", person.getDisplayName());
            js.put("image", person.getImage().getUrl());
            js.put("email", mPlusClient.getAccountName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserDataManager.LogInGooglePlus(mActivity.getApplicationContext());
        GoogleAnalyticsManager.sendEventToAnalytics(mActivity, AtcodeManager.currentAtcode, "social_login", "google");
        // Registration still runs if a JSON put failed, with only the fields set before it; the
        // callback is passed on to UserDataManager.
        UserDataManager.registerSocialNet("google", js, mActivity.getApplicationContext(), mCallback);
    }

    @Override
    public void onDisconnected() {
        Log.d("googleplus", "disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("googleplus", "onConnectionFailed " + result);
        if (result.hasResolution()) {
            try {
                // Set before starting so onActivityResult can match the result, and reset when the
                // resolution cannot be sent.
                mIntentInProgress = true;
                result.startResolutionForResult(mActivity, REQUEST_CODE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                reportFailure();
            }
        } else {
            reportFailure();
        }
    }

    private void reportFailure() {
        String message = mActivity.getString(R.string.google_login_failed);
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        if (mCallback != null) {
            mCallback.onFailureRequest(message);
        }
    }
}
