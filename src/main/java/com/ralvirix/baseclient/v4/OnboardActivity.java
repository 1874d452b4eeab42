/*
 * Hosts the onboarding screen where the user picks a team before reaching MainActivity. onCreate
 * fills a header with the stored user's name and photo, then adds ChooseTeamFragment. Picking a
 * team reveals the Next button and saves the team both in mTeam and in shared preferences. Next,
 * Finish and the skip menu item all end in showMain, which shows a wait dialog, starts
 * MainActivity and finishes this activity. The progress dialog is a static field shared across
 * instances, so onDestroy clears it only when this activity owns it.
 */
package com.ralvirix.baseclient.v4;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.baseclient.v4.ranking.ShowRankingFriendsFragment;
import com.ralvirix.baseclient.v4.team.ChooseTeamFragment;
import com.ralvirix.baseclient.v4.team.TeamFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardActivity extends ActionBarActivity {
	
	Fragment mCurrentFragment;
	/**
	 * Static, so it can outlive one instance; setOwnerActivity records which activity it belongs
	 * to.
	 */
	static ProgressDialog mProgressDialog;
	public JSONObject mTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onboard);
		ActionBar bar = getSupportActionBar();
		// The title is wrapped in an HTML font tag only when a non-empty header color is set;
		// otherwise the default title stays.
		String color = AtcodeManager.headerFontColor;
		if (bar!=null && color!=null && !color.equals(""))
			bar.setTitle(Html.fromHtml("<font color=\""+ color +"\">" + getString(R.string.title_activity_onboard) + "</font>"));	
		
		final Button btnNext = (Button)findViewById(R.id.btnNext);
		// Next stays hidden until the fragment reports a selected team.
		btnNext.setVisibility(View.GONE);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNextClick();
			}
		});
		findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showMain();
			}
		}); 
		
		ImageView usersImage = (ImageView) findViewById(R.id.sideMenuImage);
		usersImage.setVisibility(View.VISIBLE);
		
		TextView usersName = (TextView) findViewById(R.id.sideMenuText);
		usersName.setVisibility(View.VISIBLE);
		
		String userData = UserDataManager.getUserData(getApplicationContext());
		
		
		// userData is a JSON string. A missing name falls back to the anonymous label and a
		// missing photo_url to the anonymous avatar. A string that fails to parse leaves the
		// header as laid out.
		if (userData!=null && !userData.equals("")) {
			try {
				JSONObject userJSON = new JSONObject(userData);  
				if (userJSON.has("name"))
					usersName.setText(userJSON.getString("name"));
				else
					usersName.setText(R.string.anonimo);
				
				String photoURL = userJSON.optString("photo_url");
				if (photoURL!=null && !photoURL.equals(""))
					Picasso.with(this).load(photoURL).fit().centerCrop().transform(new CircularTransformation())
					.placeholder(R.drawable.avatar_usuario_anonimo)
					.into(usersImage);
				else
					Picasso.with(this).load(R.drawable.avatar_usuario_anonimo).fit().centerCrop().transform(new CircularTransformation())
					.into(usersImage);
				
			} catch (JSONException e) {

				e.printStackTrace();
			}
		} else {
			// With no stored user, the name row is hidden and only the default avatar shows.
			Picasso.with(this).load(R.drawable.avatar_usuario_anonimo).fit().centerCrop().transform(new CircularTransformation())
			.into(usersImage);
			usersName.setVisibility(View.GONE);
		}
		
		// The team is also saved under userTeam, scoped by the current atcode, so it remains
		// available after this activity finishes.
		mCurrentFragment = new ChooseTeamFragment(new TeamFragment.TeamSelectedListener() {
			
			@Override
			public void onTeamSelected(JSONObject team) {
				btnNext.setVisibility(View.VISIBLE);
				showTeamData(team);
				mTeam = team;
				Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode, "userTeam", team.toString());
			}
		});
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.onboard_frame, mCurrentFragment,"CHOOSE_TEAM");
		
		fragmentTransaction.commit();
	}

	public void showWaitDialog(String message) {
		
		// Replaces whatever dialog the static field held; cancelable so Back can dismiss it.
		mProgressDialog = ProgressDialog.show(this, "", message);
		mProgressDialog.setOwnerActivity(this);
		mProgressDialog.setCancelable(true);
		Log.d("dialog","show wait dialog");
	}

	@Override
	protected void onDestroy() {
		// Checking the owner keeps this instance from dismissing a dialog that another activity
		// has since put in the shared field.
		if (mProgressDialog != null && mProgressDialog.getOwnerActivity() == this) {
			if (mProgressDialog.isShowing())
				mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	public void showMain() {
		showWaitDialog(getString(R.string.wait));

		Intent mainIntent = new Intent().setClass(this, MainActivity.class);
		Log.i("lifecycle","showMain start main " + System.currentTimeMillis());
		// finish() right after startActivity takes onboarding off the back stack, and the
		// resulting onDestroy dismisses the wait dialog shown above.
		startActivity(mainIntent);
		
		Log.d("onboeard","showMain finish");
		finish();
	}
	
	protected void showRanking(){
        ShowRankingFriendsFragment mShowRankingFragment;
        
		// Replaces the team chooser in the same frame but keeps the CHOOSE_TEAM tag, so a lookup
		// by that tag then finds the ranking fragment.
		mShowRankingFragment = new ShowRankingFriendsFragment("period/friends");
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboard_frame, mShowRankingFragment,"CHOOSE_TEAM");
        fragmentTransaction.commit();
    }
	
	/**
	 * Only logs; a subclass can override it to display the chosen team.
	 */
	public void showTeamData(JSONObject team) {
		Log.d("onboard","show team " + team);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.onboarding, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_skip_onboarding) {
			skipOnboarding();
			// Returns false after handling skip; showMain has already finished the activity by
			// this point.
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Skip and Next both go straight to showMain; subclasses can override these to add steps.
	 */
	protected void skipOnboarding() {
		showMain();
	}

	public void onNextClick() {
		showMain();
	}

}
