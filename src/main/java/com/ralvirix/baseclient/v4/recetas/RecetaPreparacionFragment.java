/*
 * Shows an HTML string, taken from the "args" argument, in a WebView. newInstance is what puts
 * that argument in place. refreshFragment reloads the same HTML into the view created by
 * onCreateView.
 */
package com.ralvirix.baseclient.v4.recetas;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;

public class RecetaPreparacionFragment extends BaseFragment {

	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		try {
			myView = inflater.inflate(R.layout.receta_detalle_preparacion, container,
					false);

			findAndInitViews(myView);

			return myView;

		} catch (Exception e) {
			// A failure in findAndInitViews, such as a missing argument bundle, also lands here
			// and shows the error layout.
			myView = inflater.inflate(R.layout.fragment_show_error,
					container, false);
			Log.e("CreateViewError", "ShowTextFragment", e);
			return myView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(View v) {

		// Requires the argument bundle that newInstance sets. A fragment built any other way
		// throws here and falls into onCreateView's catch.
		String args = getArguments().getString("args");

		TextView t = (TextView) v.findViewById(R.id.texto);
		WebView rebView = (WebView) v.findViewById(R.id.receta_webview);

		// With no base URL the HTML is loaded as given and decoded as UTF-8.
		rebView.loadDataWithBaseURL(null, args, "text/html", "UTF-8", null);

	}

	@Override
	public void refreshFragment() {
		// Uses the view kept from onCreateView, so it needs that call to have run first.
		findAndInitViews(myView);
		super.refreshFragment();
	}

	public static RecetaPreparacionFragment newInstance(String args) {
		RecetaPreparacionFragment f = new RecetaPreparacionFragment();

		// Supply the HTML content as an argument.
		Bundle args2 = new Bundle();
		args2.putString("args", args);

		f.setArguments(args2);

		return f;
	}

}
