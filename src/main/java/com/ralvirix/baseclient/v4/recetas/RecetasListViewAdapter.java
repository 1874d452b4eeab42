/*
 * Turns a JSON array of recipes into list rows and can grow page by page through addRecetas.
 * getView fills each row with title, text, category, rating, a round image and a favorite mark,
 * and shades rows in alternating colors. An entry whose id is "ad" is drawn from fixed text and a
 * local image and links to an ad page. Tapping a recipe row saves that entry in shared preferences
 * under its detail URL and asks MainActivity to show the detail section, which lets the detail
 * screen render it right away from that saved copy.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecetasListViewAdapter extends BaseAdapter {
		
	Activity mActivity;
	JSONArray mRecetasList;
	String mMenu;
	
	/**
	 * mMenu is the default menu for favorite lookups and detail links; an entry's own "menu" value
	 * can override it when the row is tapped.
	 */
	public RecetasListViewAdapter(Activity activity, JSONArray jArray, String menu) {
		mActivity = activity;
		mMenu = menu;
		
		mRecetasList = new JSONArray();
		Log.d("recetas", "recetas = " + jArray.toString());
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject json = jArray.optJSONObject(i);
			mRecetasList.put(json);
			String recetaId = json.optString("id");
		}		
	}

	@Override
	public int getCount() {
		return mRecetasList.length();
	}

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
		// Inflates a new row on every call without reusing convertView, so each row's visibility
		// and listeners start fresh.
		final RelativeLayout row = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.recetas_section_item,
				container, false);
		TextView title = (TextView) row.findViewById(R.id.recetas_seccion_title);
		TextView text = (TextView) row.findViewById(R.id.recetas_seccion_texto);
		TextView categoria  = (TextView) row.findViewById(R.id.nombre_categoria);
		ImageView image = (ImageView) row.findViewById(R.id.recetas_section_image);
		TextView clasificacion = (TextView) row.findViewById(R.id.recetas_clasificacion);
		final ImageView favorite = (ImageView) row.findViewById(R.id.receta_favorite);
		try {
			final JSONObject jobj = mRecetasList.getJSONObject(position);
			final String recetaID = jobj.optString("id");
			
			// The ad row hides the favorite mark and sets no link to a recipe detail.
			if (recetaID.equals("ad")) {  // Ad
				image.setImageResource(R.drawable.saltena);
				text.setText("Empanadas Casa Ejemplo");
				title.setText("Casa Ejemplo");
				categoria.setText("Espacio publicitario");
				clasificacion.setText("5x");
				
				favorite.setVisibility(View.GONE);
				
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RecetasAdsHelper.openSaltenaWebPage(mActivity, "List");
					}
				});
			} else {	
				// The text fields go through Html.fromHtml, so markup in the server strings is
				// rendered, not shown as tags.
				text.setText(Html.fromHtml(jobj.optString("texto")));
				title.setText(Html.fromHtml(jobj.optString("titulo")));
				categoria.setText(Html.fromHtml(jobj.optString("nombrecategoria")));
	
				// The rating is shown with an "x" suffix; for example, "4" shows as "4x", and a
				// missing key shows just "x".
				clasificacion.setText(jobj.optString("calificacion") + "x");
							
				// getString throws when "imagen" is missing, which jumps to the catch. The texts
				// are already set, but the favorite mark and the click listener are not.
				String imagen = jobj.getString("imagen");
				Picasso.with(mActivity).load(imagen).placeholder(R.drawable.placeholder)
					.fit().centerCrop().transform(new CircularTransformation()).into(image);
				
				// The favorite mark is shown only when this menu and id pair is recorded as a
				// favorite.
				if (RecetasFavoritesManager.isFavorited(mMenu, recetaID)) {
					favorite.setVisibility(View.VISIBLE);
				} else {
					favorite.setVisibility(View.GONE);
				}
					
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the entry's own menu when it is not empty, otherwise the menu
						// passed to the adapter.
						String m = jobj.optString("menu");
						if (m.equals("")) {
							m = mMenu;
						}
						
						// This URL and the one-element array format match the key and format
						// ShowFragmentRecetaDetalle reads, so the detail screen can show this
						// entry before its own fetch finishes.
						String url = MainActivity.RECETAS_URL + "?menu=" + m + "&id=" + recetaID;

						JSONArray jArray = new JSONArray();
						jArray.put(jobj);
						Utilities.saveStringToSharedPrefs(mActivity, AtcodeManager.currentAtcode, url, jArray.toString());
			
						Log.d("recetaDetalle", "receta: " + jobj);
						
						((MainActivity) mActivity).showSection("recipes?menu=" + m + "&id=" + recetaID);
					}
				});			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Alternates two background shades, even positions with one and odd positions with the
		// other.
		if (position % 2 == 0)
			row.setBackgroundColor(Color.parseColor("#F0F0EB"));
		else
			row.setBackgroundColor(Color.parseColor("#F6F5EF"));

		return row;
	}

	/**
	 * Appends only while fewer than actualPage times perPage entries are held. For example, page 2
	 * at 20 per page appends when there are fewer than 40 entries, and a repeated call after
	 * reaching 40 adds nothing.
	 */
	public void addRecetas(JSONArray arrayResult, int actualPage, int perPage) {
		if( mRecetasList.length() < actualPage * perPage ){
        	//add new items
			for( int i=0; i<arrayResult.length(); i++ )
				try {
					mRecetasList.put( arrayResult.get(i) );
				} catch (JSONException e) {
					// An element that cannot be read is logged and skipped, and the rest are still
					// appended.
					Log.e("RecetasListAdapter", "error getting "+i, e);
				}
			notifyDataSetChanged();
        }
	}
}
