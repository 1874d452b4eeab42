/*
 * Shows the recipe sections of one menu as a grid. findAndInitViews builds the URL from the
 * "seccion" argument, draws any copy saved in shared preferences under it, then fetches the URL
 * and saves and draws the response. Each draw parses the JSON array and sets a new
 * RecetasGridViewAdapter on the grid. mImageGridAdapter holds the adapter from the most recent
 * draw.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowFragmentRecetas extends BaseFragment {

	/**
	 * Replaced on each draw, so it holds the adapter built from the most recent data.
	 */
	public RecetasGridViewAdapter mImageGridAdapter;
	protected GridView mRecetasGridView;
	
	private View myView;

	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			myView = inflater.inflate(R.layout.fragment_recetas, container, false);
			findAndInitViews(myView);
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			// Any exception while inflating or during the first draw is logged and shows the error
			// layout.
			Log.e("CreateViewError", "ShowTextFragment", e);
		}

		return myView;
	}
	
	private void populateViews(String recetasStr) {
        try {
			JSONArray arr = new JSONArray(recetasStr);
			// A new adapter is built on every call, so a network response fully replaces the grid
			// built from the saved copy.
			mImageGridAdapter = new RecetasGridViewAdapter(getActivity(), arr);
			
			mRecetasGridView = (GridView)myView.findViewById(R.id.recetas_grid);
			// The adapter is never null here; only isAdded decides whether it is attached to the
			// grid.
			if (mImageGridAdapter != null) {
				if (isAdded()) {
					mRecetasGridView.setAdapter(mImageGridAdapter);
				}
			} else {
				mRecetasGridView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void findAndInitViews(View v) {
		// The URL carries only the menu taken from "seccion", with no id, so the response lists
		// that menu's sections.
		String url = MainActivity.RECETAS_URL + "?menu=" + getArguments().getString("seccion");
		
		String recetasStr = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url);
		if (recetasStr != null) {
			populateViews(recetasStr);
		}
		
		ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String response) {
				// The response is saved as the new cached copy before it is drawn, so the next
				// visit starts from this data.
				Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, url, response);
				populateViews(response);
			}
			
			@Override
			public void onFailure(String error, Throwable e) {
			}
		});	
	}
	
	/**
	 * Stores the section name under "seccion", the key findAndInitViews reads to build the URL.
	 */
	public static ShowFragmentRecetas newInstance(String seccion) {
		ShowFragmentRecetas f = new ShowFragmentRecetas();

		Bundle args = new Bundle();
		args.putString("seccion", seccion);
		f.setArguments(args);

		return f;
	}
	
	public String getFragmentTag() {
		return "ShowRecetasTag"; 
	}	
}
