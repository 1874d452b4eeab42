/*
 * Shows one person's details from the JSON string passed as the "person" argument: name, position,
 * company, bio, a photo, and chat and LinkedIn buttons. findAndInitViews parses the argument once
 * and fills each view, hiding text views whose key is absent. Photos are either resolved from an
 * id through AtcodeManager and then loaded with Picasso, or loaded directly from a "photo_url".
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPersonFragment extends BaseFragment {

	private View myView;

	public String getFragmentTag() {
		return "fragmentPerson";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = inflater.inflate(R.layout.fragment_show_person_detail, container, false);
			myView = view;
			findAndInitViews(view);
			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPersonFragment", e);
		}
		return myView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	protected void findAndInitViews(final View v) {
		try {
			// The person JSON is the "person" argument set by newInstance; an unparsable string
			// throws JSONException and leaves the remaining views as inflated.
			final JSONObject jsonObject = new JSONObject(getArguments().getString("person"));
			final String userID = jsonObject.optString("userID");
			Log.d("person", "person=" + jsonObject);
			
			linkedin(v, jsonObject, userID);

			Button chatButton = (Button) v.findViewById(R.id.chat);
			// A missing "chat" key counts as false. The button opens the chat section with userID
			// in the path; for example, userID 42 gives "chat?userid=42".
			if (jsonObject.optBoolean("chat")) {
				chatButton.setVisibility(View.VISIBLE);
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).showSection("chat?userid=" + userID);
					}
				});
			} else {
				chatButton.setVisibility(View.GONE);
			}

			final ImageView personImView = (ImageView) v.findViewById(R.id.people_icon);
			// A "photo" id is resolved to a URL asynchronously; otherwise a non-empty "photo_url"
			// is used directly, and with neither the image view keeps its layout content.
			if (jsonObject.has("photo")) {
				String photoId = jsonObject.getString("photo");
				AtcodeManager.getBitmapURLFromID(getActivity(), photoId, new AtcodeManager.StringCallback() {

					@Override
					public void onFinishRequest(String photo_url) {
						// The request can finish after the fragment has left its activity, so
						// nothing is loaded when getActivity() is null.
						if(getActivity() != null) {
							// The string resource circular_profile_images set to "true" adds the
							// circular crop; any other value loads the plain centered crop.
							String circular_profile_images = getActivity().getString(R.string.circular_profile_images);
							if (circular_profile_images != null && circular_profile_images.equals("true")) {
								Picasso.with(getActivity()).load(photo_url).fit().centerCrop().transform(new CircularTransformation()).placeholder(R.drawable.placeholder_people).into(personImView);
							} else {
								Picasso.with(getActivity()).load(photo_url).fit().centerCrop().placeholder(R.drawable.placeholder_people).into(personImView);
							}
						}
					}

					@Override
					public void onFailureRequest(String failureMsg) {
					}
				});

			} else {
				String photo_url = jsonObject.optString("photo_url");
				if (photo_url != null && !photo_url.equals("")) {
					String circular_profile_images = getActivity().getString(R.string.circular_profile_images);
					if (circular_profile_images != null && circular_profile_images.equals("true")) {
						Picasso.with(getActivity()).load(photo_url).fit().centerCrop().transform(new CircularTransformation()).placeholder(R.drawable.avatar_usuario_anonimo).into(personImView);
					} else {
						Picasso.with(getActivity()).load(photo_url).fit().centerCrop().placeholder(R.drawable.avatar_usuario_anonimo).into(personImView);
					}
				}
			}

			TextView nameTV = (TextView) v.findViewById(R.id.user_name);
			if (jsonObject.has("name")) {
				nameTV.setText(jsonObject.getString("name"));
			} else {
				nameTV.setVisibility(View.GONE);
			}

			TextView positionTV = (TextView) v.findViewById(R.id.position);
			if (jsonObject.has("position")) {
				positionTV.setText(jsonObject.getString("position"));
			} else {
				positionTV.setVisibility(View.GONE);
			}

			TextView countryTV = (TextView) v.findViewById(R.id.country);
			// The "company" value is shown in the view with id country.
			if (jsonObject.has("company")) {
				countryTV.setText(jsonObject.getString("company"));
			} else {
				countryTV.setVisibility(View.GONE);
			}

			TextView bioTV = (TextView) v.findViewById(R.id.bio);
			bioTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if (jsonObject.has("bio")) {
				bioTV.setText(jsonObject.getString("bio"));
			} else {
				bioTV.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the LinkedIn button unless socialNetworks.linkedin is the string "false"; without a
	 * socialNetworks object the button keeps its layout visibility. Any exception is sent to
	 * Crashlytics, so the rest of the view setup still runs.
	 */
	private void linkedin(final View v, JSONObject jsonObject, final String userID) {
		try {
			Button linkedInButton = (Button) v.findViewById(R.id.go_to_linked_in);

			JSONObject socialNetworks = jsonObject.optJSONObject("socialNetworks");
			if (socialNetworks != null) {
				String linkedInUserId = socialNetworks.optString("linkedin");
				if (linkedInUserId != null && !linkedInUserId.equals("false")) {

					linkedInButton.setVisibility(View.VISIBLE);

					linkedInButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (userID != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://profile/" + userID));
								List<ResolveInfo> resolveInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
								if (resolveInfoList.isEmpty()) {
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/profile/view?id=" + userID));
								}
								startActivity(intent);
							}
						}
					});
				} else {
					linkedInButton.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			Crashlytics.logException(ex);
		}
	}
	
	
	@Override
	public void refreshFragment() {
		findAndInitViews(myView);
		super.refreshFragment();
	}

	public static ShowPersonFragment newInstance(String argument) {
		ShowPersonFragment f = new ShowPersonFragment();

		Bundle args = new Bundle();
		args.putString("person", argument);
		f.setArguments(args);

		return f;
	}
}
