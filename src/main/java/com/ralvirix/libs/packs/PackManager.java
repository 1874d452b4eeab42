/*
 * Fetches an atcode's subscription packs and single pack items from the API, passes results to
 * callbacks and saves the raw responses in shared preferences. getPackItem looks in a static map
 * first, then in preferences, and only then asks the server through updatePackItem.
 */
package com.ralvirix.libs.packs;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.Utilities;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackManager {

	/**
	 * Keyed by pack item id alone and shared by the whole process; only loadPackItemFromCache
	 * fills it, so an item fetched from the server is added on a later lookup through preferences.
	 */
	static HashMap<String, JSONObject> mPackItems = new HashMap<>();

	public interface PackCallback {
		void onFinishRequest(JSONArray packs);

		void onFailureRequest(String response);
	}

	public interface PackItemCallback {
		void onFinishRequest(JSONObject pack);

		void onFailureRequest(String response);
	}

	public static void updatePacks(final Context context,
			final String atcode, final PackCallback callback) {
		ApiCalls.get("atcodes/" + atcode + "/subscriptions", null,
				new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						// The response is saved before parsing, so even an unparseable body is
						// stored; a body without a packs key gives the callback null.
						Utilities.saveStringToSharedPrefs(context, atcode,
								"packs", response);
						JSONArray mPacks = null;
						try {
							JSONObject json = new JSONObject(response);
							mPacks = json.optJSONArray("packs");
							if (callback != null) {
								callback.onFinishRequest(mPacks);
							}
						} catch (JSONException e) {
							Log.e("packs", response, e);
							if (callback != null)
								callback.onFailureRequest(response);
						}
					}

					@Override
					public void onFailure(String response, Throwable e) {
						Crashlytics.logException(e);
						if (callback != null) {
							callback.onFailureRequest(response);
						}
					}
				});
	}

	/**
	 * Returns null when the item is neither in memory nor stored as a non-empty string; stored
	 * text that fails to parse is logged and also gives null.
	 */
	private static JSONObject loadPackItemFromCache(Context context,
			String atcode, String idPackItem) {
		JSONObject ret = null;
		if (mPackItems.containsKey(idPackItem)) {
			ret = mPackItems.get(idPackItem);
		} else {
			// try to get from cache
			String packItem = Utilities.loadStringFromSharedPrefs(context,
					atcode, "packItem" + idPackItem);
			if (packItem != null && !packItem.isEmpty()) {
				try {
					mPackItems.put(idPackItem, new JSONObject(packItem));
					ret = mPackItems.get(idPackItem);
				} catch (JSONException e) {
					Crashlytics.logException(e);
				}
			}
		}
		return ret;
	}

	/**
	 * On a cache hit the callback runs at once, before this returns; otherwise it runs later from
	 * the request handler.
	 */
	public static void getPackItem(Context context, String atcode,
			String idPack, String idPackItem, PackItemCallback callback) {
		JSONObject packItem = loadPackItemFromCache(context, atcode, idPackItem);
		if (packItem != null) {
			callback.onFinishRequest(packItem);
		} else {
			updatePackItem(context, atcode, idPack, idPackItem, callback);
		}
	}

	public static void updatePackItem(final Context context,
			final String atcode, String idPack, final String idPackItem,
			final PackItemCallback callback) {
		ApiCalls.get("atcodes/" + atcode + "/subscriptions/" + idPack
				+ "/item/" + idPackItem, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// Saved only after the body parses, unlike updatePacks; a parse failure
					// reports the body prefixed with "error ".
					Utilities.saveStringToSharedPrefs(context, atcode,
							"packItem" + idPackItem, response);
					if (callback != null) {
						callback.onFinishRequest(json);
					}
				} catch (JSONException e) {
					Crashlytics.logException(e);
					if (callback != null) {
						callback.onFailureRequest("error " + response);
					}
				}
			}

			@Override
			public void onFailure(String response, Throwable error) {
				if (callback != null) {
					callback.onFailureRequest(response);
				}
			}
		});
	}

}
