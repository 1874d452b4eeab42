/*
 * Shows one recipe in detail, identified by the "menu" and "id" arguments. findAndInitViews builds
 * the recipe URL, renders any copy saved in shared preferences under that URL, then fetches the
 * URL and saves and renders the response on success. populateViews parses the first object of a
 * JSON array into recetaJObj and fills the title, the image, a favorite toggle and a ViewPager of
 * detail pages. recetaJObj stays null until a parse succeeds, and getShareURL and getRecetaJSON
 * both read it.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class ShowFragmentRecetaDetalle extends BaseFragment {
	private View myView;

	String mRecetaName = "";
	JSONObject recetaJObj;

	/**
	 * If the arguments cannot be read, the exception is logged and the name is just
	 * "receta-detalle-" with no URL.
	 */
	@Override
	public String getFragmentPageName() {
		String url = "";
		try {
			String menu = getArguments().getString("menu");
			String recetaID = getArguments().getString("id");

			url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;
		} catch (Exception ex) {
			Log.e("ShowFragmentRecetaDetalle", "getFragmentPageName", ex);
		}
		
		return "receta-detalle-" + url;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			myView = inflater.inflate(R.layout.fragmento_receta, container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
			// Any exception while inflating or during the first fill replaces the whole screen
			// with the error layout.
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
		}

		return myView;
	}

	public String getMenu() {
		return getArguments().getString("menu");
	}

	/**
	 * Besides returning recetaJObj, this hides the top favorite icon when the recipe is a favorite
	 * and shows it otherwise. Any exception, such as recetaJObj still being null, is logged, and
	 * the object is returned as it stands.
	 */
	public JSONObject getRecetaJSON() {
		try {
			ImageView imageFav = (ImageView) myView.findViewById(R.id.fav_top_icon);
			if( RecetasFavoritesManager.isFavorited(getArguments().getString("menu"), recetaJObj.optString("id")) )
				imageFav.setVisibility(View.GONE);
			else
				imageFav.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Log.e("ShowFragmentRecetaDetalle", "getRecetaJSON", ex);
		}
		return recetaJObj;
	}
	
	@Override
	public boolean canShareContent() {
		return true;
	}
	
	@Override
	public String getShareURL() {
		String url = "";
		// Before any recipe has been parsed, the share URL is an empty string.
		if( recetaJObj != null )
			url = recetaJObj.optString("url");
		return url;
	}

	private void populateViews(String recetaStr) {
		Log.d("receta.detalle.populate", "receta=" + recetaStr);

		try {
			// Expects an array whose first element is the recipe, which is the format both the
			// list adapter's saved entry and the server response are read in.
			JSONArray array = new JSONArray(recetaStr);
			recetaJObj = array.getJSONObject(0);
			mRecetaName = recetaJObj.optString("titulo"); 

			ImageView image = (ImageView) myView.findViewById(R.id.receta_image);
			TextView title = (TextView) myView.findViewById(R.id.receta_title);
			final TextView favoriteAdd = (TextView) myView.findViewById(R.id.receta_add_favorite);
			ImageView imageFav = (ImageView) myView.findViewById(R.id.fav_top_icon);
			
			String menu = getArguments().getString("menu");
			String recetaId = recetaJObj.optString("id");
			Log.d("recetaDetalle", "menu " + menu + " - id " + recetaId);
			if (RecetasFavoritesManager.isFavorited(menu, recetaId)) {
				favoriteAdd.setText("Quitar de favoritos");
				imageFav.setVisibility(View.VISIBLE);
			} else {
				favoriteAdd.setText("Agregar a favoritos");
				imageFav.setVisibility(View.GONE);
			}
			
			// The new label is picked from the favorite state read before favoriteRecipe runs, and
			// the menu and id are read again at tap time.
			favoriteAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (RecetasFavoritesManager.isFavorited(getArguments().getString("menu"),
							recetaJObj.optString("id"))) {
						favoriteAdd.setText("Agregar a favoritos");
					} else {
						favoriteAdd.setText("Quitar de favoritos");
					}
					RecetasFavoritesManager.favoriteRecipe(getActivity(), getArguments().getString("menu"),
							recetaJObj);
				}
			});
			
			ViewPager viewPager = (ViewPager) myView.findViewById(R.id.receta_detalle_viewpager);
			RecetaDetallePagerAdapter mRecetaDetallePagerAdapter = new RecetaDetallePagerAdapter(getChildFragmentManager(), recetaJObj, getActivity());
			// The adapter is never null right after construction; the isAdded check is what keeps
			// a detached fragment from attaching the pager.
			if (mRecetaDetallePagerAdapter != null && isAdded()) {
				viewPager.setAdapter(mRecetaDetallePagerAdapter);
			}
			
			title.setText(Html.fromHtml(recetaJObj.optString("titulo")));
			
			// The image spans the screen width at 0.65 times that height; for example, 1080 gives
			// 1080 by 702.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MainActivity.mScreenWidth, (int) (MainActivity.mScreenWidth * 0.65));
			image.setLayoutParams(lp);
			// A missing "imagen" throws here after the title and favorite views are already set,
			// so only the image load is skipped.
			String imagen = recetaJObj.getString("imagen");
			Picasso.with(getActivity()).load(imagen).placeholder(R.drawable.placeholder).into(image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void findAndInitViews(View v) {
		String menu = getArguments().getString("menu");
		String recetaID = getArguments().getString("id");
		String url = MainActivity.RECETAS_URL + "?menu=" + menu + "&id=" + recetaID;

		// The saved copy, if there is one, is shown at once, and the network response replaces it
		// later.
		String recetaStr = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url);
		if (recetaStr != null) {
			populateViews(recetaStr);
		}

		ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				// Drops the response once the fragment is detached, so neither preferences nor
				// views are touched without an activity.
				if (!isAdded() || getActivity() == null) {
					return;
				}
				Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
				populateViews(response);
			}

			// On failure nothing changes, so the saved copy, if one was shown, stays on screen.
			@Override
			public void onFailure(String error, Throwable e) {
			}
		});
	}
	
	public String getFragmentTag() {
		return "ShowRecetaDetalleTag"; 
	}	
}
