/*
 * Builds the user's badge/profile screen: it inflates the badge layout, sets up social login and
 * logout, email editing, points and ranking, team choice and the push-notification switch. All
 * wiring happens in findAndInitViews, which onCreateView runs once on the new view and
 * refreshFragment runs again on the same mView. Anonymous users get login buttons and a sign-in
 * prompt in the points and ranking fields; signed-in users get the logout button and a points
 * request through setPoints. Team data comes from parseJSONandSetViews through findUserTeam, or
 * from picks made in the child ChooseTeamFragment. AtcodeManager.currentAtcode keys every metadata
 * lookup, API path and shared-preference entry used here.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.ralvirix.baseclient.v4.GCMUtils;
import com.ralvirix.baseclient.v4.GooglePlusHelper;
import com.ralvirix.baseclient.v4.LinkedInHelper;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.baseclient.v4.team.ChooseTeamFragment;
import com.ralvirix.baseclient.v4.team.TeamFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowBadgeFragmentV2 extends BaseFragment {
	protected ImageView usersImage;
	protected TextView usersName;
	protected TextView usersEmail;
	/**
	 * Root view returned by onCreateView; refreshFragment and setPoints read from it, so it must
	 * be the badge layout before either runs.
	 */
	protected View mView;
	protected LinearLayout menuTopBar;
	protected Button twitterButton;
	protected Button linkedInButton;
	protected Button googlePlusButton;
	protected LinearLayout buttonsContainer;
	protected ImageView teamLogo;
	protected ImageView teamCover;
	protected TextView teamName;
	/**
	 * Outside listener set through setTeamSelectedListener; it may be null and is told about a
	 * team only after the local view, storage and server call have been started.
	 */
	TeamFragment.TeamSelectedListener mTeamSelectedListener;

	public String getFragmentTag() {
		return "fragmentBadgeV2";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Any exception while inflating or wiring views is sent to Crashlytics, and the error
		// layout is returned in its place, so the fragment still gets a view.
		try {
			mView = inflater.inflate(R.layout.fragment_show_badge, container,
					false);
			findAndInitViews(mView);
			GooglePlusHelper.destroyInstance();
		} catch (Exception e) {
			Crashlytics.logException(e);
			mView = inflater.inflate(R.layout.fragment_show_error, container,
					false);
		}
		return mView;
	}

	/**
	 * Shows a dialog prefilled with the current label text; a valid address is sent to the server,
	 * and the label and the cached user record change only when that request succeeds.
	 */
	private void popEditEmail(String actualEmail) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Editar email");

		// Set an EditText view to get user input
		final EditText input = new EditText(getActivity());
		alert.setView(input);
		if (actualEmail != null)
			input.setText(actualEmail);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String myemail = input.getText().toString();
				// The application context is taken while the dialog is live, so the later success
				// callback does not need getActivity.
				final Context context = getActivity().getApplicationContext();
				// An invalid address only shows a toast; the positive button still closes the
				// dialog, so the user has to reopen it to retry.
				if (!Utilities.validEmail(myemail)) {
					Toast.makeText(getActivity(), "email no valido",
							Toast.LENGTH_SHORT).show();
				} else {
					ApiCalls.updateEmail(AtcodeManager.currentAtcode, myemail,
							new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(String response) {
									trackEvent(AtcodeManager.currentAtcode, "email",
											"register-email");
									if (usersEmail != null) {
										usersEmail.setText(myemail);
									}
									// Save new email on localstorage
									String userData = UserDataManager
											.getUserData(context);
									try {
										JSONObject userJSON = new JSONObject(
												userData);
										// The stored record is rewritten only when it already has
										// an email key; a record without it is left unchanged, and
										// parseJSONandSetViews would then still show
										// email_not_found.
										if (userJSON.has("email")) {
											userJSON.put("email", myemail);
											UserDataManager.setUserData(
													context,
													userJSON.toString());
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	@Override
	public String getFragmentPageName() {
		return "badgePage";
	}
	
	/**
	 * Finds every view, sets visibility by login state and atcode metadata, and attaches all
	 * listeners; since refreshFragment calls it again, each listener is replaced and the team
	 * fragment transaction is repeated.
	 */
	protected void findAndInitViews(final View v) {

		LoginButton facebookButton = (LoginButton) v
				.findViewById(R.id.facebook_login);
		facebookButton.setReadPermissions(Arrays.asList("email"));
		// Whether each login button is offered comes from per-atcode metadata; the signed-in
		// branch further down hides these buttons again.
		if (MetadataManager.atcodeFacebookLogin.get(AtcodeManager.currentAtcode)) {
			facebookButton.setVisibility(View.VISIBLE);
		} else {
			facebookButton.setVisibility(View.GONE);
		}
		// The @handle view is hidden unless Twitter is connected, because its text is built from
		// the Twitter user name.
		if (!UserDataManager.IsTwitterConnected(getActivity())) {
			View featuredNameAt = v.findViewById(R.id.featured_name_at);
			if (featuredNameAt != null) {
				featuredNameAt.setVisibility(View.GONE);
			}
		}
		usersEmail = (TextView) v.findViewById(R.id.txtMail);
		ImageView iconEditMail = (ImageView) v.findViewById(R.id.iconEditMail);
		if (iconEditMail != null)
			iconEditMail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String myemail = null;
					if (usersEmail != null) {
						myemail = usersEmail.getText().toString();
					}
					popEditEmail(myemail);
				}
			});

		twitterButton = (Button) v.findViewById(R.id.twitter_login);
		if (MetadataManager.atcodeTwitterLogin.get(AtcodeManager.currentAtcode)) {
			twitterButton.setVisibility(View.VISIBLE);
		} else {
			twitterButton.setVisibility(View.GONE);
		}
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getActivity().getApplicationContext();
				// Acts as a toggle: when connected it logs out of Twitter, and if neither Facebook
				// nor LinkedIn is still connected it logs out fully and restarts the app;
				// otherwise it only relabels the button.
				if (UserDataManager.IsTwitterConnected(context)) {
					Log.d("badge", "twitter click to log out");
					UserDataManager.LogOutTwitter(context);

					// If the user is not connected with any other social
					// network it restart the app

					Log.d("badge",
							"twitter.facebook "
									+ UserDataManager
											.IsFacebookConnected(context));
					Log.d("badge",
							"twitter.linkedin "
									+ UserDataManager
											.IsLinkedInConnected(context));

					if (!UserDataManager.IsFacebookConnected(context)
							&& !UserDataManager.IsLinkedInConnected(context)) {
						MainActivity.LogOut((MainActivity) getActivity());
						Log.d("logout", "restart app");
						((MainActivity) getActivity()).restartApp();
					} else {
						twitterButton
								.setText(getString(R.string.log_in));
					}
					

				} else {
					Log.d("badge", "twitter click to log in");
					// The button is disabled and a wait dialog shown before the connect task
					// starts, so a second tap cannot start another task.
					twitterButton.setEnabled(false);
					((MainActivity) getActivity()).showWaitDialog(getString(R.string.wait));
					new TwitterHelper.ConnectTwitterTask(getActivity())
							.execute();
				}
			}
		});

		linkedInButton = (Button) v.findViewById(R.id.linkedin_login);
		if (MetadataManager.atcodeLinkedInLogin.get(AtcodeManager.currentAtcode)) {
			linkedInButton.setVisibility(View.VISIBLE);
		} else {
			linkedInButton.setVisibility(View.GONE);
		}
		// Must run after both twitterButton and linkedInButton are assigned, because it sets the
		// text of both fields.
		setButtonsText();
		linkedInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getActivity().getApplicationContext();
				// Same toggle as the Twitter button, but the full logout happens when neither
				// Twitter nor Facebook is still connected.
				if (UserDataManager.IsLinkedInConnected(context)) {
					UserDataManager.LogOutLinkedIn(context);
					if (!UserDataManager.IsTwitterConnected(context)
							&& !UserDataManager.IsFacebookConnected(context)) {
						MainActivity.LogOut((MainActivity) getActivity());
						Log.d("logout", "restart app");
						((MainActivity) getActivity()).restartApp();
					} else
						linkedInButton.setText(getString(R.string.log_in));

				} else {
					linkedInButton.setEnabled(false);
					((MainActivity) getActivity()).showWaitDialog(getString(R.string.wait));
					new LinkedInHelper.ConnectLinkedInTask(getActivity())
							.execute();
				}
			}
		});
		googlePlusButton = (Button) v.findViewById(R.id.google_login);
		googlePlusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GooglePlusHelper.getInstance(getActivity())
						.connectWithGoogle();
			}
		});
		// Full logout: clears Facebook, Twitter, LinkedIn and Google+ data, signs out of Google,
		// drops the Google helper, runs the activity's logout, closes the Facebook session and
		// restarts.
		Button btnLogout = (Button) v.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getActivity().getApplicationContext();
				// Logout of Facebook
				UserDataManager.LogOutFacebook(context);
				// Logout of Twitter
				UserDataManager.LogOutTwitter(context);
				// Logout of LinkedIn
				UserDataManager.LogOutLinkedIn(context);
				// Logout of GooglePlus
				UserDataManager.LogOutGooglePlus(context);
				GooglePlusHelper.getInstance(getActivity()).signOut();

				// Erase all GooglePlus data
				GooglePlusHelper.getInstance(getActivity());
				GooglePlusHelper.destroyInstance();
				
				MainActivity.LogOut((MainActivity) getActivity());
				
				//Clear session
				Session session = Session.getActiveSession();
				session.closeAndClearTokenInformation();
				
				((MainActivity) getActivity()).restartApp();
			}
		});
		Color.parseColor(AtcodeManager.bodyTextColor);
		buttonsContainer = (LinearLayout) v.findViewById(R.id.buttons_container);
		usersImage = (ImageView) v.findViewById(R.id.sideMenuImage);
		usersImage.setVisibility(View.VISIBLE);
		usersName = (TextView) v.findViewById(R.id.sideMenuText);
		usersName.setVisibility(View.VISIBLE);
		teamLogo = (ImageView) v.findViewById(R.id.team_logo);
		teamCover = (ImageView) v.findViewById(R.id.profile_banner_url);
		teamName = (TextView) v.findViewById(R.id.team_name);
		
		// Looked up through mView rather than v; both callers pass mView, so they refer to the
		// same views.
		TextView puntosTv = (TextView) mView.findViewById(R.id.tuspuntos);
		TextView rankingTv = (TextView) mView.findViewById(R.id.ranking_pos);
		TextView userNameAt = (TextView) v.findViewById(R.id.featured_name_at);
		Log.d("badge.anonimo", "" + UserDataManager.isAnonymous(getActivity()));
		// Anonymous users see a 10dp-padded, 12sp sign-in prompt in both the points and ranking
		// fields, with no email section, and the Google button is shown.
		if (UserDataManager.isAnonymous(getActivity())) {
			usersName.setText(R.string.anonimo);
			usersImage.setImageResource(R.drawable.avatar_usuario_anonimo);
			int padding = (int) Utilities.convertDpToPixel(10, getActivity());
			puntosTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			puntosTv.setText("Ingresa con Facebook o Twitter para participar");
			puntosTv.setPadding(padding, padding, padding, padding);
			rankingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			rankingTv.setText("Ingresa con Facebook o Twitter para participar");
			rankingTv.setPadding(padding, padding, padding, padding);
			v.findViewById(R.id.email_container).setVisibility(View.GONE);
			googlePlusButton.setVisibility(View.VISIBLE);
		} else {
			// This runs after the metadata checks above, so a signed-in user never sees a login
			// button whatever the atcode allows.
			twitterButton.setVisibility(View.GONE);
			linkedInButton.setVisibility(View.GONE);
			facebookButton.setVisibility(View.GONE);
			googlePlusButton.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);
			userNameAt.setText("@" + UserDataManager.userTwitter);
			setPoints();
		}
		puntosTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.showSection("ranking");
			}
		});
		rankingTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity())
						.showSection("ranking");
			}
		});
		// Must follow the lookups of usersName, usersEmail, usersImage and the team views above,
		// since it writes into those fields.
		parseJSONandSetViews();
		JSONObject atcode = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode);
		JSONArray atcodeTeams = atcode.optJSONArray("teams");
		// Team choice is offered only when the atcode info holds a non-empty teams array.
		if (atcodeTeams != null && atcodeTeams.length() > 0) {
			Button btnChooseTeams = (Button) v.findViewById(R.id.btn_choose_team);
			btnChooseTeams.setVisibility(View.VISIBLE);
			// Choosing a team swaps the user-data panel for the team panel; the cancel button
			// swaps them back.
			btnChooseTeams.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					v.findViewById(R.id.layout_user_data).setVisibility(View.GONE);
					v.findViewById(R.id.layout_team).setVisibility(View.VISIBLE);
				}
			});
			Button btnCancelChooseTeam = (Button) v.findViewById(R.id.btn_cancel_choose_team);
			btnCancelChooseTeam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					v.findViewById(R.id.layout_user_data).setVisibility(View.VISIBLE);
					v.findViewById(R.id.layout_team).setVisibility(View.GONE);
				}
			});
			// On a pick, shows the team, returns to the user panel, stores the id locally and
			// posts it; the team JSON is saved to prefs only after the server accepts it, and
			// findUserTeam reads that entry first.
			final ChooseTeamFragment fragment = new ChooseTeamFragment(new TeamFragment.TeamSelectedListener() {
				@Override
				public void onTeamSelected(final JSONObject team) {
					try {
						showTeamData(team);
						v.findViewById(R.id.layout_user_data).setVisibility(View.VISIBLE);
						v.findViewById(R.id.layout_team).setVisibility(View.GONE);
						final String idTeam = team.optString("_id");
						UserDataManager.addTeamToUser(getActivity(), idTeam);
						ApiCalls.postUserTeam(getActivity(), team, AtcodeManager.currentAtcode, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "userTeam",
										team.toString());
							}
						});
						if (mTeamSelectedListener != null) {
							mTeamSelectedListener.onTeamSelected(team);
						}
					} catch (Exception ex) {
						// Any failure in the pick is logged, so a bad team object does not crash
						// the screen.
						Log.e("badge.team", "onTeamSelected: " + team, ex);
					}
				}
			});
			// replace under the same tag keeps a single chooser in badge_team_frame when this
			// method runs again on refresh.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.badge_team_frame, fragment, "BADGE_CHOOSE_TEAM");
			transaction.commit();
		} else {
			// we don't have teams, so we mark the button as gone
			Button btnChooseTeams = (Button) v.findViewById(R.id.btn_choose_team);
			btnChooseTeams.setVisibility(View.GONE);
		}
		CompoundButton enableNotifications = (CompoundButton) v.findViewById(R.id.enable_notifications_switch);
		if (enableNotifications != null) {
			// The listener is attached before setChecked, so when the stored value differs from
			// the switch's current state it fires at once and registers or unregisters right away.
			enableNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						// we connect to GCM to get notifications
						GCMUtils.registerGCM(getActivity());
					} else {
						GCMUtils.unregisterPushInServer(getActivity());
					}
				}
			});
			boolean allowNotifications = Utilities
					.loadBooleanFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode, "allowPushNotifications", true);
			enableNotifications.setChecked(allowNotifications);
		}
		showRankingItems(v);
	}

	/**
	 * Sets each button label from the current connection state, log_out when connected and log_in
	 * otherwise.
	 */
	protected void setButtonsText() {
		// Set the Text for the Twitter button
		if (UserDataManager.IsTwitterConnected(getActivity()
				.getApplicationContext())) {
			Log.d("badge", "twitter is connected");
			twitterButton
					.setText(getString(R.string.log_out));
		} else {
			Log.d("badge", "twitter not connected");
			twitterButton.setText(getString(R.string.log_in));
		}

		// Set the Text for the LinkedIn button
		if (!UserDataManager.IsLinkedInConnected(getActivity()
				.getApplicationContext()))
			linkedInButton.setText(getString(R.string.log_in));
		else
			linkedInButton.setText(getString(R.string.log_out));
	}

	/**
	 * Shows the ranking item when the atcode menu has an entry with id "ranking" and include true;
	 * this method never hides it.
	 */
	private void showRankingItems(View v) {
		try {
			final View layoutRankingItem = v.findViewById(R.id.layout_ranking_item);
			final JSONArray menu = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode)
					.getJSONArray("menu");
			Log.d("ShowBadgeFragmentV2", "showRankingItems.menu: " + menu);
			for (int i = 0; i < menu.length(); i++) {
				final JSONObject jobj = menu.getJSONObject(i);
				
				// getBoolean throws when "include" is missing, and the catch below ends the loop;
				// with menu [{"id":"news"},{"id":"ranking","include":true}] the first entry throws
				// and the ranking item keeps its layout visibility.
				if (jobj.getBoolean("include")) {
					String id = jobj.optString("id");
					if(id.equals("ranking")){
						layoutRankingItem.setVisibility(View.VISIBLE);
					}
					
				}
			}
		} catch (Exception ex) {
			Log.e("ShowBadgeFragmentV2", "ShowRankingItems", ex);
		}
	}
	public void setTeamSelectedListener(TeamFragment.TeamSelectedListener listener) {
		this.mTeamSelectedListener = listener;
	}

	/**
	 * Fills name, email, photo and team from the stored user JSON; if there is no stored JSON,
	 * nothing is changed.
	 */
	private void parseJSONandSetViews() {
		Log.d("badge", "entra a parse");
		JSONObject userJSON = UserDataManager.getUserDataJson(getActivity());
		try {
			if (userJSON != null) {
				if (userJSON.has("name"))
					usersName.setText(userJSON.getString("name"));
				else
					usersName.setText(R.string.anonimo);
				Log.d("badge", "entra a email");
				if (userJSON.has("email")) {
					final String emailstr = userJSON.getString("email");
					Log.d("badge", "email=" + emailstr);
					// An empty email shows the "Ingresar email" prompt, while a missing key shows
					// email_not_found, so the two cases look different.
					if (emailstr != null && !emailstr.equals("")) {
						usersEmail.setText(emailstr);
					} else {
						usersEmail.setText("Ingresar email");
					}
				} else {
					usersEmail.setText(R.string.email_not_found);
				}
				String photoURL = userJSON.optString("photo_url");
				// The photo loads only for a non-empty URL, cropped to fit, made circular by the
				// transformation, with the anonymous avatar shown while loading.
				if (photoURL != null && !photoURL.equals("")) {
					Picasso.with(getActivity()).load(photoURL)
							.fit()
							.centerCrop()
							.transform(new CircularTransformation())
							.placeholder(R.drawable.avatar_usuario_anonimo)
							.into(usersImage);
				}
				final JSONArray teams = userJSON.optJSONArray("teams");
				JSONObject atcodeTeam = findUserTeam(teams);
				if (atcodeTeam != null) {
					showTeamData(atcodeTeam);
				}
			}
		} catch (JSONException e) {
			Log.e("Badge", "process json", e);
		}
	}

	/**
	 * Looks first for the team cached in prefs for this atcode, then for the user's team ids in
	 * the atcode's teams; a cached string that cannot be parsed is logged and the search moves on
	 * to the ids.
	 */
	private JSONObject findUserTeam(JSONArray teams) {
		// 1. check in sharedPrefs the user team first
		String userTeamStr = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode,
				"userTeam");
		if (userTeamStr != null && !userTeamStr.equals("")) {
			try {
				return new JSONObject(userTeamStr);
			} catch (JSONException ex) {
				Log.e("findUserTeam", "userTeamStr " + userTeamStr, ex);
			}
		}
		//2. check in the team array from server
		if (teams != null && teams.length() > 0) {
			Log.d("menu.team", teams.toString());
			// The user's ids are tried in their own order, so the first id with a match wins: ids
			// ["b","a"] against atcode teams [{"_id":"a"},{"_id":"b"}] return the "b" object.
			for (int j = 0; j < teams.length(); j++) {
				final JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optJSONArray("teams");
				if (atcodeTeams != null) {
					Log.d("menu.team.atcode", atcodeTeams.toString());
					for (int i = 0; i < atcodeTeams.length(); i++) {
						JSONObject object = atcodeTeams.optJSONObject(i);
						if (object != null) {
							if (object.optString("_id").equals(teams.optString(j))) {
								return object;
							}
						}
					}
				}
			}
		} else {
			Log.d("menu.team", "team is null");
		}
		return null;
	}

	/**
	 * Each part is shown only when both its data and its view exist; logo and cover are loaded at
	 * "small" size with a placeholder.
	 */
	private void showTeamData(JSONObject team) throws JSONException {
		Log.d("badge.team", "team: " + team.toString());
		if (teamName != null) {
			teamName.setVisibility(View.VISIBLE);
			teamName.setText(team.optString("name"));
		} else {
			Log.d("badge.team", "team name is null");
		}
		final JSONObject logo = team.optJSONObject("logo");
		if (logo != null && teamLogo != null) {
			ImageHelper.loadBaseImage(getActivity(), logo, teamLogo, getResources().getDrawable(R.drawable.placeholder),"small");
		} else {
			Log.d("badge.team", "logo is null");
		}
		final JSONObject cover = team.optJSONObject("cover");
		if (cover != null && teamCover != null) {
			ImageHelper.loadBaseImage(getActivity(), cover, teamCover, getResources().getDrawable(R.drawable.placeholder_landscape),"small");
		}
		String primaryColor = team.optString("primary_color");
		if (!primaryColor.equals("")) {
		}
	}

	/**
	 * Rewires the existing mView before the base refresh, so labels, visibility and listeners
	 * reflect the current login state.
	 */
	@Override
	public void refreshFragment() {
		findAndInitViews(mView);
		super.refreshFragment();
	}
	
	
	/**
	 * Shows cached points at once, then asks the server and updates both the label and the cache;
	 * it is called only for signed-in users.
	 */
	private void setPoints() {
		
		final TextView rankingTv = (TextView) mView.findViewById(R.id.ranking_pos);
		final TextView tv = (TextView) mView.findViewById(R.id.tuspuntos);
		tv.setTypeface(AtcodeManager.fontFace);
		String userPoints = Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode,
				"userPoints");
		if (userPoints!=null) {
			tv.setText(userPoints);
		}
		String pointsUrl = getActivity().getString(R.string.points_url);
		if(pointsUrl == null)pointsUrl = "";
		// The path joins atcode and points_url, for example atcode "abc" and points_url "x" give
		// "user/points/abc/x", and an empty points_url leaves a trailing slash.
		ApiCalls.get("user/points/"+AtcodeManager.currentAtcode+"/" + pointsUrl, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.d("badge.points", response);
				if (response != null) {
					try {
						JSONObject mePoints = new JSONObject(response);
						// optString yields "" when points is absent, so both the cached value and
						// the label are then cleared.
						String points = mePoints.optString("points");
						Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode,
								"userPoints",
								points);
						
						tv.setText(points);

						JSONObject mePosition = mePoints.optJSONObject("me");
						String position;
						if (mePosition != null && !(position = mePosition.optString("position")).equals("")) {
							// A position of "-1" means the user is outside the ranked positions;
							// with max 50 the label reads "Estás afuera de los primeros 50".
							if (position.equals("-1")) {
								// the user is outside the ranked positions
								if (isAdded()) {
									int padding = (int) Utilities.convertDpToPixel(10, getActivity());
									rankingTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
									rankingTv.setText("Ingresa con Facebook o Twitter para participar");
									rankingTv.setPadding(padding, padding, padding, padding);
									int max = mePoints.optInt("max");
									rankingTv.setText("Est\u00e1s afuera de los primeros " + max);
								}
							} else {
								// A real position is also kept in UserDataManager.userRankingPos,
								// so other code can read it without another request.
								UserDataManager.userRankingPos = position;
								rankingTv.setText(position);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
