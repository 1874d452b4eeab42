/*
 * Shows a grid of media thumbnails from a list of media ids, loading each item's details
 * asynchronously through AtcodeManager.getMedia. getView tags each row with its id so that a reply
 * for a recycled row is ignored. setViewsWithData uses a bundled drawable named after the media id
 * when one exists, and otherwise loads the remote thumbnail. Tapping a thumbnail opens the media's
 * "src" URL in an external video player for a result and sends an analytics event.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WellcomeGridAdapter extends ArrayAdapter<String> {
	private Activity mActivity;
    private ArrayList<String> mIdsArrayList;
    
    public WellcomeGridAdapter(Activity activity, ArrayList<String> idsArrayList) {
        super(activity.getApplicationContext(), R.layout.people_grid_item, idsArrayList);
        mActivity = activity;
        mIdsArrayList = idsArrayList;
        Log.d("testeo", "arraylist lenght="+idsArrayList.size());
    }
    public int getCount() {
        return mIdsArrayList.size();
    }
    /**
     * Every item reports id 0, so callers cannot tell items apart by id.
     */
    public long getItemId(int position)
    {
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			row = (LinearLayout) inflater.inflate(R.layout.people_grid_item,
					parent, false);
		} else {
			row = (LinearLayout) convertView;
		}

		ImageView personImView = (ImageView) row.findViewById(R.id.image);
		// The tag must be set before getIDJSON, because the callback compares it with the
		// requested id to drop replies meant for an earlier use of this row.
		row.setTag(mIdsArrayList.get(position));

        // No text views are passed, so only the image and the click handler are set for grid
        // cells.
        getIDJSON(mIdsArrayList.get(position), null, null, personImView, row);

		return row;
    }
    private void getIDJSON(String id, TextView tv, TextView tv2,
    		ImageView imView, View hView) {
    	
    	Log.d("testeo", "getIDJSON");
    	AtcodeManager.getMedia(mActivity.getApplicationContext(),
                id, new AtcodeManager.MediaCallback() {
                    @Override
                    public void onFinishRequest(String mediaID) {
                    	Log.d("testeo", "getIDJSON="+mediaID);
                        if (!id.equals(hView.getTag()))
                            return;
                        setViewsWithData(mediaID, tv, tv2, imView, hView);
                    }
                });
    }

    private void setViewsWithData(String response, TextView tv, TextView tv2,
    		ImageView imView, View hView) {
    	try {
			JSONObject jsonMedia = new JSONObject(response);
			final String id = jsonMedia.getString("_id");
			JSONObject data = jsonMedia.getJSONObject("data");
			JSONObject splash = jsonMedia.getJSONObject("splash");
			String caption = jsonMedia.getString("caption");
			// Same caption handling as the webisodio list: the first five characters are cut off
			// and the rest is split on ':'. The result is used only when text views are supplied.
			if (caption.length() > 5)
				caption = caption.substring(5);
			String[] titlesArray = caption.split(":");
			if (tv != null)
				tv.setText(titlesArray[0]);
			if (tv2 != null && titlesArray.length > 1)
				tv2.setText(titlesArray[1]);

			final String recievedHtml = data.getString("src");
			String url = splash.getJSONObject("small").getString("src");
            Log.d("videos", "url=" + url);
            
            //if image is local
            int identifier = mActivity.getResources().getIdentifier("media_"+id, "drawable", mActivity.getPackageName());
            Log.d("medias", "identifier="+identifier );
            if (identifier>0)
            	imView.setImageResource(identifier);
            else
            	Picasso.with(mActivity).load(url).into(imView);
            
            hView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

	                   Intent intent = new Intent(Intent.ACTION_VIEW);
	                   Uri data = Uri.parse(recievedHtml);
	                   // Asks for any activity that can play "video/mp4"; the result comes back to
	                   // the activity under WELLCOME_VIDEO_REQUEST_CODE.
	                   intent.setDataAndType(data, "video/mp4");
	                   mActivity.startActivityForResult(intent, MainActivity.WELLCOME_VIDEO_REQUEST_CODE);
	                   GoogleAnalyticsManager.sendEventToAnalytics(mActivity, AtcodeManager.currentAtcode, "video_play", id);
                    }catch (Exception e){
                    	Log.d("errores",e.toString());
                    }

                }
            });
		} catch (JSONException e) {
			e.printStackTrace();
			
		}
    }
}
