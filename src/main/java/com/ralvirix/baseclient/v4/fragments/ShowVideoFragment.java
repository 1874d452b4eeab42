/*
 * Shows a media item's splash image and opens its video in an external player when the image is
 * tapped. newInstance stores a JSON string and a room name in the arguments. onCreateView parses
 * that JSON and, if it has an id, gethtml asks AtcodeManager for the media record. The callback
 * loads splash.medium.src into the image with Picasso and sets a click handler that opens data.src
 * as video/mp4. An exception during view creation swaps in the error layout.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowVideoFragment extends BaseFragment {

	/**
	 * Holds the view onCreateView returned, the normal or the error layout, for reuse by
	 * refreshFragment.
	 */
	private View myView;
	protected ImageView mImage;
	protected ProgressBar mProgressBar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {

			View view = inflater.inflate(R.layout.fragment_show_video, container, false);
			myView = view;

			// This is null when the stored string does not parse. Calling has on it then throws
			// inside findAndInitViews, and the outer catch returns the error view.
			JSONObject data = getDataArguments();

			findAndInitViews(view, data);

			// The room is read straight from the bundle rather than from the JSON, and is null
			// when there are no arguments.
			String room = getArguments() != null ? getArguments().getString(
					"room") : null;

			showPremiumLabel(view, room);

			return view;
		} catch (Exception e) {
			View errorView = inflater.inflate(R.layout.fragment_show_error,
					container, false);
			myView = errorView;
			Log.e("CreateViewError", "ShowVideoFragment", e);
			return errorView;
		}
	}

	@Override
	public String getFragmentPageName() {
		return "";
		
	}

	protected void findAndInitViews(View v, JSONObject args) {
		mImage = (ImageView) v.findViewById(R.id.videoImage);

		try {
			// Without an id no request is made, and the image stays empty.
			if (args.has("id"))
				gethtml(args.getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	private void gethtml(String htmlID) {

		AtcodeManager.getMedia(getActivity(), htmlID,
				new AtcodeManager.MediaCallback() {

					@Override
					public void onFinishRequest(String response) {

						try {

							// If _id, data, splash, medium or either src is missing, a
							// JSONException is only printed, and neither the image nor the click
							// handler is set.
							JSONObject jsonMedia = new JSONObject(response);

							// The media must have an id
							jsonMedia.getString("_id");

							JSONObject data = jsonMedia.getJSONObject("data");

							JSONObject splash = jsonMedia.getJSONObject(
									"splash");

							JSONObject medium = splash.getJSONObject("medium");

							// getting the source to load the given image
							String url = medium.getString("src");

							// Declared final so the click listener can capture it.
							final String recievedHtml = data.getString("src");

							Picasso.with(getActivity()).load(url)
									.into(mImage);

							mImage.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									Intent intent = new Intent(
											Intent.ACTION_VIEW);

									Log.d("video", "url " + recievedHtml);

									Uri datauri = Uri.parse(recievedHtml);

									Log.d("video", "uri " + datauri);

									intent.setDataAndType(datauri,
											"video/mp4");

									// startActivity throws when no installed app handles this URI
									// as video/mp4, and the toast reports that instead of
									// crashing.
									try {
										v.getContext().startActivity(intent);
									} catch (Exception e) {
										Toast.makeText(
												v.getContext(),
												"Codificación de Video no soportada",
												Toast.LENGTH_LONG).show();
									}

								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
			});
	}

	@Override
	public void refreshFragment() {
		// Unlike onCreateView, refresh skips setup entirely when the JSON fails to parse.
		JSONObject data = getDataArguments();
		if (data != null)
			findAndInitViews(myView, data);
		super.refreshFragment();
	}
	private static final String ARGS = "args";
	
	/**
	 * jsonArgs is parsed later as a JSON object, and room is stored as given.
	 */
	public static ShowVideoFragment newInstance(String jsonArgs, String room) {
		ShowVideoFragment fragment = new ShowVideoFragment();
		Bundle args = new Bundle();
		args.putString(ARGS, jsonArgs);
		args.putString("room", room);
		fragment.setArguments(args);
		return fragment;
	}
	/**
	 * Logs the error and returns null when the stored string is not a valid JSON object.
	 */
	public JSONObject getDataArguments() {
		Bundle b = getArguments();
		String args = b.getString(ARGS);
		JSONObject data = null;
		try {
			data = new JSONObject(args);
		} catch (JSONException e) {
			Log.e("ShowVideoFragment", "error", e);
		}
		return data;
	}
}
