/*
 * Runs a two-step LinkedIn OAuth sign-in and turns the resulting profile into a social-network
 * registration. connectLinkedIn fetches a request token, keeps it in the static liToken and opens
 * LinkedLoginActivity on its authorization URL. linkedInCallback must come after it, since it
 * trades that same token plus the returned verifier for an access token. On a worker thread the
 * callback stores the access token in preferences, reads six profile fields, builds a JSON object
 * and hands it back to the caller's thread for UserDataManager.registerSocialNet.
 * ConnectLinkedInTask runs the network-bound first step off the main thread.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.code.linkedinapi.client.LinkedInApiClient;
import com.google.code.linkedinapi.client.LinkedInApiClientFactory;
import com.google.code.linkedinapi.client.enumeration.ProfileField;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.google.code.linkedinapi.schema.Person;
import com.google.code.linkedinapi.schema.Position;
import com.google.code.linkedinapi.schema.ThreeCurrentPositions;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedInHelper{
	    
    
    /**
     * These form the OAuth callback sent with the request-token call; the authorization page
     * redirects to this scheme and host once the user approves.
     */
    public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-linkedin";
    public static final String OAUTH_CALLBACK_HOST = "callback";
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
    
    public static final String LINKED_PREF_NAME = "linked_in_oauth";
    public static final String LINKEDIN_PREF_KEY_CONNECTED = "connected";
    public static final String PREF_TOKEN = "linkedin_token";
    public static final String PREF_TOKENSECRET = "linkedin_token_secret";
    public static final String PREF_REQTOKENSECRET = "linkedin_request_token_secret";
    /**
     * Request token shared between the two steps; only connectLinkedIn sets it, so in a fresh
     * process, or before that method has succeeded, linkedInCallback finds null here.
     */
    protected static LinkedInRequestToken liToken;
    
	/**
	 * getOAuthRequestToken is a network call, so run this off the main thread, as
	 * ConnectLinkedInTask does. Any failure is only logged and no login screen opens. The outcome
	 * reaches the activity's onActivityResult with request code 0, which is where linkedInCallback
	 * is expected to be called.
	 */
	public static void connectLinkedIn(Activity context) {
		try {
          
            String linkedin_key = context.getString(R.string.linkedin_key);
            String linkedin_secret = context.getString(R.string.linkedin_secret);
            LinkedInOAuthService oauthService = LinkedInOAuthServiceFactory.getInstance()
            		.createLinkedInOAuthService(linkedin_key, linkedin_secret);
            liToken = oauthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
            Intent i = new Intent(context,LinkedLoginActivity.class);
            i.putExtra("auth_url", liToken.getAuthorizationUrl());
            context.startActivityForResult(i, 0);
        } catch (Exception e) {
            Log.e("connectLinkedIn", String.valueOf(e.getMessage()));
        }		
	}
    
    /**
     * Completes sign-in with the Intent returned by the login screen, reading its oauth_verifier
     * extra. The Handler is created here on the calling thread, so that thread needs a Looper
     * (such as the main thread in onActivityResult), and registerSocialNet later runs on it.
     */
    public static void linkedInCallback(final Context context, final Intent data,final String atcode,final AtcodeManager.StringCallback callback){
    	Log.d("linkedin","linked in resultcode " + LinkedLoginActivity.LINKEDIN_ACTIVITY_RESULT);
    	final Handler hnd = new Handler();
        final JSONObject js = new JSONObject();
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
            	
            	String linkedin_key = context.getString(R.string.linkedin_key);
                String linkedin_secret = context.getString(R.string.linkedin_secret);
                LinkedInOAuthService oauthService = LinkedInOAuthServiceFactory.getInstance()
                		.createLinkedInOAuthService(linkedin_key, linkedin_secret);

                // Exchanges the stored request token and the verifier for an access token; this is
                // a network call, hence the worker thread.
                LinkedInAccessToken accessToken = oauthService.getOAuthAccessToken(liToken,
                        data.getExtras().getString("oauth_verifier"));

                // The token goes under the literal key oauth_token, the secret under
                // PREF_TOKENSECRET, plus the connected flag; commit writes synchronously, which
                // does not block the UI here because this is a worker thread.
                SharedPreferences pref = context.getSharedPreferences(LinkedInHelper.LINKED_PREF_NAME,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("oauth_token", accessToken.getToken());
                editor.putString(PREF_TOKENSECRET, accessToken.getTokenSecret());
                editor.putBoolean(LINKEDIN_PREF_KEY_CONNECTED, true);
                editor.commit();
                
                
                UserDataManager.LogInLinkedIn(context);
                
                LinkedInApiClientFactory factory = LinkedInApiClientFactory.newInstance(linkedin_key, linkedin_secret);
                LinkedInApiClient client = factory.createLinkedInApiClient(accessToken);
                // The request asks for just these six fields, and they are the ones read into js
                // below.
                Set<ProfileField> connectionFields = EnumSet.<ProfileField>of(ProfileField.ID,
						ProfileField.FIRST_NAME,
						ProfileField.LAST_NAME,
						ProfileField.HEADLINE,
						ProfileField.THREE_CURRENT_POSITIONS,
						ProfileField.PICTURE_URL);
				Person profile = client.getProfileForCurrentUser(connectionFields);
            	
				try {
					// Android's JSONObject.put removes the key when given null, so profile fields
					// left empty are simply absent from js rather than stored as null.
					js.put("id", profile.getId());
					js.put("first-name", profile.getFirstName());
					js.put("last-name", profile.getLastName());
					js.put("picture-url", profile.getPictureUrl());
					js.put("description", profile.getHeadline());
					Log.d("linkedin","headline " + profile.getHeadline());
					
					// Company and title come from the first current position only. With no
					// positions object or an empty list neither key is added, and company alone is
					// skipped when that position has no company.
					ThreeCurrentPositions threeCurrentPositions = profile.getThreeCurrentPositions();
					List<Position> positionList =null;
					if (threeCurrentPositions != null) {
					    positionList = threeCurrentPositions.getPositionList();
					}
						Position position=null;
						if (positionList != null && !positionList.isEmpty()) {
							position = positionList.get(0);
						}	
						if (position!=null){
							if (position.getCompany() != null) {
								js.put("company", position.getCompany().getName());
							}
							js.put("position", position.getTitle());
						}
					Log.d("LinkedIn",js.toString());
	            	// Registration is posted back to the thread that created hnd, so
	            	// registerSocialNet and its callback do not run on this worker thread.
	            	hnd.post(new Runnable() {
	            		
						@Override
						public void run() {
							UserDataManager.registerSocialNet("linked", js, context, callback);
						}
					});
				} catch (JSONException e) {					
					e.printStackTrace();
				}
            }
        });
        t.start();
	}

	/**
	 * Wraps connectLinkedIn in doInBackground so the request-token fetch stays off the main
	 * thread; the login activity is then started from that background thread.
	 */
	public static class ConnectLinkedInTask extends AsyncTask<Void, Void, Void> {
		Activity mActivity;
		 
		 public ConnectLinkedInTask(Activity ctx){
			mActivity = ctx;
			 
		 }		 
		 
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		    }

	   

			@Override
		    protected Void doInBackground(Void... params) {
				LinkedInHelper.connectLinkedIn(mActivity);		        
		        return null;
		    }

		    @Override
		    protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
		    }
	        
	    }	
	
	
}
