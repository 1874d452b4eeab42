/*
 * Fetches a metadata JSON document for a list of atcodes or for a tag and spreads it over static
 * fields that the rest of the app reads by atcode. A request goes to the network first, then to
 * the last response held in memory, then to the copy saved in shared preferences under
 * "APP"/"metadata". Parsing also hands any embedded user object to UserDataManager and may point
 * ApiCalls.BASE_URL at a host named in the response. All state is static and shared, and
 * clearMetadata resets both the memory and stored copies.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MetadataManager {

	/**
	 * Set from the "anonymous" flag of the user object in the last parsed response, or false when
	 * that object has no such key.
	 */
	public static boolean anonymous = true;

	
	/**
	 * True if any atcode in the last parsed response had limitExceeded set; reset to false at the
	 * start of each successful parse.
	 */
	public static boolean limitExceeded;

	/**
	 * Raw "atcodes" array from the last parsed response, searched by getAtcodeMetadata.
	 */
	public static JSONArray atcodesInfoReceived = new JSONArray();
	public static ArrayList<String> atcodesReceived = new ArrayList<String>();
	/**
	 * Per-atcode maps filled by parseMetadata and keyed by the atcode string. A parse only adds or
	 * overwrites keys, so entries for atcodes missing from a newer response stay until
	 * clearMetadata.
	 */
	public static HashMap<String, Long> atcodeNewVersion = new HashMap<String, Long>();
	public static HashMap<String, Boolean> atcodeAllowSkip = new HashMap<String, Boolean>();
	
	public static HashMap<String, Boolean> atcodeEmailRequired = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> atcodeLinkedInLogin = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> atcodeFacebookLogin = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> atcodeTwitterLogin = new HashMap<String, Boolean>();
	public static HashMap<String, Boolean> atcodeGoogleLogin = new HashMap<String, Boolean>();
	
	public static HashMap<String, String> atcodeContext = new HashMap<String, String>();
	
	public static JSONClasses.Metadata mMetadataObj;

	/**
	 * Resets every cache and blanks the stored copy, so the fallback in getMetadata finds nothing
	 * until a network fetch succeeds again.
	 */
	public static void clearMetadata(Context context) {

		mMetadataInfo = null;
		Utilities.saveStringToSharedPrefs(context, "APP", "metadata", "");
		atcodesReceived.clear();
		atcodeNewVersion.clear();
		atcodeAllowSkip.clear();
        atcodeContext.clear();
		atcodesInfoReceived = new JSONArray();
		atcodeEmailRequired.clear();
		atcodeLinkedInLogin.clear();
		atcodeFacebookLogin.clear();
		atcodeTwitterLogin.clear();
		atcodeGoogleLogin.clear();
		// Left as "" rather than null, which the fallback checks treat the same way as null.
		mMetadataInfo = "";

	}

	/**
	 * Linear scan of the last parsed array that returns the first entry whose "atcode" field
	 * equals the argument, or null when none matches.
	 */
	public static JSONObject getAtcodeMetadata(String atcode) {

		JSONObject meta = null;
		for (int i = 0; i < atcodesInfoReceived.length(); i++) {
			meta = atcodesInfoReceived.optJSONObject(i);
			if (meta.optString("atcode").equals(atcode)) {
				return meta;
			}
		}
		return null;
	}

	/**
	 * Network first. On failure it falls back to the memory copy, which is returned without
	 * re-parsing, then to the stored copy, which getFromShared does re-parse. The failure reaches
	 * the caller only when both copies are missing or empty, and it keeps the network error
	 * message.
	 */
	private static void getMetadata(String url, final Context context, final AtcodeManager.StringCallback stringCallback) {

		getFromNetwork(url, context, new AtcodeManager.StringCallback() {

			@Override
			public void onFinishRequest(String result) {
				stringCallback.onFinishRequest(result);
			}

			@Override
			public void onFailureRequest(String result) {

				// FROM LOCAL
				if (mMetadataInfo != null && !mMetadataInfo.equals("")) {
					Log.i("lifecycle", "Metadata From Memory");
					stringCallback.onFinishRequest(mMetadataInfo);
				}
				else {

					String metadata = getFromShared(context);

					if (!metadata.equals(""))
						stringCallback.onFinishRequest(metadata);
					else
						stringCallback.onFailureRequest(result);
				}
			}
		});
	}

	private static String mMetadataInfo = null;

	/**
	 * Reloads the stored response into mMetadataInfo as a side effect and parses it, so the static
	 * maps are rebuilt before the caller's callback runs.
	 */
	private static String getFromShared(Context context) {

		mMetadataInfo = Utilities.loadStringFromSharedPrefs(context, "APP", "metadata");

		if (mMetadataInfo == null || mMetadataInfo.equals("")) {
			return "";
		} else {

			Log.i("lifecycle", "Metadata From Shared");
			parseMetadata(context, mMetadataInfo);

			return mMetadataInfo;
		}
	}

	private static void getFromNetwork(String url, final Context context,
			final AtcodeManager.StringCallback stringCallback) {
		
		Log.i("lifecycle.MetadataManager", "get From Network " +System.currentTimeMillis());

		ApiCalls.get(url, new AsyncHttpClientIamat.RequestParams(), new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) { // metadata response

				Log.i("lifecycle.MetadataManager", "get From Network " +System.currentTimeMillis());

				// A null or empty body counts as a failure, so it goes through the local fallback
				// instead of overwriting the cached copy.
				if (response != null && !response.equals("")) {

					mMetadataInfo = response;
					// Saved and parsed before the callback, so the caller sees filled maps when
					// onFinishRequest fires.
					Utilities.saveStringToSharedPrefs(context, "APP", "metadata", mMetadataInfo);
					
					Log.i("lifecycle.MetadataManager", "parse from network" +System.currentTimeMillis());

					parseMetadata(context, response);
					
					
					stringCallback.onFinishRequest(response);

				} else
					stringCallback.onFailureRequest("Error, metadata response is null or empty");

			}

			@Override
			public void onFailure(String responseBody, Throwable error) {

				stringCallback.onFailureRequest(error.getMessage());
			}
		});
	}

	public static void getAndParseMetadataByAtcodes(Context context, String atcodes,
			AtcodeManager.StringCallback stringCallback) {

		// The atcodes string is appended to the path unchanged, so any separator inside it must
		// already be in the form the server expects.
		String url = "metadata/atcodes/" + atcodes;
		getMetadata(url, context, stringCallback);

	}

	public static void getAndParseMetadataByTag(Context context, String tag, AtcodeManager.StringCallback stringCallback) {

		String url = "metadata/tag/" + tag;
		getMetadata(url, context, stringCallback);
	}

	/**
	 * Parse errors are only logged. Whatever was set before the failing key stays applied, for
	 * example the user data saved from the "user" object.
	 */
	private static void parseMetadata(Context context, String response) {

		try {
			
			Log.i("lifecycle.MetadataManager", "parse " + System.currentTimeMillis());

			//if user was created
			JSONObject metadataJson = new JSONObject(response);
			if (metadataJson.has("user")) {
				
				JSONObject usernetObj = metadataJson.getJSONObject("user");
				
				if (usernetObj.has("data")) {
					
					JSONObject userData = usernetObj.getJSONObject("data");
					Log.d("lifecycle.metadata", "userData " + userData.toString());
					
					anonymous = userData.optBoolean("anonymous");
					
					Log.d("metadata", "anonymous " + anonymous);
					
					UserDataManager.setUserData(context, userData.toString());// save the user
				}
			}
			
			
			// A response without "atcodes" throws here, before the clear below, so the previous
			// atcode list and array survive.
			atcodesInfoReceived = metadataJson.getJSONArray("atcodes");
			limitExceeded = false;
			atcodesReceived.clear();
			
			
			for (int i = 0; i < metadataJson.getJSONArray("atcodes").length(); i++) {
				
				JSONObject atcodeMeta = metadataJson.getJSONArray("atcodes").getJSONObject(i);
				// getting the response data by atcode
				
				if (atcodeMeta.optBoolean("limitExceeded")) { // if it was exceeded the limits
					// Only ever sets the flag to true within one parse, so atcodes A=false,
					// B=true, C=false leave it true.
					limitExceeded = atcodeMeta.getBoolean("limitExceeded");
				}

				// host response
				if (atcodeMeta.has("host")) {
					
					String thost = atcodeMeta.getString("host");
					
					if (thost != null && !thost.equals("")) {
						// Each atcode can override the API host. With several non-empty hosts, the
						// last atcode processed wins.
						ApiCalls.BASE_URL = thost;
					}
				}

				// saving the atcode information
				String atcodeReceived = atcodeMeta.getString("atcode");
				Log.d("metadata", "atcodeReceived " + (atcodeReceived!=null));

				atcodesReceived.add(atcodeReceived);
				
				// Each atcode's preference file gets the whole response, not just its own entry.
				Utilities.saveStringToSharedPrefs(context, atcodeReceived, "metadata", response);

				if (atcodeMeta.has("version")) {
					
					
					Log.d("metadata", "atcodeNewVersion " + (atcodeNewVersion!=null));
					
					if (atcodeReceived != null) Log.d("metadata", "atcodeReceived " + atcodeReceived);
					
					
					long atcodeReceivedVersion = atcodeMeta.getLong("version");
					
					
					Log.d("metadata", "atcodeReceivedVersion " + atcodeReceivedVersion);

					// Both branches store the same value, so the version is overwritten whether or
					// not the atcode was seen before.
					if (atcodeNewVersion.containsKey(atcodeReceived)) {
						atcodeNewVersion.put(atcodeReceived, atcodeReceivedVersion);// save the new hash
					} else {
						atcodeNewVersion.put(atcodeReceived, atcodeReceivedVersion);
					}
				

				}

				// Missing keys inside requiredSocialLogin read as false.
				if (atcodeMeta.has("requiredSocialLogin")) {

					JSONObject requiredSocialLogin = atcodeMeta.getJSONObject("requiredSocialLogin");
					
					atcodeFacebookLogin.put(atcodeReceived, requiredSocialLogin.optBoolean("facebook"));
					atcodeTwitterLogin.put(atcodeReceived, requiredSocialLogin.optBoolean("twitter"));
					atcodeGoogleLogin.put(atcodeReceived, requiredSocialLogin.optBoolean("google"));
					atcodeLinkedInLogin.put(atcodeReceived, requiredSocialLogin.optBoolean("linkedin"));
					atcodeEmailRequired.put(atcodeReceived, requiredSocialLogin.optBoolean("requiredEmail"));
					atcodeAllowSkip.put(atcodeReceived, requiredSocialLogin.optBoolean("skip"));
					
				}
				
				
				if (atcodeMeta.has("context")) {
					
					// Stored as text, so an object or array value is kept as its JSON string.
					atcodeContext.put(atcodeReceived, atcodeMeta.get("context").toString());
					
				}

			}

		} catch (JSONException e) {
			
			Log.e("getMetadata", "JSONException", e);
		}
		
		Log.i("lifecycle.MetadataManager", "parse done " + System.currentTimeMillis());

	}
	
	

	
	/**
	 * True if any of Facebook, Twitter, Google, LinkedIn or required email is set for the atcode.
	 * The skip flag plays no part, and an unknown atcode gives false.
	 */
	public static boolean isLoginNecessary(String atcode) {
		
		boolean ret = false;
		
		try{
			
			ret |= atcodeFacebookLogin.containsKey(atcode) ? atcodeFacebookLogin.get(atcode) : false;
			ret |= atcodeTwitterLogin.containsKey(atcode) ? atcodeTwitterLogin.get(atcode) : false;
			ret |= atcodeGoogleLogin.containsKey(atcode) ? atcodeGoogleLogin.get(atcode) : false;
			ret |= atcodeEmailRequired.containsKey(atcode) ? atcodeEmailRequired.get(atcode) : false;
			ret |= atcodeLinkedInLogin.containsKey(atcode) ? atcodeLinkedInLogin.get(atcode) : false;
			
		}
		catch(Exception ex) {
			Log.e("isLoginNecessary", "error", ex);
			ret = false;
		}
		
		return ret;
		
		
	}

}
