/*
 * Shows a short preview of one recipe (title, image, text and rating) identified by the "menu" and
 * "id" arguments. findAndInitViews builds the recipe URL, renders any copy saved in shared
 * preferences under it, then fetches the URL and saves and renders the response. populateViews
 * reads the first object of the returned JSON array. Tapping the preview asks MainActivity to open
 * the full recipe section with the same menu and id. newInstance is where those two arguments are
 * set.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFragmentRecetaDetalleVivo extends BaseFragment {
	private View myView;
	
	@Override
	public String getFragmentPageName() {
		// Returns an empty page name whatever the arguments are.
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			myView = inflater.inflate(R.layout.receta_vivo, container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
			// Any exception while inflating or during the first fill shows the error layout
			// instead.
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
		}
		
		return myView;
	}
	
	private void populateViews(String recetaStr) {
        try {
			JSONArray jArray = new JSONArray(recetaStr);
			
			final JSONObject jobj = jArray.getJSONObject(0);
			
			ImageView image = (ImageView) myView.findViewById(R.id.receta_image);
			TextView title = (TextView) myView.findViewById(R.id.receta_title);
			TextView texto = (TextView) myView.findViewById(R.id.receta_texto);
			TextView calificacion  = (TextView) myView.findViewById(R.id.receta_calificacion);
			LinearLayout container = (LinearLayout) myView.findViewById(R.id.receta_vivo_container);
			
			// Renders the HTML title, then converts it to a plain uppercase string, so any
			// formatting in the title is dropped.
			title.setText(Html.fromHtml(jobj.optString("titulo")).toString().toUpperCase());
			
			// The image is screen-wide with a height of 0.65 times the width, the same proportion
			// the full detail screen uses.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MainActivity.mScreenWidth, (int) (MainActivity.mScreenWidth * 0.65));
			image.setLayoutParams(lp);
			// getString throws when "imagen" is missing, which skips the text, the rating and the
			// tap handler set below.
			String imagen = jobj.getString("imagen");
			Picasso.with(getActivity()).load(imagen).placeholder(R.drawable.placeholder).into(image);
			
			texto.setText(Html.fromHtml(jobj.optString("texto")));
			// The rating gets an uppercase "X" suffix; for example, "5" shows as "5X".
			calificacion.setText(jobj.optString("calificacion") + "X");
			
			// The menu and id are read from the arguments at tap time rather than from the parsed
			// entry.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String menu = getArguments().getString("menu");
					String recetaId = getArguments().getString("id");
					((MainActivity) getActivity()).showSection("recipes?menu=" + menu + "&id=" + recetaId);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void findAndInitViews(View v) {
		String menu = getArguments().getString("menu");
		String recetaID= getArguments().getString("id");
		String url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;
		
		// The saved copy, if there is one, is drawn at once, and the network response redraws over
		// it.
		String recetaStr = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url);
		if (recetaStr != null) {
			populateViews(recetaStr);
		}
		
		ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				// Returns when the fragment has no activity, before saving or drawing anything.
				if (getActivity() == null) {
					return;
				}
				Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
				populateViews(response);
			}
			
			@Override
			public void onFailure(String error, Throwable e) {
			}
		});	
	}
	
	/**
	 * The value passed as seccion is stored under the "id" key, which is the key findAndInitViews
	 * and the tap handler read.
	 */
	public static ShowFragmentRecetaDetalleVivo newInstance(String menu, String seccion) {
		ShowFragmentRecetaDetalleVivo f = new ShowFragmentRecetaDetalleVivo();

		Bundle args = new Bundle();
		args.putString("menu", menu);
		args.putString("id", seccion);
		f.setArguments(args);

		return f;
	}
	
	public String getFragmentTag() {
		return "ShowRecetaDetalleVivoTag"; 
	}
}
