/*
 * Shows a banner page whose whole root view is clickable. A click opens the sponsor page through
 * RecetasAdsHelper with the label "Pager".
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

public class RecetaBannerFragment extends BaseFragment {

	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		try {
			myView = inflater.inflate(R.layout.receta_banner, container,
					false);

			// The listener sits on the root view, so a tap anywhere on the banner counts.
			myView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecetasAdsHelper.openSaltenaWebPage(getActivity(), "Pager");
				}
			});

			return myView;

		} catch (Exception e) {
			// If inflation fails, the error layout is returned instead and receives no click
			// listener.
			myView = inflater.inflate(R.layout.fragment_show_error,
					container, false);
			Log.e("CreateViewError", "ShowTextFragment", e);
			return myView;
		}
	}

	@Override
	public String getFragmentPageName() {
		// Returns an empty page name.
		return "";
	}

	@Override
	public void refreshFragment() {
		super.refreshFragment();
	}

	/**
	 * Sets no arguments; the banner needs none.
	 */
	public static RecetaBannerFragment newInstance() {
		RecetaBannerFragment f = new RecetaBannerFragment();

		return f;
	}

}
