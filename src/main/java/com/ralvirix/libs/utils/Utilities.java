/*
 * Static helpers shared across the app for preference storage, display-unit conversion, network
 * checks, relative-time text, tweet-style link handling and sizing list and grid views to their
 * content. Two static lookup maps are filled on demand by their create methods and stay null until
 * those run. Preference helpers use a private preferences file named after the atcode, and the
 * feed and media savers build on the string save and load pair. The layout helpers measure adapter
 * views up front so a list or grid can sit expanded inside another scrolling container.
 */
package com.ralvirix.libs.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.libs.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class Utilities {

	/**
	 * Maps menu keys to their atcode info page key; null until createAtcodeInfoLookUpHashTable
	 * runs, and each call replaces the whole map.
	 */
	public static HashMap<String, String> mAtcodeInfoLookUpHashTable;
	/**
	 * Maps side-menu keys to localized titles; null until createDefaultSideMenuTable runs.
	 */
	public static HashMap<String, String> mDefaultSideMenu;

	/**
	 * Rebuilds the menu title map from string resources, so call it again after a locale change to
	 * refresh the titles. "feedback" and "userFeedback" share one title.
	 */
	public static void createDefaultSideMenuTable(Context context) {

		mDefaultSideMenu = new HashMap<String, String>();

		mDefaultSideMenu.put("home",
				context.getString(R.string.side_menu_home));
		mDefaultSideMenu.put("login",
				context.getString(R.string.side_menu_profile));
		mDefaultSideMenu.put("appInfo",
				context.getString(R.string.side_menu_appInfo));
		mDefaultSideMenu.put("live",
				context.getString(R.string.side_menu_live));
		mDefaultSideMenu.put("map",
				context.getString(R.string.side_menu_map));
		mDefaultSideMenu.put("people",
				context.getString(R.string.side_menu_people));
		mDefaultSideMenu.put("plan",
				context.getString(R.string.side_menu_plan));
		mDefaultSideMenu.put("ranking",
				context.getString(R.string.side_menu_ranking));
		mDefaultSideMenu.put("twitterfeed",
				context.getString(R.string.side_menu_twitter));
		mDefaultSideMenu.put("facebookfeed",
				context.getString(R.string.side_menu_facebook));
		mDefaultSideMenu.put("feedback",
				context.getString(R.string.side_menu_feedback));
		mDefaultSideMenu.put("userFeedback",
				context.getString(R.string.side_menu_feedback));
		mDefaultSideMenu.put("agenda",
				context.getString(R.string.side_menu_agenda));
		mDefaultSideMenu.put("uploadMedia",
				context.getString(R.string.side_menu_upload_media));

	}

	/**
	 * Only four keys are present, and all four are also side-menu keys, so a lookup for any other
	 * menu key returns null.
	 */
	public static void createAtcodeInfoLookUpHashTable(Context context) {

		mAtcodeInfoLookUpHashTable = new HashMap<String, String>();

		mAtcodeInfoLookUpHashTable.put("appInfo",
				"about");
		mAtcodeInfoLookUpHashTable.put("login",
				"badge");
		mAtcodeInfoLookUpHashTable.put("map",
				"map");
		mAtcodeInfoLookUpHashTable.put("people",
				"people");

	}

	/**
	 * Builds an agent string such as " (Android OS <release>; <lang>)
	 * <tag>/<atcode>.Android.<versionCode>"; without the build flag the leading OS part is left
	 * out.
	 */
	public static String getVersions(Context ctx, boolean androidBuildVersion,
			String atcode) {

		String versions;

		if (androidBuildVersion) {

			versions = " (Android OS " + Build.VERSION.RELEASE + "; "
					+ Locale.getDefault().getLanguage() + ") ";

			versions = versions + "IamatApp/" + atcode + ".Android.";

		} else {

			versions = "IamatApp/" + atcode + ".Android.";

		}

		// If the package lookup fails, the string is returned without a trailing version code,
		// ending in ".Android.".
		try {
			String packageName = ctx.getPackageName();
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			versions = versions + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versions;

	}

	/**
	 * A null context silently skips the write.
	 */
	public static void saveStringToSharedPrefs(Context ctx, String atcode,
			String label, String data) {

		if (ctx != null) {

			SharedPreferences pref = ctx.getSharedPreferences(atcode,
					Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(label, data);
			// commit writes synchronously on the calling thread; its success flag is ignored.
			editor.commit();

		}

	}

	/**
	 * Returns null both for a null context and for a label that was never stored.
	 */
	public static String loadStringFromSharedPrefs(Context ctx, String atcode,
			String label) {

		String s = null;

		if (ctx != null) {

			SharedPreferences pref = ctx.getSharedPreferences(atcode,
					Context.MODE_PRIVATE);

			s = pref.getString(label, null);

		}

		return s;

	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the scale factor, so at 320 dpi, 40 px becomes 20 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Same scale as convertPixelsToDp in reverse: at 480 dpi, 10 dp gives 30 px. A null context
	 * yields 0 instead of a size.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		if (context != null) {
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float px = dp * (metrics.densityDpi / 160f);
			return px;
		} else {
			return 0;
		}
	}

	/**
	 * Each array element is stored twice: in the caller's map and in preferences under "media_"
	 * plus its "_id". A repeated id overwrites the earlier entry. A parse error stops the loop but
	 * keeps what was already written.
	 */
	public static void saveMediasToShared(Context context, String atcode,
			String medias, HashMap<String, String> mediasHM) {
		try {
			JSONArray mediasj = new JSONArray(medias);

			for (int i = 0; i < mediasj.length(); i++) {

				String id = mediasj.getJSONObject(i).getString("_id");

				String idData = mediasj.getJSONObject(i).toString();

				mediasHM.put(id, idData);

				// register this media on share storage

				saveStringToSharedPrefs(context, atcode, "media_" + id, idData);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when an active network reports connected; a null context returns false without
	 * touching the system service.
	 */
	public static boolean internetIsAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				return true;
			}
		}
		return false;
		

	}

	/**
	 * Inserts a style block just after "<head>", or at the very start when there is none. The font
	 * name serves both as the file name under assets/fonts and as the CSS family name.
	 */
	public static String addFontandColor2Webview(String htmlAsString,
			String color, String font) {
		int place = htmlAsString.indexOf("<head>") + 6;

		// indexOf returns -1 when "<head>" is missing, and -1 + 6 = 5, so 5 marks the not-found
		// case.
		if (place == 5) {
			place = 0;
		}

		String pre = htmlAsString.substring(0, place);
		String post = htmlAsString.substring(place);
		String outString = pre
				+ "<style type=\"text/css\">@font-face {font-family: 'clanbook';"
				+ "src: url('file:///android_asset/fonts/"
				+ font
				+ ".ttf');}"
				+ "* { font-family: "
				+ font
				+ "; color: "
				+ color
				+ "; }</style>" + post;
		return outString;
	}

	/**
	 * Compact relative time: under 60 s gives the "now" string, 90 s gives "1m", 3000 s gives
	 * "50m", 5400 s gives "1h", 18000 s gives "5h", and a day or more gives day and short month. A
	 * future timestamp makes diff negative and also falls into "now".
	 */
	public static String prettyDate(long timestamp, Context context) {
		String prettyDateString = null;
		long actualTime = System.currentTimeMillis();

		// diff is whole seconds; the division truncates.
		long diff = (actualTime - timestamp) / 1000;

		double day_diff = Math.floor(diff / 86400);

		prettyDateString = diff < 60 ? context
				.getString(R.string.chat_when_now)
				: diff < 120 ? "1m"
						: diff < 3600 ? (int) Math.floor(diff / 60) + "m"
								: diff < 7200 ? "1h" : diff < 86400 ? (int) Math
										.floor(diff / 3600) + "h" : day_diff >= 1 ? String
										.format("%td %tb", timestamp, timestamp)
										: null;

		return prettyDateString;

	}

	/**
	 * Same thresholds as prettyDate, but with longer resource phrases. Minute and hour counts are
	 * formatted into the "happened" string, and times a day or older use the locale date text.
	 */
	public static String prettyDateMarqueeze(Context context, long timestamp) {
		String prettyDateString = null;
		long actualTime = System.currentTimeMillis();

		long diff = (actualTime - timestamp) / 1000;

		double day_diff = Math.floor(diff / 86400);

		prettyDateString = diff < 60 ? context
				.getString(R.string.less_than_a_minute)
				: diff < 120 ? context.getString(R.string.one_minute) : diff < 3600 ? String
						.format(context.getString(R.string.happened),
								(int) Math.floor(diff / 60)
										+ " "
										+ context
												.getString(R.string.minutes))
						: diff < 7200 ? context
								.getString(R.string.one_hour) : diff < 86400 ? String
								.format(context.getString(R.string.happened),
										(int) Math.floor(diff / 3600)
												+ " "
												+ context
														.getString(R.string.hours))
								: day_diff >= 1 ? context
										.getString(R.string.happened_on)
										+ " "
										+ new Date(timestamp)
												.toLocaleString() : null;

		return prettyDateString;

	}

	public static void linkyfyTweeter(TextView tv) {

		tv.setLinksClickable(true);

		// Checks run in order, so a match containing "@" becomes a profile link and one containing
		// "#" becomes a search link with the marker dropped by substring(1). Any other match
		// without "http" becomes an empty URL.
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

			public String transformUrl(final Matcher match, String url) {
				if (url.contains("@")) {
					url = "http://twitter.com/" + url.substring(1);
				} else if (url.contains("#")) {
					url = "https://twitter.com/search?q=%23" + url.substring(1);
				} else if (!url.contains("http")) {
					url = "";
				}
				return url;
			}
		};

		// Hashtags may also contain accented vowels; mentions allow letters, digits, underscore
		// and hyphen.
		Pattern mentions = Pattern
				.compile("(@([A-Za-z0-9_-]+))|(#([A-Za-z0-9_áéíóúÁÉÍÓÚ-]+))|"
						+ "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
		Linkify.addLinks(tv, mentions, "", null, mentionFilter);

	}

	/**
	 * Color.parseColor throws IllegalArgumentException for an unparseable color string, so
	 * bodyTextColor must be a valid color such as "#333333".
	 */
	public static void addTwitterTextViewToContainer(Context context,
			LinearLayout llo, String text, String bodyTextColor, Typeface fontFace) {
		TextView tv = new TextView(context);
		int defColor = Color.parseColor(bodyTextColor);
		tv.setTypeface(fontFace);
		tv.setTextColor(defColor);
		tv.setText(text);
		Utilities.linkyfyTweeter(tv);
		llo.addView(tv);
	}

	/**
	 * Requires a whole-string match; a null email throws.
	 */
	public static boolean validEmail(String email) {
	    Pattern pattern = android.util.Patterns.EMAIL_ADDRESS;
	    return pattern.matcher(email).matches();
	}

	/**
	 * Merges new feed items ahead of the stored ones, keeping up to 20 in total. With 5 new items,
	 * up to 15 stored items follow. With 20 or more new items, none of the stored ones are kept.
	 */
	public static void saveFeedsToShared(Context context, String atcode,
			String dataName, JSONArray data) {

		JSONArray oldData = null;
		JSONArray newData = new JSONArray();

		try {

			String oldDataString = Utilities.loadStringFromSharedPrefs(context,
					atcode, dataName);

			if (oldDataString != null) {

				oldData = new JSONArray(oldDataString);

			}

			if (data != null) {
				int lenActual = data.length();

				int len;

				// keep at most 20 items, newest first, filling up with the stored ones
				if (lenActual > 20) {
					len = 20;
				} else {
					len = lenActual;
				}

				for (int i = 0; i < len; i++) {

					newData.put(data.get(i));

				}

				// When lenActual exceeds 20 this is negative and the copy loop below does nothing.
				int difLen = 20 - lenActual;

				if (oldData != null) {

					// If the stored array is shorter than difLen, get throws a JSONException at
					// its end. The catch below logs it, and whatever was built so far is still
					// saved.
					for (int i = 0; i < difLen; i++) {

						newData.put(oldData.get(i));

					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs even after a parse failure. With null data the saved value is an empty array, which
		// replaces the stored feed.
		saveStringToSharedPrefs(context, atcode, dataName, newData.toString());

	}

	/**
	 * Unlike the string helpers, a null context here throws rather than being skipped.
	 */
	public static void saveBooleanToSharedPrefs(Context ctx, String atcode,
			String label, boolean data) {

		SharedPreferences pref = ctx.getSharedPreferences(atcode, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(label, data);
		editor.commit();

	}

	/**
	 * defbool is returned when the label has never been saved.
	 */
	public static boolean loadBooleanFromSharedPrefs(Context ctx,
			String atcode, String label, boolean defbool) {

		SharedPreferences pref = ctx.getSharedPreferences(atcode, Context.MODE_PRIVATE);

		return pref.getBoolean(label, defbool);

	}

	/**
	 * Linear scan of all installed applications, comparing exact package names.
	 */
	public static boolean isPackageExists(Context ctx, String targetPackage) {
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Case-insensitive membership test over a fixed set of event names; event must be non-null.
	 */
	public static boolean isHistoryEvent(String event) {
		
		if (event.equalsIgnoreCase("sh_img") ||
			event.equalsIgnoreCase("sh_html") ||
			event.equalsIgnoreCase("sh_featured_item") ||
			event.equalsIgnoreCase("poll_ended") ||
			event.equalsIgnoreCase("sh_tweet_action") || 
			event.equalsIgnoreCase("sh_poll") || 
			event.equalsIgnoreCase("sh_poll2") || 
			event.equalsIgnoreCase("poll_answered_response") ||
			event.equalsIgnoreCase("poll_answered_response2") ||
			event.equalsIgnoreCase("poll_final_response2") ||
			event.equalsIgnoreCase("sh_ranking") || 
			event.equalsIgnoreCase("sh_winners") ||
			event.equalsIgnoreCase("sh_media") ||
			event.equalsIgnoreCase("sh_card_player") ||
			event.equalsIgnoreCase("sh_card_substitution") ||
			event.equalsIgnoreCase("sh_card_fans") ||
			event.equalsIgnoreCase("sh_card_team") ||
			event.equalsIgnoreCase("sh_card") ||
			event.equalsIgnoreCase("sh_card_match") ||
			event.equalsIgnoreCase("poll_sh_results") ||
			event.equalsIgnoreCase("sh_text_command") ||
			event.equalsIgnoreCase("sh_photo_action") ||
			event.equalsIgnoreCase("sh_photo_action_update") ||
			event.equalsIgnoreCase("sh_post")
				) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as the other overload, but it takes color and typeface from AtcodeManager, so those
	 * must be set before the call.
	 */
	public static void addTwitterTextViewToContainer(Context context,
			LinearLayout llo, String text) {
		TextView tv = new TextView(context);
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		tv.setTypeface(AtcodeManager.fontFace);
		tv.setTextColor(defColor);
		tv.setText(text);
		Utilities.linkyfyTweeter(tv);
		llo.addView(tv);
	}

	/**
	 * Fills AtcodeManager.medias keyed by "_id" without writing to preferences; elements before a
	 * malformed one are kept.
	 */
	public static void saveMediasFromJSON(Context context, String medias) {
		try {
			JSONArray mediasj = new JSONArray(medias);

			for (int i = 0; i < mediasj.length(); i++) {

				JSONObject jsonOBJ = mediasj.getJSONObject(i);

				String id = jsonOBJ.getString("_id");

				AtcodeManager.medias.put(id, jsonOBJ.toString());
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Same check as internetIsAvailable, but a null context throws, and a missing manager is
	 * logged before returning false.
	 */
	public static boolean isOnline(Context context) {
		boolean res = false;
		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cManager != null) {
			if (cManager.getActiveNetworkInfo() != null) {
		    	if(cManager.getActiveNetworkInfo().isConnected()) {
		    		res = true;
		    	}
		    }
		} else {
			Log.e("error", "cManager is null");
		}
	    
	    return res;
	}

	/**
	 * Sums each row's measured height plus one divider per gap, so the list shows every row
	 * without scrolling itself. The width must already be laid out for the measure to be
	 * meaningful.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// UNSPECIFIED lets each row take its natural height for the list's current width.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as the convert view, so adapters that recycle
			// reuse one view for all measurements.
			view = listAdapter.getView(i, view, listView);
			if (i == 0) {
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Gives the grid room for every row by assuming all items are as tall as the first. With 7
	 * items at 3 per row, height is 3 × item height + 2 spacings.
	 */
	@SuppressLint("NewApi")
	public static void setGridViewHeightBasedOnChildren(GridView gridView, int itemPerRow) {
		ListAdapter listAdapter = gridView.getAdapter(); 
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED mode bits are zero, so the spec equals the raw width and dividing it gives
		// the width of one column.
		desiredWidth /= itemPerRow;
		
		// Only item 0 is measured, so the adapter must have at least one item, or the call fails.
		View view = listAdapter.getView(0, null, gridView);
		view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
		totalHeight = view.getMeasuredHeight()*(int)Math.ceil(((float)listAdapter.getCount()/(float)itemPerRow));
		
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		Log.d("setGridViewHeightBasedOnChildren", "api "+Build.VERSION.SDK_INT);
		
		if(Build.VERSION.SDK_INT >= 16){
			// Spacing is added once per gap between rows. Below API 16 a
			// fixed 10 px stands in for getVerticalSpacing.
			totalHeight += (gridView.getVerticalSpacing() * ((int)Math.ceil(((float)listAdapter.getCount()/(float)itemPerRow)) -1));
		}else{
			totalHeight += (10 * ((int)Math.ceil(((float)listAdapter.getCount()/(float)itemPerRow)) -1));
		}
		
		Log.d("setGridViewHeightBasedOnChildren", "total "+totalHeight);
		
		params.height = totalHeight;
		gridView.setLayoutParams(params);
		gridView.requestLayout();
	}

	/**
	 * Pads to total characters by repeatedly adding paddingChar on one side; a string already that
	 * long or longer comes back unchanged.
	 */
	private static String Padding(String original, int total, char paddingChar, boolean left){
		
		int diff = total - original.length();
		
		if(diff > 0){
			for(int i=0;i<diff;i++){
				if(left){
					original = paddingChar + original;
				}else{
					original = original + paddingChar;
				}
			}
		}
		
		return original;
		
	}
	
	/**
	 * Left padding, for example PaddingLeft("7", 3, '0') gives "007"; PaddingRight pads the right
	 * side the same way.
	 */
	public static String PaddingLeft(String original, int total, char paddingChar){
		return Padding(original, total, paddingChar, true);
	}
	
	public static String PaddingRight(String original, int total, char paddingChar){
		return Padding(original, total, paddingChar, false);
	}
	
}
