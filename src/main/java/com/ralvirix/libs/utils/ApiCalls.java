/*
 * Wraps one shared asynchronous HTTP client in static calls to the app's API. initClient must run
 * first to set the base URL, the user agent and the client, and every relative path is then joined
 * to that base. The other methods build the request for each endpoint, such as registration,
 * uploads, messages, friends and teams, and pass the caller's handler through. A device id comes
 * from the platform's Android id, or from a random UUID kept in private preferences, and
 * registration reads it from a static field.
 */
package com.ralvirix.libs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.libs.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiCalls {

	/**
	 * Empty until initClient; getAbsoluteUrl joins it to the path by plain concatenation, e.g.
	 * base B and "user/new" give B + "user/new".
	 */
	public static String BASE_URL = "";
	/**
	 * Null until initClient, so any request made before it fails on this field.
	 */
	public static AsyncHttpClientIamat mClient;
	/**
	 * Set by getRegisterRequestParams; registerUser reads it, so that method must run first or the
	 * request carries a null device id.
	 */
	public static String mDeviceId;
	public static String UserAgent = "";

	public interface HttpGetCallback {
		void onFinishRequest(String jsonResponse);
	}

	/**
	 * Resolves the path against BASE_URL before calling the shared client.
	 */
	public static void get(String url, AsyncHttpClientIamat.RequestParams params,
			AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler) {
		mClient.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Uses the URL as given, without BASE_URL.
	 */
	public static void getExternalUrl(String url, AsyncHttpClientIamat.RequestParams params,
			AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler) {
		mClient.get(url, params, responseHandler);
	}

	public static void post(String url, AsyncHttpClientIamat.RequestParams params,
			AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler) {
		mClient.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Sends a prebuilt body with its content type; registerUser uses it for a JSON body.
	 */
	public static void post(Context context, String url, HttpEntity entity,
			String contentType, AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler) {
		mClient.post(context, getAbsoluteUrl(url), entity, contentType,
				responseHandler);
	}

	public static void delete(String url,
			AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler) {
		mClient.delete(getAbsoluteUrl(url), responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		Log.d("testeo", BASE_URL + relativeUrl);
		return BASE_URL + relativeUrl;
	}

	/**
	 * Prefers the cookie held by the client; when it is null or empty, falls back to the copy the
	 * client stored in shared preferences.
	 */
	public static String getCookie() {
		String mCookie = ApiCalls.mClient.getCookieString();
		if (mCookie != null && !mCookie.equals("")) {
			Log.d("test_service", "cookie from httpcontext");
		} else {
			Log.d("test_service", "cookie from shared");
			mCookie = ApiCalls.mClient.getCookieStringFromShared();
		}
		return mCookie;
	}

	/**
	 * The user agent is the system http.agent followed by the app version text, and it is passed
	 * both to the client's constructor and to its setter.
	 */
	public static void initClient(Context context, String atcode) {
		BASE_URL = context.getString(R.string.base_url);
		UserAgent = System.getProperty("http.agent").toString()
				+ Utilities.getVersions(context, true, atcode);
		Log.d("test_service", "inicClient cookie");
		mClient = new AsyncHttpClientIamat(context, UserAgent);
		mClient.setUserAgent(UserAgent);
	}

	/**
	 * Reads the Android id into mDeviceId and builds params with that id and a data object of OS,
	 * version, screen size and device make and model; returns null if a JSON put fails.
	 */
	public static AsyncHttpClientIamat.RequestParams getRegisterRequestParams(Context context) {
		mDeviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// For that one fixed Android id value, the generated id from id(context) is used instead.
		if (mDeviceId.equals("9774d56d682e549c")) {
			mDeviceId = id(context);
		}

		String devicemodel = android.os.Build.MODEL;
		String manufacturer = android.os.Build.MANUFACTURER;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width and height in pixels of the default display, sent as strings.
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		String platformVersion = android.os.Build.VERSION.RELEASE;
		AsyncHttpClientIamat.RequestParams params = null;
		JSONObject data;
		data = new JSONObject();

		try {
			data.put("os", "Android");
			data.put("ver", platformVersion);
			data.put("scr_h", "" + height);
			data.put("scr_w", "" + width);
			data.put("make", manufacturer);
			data.put("model", devicemodel);

			JSONObject json = new JSONObject();
			json.put("id", mDeviceId);
			json.put("data", data);

			params = new AsyncHttpClientIamat.RequestParams();
			params.put("id", mDeviceId);
			params.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return params;
	}

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;

	/**
	 * Loads the id once per process: from preferences if present, else a new random UUID that is
	 * committed so later runs reuse it; synchronized so two first calls cannot make two ids.
	 */
	public synchronized static String id(Context context) {
		if (uniqueID == null) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null) {
				uniqueID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	/**
	 * Requests history up to a timestamp, e.g. atcode X, 1000 and 10 give
	 * atcode/X/history/till/1000/10?type=sh_featured_item; the wrapper always forwards failures,
	 * and forwards successes only when the body is non-null.
	 */
	static public void getFeaturedTweets(String atcode, long timestamp,
			int cant, final AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler)
			throws ClientProtocolException, IOException {

		get("atcode/" + atcode + "/history/till/" + timestamp + "/" + cant
				+ "?type=sh_featured_item", null,
				new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
					@Override
					public void onFailure(String response, Throwable e) {
						Log.d("error", "falla=" + e.toString());
						responseHandler.onFailure(response, e);
						super.onFailure(response, e);
					}

					@Override
					public void onSuccess(String response) {
						if (response != null)
							responseHandler.onSuccess(response);
						super.onSuccess(response);
					}
				});
	}

	static public void getMediaTweets(String at_code,
			AsyncHttpClientIamat.AsyncHttpResponseHandler responseHandler)
			throws ClientProtocolException, IOException {

		get("atcode/" + at_code + "/medias?type=tweet&tag=home", null,
				responseHandler);

	}

	/**
	 * Posts question and msg as form params to the user-msg path.
	 */
	static public void sendUserMsg(String mAtcode, String question, String msg,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) throws IllegalStateException,
			IOException, JSONException {
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("question", question);
		params.put("msg", msg);
		post("atcode/" + mAtcode + "/user-msg/", params, handler);
	}

	/**
	 * data must be the base64 JPEG text without a prefix, since the data URI header is added here;
	 * the tags array becomes a JSON array.
	 */
	static public void uploadMedia(String atcode, String data, String title,
			String text, String[] tags, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		JSONArray arrayTags = new JSONArray();
		for (int i = 0; i < tags.length; i++) {
			arrayTags.put(tags[i]);
		}
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("title", title);
		params.put("text", text);
		params.put("tags", arrayTags);
		params.put("file", "data:image/jpeg;base64," + data);
		post("atcode/" + atcode + "/upload/", params, handler);
	}

	/**
	 * Posts
	 * {"media":{"type","caption","tags","data":{"format":"url","src":fileURL},"splash":{"format":"url","src":tileURL}}}
	 * to the v2 upload path; if building fails, nothing is sent and the handler is never called.
	 */
	static public void uploadMediaV2(String atcode, String type, String caption,
			String fileURL, String tileURL, ArrayList<String> tags,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {

		JSONArray arrayTags = new JSONArray();
		for (int i = 0; i < tags.size(); i++) {
			arrayTags.put(tags.get(i));
		}

		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("type", type);
			jsonRequest.put("caption", caption);
			jsonRequest.put("tags", arrayTags);

			JSONObject data = new JSONObject();
			data.put("format", "url");
			data.put("src", fileURL);

			JSONObject splash = new JSONObject();
			splash.put("format", "url");
			splash.put("src", tileURL);

			jsonRequest.put("data", data);
			jsonRequest.put("splash", splash);

			Log.d("camera", jsonRequest.toString());

			AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
			params.put("media", jsonRequest);

			post("v2/atcodes/" + atcode + "/upload/", params, handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The path argument is sent as the base64 part of a JPEG data URI, and action ends the URL.
	 */
	static public void postPhotoAction(String mAtcode, String path,
			String action, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {

		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("file", "data:image/jpeg;base64," + path);
		post("atcodes/" + mAtcode + "/photoAction/" + action, params, handler);
	}

	/**
	 * Builds a JSON body with the device id and the social data under a key chosen by type: fb,
	 * twit, linked and google map to facebook, twitter, linkedin and google; any other type sends
	 * no social data.
	 */
	static public void registerUser(Context context, String type,
			JSONObject datos, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {

		Log.d("testeo", "type=" + type);
		Log.d("testeo", "deviceid=" + mDeviceId);

		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("deviceid", mDeviceId);
			if (type.equals("fb")) {
				jsonParams.put("facebook", datos);
				Log.d("testeo", "entra a fcbk fb");
			}
			if (type.equals("twit")) {
				jsonParams.put("twitter", datos);
			}
			if (type.equals("linked")) {
				jsonParams.put("linkedin", datos);
			}
			if (type.equals("google")) {
				jsonParams.put("google", datos);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// phone info
			if (context instanceof Activity) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					Log.d("poll2sms", "tm.phoneType " + tm.getPhoneType());
					String lineNumber1 = tm.getLine1Number();
					Log.d("poll2sms", "tm.lineNumber1 " + lineNumber1);
					if (lineNumber1 != null && !lineNumber1.isEmpty()) {

						String strSimOperator = tm.getSimOperatorName();
						Log.d("poll2sms", "tm.strSimOperator " + strSimOperator);
						String strNetOperator = tm.getNetworkOperatorName();
						Log.d("poll2sms", "tm.strNetOperator " + strNetOperator);
						String strSimSerial = tm.getSimSerialNumber();
						Log.d("poll2sms", "tm.strSimSerial " + strSimSerial);
						JSONObject identityIdentityProvider = new JSONObject();

						identityIdentityProvider.put("ANI", lineNumber1);
						identityIdentityProvider.put("SimOperator",
								strSimOperator != null ? strSimOperator : "");
						identityIdentityProvider
								.put("NetworkOperator", strNetOperator != null ? strNetOperator
										: "");
						identityIdentityProvider.put("SimSerial",
								strSimSerial != null ? strSimSerial : "");
						jsonParams.put("identityProvider",
								identityIdentityProvider);
					}
				}
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}

		StringEntity entity;
		try {
			// The body is UTF-8 JSON posted to user/new.
			entity = new StringEntity(jsonParams.toString(), HTTP.UTF_8);
			Log.d("post.entity", "" + (entity != null));
			Log.d("post.handler", "" + (handler != null));
			post(context, "user/new", entity, "application/json", handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	static public void updateEmail(String mAtcode, String email,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("email", email);
		post("atcode/" + mAtcode + "/extraUserData", params, handler);
	}

	/**
	 * Uses AtcodeManager.currentAtcode rather than a parameter, so it must be set before the call.
	 */
	public static void getTwitterPostText(String historyID,
			AsyncHttpClientIamat.AsyncHttpResponseHandler asyncHttpResponseHandler) {
		get("atcodes/" + AtcodeManager.currentAtcode
				+ "/get/native/twitter/" + historyID, new AsyncHttpClientIamat.RequestParams(),
				asyncHttpResponseHandler);
	}

	public static void getFacebookPostText(String historyID,
			AsyncHttpClientIamat.AsyncHttpResponseHandler asyncHttpResponseHandler) {
		get("atcodes/" + AtcodeManager.currentAtcode
				+ "/get/native/facebook/" + historyID, new AsyncHttpClientIamat.RequestParams(),
				asyncHttpResponseHandler);
	}

	/**
	 * Sends the logout with a default handler, so the response is not used here.
	 */
	public static void getLogout() {
		get("device/logout/", new AsyncHttpClientIamat.RequestParams(),
				new AsyncHttpClientIamat.AsyncHttpResponseHandler());
	}

	/**
	 * Sends the friend array under the facebook key.
	 */
	public static void postFriends(String atcode, JSONArray jsonArray,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		Log.d("friends", "post " + jsonArray);
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("facebook", jsonArray);
		post("user/friends/" + atcode, params, handler);
	}

	public static void isAuthorized(String atcode, String email,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		Log.d("isAuthorized", "post " + email);
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();
		params.put("email", email);
		post("atcodes/" + atcode + "/isauthorized", params, handler);
	}

	public static void getFriends(String atcode,
			AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		Log.d("friends", "get");
		get("user/friends/" + atcode, new AsyncHttpClientIamat.RequestParams(), handler);
	}

	/**
	 * Marks the chosen team true and every other team in the stored atcode info false, e.g. teams
	 * A, B and C with B chosen give {B:true, A:false, C:false}.
	 */
	public static void postUserTeam(Context context, JSONObject choosenTeam,
			String atcode, AsyncHttpClientIamat.AsyncHttpResponseHandler handler) {
		String teamID = choosenTeam.optString("_id");
		AsyncHttpClientIamat.RequestParams params = new AsyncHttpClientIamat.RequestParams();

		// If this put fails it is only logged, and the post still goes out with the rest.
		try {
			Log.d("team.choosen", teamID);
			params.put(teamID, true);
		} catch (JSONException e) {
			Log.e("OnboardActivity", "choose team " + choosenTeam, e);
		}

		JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(context, atcode);
		try {
			JSONArray teams = atcodeInfo.optJSONArray("teams");
			if (teams != null) {
				Log.d("team.remove", "has teams");
				for (int i = 0; i < teams.length(); i++) {
					JSONObject team = teams.optJSONObject(i);
					if (team != null) {
						String id = team.optString("_id");
						Log.d("team.remove", id);
						if (!id.equals(teamID)) {
							// set to false
							params.put(id, false);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e("OnboardActivity", "get atcodeInfo teams", e);
		}

		post("user/teams/" + atcode, params, handler);
	}

}
