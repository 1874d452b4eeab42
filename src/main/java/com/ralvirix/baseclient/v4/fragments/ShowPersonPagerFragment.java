/*
 * Shows one person's details from the "person" argument together with a media slider and their
 * recent tweets. findAndInitViews parses the argument, fills the text and photo views, and feeds a
 * ViewPager with the media whose tags name this person, found by getMediaIdsFromTag. For a person
 * with a Twitter handle it either offers a login button or, once Twitter is connected, runs a
 * tweet search and lists the results. Two arrow images step the ViewPager left and right.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PersonPagerAdapter;
import com.ralvirix.baseclient.v4.adapters.TwitterStatusListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPersonPagerFragment extends BaseFragment {

	private View myView;

	public String getFragmentTag() {
		return "fragmentPersonPager";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			View view = inflater.inflate(R.layout.fragment_show_person_detail_pager, container, false);
			myView = view;
			findAndInitViews(view);
			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowPersonPagerFragment", e);
		}
		return myView;
	}

	@Override
	public String getFragmentPageName() {
		return "";
	}

	/**
	 * Collects the ids of entries in the current atcode's "media" array that carry the tag
	 * "slider_" plus the lowercased name; for example, the name "Guest Speaker" matches the tag
	 * "slider_guest speaker". A media that lists the tag twice is added twice, and with no "media"
	 * array the list is empty.
	 */
	protected ArrayList<String> getMediaIdsFromTag(String personName) {
		ArrayList<String> ret = new ArrayList<String>();

		JSONArray mediasJson = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optJSONArray("media");
		if (mediasJson != null) {
			final String tag = "slider_" + personName.toLowerCase();
			Log.d("tags", "tagname=" + tag);

			// find medias with tagname
			for (int i = 0; i < mediasJson.length(); i++) {
				JSONObject media = mediasJson.optJSONObject(i);
				// Medias without "tags" are skipped; the match is exact and case-sensitive on the
				// tag text.
				if (media.has("tags")) {
					JSONArray tagsArray = media.optJSONArray("tags");
					for (int j = 0; j < tagsArray.length(); j++) {
						if (tagsArray.optString(j).equals(tag)) {
							ret.add(media.optString("id"));
							Log.d("tags", "media=" + media.optString("id"));
						}
					}
				}
			}
		}
		return ret;
	}

	protected void findAndInitViews(View v) {
		// Looked up before the try so the arrow listeners at the end can page it even when the
		// JSON setup fails.
		final ViewPager vp = (ViewPager) v.findViewById(R.id.persona_pager);

		try {
			JSONObject personJSON = new JSONObject(getArguments().getString("person"));

			TextView nameTV = (TextView) v.findViewById(R.id.user_name);
			// The optional views are null-checked, so layouts that omit them still work.
			if (nameTV != null) {
				nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			}
			if (personJSON.has("name")) {
				if (nameTV != null) {
					nameTV.setText(personJSON.getString("name"));
				}

				// si tiene tag entonces verificar si hay medias
				final String name = personJSON.getString("name").toLowerCase();
				ArrayList<String> medias = getMediaIdsFromTag(name);
				if (medias != null && medias.size() > 0) {
					Log.d("speakers", "hay medias");
					// si hay medias entonces cargar slider de medias
					vp.setAdapter(new PersonPagerAdapter(getActivity(), medias));
				} else {
					Log.d("speakers", "no hay medias");
					View persona_media_pager_container = v.findViewById(R.id.persona_media_pager_container);
					if (persona_media_pager_container != null) {
						persona_media_pager_container.setVisibility(View.GONE);
					}
				}

			} else {
				if (nameTV != null) {
					nameTV.setVisibility(View.GONE);
				}
			}

			TextView positionTV = (TextView) v.findViewById(R.id.position);
			if (positionTV != null) {
				positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
				if (personJSON.has("position")) {
					positionTV.setText(personJSON.getString("position"));
				} else {
					positionTV.setVisibility(View.GONE);
				}
			}

			TextView countryTV = (TextView) v.findViewById(R.id.country);
			if (countryTV != null) {
				countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
				if (personJSON.has("company")) {
					countryTV.setText(personJSON.getString("company"));
				} else {
					countryTV.setVisibility(View.GONE);
				}
			}

			// getString throws when "photo" is missing, which skips the bio and Twitter setup; the
			// arrow listeners are still attached because they follow the try.
			String photoId = personJSON.getString("photo");
			ImageView personImView = (ImageView) v.findViewById(R.id.people_icon);
			if (personImView != null) {
				AtcodeManager.getBitmapFromID(getActivity(), photoId, personImView);
			}

			// Without a "bio" the view keeps its layout text.
			if (personJSON.has("bio")) {
				TextView bioTV = (TextView) v.findViewById(R.id.bio);
				bioTV.setText(personJSON.getString("bio"));
			}

			final LinearLayout layoutUltimosTweets = (LinearLayout) v.findViewById(R.id.layoutUltimosTweets);
			final LinearLayout layoutIniciarSesion = (LinearLayout) v.findViewById(R.id.layoutIniciarSesion);

			// Twitter
			Log.d("ShowPersonPagerFragment", "twitter " + personJSON.has("twitter"));
			// The Twitter section only appears for a non-empty "twitter" handle; otherwise the
			// login prompt is hidden.
			if (personJSON.has("twitter") && !personJSON.optString("twitter").equals("")) {
				final View twitterButton = v.findViewById(R.id.twitter_login);

				twitterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabled on the first tap, so later taps cannot start another
						// ConnectTwitterTask while the wait dialog is up.
						twitterButton.setEnabled(false);
						((MainActivity) getActivity()).showWaitDialog("Iniciando Sesión");
						new TwitterHelper.ConnectTwitterTask(getActivity()).execute();
					}
				});

				final ListView lv = (ListView) v.findViewById(R.id.tweets_listview);
				// When not connected, the login prompt shows and the tweet list is hidden. When
				// connected, the latest-tweets section shows and a search for the person's tweets
				// starts.
				if (!UserDataManager.IsTwitterConnected(getActivity())) {
					layoutIniciarSesion.setVisibility(View.VISIBLE);
					lv.setVisibility(View.GONE);
				} else {
					layoutUltimosTweets.setVisibility(View.VISIBLE);
					layoutIniciarSesion.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);

					if (lv != null) {
						// The dialog is cancelable. It is dismissed when the search finishes,
						// whether or not it returns a result.
						final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.wait), getActivity().getString(R.string.loading_tweet), true, true);
						TwitterHelper.TwitterSearchTask twitterSearchTask = new TwitterHelper.TwitterSearchTask(getActivity(), 1) {
							@Override
							protected void onPostExecute(List<twitter4j.Status> result) {
								super.onPostExecute(result);
								if (result != null) {
									TwitterStatusListViewAdapter adapter = new TwitterStatusListViewAdapter(getActivity(), result);
									lv.setAdapter(adapter);
									Utilities.setListViewHeightBasedOnChildren(lv);
								}
								ringProgressDialog.dismiss();
							}
						};
						// The query is the handle after "from:"; for example, the handle someone
						// gives "from:someone". The result fills the list only when it is not
						// null.
						twitterSearchTask.execute("from:" + personJSON.getString("twitter"));
					}
				}
			} else {
				layoutIniciarSesion.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ImageView fDerecha = (ImageView) v.findViewById(R.id.fDerecha);
		if (fDerecha != null) {
			fDerecha.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves one page right, clamped to the adapter's page count minus one.
					int currentIndex = vp.getCurrentItem();
					// With 3 pages and current index 2, the check 3 > 3 fails and the pager stays
					// at index 2; at index 0 it moves to 1.
					int pageCount = vp.getAdapter() != null ? vp.getAdapter().getCount() : 0;
					if (pageCount > currentIndex + 1) {
						vp.setCurrentItem(currentIndex + 1, true);
					} else {
						vp.setCurrentItem(pageCount - 1, true);
					}
				}
			});
		}

		ImageView fIzquierda = (ImageView) v.findViewById(R.id.fIzquierda);
		if (fIzquierda != null) {
			fIzquierda.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int currentIndex = vp.getCurrentItem();
					// At index 0 the pager stays at 0; otherwise it moves back one page.
					if (currentIndex - 1 >= 0) {
						vp.setCurrentItem(currentIndex - 1, true);
					} else {
						vp.setCurrentItem(0, true);
					}
				}
			});
		}
	}

	@Override
	public void refreshFragment() {
		// Re-runs the setup on the stored view, so listeners and adapters are replaced, and a new
		// tweet search starts when Twitter is connected.
		findAndInitViews(myView);
		super.refreshFragment();
	}

	public static ShowPersonPagerFragment newInstance(String argument) {
		ShowPersonPagerFragment f = new ShowPersonPagerFragment();

		Bundle args = new Bundle();
		args.putString("person", argument);
		f.setArguments(args);

		return f;
	}
}
