/*
 * Decides where the app goes after the splash. After registration, a first-time user with no
 * matching team opens OnboardActivity and everyone else opens MainActivity. The isActivityOpened
 * flag lets only the first of these start an activity. userHasTeam also stores the matched team as
 * "userTeam" in prefs. The skip button follows the same firstTime rule.
 */
package com.ralvirix.fpt;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends com.ralvirix.baseclient.v4.SplashActivity {

	/**
	 * The launching intent's extras and data URI are copied so deep links reach MainActivity.
	 */
	@Override
	public void showMain() {
        Log.d("version2", "showMain in V2");
        if (!isActivityOpened) {
            isActivityOpened = true;
            Intent mainIntent = new Intent().setClass(this, MainActivity.class);

            Intent intent = getIntent();
            Uri uri = intent.getData();
            Log.d("deeplinking","splashactivity uri="+uri);
            mainIntent.putExtras(intent);
            mainIntent.setData(uri);
            Log.i("lifecycle", "showMain start main " + System.currentTimeMillis());
            startActivity(mainIntent);
            Log.d("splash", "showMain finish");
            dismissWaitDialog();
            finish();
        }

	}


	public void showOnboard() {
        if (!isActivityOpened) {
            isActivityOpened = true;
            Intent mainIntent = new Intent().setClass(this, OnboardActivity.class);

            Log.i("lifecycle", "showOnboard " + System.currentTimeMillis());
            startActivity(mainIntent);
            Log.d("splash", "showOnboard finish");
            dismissWaitDialog();
            finish();
        }
    }

    /**
     * Without atcode info only a loading message is shown and no activity is started.
     */
    @Override
    protected void onRegisterUser() {
        if (AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode) != null) {
            boolean isFirstTime = Utilities.loadBooleanFromSharedPrefs(this, AtcodeManager.currentAtcode, "firstTime", true);
            if (!userHasTeam() && isFirstTime) {
                Log.d("splash", "showOnboard onRegisterUser");
                showOnboard();
                // firstTime is cleared after onboarding starts, so the next launch goes straight
                // to main.
                Utilities.saveBooleanToSharedPrefs(SplashActivity.this, AtcodeManager.currentAtcode, "firstTime", false);
            } else {
                Log.d("splash", "showMain onRegisterUser");
                showMain();
            }
        } else {
            Log.w("lifecycle","atcode null after registeruser " + System.currentTimeMillis());
            showMensaje(getString(R.string.loading));
        }
    }


    /**
     * Compares each user team ID with each atcode team _id and saves the first match. Example:
     * user teams ["a","b"] and atcode teams [{"_id":"b"}] miss on "a", then match on "b". Any
     * parse or lookup failure returns false.
     */
    private boolean userHasTeam() {
        String userdata = UserDataManager.getUserData(SplashActivity.this);
        Log.d("splash.teams.user.data", "" + userdata);

        try {
            JSONObject jsonUser = new JSONObject(userdata);
            JSONArray userteams = jsonUser.optJSONArray("teams");
            if (userteams != null && userteams.length() > 0) {
                Log.d("splash.teams.user.teams", "" + userteams);
                for (int indiceUser = 0; indiceUser <userteams.length(); indiceUser++) {
                    // Looked up again for each user team; a null atcode info throws and is caught
                    // as no team.
                    JSONArray atcodeteams = AtcodeManager.getAtcodeInfo(SplashActivity.this, AtcodeManager.currentAtcode).optJSONArray("teams");
                    if (atcodeteams != null) {
                        Log.d("splash.teams.atcode.teams", "" + atcodeteams);

                        for (int i = 0; i < atcodeteams.length(); i++) {
                            JSONObject atcodeTeam = atcodeteams.optJSONObject(i);
                            if (atcodeTeam != null) {
                                if (atcodeTeam.optString("_id").equals(userteams.optString(indiceUser))) {

                                    Log.d("splash.teams", "match!");

                                    Utilities.saveStringToSharedPrefs(getApplicationContext(),
                                            AtcodeManager.currentAtcode,
                                            "userTeam",
                                            atcodeTeam.toString());

                                    return true;
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.e("splash","hasteam" , ex);
        }
        return false;
	}

    @Override
    public void setSkipButtonClick(Button btSkip) {
        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting another navigation.
                v.setEnabled(false);
                boolean isFirstTime = Utilities.loadBooleanFromSharedPrefs(SplashActivity.this, AtcodeManager.currentAtcode, "firstTime", true);
                if (isFirstTime) {
                    Log.d("splash", "showOnboard onSkip");
                    showOnboard();
                    Utilities.saveBooleanToSharedPrefs(SplashActivity.this, AtcodeManager.currentAtcode, "firstTime", false);
                } else {
                    Log.d("splash", "showMain onSkip");
                    showMain();
                }
            }
        });
    }
}
