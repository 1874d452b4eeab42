/*
 * Shows winner images in a grid from a JSON array string, one square cell per element, with the
 * image URL taken from each element's "img". The cell size is computed once in the constructor,
 * and every bound row is forced to that size. If the string does not parse, the array stays null
 * and the grid is empty.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinnersImageGridAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mJSONWinners;
	/**
	 * Edge length in pixels applied to both the image and its frame in every cell.
	 */
	private int winnersImageSize;

    public WinnersImageGridAdapter(Context c, String jsonWinners) {
        mContext = c;
        try {
        	mJSONWinners = new JSONArray(jsonWinners);
        } catch(JSONException ex) {
        	ex.printStackTrace();
        }
		float winnersImageScale = 1.5f;
		float winnersImageDPSize = 50;
        // 50 dp is converted to pixels and then scaled by 1.5; for example, a conversion that
        // yields 100 px gives cells of 150 px.
        winnersImageSize = (int) (Utilities.convertDpToPixel(winnersImageDPSize, mContext) * winnersImageScale);
    }

    public int getCount() {
        return mJSONWinners != null ? mJSONWinners.length() : 0;
    }
    
    public Object getItem(int position) {
    	Object obj = null;
		try {
			// Returns the element's string form, or null if the position cannot be read.
			obj = mJSONWinners.get(position).toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = null;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			row = (LinearLayout) inflater.inflate(R.layout.ranking_grid_item,
					parent, false);
		} else {
			row = (LinearLayout) convertView;
		}
		
		ImageView imageView = (ImageView) row.findViewById(R.id.image);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Layout params are applied on every bind, so recycled rows also keep the fixed square
		// size.
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(winnersImageSize, winnersImageSize));
		ImageView imageFrame = (ImageView) row.findViewById(R.id.image_frame);
		imageFrame.setLayoutParams(new RelativeLayout.LayoutParams(winnersImageSize, winnersImageSize));
		
		try {
			JSONObject jsonObject = mJSONWinners.getJSONObject(position);
			String url = jsonObject.getString("img");
			jsonObject.getString("_id");
		    ImageView winPic = (ImageView) row.findViewById(R.id.image);
		    // The image is loaded into the same view that was sized above; an element without
		    // "img" throws, and the cell keeps whatever image it showed before.
		    if (winPic!=null)
		    	Picasso.with(mContext).load(url).into(winPic);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
    }
}
