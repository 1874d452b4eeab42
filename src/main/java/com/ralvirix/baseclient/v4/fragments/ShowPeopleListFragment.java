/*
 * Shows the current atcode's "people" data as a list. findAndInitViews reads it from
 * AtcodeManager, hands it as a string to PeopleListViewAdapter and attaches the adapter to the
 * people_list ListView, hiding the list when there is no "people" key. onCreateView and
 * refreshFragment both run this setup on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.PeopleListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPeopleListFragment extends BaseFragment {
	
	ListView mPeopleListView;
	PeopleListViewAdapter mPeopleListAdapter;
	
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			this.mView = inflater.inflate(R.layout.fragment_show_people_list, container, false);
			findAndInitViews(mView);
		} catch (Exception e) {
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPeopleListFragment", e);
		}
		
		return mView;
	}

	@Override
	public String getFragmentPageName() {
		return "peoplelistfragment" ;
	}

	public void findAndInitViews(View v) {

		try {
			JSONObject argsJSON = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode);
			if (argsJSON.has("people")) {
				// getString returns the value as JSON text, so the adapter receives the whole
				// people array as a string rather than as a parsed JSONArray.
				String peopleArr = argsJSON.getString("people");
				mPeopleListAdapter = new PeopleListViewAdapter((MainActivity) getActivity(), peopleArr);
			} else {
				mPeopleListAdapter = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPeopleListView = (ListView) v.findViewById(R.id.people_list);
		if (mPeopleListAdapter != null) {
			mPeopleListView.setAdapter(mPeopleListAdapter);
		} else {
			mPeopleListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void refreshFragment() {
		findAndInitViews(mView);
		super.refreshFragment();
	}
}
