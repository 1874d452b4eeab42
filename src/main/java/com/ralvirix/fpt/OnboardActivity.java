/*
 * Onboarding screen subclass: it shows the chosen team's name, logo and cover, saves and posts the
 * team on next, or clears firstTime on skip. Both paths end in showMain, which opens MainActivity.
 * mTeam and the dialog helpers come from the base class.
 */
package com.ralvirix.fpt;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardActivity extends com.ralvirix.baseclient.v4.OnboardActivity {


    /**
     * Finishing right after starting MainActivity keeps this screen off the back stack.
     */
    @Override
    public void showMain() {
        showWaitDialog(getString(R.string.wait));
        Intent mainIntent = new Intent().setClass(this, MainActivity.class);

        Log.i("lifecycle", "showMain start main " + System.currentTimeMillis());

        startActivity(mainIntent);
        Log.d("onboard", "showMain finish");

        finish();
    }


    /**
     * The team name, logo and cover views are null-checked so layouts without them still work, but
     * txtWelcome must exist; resource and JSON errors are logged and the rest of the method is
     * skipped.
     */
    @Override
    public void showTeamData(JSONObject team) {

        try {
            TextView txtWelcome = (TextView)findViewById(R.id.txtWelcome);
            txtWelcome.setVisibility(View.GONE);

            TextView tvTeamName = (TextView) findViewById(R.id.team_name);
            if (tvTeamName != null) {
                tvTeamName.setVisibility(View.VISIBLE);
                tvTeamName.setText(team.optString("name"));
            } else {
                Log.d("onboard.team", "team name is null");
            }

            // The logo is loaded only when both the JSON object and the ImageView are present,
            // with a placeholder shown meanwhile.
            JSONObject logo = team.optJSONObject("logo");
            ImageView iv = (ImageView) findViewById(R.id.team_logo);
            if (logo != null && iv != null) {
                ImageHelper.loadBaseImage(this, logo, iv, getResources().getDrawable(R.drawable.placeholder), "small");
            } else {
                Log.d("onboard.team", "logo is null");
            }

            logo = team.optJSONObject("cover");
            iv = (ImageView)findViewById(R.id.profile_banner_url);
            if (logo != null && iv != null) {
                ImageHelper.loadBaseImage(this, logo, iv, getResources().getDrawable(R.drawable.placeholder), "small");
            }


            if (!team.optString("primary_color").equals("")) {
            }

        } catch (Resources.NotFoundException e) {
            Log.e("onboard", "team", e);
        } catch (JSONException e) {
            Log.e("onboard", "team", e);
        }


    }


    /**
     * The team is added locally at once, while the "userTeam" pref is written only after the POST
     * succeeds; showMain runs immediately without waiting for the reply.
     */
    @Override
    public void onNextClick() {
        String idTeam = mTeam.optString("_id");
        UserDataManager.addTeamToUser(OnboardActivity.this, idTeam);
        ApiCalls.postUserTeam(OnboardActivity.this, mTeam, AtcodeManager.currentAtcode,
                new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(final String response) {
                        // The reply may arrive after finish(), so the write goes through the
                        // application context.
                        Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode, "userTeam", mTeam.toString());
                    }
                });
        showMain();
    }

    /**
     * Clears firstTime so later launches skip onboarding.
     */
    @Override
    protected void skipOnboarding() {
        Utilities.saveBooleanToSharedPrefs(OnboardActivity.this, AtcodeManager.currentAtcode, "firstTime", false);
        showMain();
    }

}
