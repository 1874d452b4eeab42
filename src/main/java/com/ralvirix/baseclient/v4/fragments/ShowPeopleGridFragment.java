/*
 * Groups the current atcode's "people" entries by their "category" value and shows one clickable
 * label per category above a grid of that category's people. findAndInitViews reads the data from
 * AtcodeManager and fills mCategoriesHashMap and the label row. It then gives the grid an adapter
 * for the first category, and each label's click listener later swaps in an adapter for its own
 * category. onCreateView and refreshFragment both run this setup on the view kept in mView.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.PeopleImageGridAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPeopleGridFragment extends BaseFragment {
	// Grid de personas
	protected GridView mPeopleGridView;
	// La pregunta del fragment.
	protected String mPregunta;
	// La respuesta a la pregunta.
	protected String mRespuesta;

	public PeopleImageGridAdapter mImageGridAdapter;

	/**
	 * Maps each category label to a JSONArray of its people elements; findAndInitViews fills it
	 * and the label click listeners read it to build the grid adapter.
	 */
	protected HashMap<String, JSONArray> mCategoriesHashMap = new HashMap<String, JSONArray>();

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Any exception from inflation or findAndInitViews swaps in the error layout and logs the
		// cause.
		try {
			this.mView = inflater.inflate(R.layout.fragment_show_people_grid, container, false);
			findAndInitViews(mView);
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPeopleGridFragment", e);
		}
		
		return mView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	public String getFragmentTag() {
		return "fragmentPeopleGrid";
	}

	protected void findAndInitViews(View aView) {
		final LinearLayout categoriesLLO = (LinearLayout) aView.findViewById(R.id.categories);
		// Cleared first because refreshFragment runs this again on the same view; otherwise the
		// labels would repeat.
		categoriesLLO.removeAllViews();

		try {
			JSONObject argsJSON = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode);
			if (argsJSON.has("people")) {
				JSONArray peopleArr = argsJSON.getJSONArray("people");
				ArrayList<String> categories = new ArrayList<String>();
				for (int i = 0; i < peopleArr.length(); i++) {
					JSONObject element = peopleArr.getJSONObject(i);
					if (element.has("category")) {
						String category = element.getString("category");
						// An empty category is grouped under "Speakers"; elements with no
						// "category" key are not shown at all.
						if(category.equals("")){
							category = "Speakers";
						}
						// The first element of a new category creates its array with put, which
						// replaces any entry left from an earlier run, so a refresh rebuilds each
						// group instead of appending to it.
						if (!categories.contains(category)) {
							Log.d("category", category + " added");
							categories.add(category);
							JSONArray JACategory = new JSONArray();
							JACategory.put(element);
							mCategoriesHashMap.put(category, JACategory);

							final TextView tv = new TextView(getActivity());
							tv.setText(category);
							tv.setTextColor(Color.GRAY);
							// Only the first category starts black, matching the adapter built for
							// categories.get(0) below.
							if(categories.size() == 1){
								tv.setTextColor(Color.BLACK);
							}
							tv.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Resets every label to gray, then marks the clicked one black
									// and rebuilds the grid adapter from that category's array
									// serialized to a JSON string.
									for (int k = 0; k < categoriesLLO.getChildCount(); k++) {
										TextView tv = (TextView) categoriesLLO.getChildAt(k);
										tv.setTextColor(Color.GRAY);
									}

									tv.setTextColor(Color.BLACK);
									String text = ((TextView) v).getText().toString();
									Log.d("category", text + " pressed = " + mCategoriesHashMap.get(text).length());
									mImageGridAdapter = new PeopleImageGridAdapter((MainActivity) getActivity(), mCategoriesHashMap.get(text).toString());
									mPeopleGridView.setAdapter(mImageGridAdapter);
								}
							});
							int padding = (int) Utilities.convertDpToPixel(20, getActivity());
							tv.setPadding(padding, 0, padding, 0);
							categoriesLLO.addView(tv);
						} else {
							mCategoriesHashMap.get(category).put(element);
						}
					}
				}

				// Shows the first category by default. If no element has a category, categories is
				// empty and get(0) throws, which reaches the catch in onCreateView.
				mImageGridAdapter = new PeopleImageGridAdapter((MainActivity) getActivity(), mCategoriesHashMap.get(categories.get(0)).toString());
			} else {
				mImageGridAdapter = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mPeopleGridView = (GridView) aView.findViewById(R.id.peopleGridView);
		if (mImageGridAdapter != null) {
			mPeopleGridView.setAdapter(mImageGridAdapter);
		} else {
			// With no "people" key the grid is hidden.
			mPeopleGridView.setVisibility(View.GONE);
		}

	}

	@Override
	public void refreshFragment() {
		findAndInitViews(mView);
		super.refreshFragment();
	}

	public static ShowPeopleGridFragment newInstance(String argument) {
		ShowPeopleGridFragment f = new ShowPeopleGridFragment();

		Bundle args = new Bundle();
		args.putString("args", argument);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public boolean searchImplemented() {
		return true;
	}
}
