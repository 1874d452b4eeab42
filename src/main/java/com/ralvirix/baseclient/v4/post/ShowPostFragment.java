/*
 * Shows one post from a JSON string held in the fragment arguments. newInstance stores the string
 * under "args" and a room under "room". getDataArguments parses that string again on every create
 * and refresh, and findAndInitViews binds the title, description and base image into the inflated
 * layout. onCreateView and refreshFragment both catch any exception from binding, so a post with
 * missing fields is logged; onCreateView also swaps in an error layout. myView keeps the last
 * returned view so that refreshFragment can rebind into it.
 */
package com.ralvirix.baseclient.v4.post;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPostFragment extends  BaseFragment{
	
	private View myView;

	
	
	@Override
	public String getFragmentPageName() {
		return "ShowPostFragment";
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		JSONObject data = null;
		Log.d("sh_card", "onCreateView");
		try {
			View view = inflater
					.inflate(R.layout.fragment_show_post, container, false);

			data = getDataArguments();
			myView = view;
			findAndInitViews(view, data);
			String room = null;
			// The room comes from the same arguments and is null when no "room" entry was stored.
			if(this.getArguments() != null) {
				room = this.getArguments().getString("room");
			}
			showPremiumLabel(view, room);
			
			return view;
		} catch (Exception e) {
			// Any exception during inflation or binding, including the NullPointerException from
			// unparseable arguments, replaces the post layout with the error layout. myView then
			// holds that layout for later refreshes.
			myView = inflater
					.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowTextFragment", e);
			return myView;
		}
	}
	

	private void findAndInitViews(View v, JSONObject data) {
		// Binding is skipped while the fragment is not attached, because the image load needs the
		// activity.
		if (this.getActivity() != null) {
			try {

				TextView titleTV = (TextView) v.findViewById(R.id.post_title);
				TextView descriptionTV = (TextView)v.findViewById(R.id.post_detail);
				if (titleTV != null) {
					titleTV.setText(data.optString("title"));
				}
				if (descriptionTV != null) {
                    descriptionTV.setText(data.optString("description"));
                }

				// Requires an "image" object holding a "base" object. If either is absent this
				// chain throws a NullPointerException, not a JSONException, so it passes the catch
				// below and reaches the caller, which catches it.
				JSONObject image = data.optJSONObject("image").optJSONObject("base");
				final ImageView recievedImage = (ImageView) v
						.findViewById(R.id.sh_main_image);
				if (recievedImage != null) {
					
					ImageHelper.loadBaseImage(getActivity(), image, recievedImage, getResources().getDrawable(R.drawable.placeholder));
				}

			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
	}
	
	
	/**
	 * Returns null when "args" does not parse as a JSON object. The callers then fail inside
	 * findAndInitViews on the null data and handle it in their catch blocks.
	 */
	protected JSONObject getDataArguments() {
		String args = null;
		if (this.getArguments() != null) {
			args = this.getArguments().getString("args");
		}

		JSONObject data = null;
		try {
			data = new JSONObject(args);
		} catch (JSONException e) {
			Log.e("ShowPostFragment", "error", e);
		}

		return data;
	}
	
	@Override
	public void refreshFragment() {
		JSONObject data = getDataArguments();
		// As in onCreateView, a post that can't be bound is logged instead of crashing.
		try {
			findAndInitViews(myView, data);
		} catch (Exception e) {
			Log.e("RefreshError", "ShowPostFragment", e);
		}
		super.refreshFragment();

	}
	
	
	public static ShowPostFragment newInstance(String args, String room) {
		ShowPostFragment f = new ShowPostFragment();

		Bundle bundle = new Bundle();
		bundle.putString("args", args);
		bundle.putString("room", room);

		f.setArguments(bundle);
		Log.d("sh_card", "newInstance");
		return f;
	}	

}
