/*
 * Turns a JSON array of recipe entries into grid tiles. The constructor copies the entries into
 * mRecetas, getCount reports that length, and getView inflates a new tile for each position. Each
 * tile gets a caption color chosen by position and a size based on half the screen width, and a
 * tap either opens an ad page or asks MainActivity to show that recipe's section. An entry whose
 * id is "ad" is filled from local resources, while any other entry loads its image through
 * Picasso.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasGridViewAdapter extends BaseAdapter {
	
	JSONArray mRecetas = new JSONArray();
	Activity mActivity;
	
	/**
	 * Copies the entries one by one in the same order, so position i in getView reads the same
	 * entry as index i of arr.
	 */
	public RecetasGridViewAdapter(Activity activity, JSONArray arr) {
		Log.d("recetas", "recetas = " + arr.toString());
		for (int i = 0; i < arr.length(); i++) {
			JSONObject json = arr.optJSONObject(i);
			mRecetas.put(json);
			String recetaId = json.optString("id"); 
		}
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mRecetas.length();
	}

	/**
	 * Returns the position itself, not the JSON entry, so code that needs a tile's data has to
	 * read mRecetas directly.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup container) {
		// A new tile is inflated on every call and convertView is ignored, so nothing from an
		// earlier tile carries over.
		final LinearLayout row = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.recetas_item, container, false);
		final ImageView image = (ImageView) row.findViewById(R.id.receta_image);
		TextView text = (TextView) row.findViewById(R.id.receta_text);
		RelativeLayout textBackground = (RelativeLayout) row.findViewById(R.id.receta_text_background);
		
		// Caption colors cycle every four positions, and slots 0 and 3 use the same value, so
		// positions 0, 3, 4 and 7 all get that color.
		switch(position % 4) {
		case 0:
			textBackground.setBackgroundColor(Color.parseColor("#90B34B"));
			break;
		case 1:
			textBackground.setBackgroundColor(Color.parseColor("#D67B32"));
			break;
		case 2:
			textBackground.setBackgroundColor(Color.parseColor("#4196BC"));
			break;
		case 3:
			textBackground.setBackgroundColor(Color.parseColor("#90B34B"));
			break;
		}
		
		LinearLayout llo = (LinearLayout) row.findViewById(R.id.recetas_container);
		// Tiles are half the screen wide and 1.1 times as tall as they are wide; for example, a
		// 1080-pixel-wide screen gives 540 by 594.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(MainActivity.mScreenWidth / 2, (int) (1.1 * MainActivity.mScreenWidth / 2.0));
		llo.setLayoutParams(lp);
		try {
			JSONObject jobj = mRecetas.getJSONObject(position);
			final String recetaId = jobj.optString("id");
			// The ad tile puts its listener on the image only, while a recipe tile puts it on the
			// whole row.
			if (recetaId.equals("ad")) {
				image.setImageResource(R.drawable.saltena);
				text.setText("Casa Ejemplo");
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RecetasAdsHelper.openSaltenaWebPage(mActivity, "Grid");
					}
				});
			} else {
				text.setText(jobj.optString("nombre"));
				String imagen = jobj.optString("imagen");
				// Only spaces in the image URL are percent-encoded before loading; every other
				// character is passed through unchanged.
				String thumbImageUrl = imagen.replace(" ", "%20");
				Picasso.with(mActivity).load(thumbImageUrl).placeholder(R.drawable.placeholder).into(image);
				// Captures recetaId so the tap opens that recipe's section under the "recetas"
				// menu.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity)mActivity).showSection("recipes?menu=recetas&seccion=" + recetaId);
					}
				});
			}
		} catch (JSONException e) {
			// If the entry at this position is not a JSON object, the tile keeps its layout
			// defaults and is still returned.
			e.printStackTrace();
		}		
		return row;
	}
}
