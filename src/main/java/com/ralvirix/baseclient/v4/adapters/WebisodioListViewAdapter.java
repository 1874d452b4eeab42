/*
 * Lists videos whose media ids are given as strings, fetching each row's title, subtitle,
 * thumbnail and stream URL asynchronously through AtcodeManager.getMedia. getView shows a
 * "cargando..." placeholder and stamps the row with its id, so a reply that arrives after the row
 * has been recycled for another id is dropped. setViewsWithData fills the row and wires its click
 * to OnVideoSelectedListener. The first time row 0 is filled, its stream is also selected
 * automatically.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebisodioListViewAdapter extends ArrayAdapter<String> {
	private Activity mActivity;
    private ArrayList<String> mIdsArrayList;
    OnVideoSelectedListener mOnVideoSelectedListener;
    /**
     * Cleared once row 0 has auto-selected its video, so later rebinds of row 0 do not select it
     * again.
     */
    boolean primero = true;
    
    public WebisodioListViewAdapter(Activity activity, ArrayList<String> idsArrayList) {
    	
        super(activity.getApplicationContext(), R.layout.video_list_item, idsArrayList);
        mActivity = activity;
        mIdsArrayList = idsArrayList;
        Log.d("testeo", "arraylist lenght="+idsArrayList.size());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout row = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mActivity);
			row = (LinearLayout) inflater.inflate(R.layout.video_list_item,
					parent, false);
		} else {
			row = (LinearLayout) convertView;
		}

		ImageView img = (ImageView) row.findViewById(R.id.image);
		TextView webisodioName = (TextView) row.findViewById(R.id.webisodioName);
		TextView webisodioSubName = (TextView) row.findViewById(R.id.webisodioSubName);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Color.parseColor(AtcodeManager.bodyTextColor);
        // Placeholder text is reset on each bind so a recycled row does not show the previous
        // video's titles while its own request is pending.
        webisodioName.setText("cargando...");
        webisodioSubName.setText("");
		
        getIDJSON(mIdsArrayList.get(position), webisodioName, webisodioSubName, img, row, position);
        return row;
    }

    /**
     * Expects "data.src_hls", "splash.small.src" and "caption"; a missing key throws
     * JSONException, which leaves the row as it was after any fields already set.
     */
    private void setViewsWithData(String response, TextView tv, TextView tv2, ImageView imView, View hView, int position) {
        try {
            JSONObject jsonMedia = new JSONObject(response);
            jsonMedia.getString("_id");
            JSONObject data = jsonMedia.getJSONObject("data");
            JSONObject splash = jsonMedia.getJSONObject("splash");
            String caption = jsonMedia.getString("caption");
            // Drops the first five characters, then splits the rest on ':' into title and
            // subtitle. For example "Web1 Inicio:Parte A" becomes "Inicio:Parte A", which gives
            // title "Inicio" and subtitle "Parte A".
            if (caption.length()>5)
            	caption = caption.substring(5);
			String[] titlesArray = caption.split(":");
			if (tv!=null)
				tv.setText(titlesArray[0]);
			if (tv2!=null && titlesArray.length>1)
				tv2.setText(titlesArray[1]);
				
            final String recievedHtml = data.getString("src_hls");
            // Fires only when a listener is already set; if it is registered after row 0 is first
            // filled, there is no automatic selection.
            if (primero && position==0 && mOnVideoSelectedListener!=null) {
            	primero = false;
            	mOnVideoSelectedListener.OnVideoSelected(recievedHtml);
            }
            String url = splash.getJSONObject("small").getString("src");
            Log.d("videos", "url="+url);
            Picasso.with(mActivity).load(url).into(imView);
            
            hView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                	if (mOnVideoSelectedListener!=null)
                		mOnVideoSelectedListener.OnVideoSelected(recievedHtml);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static interface OnVideoSelectedListener {
    	public void OnVideoSelected(String url);
	
    }
    public void setOnVideoSelectedListener(OnVideoSelectedListener listener) {
    	mOnVideoSelectedListener = listener;
    }
    private void getIDJSON(String id, final TextView tv, final TextView tv2,
    		final ImageView imView, final View hView, final int position) {
    	
    	// The tag marks which id this row currently shows; the callback compares against it,
    	// because the row may have been recycled for another position by the time the reply
    	// arrives.
    	hView.setTag(id);
    	AtcodeManager.getMedia(mActivity.getApplicationContext(),
                id, new AtcodeManager.MediaCallback() {
                    @Override
                    public void onFinishRequest(String mediaID) {
                        if (!id.equals(hView.getTag()))
                            return;
                        setViewsWithData(mediaID, tv, tv2, imView, hView, position);
                    }
                });
    }
    
    private void downloadImage(final String ImageURL, final ImageView imageView) {
        final Handler hnd = new Handler();
        new Thread(new Runnable(){
            @Override
            public void run() {
                Bitmap b;
                URL url;
                try {
                    url = new URL(ImageURL);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.connect();
                    b = BitmapFactory.decodeStream(connection.getInputStream());
                    hnd.post(new Runnable(){
                        @Override
                        public void run() {
                            imageView.setImageBitmap(b);
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
