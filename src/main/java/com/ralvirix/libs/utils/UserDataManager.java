/*
 * Holds the signed-in user's profile JSON, per-atcode points and one connection flag for each of
 * four social networks, each cached in static fields and mirrored in shared preferences.
 * setUserData is the single path that stores the profile: it saves the raw string, keeps a parsed
 * JSONObject and copies selected fields into public statics and Crashlytics. The LogIn and LogOut
 * methods switch the network flags, and the LogOut methods wipe the profile once no network
 * remains connected. registerSocialNet sends network credentials to the server and stores the
 * returned user through setUserData.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {

	/**
	 * A null value means "not yet read from preferences"; the Is*Connected getters load it on
	 * first use.
	 */
	private static Boolean isFacebookConnected = null, isGooglePlusConnected = null, isTwitterConnected = null,
			isLinkedInConnected = null;
	/**
	 * userPoints is cached for the single atcode in userPointsAtcode.
	 */
	private static String userData = null, userPoints = null, userPointsAtcode = null;
	
	private static JSONObject userDataJson;
	
	/**
	 * Copied from the profile JSON by parseUserJSON. A field is null when its key is absent.
	 * userTwitterBanner and userRankingPos are only ever cleared in this class.
	 */
	public static String userID,userName,userEmail,userGender,userPosition,userCompany,userBio,userPhotoURL,userTwitter,userTwitterBanner,userRankingPos;

	
	/**
	 * Reloads from that atcode's preferences when the cache is empty or belongs to another atcode.
	 * TextUtils.equals treats two nulls as equal, so a null atcode can reuse a cache made for
	 * null.
	 */
	public static String getUserPoints(Context context, String atcode) {
		
		if (userPoints == null || userPoints.equals("") || !TextUtils.equals(atcode, userPointsAtcode)) {
			userPoints = Utilities.loadStringFromSharedPrefs(context,
					atcode, "userPoints");
			userPointsAtcode = atcode;
		}
		return userPoints;
	}
	
	/**
	 * Writes through to memory and preferences, so the next getUserPoints for the same atcode is
	 * served from memory.
	 */
	public static void setUserPoints(Context context, String atcode, String points) {
		
		userPoints = points;
		userPointsAtcode = atcode;
		Utilities.saveStringToSharedPrefs(context,
				atcode, "userPoints", points);
	}
	
	
	
	/**
	 * Treated as anonymous unless a stored profile parses and its "anonymous" flag is false or
	 * absent. An empty or unparseable profile also gives true.
	 */
	public static boolean isAnonymous(Context context) {
		
		boolean userDataFlag = false;
		
		String mUserData = UserDataManager.getUserData(context);
		
		if (mUserData != null && !mUserData.equals("")) {

			try {
				
				JSONObject jsonData = new JSONObject(mUserData);
				
				// optBoolean yields false for a missing key, so a profile without the field counts
				// as not anonymous.
				userDataFlag = jsonData.optBoolean("anonymous") ? false : true;
				
				
			} catch (Exception ex) {
				
				Log.e("UserDataManager", "isAnonymous", ex);
			}


		}
		
		
		
		return !userDataFlag; 
		
	}
	
	/**
	 * Returns null instead of throwing when the key is absent; getString still throws for a key
	 * whose value is JSON null.
	 */
	public static String getJSONString(JSONObject jobj, String parameter) throws JSONException{
		return jobj.has(parameter)?jobj.getString(parameter): null;
	}

	/**
	 * Requires userDataJson to be set first, as setUserData does. Crashlytics only receives the
	 * name, email and id when they are non-empty.
	 */
	public static void parseUserJSON() throws JSONException {
		
		Log.d("googleplus", "userData=" + userDataJson);

			userID = getJSONString(userDataJson, "id");
			userPosition = getJSONString(userDataJson, "position");
			userBio = getJSONString(userDataJson, "bio");
			userEmail = getJSONString(userDataJson, "email");
			userPhotoURL = getJSONString(userDataJson, "photo_url");
			userTwitter = getJSONString(userDataJson, "twitter");
			
			userName = getJSONString(userDataJson, "name");
			
			userCompany = getJSONString(userDataJson, "company");
			userGender = getJSONString(userDataJson, "gender");
			
			if (userName != null && !userName.isEmpty())
				Crashlytics.setUserName(userName);
			
			if (userEmail != null && !userEmail.isEmpty())
				Crashlytics.setUserEmail(userEmail);
			
			if (userID != null && !userID.isEmpty())
				Crashlytics.setUserIdentifier(userID);
	}
	
	/**
	 * A null network name or data object falls back to the values saved by an earlier call, and
	 * non-null values are saved for later calls. If either is still unavailable it logs and
	 * returns without calling the callback.
	 */
	public static void registerSocialNet(String socialNet, final JSONObject socialNetData, 
			final Context context, final AtcodeManager.StringCallback callback) {
		
		Log.d("lifecycle","registerSocialNet " + System.currentTimeMillis());
		
		if (socialNet != null)
			Utilities.saveStringToSharedPrefs(context, "APP", "RegisteredSocialNet", socialNet);
		else
			socialNet = Utilities.loadStringFromSharedPrefs(context, "APP",
					"RegisteredSocialNet");
		
		JSONObject socialNetDatas = socialNetData;
		
		if (socialNetData != null)
			Utilities.saveStringToSharedPrefs(context, "APP", "RegisteredSocialNetData", socialNetData.toString());
		else {
				String socialNetDatastr = Utilities.loadStringFromSharedPrefs(context, "APP",
						"RegisteredSocialNetData");

				try {
					// Parsing a missing or empty stored string throws and sends the method down
					// the null path below.
					socialNetDatas = new JSONObject(socialNetDatastr);
				} catch (JSONException e) {
					socialNetDatas = null;
					Log.e("UserDataManager", "socialNetData", e);
				}
		}
		
		if (socialNetDatas == null || socialNet == null) {
			Log.e("registerSocialNet", "faltan los datos para registrar");
			return;
		}
		
		Log.d("lifecycle","get registerUser " + System.currentTimeMillis());
		ApiCalls.registerUser(context, socialNet, socialNetDatas, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			
			@Override
			public void onSuccess(String response) {

				Log.d("lifecycle","callback de registerUser " + System.currentTimeMillis());
				
				if (response != null) {

					//Parsear y setear el usuario
					
					try {
						JSONObject responseJsonObj = new JSONObject(response);
						
						// The server's "data" object becomes the new profile; the callback gets
						// the full raw response.
						JSONObject responseDataJsonObj = responseJsonObj.getJSONObject("data");
						
						UserDataManager.setUserData(context, responseDataJsonObj.toString());

						if (callback != null)
							callback.onFinishRequest(response);
						
					} catch (Exception e) {
						
						e.printStackTrace();
						if (callback != null)
							callback.onFailureRequest(e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(String responseBody, Throwable error) {
				if (callback != null)
					callback.onFailureRequest(error.toString());
			}
		});
	}

	/**
	 * Loaded from preferences once. The in-memory copy is then returned until setUserData or
	 * ClearData replaces it.
	 */
	public static String getUserData(Context context) {
		
		
		
		if (userData == null) {
			userData = Utilities.loadStringFromSharedPrefs(context, "APP",
					"userData");
		}
		return userData;
	}
	
	/**
	 * Parsed lazily from getUserData. When parsing fails the field stays null, so the next call
	 * tries again.
	 */
	public static JSONObject getUserDataJson(Context context) {
		
		
		
		if (userDataJson == null)  {
			
			String mUserData = UserDataManager.getUserData(context);
			
			try {
				userDataJson = new JSONObject(mUserData);

			} catch (Exception ex) {
				
				Log.e("UserDataManager.getUserDataJson", "mUserData " + mUserData, ex);
			}
			
		}

		return userDataJson;
		
	}
	
	/**
	 * Saves the raw string before parsing, so the stored copy updates even when the JSON is
	 * invalid and parseUserJSON never runs.
	 */
	public static void setUserData(Context context, String pUserData) {
		
		Log.d("UserDataManager", "setUserData " + pUserData);
		userData = pUserData;
		
		Utilities.saveStringToSharedPrefs(context, "APP", "userData",
				userData);
		
		
		try {
			userDataJson = new JSONObject(pUserData);
			parseUserJSON();		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Checks only the four network flags. A stored profile alone does not count as logged in.
	 */
	public static boolean isLogged(Context context) {

		if (IsFacebookConnected(context) || IsTwitterConnected(context) || IsLinkedInConnected(context)
				|| IsGooglePlusConnected(context)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clearing the flag first means the check below sees this network as disconnected. The profile
	 * is wiped only when all four are off, and ClearData does not touch the flags or the points.
	 */
	public static void LogOutTwitter(Context context) {
		isTwitterConnected = false;
		Utilities.saveBooleanToSharedPrefs(context, "APP",
				"isTwitterConnected", false);

		if (!IsFacebookConnected(context) && !IsTwitterConnected(context)
				&& !IsLinkedInConnected(context)
				&& !IsGooglePlusConnected(context)) {

			UserDataManager.ClearData(context);
		}
	}

	public static void LogOutFacebook(Context context) {
		isFacebookConnected = false;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isFacebookConnected", false);

		if (!IsFacebookConnected(context) && !IsTwitterConnected(context)
				&& !IsLinkedInConnected(context)
				&& !IsGooglePlusConnected(context)) {

			UserDataManager.ClearData(context);
		}
	}

	public static void LogOutGooglePlus(Context context) {
		isGooglePlusConnected = false;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isGooglePlusConnected", false);

		if (!IsFacebookConnected(context) && !IsTwitterConnected(context)
				&& !IsLinkedInConnected(context)
				&& !IsGooglePlusConnected(context)) {

			UserDataManager.ClearData(context);
		}
	}

	public static void LogOutLinkedIn(Context context) {
		isLinkedInConnected = false;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isLinkedInConnected", false);

		if (!IsFacebookConnected(context) && !IsTwitterConnected(context)
				&& !IsLinkedInConnected(context)
				&& !IsGooglePlusConnected(context)) {

			UserDataManager.ClearData(context);
		}
	}

	/**
	 * Only sets the flag; the profile itself comes from setUserData or registerSocialNet.
	 */
	public static void LogInFacebook(Context context) {
		Log.d("UserDataManager", "LogInFacebook");
		isFacebookConnected = true;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isFacebookConnected", isFacebookConnected);
	}

	public static void LogInGooglePlus(Context context) {
		isGooglePlusConnected = true;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isGooglePlusConnected", isGooglePlusConnected);
	}

	public static void LogInTwitter(Context context) {
		
		Log.d("UserDataManager", "LogInTwitter");
		isTwitterConnected = true;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isTwitterConnected", isTwitterConnected);
	}

	public static void LogInLinkedIn(Context context) {
		
		Log.d("UserDataManager", "LogInLinkedIn");
		isLinkedInConnected = true;
		Utilities.saveBooleanToSharedPrefs(context, "APP", "isLinkedInConnected", isLinkedInConnected);
	}

	/**
	 * Nulls the memory caches and blanks the stored profile, so the next getUserData reads back ""
	 * from preferences.
	 */
	private static void ClearData(Context context) {
		Log.d("userdata", "clear data ");
		userData = null;
		userDataJson = null;
		userID = userName = userEmail = userGender = userPosition = userCompany = userBio = null;
		userPhotoURL = userTwitter = userTwitterBanner = userRankingPos = null;
		Utilities.saveStringToSharedPrefs(context, "APP", "userData", "");
	}

	/**
	 * Loads the flag from preferences with a default of false on first call, then serves the
	 * cached value; the other three getters work the same way.
	 */
	public static boolean IsFacebookConnected(Context context) {
		
		Log.d("UserDataManager", "IsFacebookConnected." +
				"isFacebookConnected " + isFacebookConnected);
		if (isFacebookConnected == null) {

			isFacebookConnected = Utilities.loadBooleanFromSharedPrefs(
					context, "APP", "isFacebookConnected", false);
			
			Log.d("UserDataManager", "IsFacebookConnected." +
					"isFacebookConnected on shared " + isFacebookConnected);
		}

		return isFacebookConnected;
	}

	public static boolean IsGooglePlusConnected(Context context) {
		if (isGooglePlusConnected == null) {
			isGooglePlusConnected = Utilities.loadBooleanFromSharedPrefs(
					context, "APP", "isGooglePlusConnected", false);
		}

		return isGooglePlusConnected;
	}

	public static boolean IsTwitterConnected(Context context) {
		
		
		Log.d("UserDataManager", "IsTwitterConnected." +
				"isTwitterConnected " + isTwitterConnected);
		if (isTwitterConnected == null) {
			isTwitterConnected = Utilities.loadBooleanFromSharedPrefs(context, "APP",
					"isTwitterConnected", false);
			
			Log.d("UserDataManager", "IsTwitterConnected." +
					"isTwitterConnected on shared " + isTwitterConnected);
		}

		return isTwitterConnected;
	}

	public static boolean IsLinkedInConnected(Context context) {
		
		Log.d("UserDataManager", "IsLinkedInConnected." +
				"isLinkedInConnected " + isLinkedInConnected);
		if (isLinkedInConnected == null) {
			isLinkedInConnected = Utilities.loadBooleanFromSharedPrefs(context,
					"APP", "isLinkedInConnected", false);
			
			Log.d("UserDataManager", "IsLinkedInConnected." +
					"isLinkedInConnected on shared " + isLinkedInConnected);
		}

		return isLinkedInConnected;
	}
	
	
	/**
	 * Replaces any existing "teams" array with a one-element array holding idTeam. A missing
	 * profile starts from an empty object, and the result goes through setUserData so the stored
	 * copy and parsed fields stay in step.
	 */
	public static void addTeamToUser(Context context, String idTeam) {
		
		try {
			
			String sUserData = UserDataManager.getUserData(context);
			
			JSONObject userData = null;
			if (sUserData != null && !sUserData.equals("")) {
				userData = new JSONObject(sUserData);
			}
			else {
				
				userData = new JSONObject();
			}

			JSONArray userTeams = new JSONArray();
			userTeams.put(idTeam); //only one team
			userData.put("teams", userTeams);
			
			UserDataManager.setUserData(context, userData.toString());
			
		} catch (JSONException e) {
			
			Log.e("onboard", "add team to user", e);
		}
		
	}
}
