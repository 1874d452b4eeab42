/*
 * Runs the launch screen: it resolves an atcode from a string resource or the launch intent's
 * "atCode" extra, initializes the API client, loads metadata, then refreshes or parses the atcode
 * info before deciding between MainActivity and a social login panel. Facebook (through uiHelper),
 * Google Plus, Twitter and LinkedIn logins all report back through registerUserCallback or
 * onActivityResult, and the successful paths end in showMain. showMain is guarded by
 * isActivityOpened, so it acts only once. Lifecycle calls are forwarded to uiHelper, which must
 * already exist when they run.
 */
package com.ralvirix.baseclient.v4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.ralvirix.baseclient.v4.adapters.TwitterLoginActivity;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends FragmentActivity {
	
	private Button mSignInButton;	
	/**
	 * Static, so it is shared by every instance of this activity; showWaitDialog replaces it,
	 * dismissWaitDialog hides it, and onDestroy hides it and clears it to null.
	 */
	static ProgressDialog mProgressDialog;
	
	/**
	 * Receives the result of either updateAtcodeFromServer or getAndParseAtcode. A "403" on either
	 * the success or the failure path shows the blocking dialog. Any other success continues with
	 * AtcodeManager.currentAtcode, not with the response string.
	 */
	AtcodeManager.StringCallback atcodeCallback = new AtcodeManager.StringCallback() {

		@Override
		public void onFinishRequest(String response) {
			
			Log.i("lifecycle.Splash", "get atcode callback "+ System.currentTimeMillis());
			if(response.equals("403")) {
				
				canNotGoOn(SplashActivity.this, AtcodeManager.currentAtcode, 
						getString(R.string.actualizacion_de_version_title), 
						getString(R.string.actualizacion_de_version_message));
			} else {
				
				onAtcodeLoaded(AtcodeManager.currentAtcode);
			}
			
		}

		@Override
		public void onFailureRequest(String failure) {
		
			Log.e("lifecycle","failure: "+failure);
			if(failure.equals("403")) {
				
				canNotGoOn(SplashActivity.this, AtcodeManager.currentAtcode, 
						getString(R.string.actualizacion_de_version_title), 
						getString(R.string.actualizacion_de_version_message));
			} else {
			
				showMensaje(getString(R.string.there_was_an_error_please_try_again));
			}
			
		}

	};
	
	/**
	 * Shared by all four login providers. On failure it undoes what the click handlers set up: it
	 * closes the wait dialog and re-enables the Twitter and LinkedIn buttons.
	 */
	protected AtcodeManager.StringCallback registerUserCallback = new AtcodeManager.StringCallback() {

		@Override
		public void onFinishRequest(String response) {
				
			Log.i("lifecycle" ,"register user callback on splash "+ System.currentTimeMillis());
			onRegisterUser();
		}
		
		@Override
		public void onFailureRequest(String failure) {

			dismissWaitDialog();	
			showMensaje(failure);
			enableLoginButtons();
		}
		
	};
	
	protected UiLifecycleHelper uiHelper;
	/**
	 * Set by the first showMain call so that later calls, for example from both a Facebook state
	 * change and the register callback, start MainActivity only once.
	 */
	protected boolean isActivityOpened = false;
	
	protected void onCreate(Bundle savedInstanceState) {

		Log.i("StateMachine", "onCreate SplashActivity");
		
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());	
		
		//Reset Google Plus
		GooglePlusHelper.destroyInstance();
		GooglePlusHelper.getInstance(this).setOnregisterUserCallback(registerUserCallback);

		// Created here because onResume, onPause, onActivityResult and onDestroy call uiHelper
		// without a null check.
		uiHelper = new UiLifecycleHelper(this, facebookCallback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		mSignInButton = (Button) findViewById(R.id.google_login);
		// The layout may lack this button, so the listener is attached only when it is present.
		if (mSignInButton != null) {

			mSignInButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {

					Log.i("googlePlus", "onClick");

					GooglePlusHelper.getInstance(SplashActivity.this)
						.connectWithGoogle();
				}

			});
		}
		
		// The loading message stays visible until a later step replaces it or hideMensaje removes
		// it.
		showMensaje(getString(R.string.loading));
		
		String atcode = getString(R.string.atcode);
		Log.d("lifecycle", "atcode in string at SplashActivity "+atcode);
		// Falls back to the launch extra. If the resource is empty and the extra is absent, atcode
		// ends up null, nothing is loaded, and the loading message stays; a subclass can then
		// start its own flow.
		if (atcode == null || atcode.equals("")) {
		
			Bundle extras = getIntent().getExtras();
			atcode = (extras == null) ? null : extras
					.getString("atCode");
		}
		
		Log.d("lifecycle", "atcode in SplashActivity "+atcode);
		
		if(atcode!=null && !atcode.equals("")){
			
			Log.i("lifecycle", "atcode "+atcode+ " "+ System.currentTimeMillis());
			ApiCalls.initClient(getApplicationContext(), atcode);		
			Log.i("lifecycle" ,"luego de apicalls "+ System.currentTimeMillis());
			getMetadataAndAtcodeInfo(atcode);
		}
	}
	
	/**
	 * Runs two stages in a fixed order. Metadata comes first because onAtcodeLoaded reads
	 * isLoginNecessary and initLoginViews reads the per-atcode login maps, both filled by
	 * MetadataManager.
	 */
	protected void getMetadataAndAtcodeInfo(final String atcode) {
		
		MetadataManager.getAndParseMetadataByAtcodes(this, atcode, new AtcodeManager.StringCallback() {

			@Override
			public void onFinishRequest(String response) {

				Log.i("lifecycle.Splash", 
						"getAndParseMetadataByAtcodes callback in splashactivity "
						+ System.currentTimeMillis());
				boolean atcodeIsOld = AtcodeManager.atcodeIsOld(getApplicationContext(), atcode);
				Log.d("lifecycle.Splash", "atcodeIsOld "+atcodeIsOld+" "+ System.currentTimeMillis());
				// Either branch ends in atcodeCallback: a stale atcode is fetched again from the
				// server, otherwise the stored one is parsed.
				if(atcodeIsOld){

					AtcodeManager.updateAtcodeFromServer(getApplicationContext(), atcode, atcodeCallback);
				} else {
					AtcodeManager.getAndParseAtcode(getApplicationContext(), atcode, atcodeCallback);
				}
				
			}

			@Override
			public void onFailureRequest(String failure) {
				
				showMensaje(getString(R.string.there_was_an_error_please_try_again));	
				
			}
			
		});
	}
	
	
	
	protected void onAtcodeLoaded(String atcode){
			
		// The login panel appears only when nobody is logged in and the metadata requires login. A
		// logged-in user, or an atcode that does not require login, goes straight to showMain.
		if(!userIsLogged() && MetadataManager.isLoginNecessary(atcode)) {				
				
			Log.d("lifecycle.Splash", "show Login");
			showLogin(atcode);
		} else {
			
			Log.d("lifecycle.Splash", "userIsLogged || !isLoginNecessary "+ System.currentTimeMillis());
			showMain();
		}
		
	}
	
	public void showLogin(String atcode){
		
		// When offline, only the error message is shown and the login panel stays hidden.
		if(!Utilities.isOnline(this)) {
			
			showMensaje(getString(R.string.offline_error));
		} else {
			
			hideMensaje();
			
			initLoginViews(atcode);
			
			LinearLayout layoutLogin = (LinearLayout)findViewById(R.id.layoutLogin);
			layoutLogin.setVisibility(View.VISIBLE);
		}
	}
	
	protected boolean userIsLogged() {
		
		// Both the logged flag and stored user data are required; a flag set without stored data
		// counts as not logged in.
		return UserDataManager.isLogged(this)
			&& UserDataManager.getUserData(this) != null;
	}
	
	/**
	 * Continues only once atcode info exists for the current atcode. Otherwise it returns to the
	 * loading message and waits for another path to call showMain.
	 */
	protected void onRegisterUser() {
		
		//If the user has registered then we continue on to the main activity
		if(AtcodeManager.currentAtcode!=null && 
				AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode) != null) {
			
			Log.d("splash", "showMain on registerUserCallback");
			showMain();
		} else {
			Log.w("lifecycle", "atcode null after registeruser "+System.currentTimeMillis());
			showMensaje(getString(R.string.loading));
			
		}		
		
	}
	
	protected void showMensaje(String mensaje) {
		
		View layoutMensaje = findViewById(R.id.layoutMensaje);
		// If the layout lacks the message area, the call does nothing.
		if(layoutMensaje != null) {
			
			layoutMensaje.setVisibility(View.VISIBLE);
			
			TextView txtMensaje = (TextView)findViewById(R.id.txtMensaje);
			txtMensaje.setText(mensaje);
		}
		       
	}
	
	protected void hideMensaje() {
		
		View layoutMensaje = findViewById(R.id.layoutMensaje);
		if(layoutMensaje != null) {
			
			layoutMensaje.setVisibility(View.GONE);
		}   
	}
	
	/**
	 * Sets each provider's visibility from a per-atcode Boolean map. containsKey is checked before
	 * get, so an atcode missing from a map hides that button.
	 */
	protected void initLoginViews(String atcode) {
		
		LoginButton lb = (LoginButton)findViewById(R.id.facebook_login);		
        if(MetadataManager.atcodeFacebookLogin.containsKey(atcode) && 
        		MetadataManager.atcodeFacebookLogin.get(atcode)) {

        	lb.setReadPermissions(FacebookHelper.READ_PERMISSIONS);
        	lb.setVisibility(View.VISIBLE);
        } else {
        	
        	lb.setVisibility(View.GONE);
        }
		
        final View twitterButton = findViewById(R.id.twitter_login);
        twitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Disabling the button blocks a second task while one is running;
				// enableLoginButtons or registerUserCallback's failure turns it back on.
				twitterButton.setEnabled(false);
				showWaitDialog();
				new TwitterHelper.ConnectTwitterTask(SplashActivity.this)
					.execute();
			}
		});       
        
        if(MetadataManager.atcodeTwitterLogin.containsKey(atcode) && 
        		MetadataManager.atcodeTwitterLogin.get(atcode)) {
        	
        	twitterButton.setVisibility(View.VISIBLE);
        } else {
        	
        	twitterButton.setVisibility(View.GONE);
        }
        
        final Button linkedInButton = (Button)findViewById(R.id.linkedin_login);
        linkedInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				linkedInButton.setEnabled(false);
				showWaitDialog();
				new LinkedInHelper.ConnectLinkedInTask(SplashActivity.this)
					.execute();
				
			}
        	
        });
        
        if(MetadataManager.atcodeLinkedInLogin.containsKey(atcode) && 
        		MetadataManager.atcodeLinkedInLogin.get(atcode)) {
        	
        	linkedInButton.setVisibility(View.VISIBLE);
        } else {
        	
        	linkedInButton.setVisibility(View.GONE);
        }
        
        Button skip = (Button)findViewById(R.id.saltear_login);
        // The listener is attached whether or not skipping is allowed; visibility alone decides
        // whether the user can reach it.
        setSkipButtonClick(skip);
        if(MetadataManager.atcodeAllowSkip.containsKey(atcode) && 
        		MetadataManager.atcodeAllowSkip.get(atcode)) {
        	
        	skip.setVisibility(View.VISIBLE);
        } else {
        	
        	skip.setVisibility(View.GONE);
        }
	}
	
	public void setSkipButtonClick(Button skip) {
		
		skip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabling the button stops repeated taps; showMain's own flag also guards
				// against them.
				v.setEnabled(false);
				showMain();
			}
			
		});
	}
	
	protected void onStart() {
		
		super.onStart();
	}
	
	protected void onStop() {
		
		super.onStop();
	}
	
	protected Session.StatusCallback facebookCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			onSessionStateChange(session, state, exception);
		}
		
	};
	
	/**
	 * An opened session marks the Facebook login. An anonymous user then has the profile fetched
	 * and registered through registerUserCallback; anyone else goes straight to main once atcode
	 * info exists. A closed session logs out of Facebook and shows the login panel again.
	 */
	private void onSessionStateChange(Session session,
			SessionState state, Exception exception) {

		Log.i("lifecycle.splash", "onSessionStateChange");
		if (state.isOpened()) {

			Log.i("lifecycle.splash", "state is opened");
			UserDataManager.LogInFacebook(this);

			if (UserDataManager.isAnonymous(this)) {
				
				// When offline nothing happens: no dialog is shown and no request is sent.
				if(Utilities.isOnline(this)) {

					Log.i("lifecycle", "makeMeRequest");
					showWaitDialog();
					FacebookHelper.makeMeRequest(session, this, registerUserCallback,
							AtcodeManager.currentAtcode);
				} 

			} else {
				Log.i("lifecycle", "showMain onSessionStateChange");
				if(AtcodeManager.currentAtcode!=null && 
						AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode) != null){
					showMain();
				}
			}
		} else if (state.isClosed()) {

			Log.i("lifecycle.splash", "state is closed");
			if (exception != null) {

				Log.e("lifecycle", "exception", exception);
			}

			UserDataManager.LogOutFacebook(getApplicationContext());
			showLogin(AtcodeManager.currentAtcode);
		}
	}
	
	public void onResume() {
		
		Log.i("StateMachine", "onResume SplashActivity");
		
		super.onResume();
		uiHelper.onResume();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("StateMachine", "onActivityResult SplashActivity");
		Log.d("googleplus", "onactivity result 0");
		
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first so the Facebook helper sees every result before the provider dispatch
		// below.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		
		//Twitter login
		if(resultCode == TwitterLoginActivity.TWITTER_ACTIVITY_RESULT) {
			
			TwitterHelper.twitterCallback(this, data.getExtras()
					.getString("oauth_verifier"),
					AtcodeManager.currentAtcode, registerUserCallback);
		} else
		//LinkedIn login
		if(resultCode == LinkedLoginActivity.LINKEDIN_ACTIVITY_RESULT) {
			
			LinkedInHelper.linkedInCallback(this, data, 
					AtcodeManager.currentAtcode, registerUserCallback);
			
		} else {

			//GooglePlus login
			enableLoginButtons();
			Log.d("googleplus", "onactivity result");
			GooglePlusHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public void onPause() {
		
		Log.i("StateMachine", "onPause SplashActivity");
		super.onPause();
		uiHelper.onPause();
	}

	public void onDestroy() {
		
		Log.i("StateMachine", "onDestroy SplashActivity");
		// The dialog is dismissed before super.onDestroy so it does not outlive its window; the
		// shared static is cleared as well.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
		super.onDestroy();
		uiHelper.onDestroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		
		Log.i("StateMachine", "onSaveInstanceState SplashActivity");
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}	
	

	public void showMain(){
		
		if (!isActivityOpened) {
			
			isActivityOpened = true;
			
			Intent mainIntent = new Intent().setClass(this,
					MainActivity.class);
		
			Intent intent = getIntent();
			Uri data = intent.getData();
			Log.d("deeplinking", "splashactivity uri="+data);
			
			// Copies the launch extras and data URI so a deep link reaching the splash screen is
			// passed on to MainActivity.
			mainIntent.putExtras(intent);
			mainIntent.setData(data);
			
			Log.i("lifecycle" ,"showMain start main "+ System.currentTimeMillis());
			startActivity(mainIntent);
			Log.d("splash", "showMain finish");
			// Called before finish because dismissWaitDialog skips its work once isFinishing is
			// true.
			dismissWaitDialog();
		
			// Destroy the current activity forever
			finish();
		}
	}

	
	/**
	 * Shows a dialog the user cannot dismiss by cancelling. Both buttons close the activity; the
	 * positive one first opens a download page whose address ends with the atcode.
	 */
	protected void canNotGoOn(Context context, final String atcode, String title, String message) {
		
		new AlertDialog.Builder(context)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 	       			        	
	        	startActivity(new Intent(Intent.ACTION_VIEW, Uri
	        			.parse("http://get.download.example/"+atcode)));
	        	finish();
	        }
	     })
	     .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	
	        	finish();
	        }
	     })
	     .setCancelable(false)
	     .show();
	}


	private void enableLoginButtons() {
		
		// Only Twitter and LinkedIn are re-enabled, because only their click handlers disable
		// themselves.
		findViewById(R.id.twitter_login).setEnabled(true);
		findViewById(R.id.linkedin_login).setEnabled(true);
	}

	//Progress dialog control==============
	private void showWaitDialog() {
		
		// The dialog has an empty title and is cancelable, so the user can dismiss it while a
		// login task is still running.
		mProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.wait));
	    mProgressDialog.setCancelable(true);
	    Log.d("dialog", "show wait dialog");
	}
	
	public void dismissWaitDialog() {
		
		Log.d("dialog", "mProgressDialog "+(mProgressDialog!=null));
		// Skips the dismiss when there is no dialog, it is already hidden, or the activity is
		// finishing.
		if (mProgressDialog != null && mProgressDialog.isShowing()
					&& !isFinishing()) {
				Log.d("dialog", "dismiss wait dialog");
				mProgressDialog.dismiss();
		}
	}

}
