/*
 * Supplies exactly three pages built from one recipe JSON object. Page 0 is the ingredient list as
 * HTML, page 1 is the preparation text as HTML, and page 2 is a video list whose ids come from the
 * "video1", "video2", … fields. Selecting a video calls playYoutubeVideo with the activity given
 * at construction. getPageTitle uses the same positions as getItem.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTextFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.baseclient.v4.youtube.YoutubeListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetaDetallePagerAdapter extends FragmentStatePagerAdapter {

	JSONObject mJObj;
	Activity mActivity;

	public RecetaDetallePagerAdapter(FragmentManager fm, JSONObject json, Activity activity) {
		super(fm);
		mJObj = json;
		mActivity = activity;
	}
	
	/**
	 * Walks "video1", "video2", … while mJObj has the key, takes each URL's "v" query parameter
	 * and joins them with commas. For example, "…watch?v=abc" and "…watch?v=def" give "abc,def".
	 * Replacing the digits of j with j+1 also carries across tens, so "video9" becomes "video10".
	 * The key check uses mJObj while values are read from jObject, and getItem passes the same
	 * object for both.
	 */
	private String getVideoList(JSONObject jObject) throws JSONException{
		String videosList = "";
		String video = "video1";
		int j = 1;
		while(mJObj.has(video)) {
			String uri = jObject.getString(video);
			Uri u = Uri.parse(uri);
			String actualVideo = u.getQueryParameter("v");
			videosList += actualVideo + ",";
			Log.d("recetas","video="+video);
			video = video.replace(""+j, ""+(j+1));
			j++;
		}
		
		// drop the trailing comma
		if (videosList.length() > 0) {
			videosList = videosList.substring(0, videosList.length()-1);
		}
		Log.d("recetas","videoList="+videosList);
		return videosList;
	}

	@Override
	public Fragment getItem(int i) {
		BaseFragment fragment = null;
		switch (i) {
		case 0:
			String ingredientes = "";
			JSONArray jsonArray = mJObj.optJSONArray("ingredientes");
			if(jsonArray != null){
				for(int j=0; j<jsonArray.length(); j++){
					String ingrediente = jsonArray.optString(j);
					// Lines containing ":" are treated as section headings. For example, ["Masa:",
					// "200 g harina"] gives "<br><span …>Masa:</span><br><br>200 g harina<br>".
					if(ingrediente.contains(":")){
						ingrediente = "<br><span style=\"color:#62A2C8;font-weight: bold;\">" + ingrediente + "</span><br>";
					}

					ingredientes += ingrediente + "<br>";
				}
			}

			fragment = RecetaPreparacionFragment.newInstance(ingredientes);
			break;
		case 1:
			String preptext = mJObj.optString("texto");
			fragment = RecetaPreparacionFragment.newInstance("<span style=\"color:#62A2C8;font-weight: bold;font-weight: bold;\">Modo de preparación</span>" + preptext);
			break;
		case 2:
			ShowYoutubeListFragment youtubeFragment;
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("apiType", "videos");
				JSONObject parameters = new JSONObject();
				// The video list fragment receives a comma-joined id string under parameters.id,
				// with apiType "videos".
				parameters.put("id", getVideoList(mJObj));
				jObj.put("parameters", parameters);
				youtubeFragment = ShowYoutubeListFragment.newInstance(jObj.toString());
				fragment = youtubeFragment;
				youtubeFragment.setOnVideoSelectedListener(new YoutubeListAdapter.OnVideoSelectedListener() {

					@Override
					public void OnYoutubeSelected(String caption, String id) {
						playYoutubeVideo(mActivity, id);

					}
				});
			} catch (JSONException e) {
				// On a JSONException, fragment stays null for this page.
				e.printStackTrace();
			}

			break;
		default:
			fragment = ShowTextFragment.newInstance("4");
			break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Fixed at three, matching the cases in getItem and getPageTitle.
		return 3;

	}

	@Override
	public CharSequence getPageTitle(int position) {

		String s = "";
		switch (position) {
		case 0:
			s = "INGREDIENTES";
			break;
		case 1:
			s = "PREPARACION";
			break;
		case 2:
			s = "VIDEOS";
			break;
		default:
			s = "";

		}
		return s;
	}


	/**
	 * When the YouTube API service reports SUCCESS, the standalone player starts at time 0 with
	 * autoplay on and lightbox mode off. It uses the google_maps_key string resource as the
	 * developer key. Otherwise a plain view intent for the watch URL is sent. Both paths use
	 * request code 1.
	 */
	protected void playYoutubeVideo(Activity activity, String youtubeId) {

		if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(activity)
				.equals(YouTubeInitializationResult.SUCCESS)) {
			Intent intent = YouTubeStandalonePlayer
					.createVideoIntent(activity,
							activity.getString(R.string.google_maps_key),
							youtubeId, 0, true, false);
			activity.startActivityForResult(intent, 1);
		} else {
			activity.startActivityForResult(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v="
							+ youtubeId)), 1);
		}
	}

}
