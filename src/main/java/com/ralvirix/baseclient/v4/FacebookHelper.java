/*
 * Static helpers over the Facebook session API: opening a read session, checking one granted
 * permission, fetching the user profile and registering it, listing friends, and posting a message
 * or photo. Each Graph request runs asynchronously. Results go back through
 * AtcodeManager.StringCallback's onFinishRequest or onFailureRequest, and posts report only to
 * server stats and analytics. publishInFacebook uses the active session that connect2Facebook
 * installs, while the other methods take a Session from the caller. fbid is static state shared by
 * all callers.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Holds the id from the last "me" response that had a graph object; it stays empty until one
	 * arrives.
	 */
	static String fbid = "";
	/**
	 * Permission name lists for callers; connect2Facebook itself asks for an empty permission
	 * list.
	 */
	public static final List<String> PUBLISH_PERMISSIONS = Arrays
			.asList("publish_actions");
	public static final List<String> READ_PERMISSIONS = Arrays
			.asList("email", "user_friends", "public_profile");	
	
	/**
	 * Builds a new Session using the facebook_app_id string resource and makes it the active
	 * session, replacing any earlier one. Login is only started when that session is not already
	 * open; it tries SSO with fallback, and callback receives the session state changes.
	 */
	public static void connect2Facebook(Activity context,  Session.StatusCallback callback) {
		new UiLifecycleHelper(context, callback);	

	    	Session session = new Session.Builder(context).setApplicationId(context.getResources().getString(R.string.facebook_app_id)).build();
	    	Session.setActiveSession(session);
	        if (!session.isOpened()) {
	            Session.OpenRequest openRequest = new Session.OpenRequest(context);
	            if (openRequest != null) {
	            	/* make the request to login */
	            	openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
	                // No extra read permissions are requested at this login.
	                openRequest.setPermissions( Collections.<String>emptyList());
	                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	                openRequest.setCallback(callback);
	                
	                session.openForRead(openRequest);
	            }
	        }
		
	
	}


	/**
	 * Asks me/permissions for the named permission and reports "granted" when its status is
	 * granted, "declined" for any other status, or "missing" when no entry matches. The reply goes
	 * to onFinishRequest; when the reply has no graph object, onFailureRequest gets the error
	 * message instead.
	 */
	public static void checkPermissions(Session session,	final Context context, final String permission,final  AtcodeManager.StringCallback callback ){
		Log.d("facebook", "check permissions");
		Request request = Request.newGraphPathRequest(session, "me/permissions", new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				Log.d("facebook.permission", "response "+response);
				GraphObject go = response.getGraphObject();
		if (go == null){
			callback.onFailureRequest(response.getError().getErrorMessage() );
		}else{
				JSONObject js = go.getInnerJSONObject();
				Log.d("facebook.permission", "js "+js);
				JSONArray actualPermissions = js.optJSONArray("data");
				if (actualPermissions != null){
					for (int i = 0; i < actualPermissions.length(); i ++) {
						JSONObject actualPermission = actualPermissions.optJSONObject(i);
						// Only the first matching entry counts: data
						// [{permission:"email",status:"declined"}] with permission "email" yields
						// "declined" and returns at once.
						if (actualPermission != null && actualPermission.optString("permission").equals(permission)){
							if (actualPermission.optString("status").equals("granted")){
								callback.onFinishRequest( "granted" );
							}else{
								callback.onFinishRequest( "declined" );
							}

							return;
						}
					}

				}
				// Reached when "data" is absent or no entry names the permission.
				callback.onFinishRequest( "missing" );
			}
			}
		});
	
		request.executeAsync();
	}
	
		/**
		 * Fetches the "me" profile, adds a fallback email and stores the id in fbid. With a
		 * non-null context it also logs a social_login analytics event and hands the JSON to
		 * UserDataManager.registerSocialNet. A response without a graph object triggers no
		 * callback.
		 */
		public static void makeMeRequest(Session session,	final Context context,final  AtcodeManager.StringCallback registerSocialCallback, final String atcode ) {
	        // Make an API call to get user data and define a 
	        // new callback to handle the response.
			Request request = Request.newGraphPathRequest(session, "me", new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					Log.d("testeo", "fcbk me request"+response.toString());
				    {
				        GraphObject go = response.getGraphObject();
				        if (go != null) {
				            JSONObject js = go.getInnerJSONObject();
				            if (!js.has("email"))
								try {
									js.put("email", js.getString("username")+"@facebook.com");
								} catch (JSONException e) {
									e.printStackTrace();
								}
				            fbid = js.optString("id");
				            
				            Log.d("facebook.callback", "" + (registerSocialCallback != null));
				            Log.d("facebook.atcode", atcode+"");

				            // With a null context fbid is still updated, but nothing is registered
				            // and registerSocialCallback is never called.
				            if (context!= null){
				            	GoogleAnalyticsManager.sendEventToAnalytics(context,  atcode,"social_login","fb");

				            	UserDataManager.registerSocialNet("fb", js, context, registerSocialCallback);
				            }
				        }
				    }
				}
			});
			request.executeAsync();

	    }
	    
	    /**
	     * Reads /me/friends and passes the "data" array back as JSON text.
	     */
	    public static void getFriends(Session session,final  AtcodeManager.StringCallback callback ) {
			new Request(session, "/me/friends", null, HttpMethod.GET, new Request.Callback() {
		        public void onCompleted(Response response) {
		        	Log.d("facebook","friends: "+response);
		        	if (response.getError()==null){
		        		final JSONObject friends = response.getGraphObject().getInnerJSONObject();
		        		try {
		        			// A missing "data" key throws here and its message is reported through
		        			// onFailureRequest.
		        			callback.onFinishRequest(friends.getJSONArray("data").toString());
		        		}
		        		catch (Exception ex){
		        			Log.e("facebook", "getFriends", ex);
		        			callback.onFailureRequest(ex.getMessage());
		        		}
		        	}else{
		        		 callback.onFailureRequest(response.getError().getErrorMessage());
		        	}
		        }
		    }).executeAsync();
	    }

	/**
	 * Same flow as getFriends, against /me/invitable_friends.
	 */
	public static void getInvitableFriends(Session session,final  AtcodeManager.StringCallback callback ) {
		new Request(session, "/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				Log.d("facebook","invitable_friends: "+response);
				if (response.getError()==null){
					final JSONObject friends = response.getGraphObject().getInnerJSONObject();
					try {
						callback.onFinishRequest(friends.getJSONArray("data").toString());
					}
					catch (Exception ex){
						Log.e("facebook", "getFriends", ex);
						callback.onFailureRequest(ex.getMessage());
					}
				}else{
					callback.onFailureRequest(response.getError().getErrorMessage());
				}
			}
		}).executeAsync();
	}


	/**
	 * Posts on the active session. With a mediaID it loads the bitmap through ImageHelper and
	 * uploads it as a photo carrying fields from text2Publish. Without one it posts only the
	 * message to me/feed. Both completion callbacks send share stats, whether or not the request
	 * succeeded.
	 */
	public static void publishInFacebook(final MainActivity context, final String text2Publish ,String mediaID, final String historyID){
        final  Bundle param= new Bundle();
		try {
            if (mediaID != null){
            	Log.d("FacebookPost", "con media id");
            	ImageHelper.getBitmapFromID(context, mediaID, new AtcodeManager.BitmapCallback() {
					@Override
					public void onFinishRequest(Bitmap result) {
		    	        Request photoRequest = Request.newUploadPhotoRequest(Session.getActiveSession(), result, new Request.Callback() {
		    	            @Override
		    	            public void onCompleted(Response response) {
			    	            // This code will be called once the request is finished
			    				context.sendStatsToServer("social_share","facebook");
		    	            	Log.d("testeo", "respuesta="+response.toString());
				    			// Only photo uploads also log an analytics event tagged with
				    			// historyID.
				    			GoogleAnalyticsManager.sendEventToAnalytics(context, AtcodeManager.currentAtcode,"facebook",historyID);
		    	            }
		    	        });
		    	        // Fields are added to the upload request's own parameter bundle before it
		    	        // runs, so they travel with the photo.
		    	        Bundle params = photoRequest.getParameters();
		                try {
		                    // text2Publish must be JSON holding image, url and message. Any
		                    // missing key throws before executeAsync, so no upload happens.
		                    JSONObject jsonData = new JSONObject(text2Publish);
		                    params.putBoolean("image",jsonData.getBoolean("image"));

		                    params.putString("url", jsonData.getString("url")) ;
		                    params.putString("message",jsonData.getString("message")) ;
			    	        photoRequest.executeAsync();
			    	        
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
					}
				});
            	
		    	
		    	
            }else{
            	Log.d("FacebookPost", "sin media id");
            	// Only "message" is read here; invalid JSON or a missing key falls to the outer
            	// catch and no post is sent.
            	param.putString("message", new JSONObject(text2Publish).getString("message"));
                Request req = new Request(Session.getActiveSession(), "me/feed",
                        param, HttpMethod.POST, new Request.Callback() {
					public void onCompleted(Response response) {
	    				context.sendStatsToServer("social_share","facebook");
                		Log.d("testeo", "respuesta="+response.toString());
					}
				});
                Request.executeBatchAsync(req);
            }
          

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


}
