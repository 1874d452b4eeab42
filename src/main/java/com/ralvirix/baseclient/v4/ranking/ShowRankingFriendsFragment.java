/*
 * Shows the friends ranking for the current atcode and one route. findAndInitViews first renders
 * any ranking cached in shared preferences, then requests a fresh one, caches the raw response and
 * renders again. processJSONPuntos parses the "ranking" array, attaches each user's atcode team
 * through preloadTeams and installs a new RankingFriendsListViewAdapter. The same method sets up
 * the Facebook area: with an open session the invite button opens an app-request WebDialog;
 * otherwise the invite is hidden and a login button may be shown. refreshFragment repeats the
 * whole sequence on the stored view.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.ralvirix.baseclient.v4.FacebookHelper;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingFriendsFragment extends BaseFragment {

	Activity mActivity;
	private ListView mUsersListView;
	RankingFriendsListViewAdapter mRankingLVAdapter;
	private TextView mNoDataTV;
    /**
     * Because it is static, it holds the dialog from the most recent showWaitDialog call across
     * all instances, and dismissWaitDialog dismisses only that one.
     */
    static ProgressDialog mProgressDialog;
    private ImageView mNoDataImage;
    /**
     * Forms both the last segment of the API path and the suffix of the preferences key.
     */
    String mRoute = "";

	private View myView;

    public String getFragmentTag() {
        return "fragmentFriendsRanking";
    }
    public ShowRankingFriendsFragment() {
    }
    /**
     * Storing the route in the arguments lets onCreate restore it. The empty constructor leaves
     * mRoute empty until then.
     */
    public ShowRankingFriendsFragment(String route) {
        mRoute = route;
        Bundle args = new Bundle();
        args.putString("route", route);
        setArguments(args);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates gets its route back from its arguments.
        if (getArguments() != null)
            mRoute = getArguments().getString("route");
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		  try{

			  View view = inflater.inflate(R.layout.ranking_social_list, container, false);

			  myView = view;

			  findAndInitViews(view);

			  return view;
  
		  } catch (Exception e) {
              myView = inflater
                      .inflate(R.layout.fragment_show_error, container, false);
              Log.e("CreateViewError", "ShowRankingFragment", e);
              return myView;
          }
		
	}
	
	@Override
	public String getFragmentPageName() {
		return "rankingPage";
	}
	

	/**
	 * Expects an object holding a "ranking" array. A null or empty string, or a missing or empty
	 * array, leaves the list hidden. A parse failure after an earlier success keeps the earlier
	 * adapter, because mRankingLVAdapter is replaced only on success, so the cached ranking stays
	 * on screen when the fresh response is bad.
	 */
	private void processJSONPuntos(String args, String oldRanking) {

        Log.d("ranking.friends", "args="+args);
		JSONObject obj = null;
		JSONArray all;
		if (args != null && args.length() != 0) {
			try {
				obj = new JSONObject(args);
				all = obj.optJSONArray("ranking");
				if (all == null || all.length() == 0) {
					mUsersListView.setVisibility(View.GONE);
					return;
				} else {

					int i = 0;
					obj = all.getJSONObject(i);
					if(obj != null) {
						final JSONObject u = obj.optJSONObject("data");
                        // The list is made visible, and the no-data views hidden, only when the
                        // first entry holds a non-anonymous user. Otherwise their visibility is
                        // left as it was.
                        if((u != null)&&(!u.optBoolean("anonymous")))
							ShowData();
					}

                    // Teams must be attached before the adapter is built, because getView reads
                    // "atcodeTeam" from each user object. The change touches only this parsed
                    // array, not the saved response string.
                    preloadTeams(all);
                    Log.d("ranking.friends", "with teams "+all);
					mRankingLVAdapter = new RankingFriendsListViewAdapter(
							myView.getContext(), all, oldRanking);
				}
			} catch (JSONException e) {
				Log.e("ranking.friends", "processJSONPuntos", e);
			}

			if (mUsersListView != null) {
				if (mRankingLVAdapter != null)
					mUsersListView.setAdapter(mRankingLVAdapter);
				else {
					mUsersListView.setVisibility(View.GONE);
				}
			}
		} else {
			mUsersListView.setVisibility(View.GONE);
		}
	}

    // Stores the first atcode team matching one of the user's teams under "atcodeTeam" in the user's data.
    private void preloadTeams(JSONArray rankingArray) {
        // The user's own team order decides the match: user teams ["b","a"] checked against atcode
        // teams [a, b] yield b. The break leaves the atcode loop and findTeam ends the user-team
        // loop, so later matches never overwrite the first one. This takes up to users × user
        // teams × atcode teams comparisons.
        JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(mActivity, AtcodeManager.currentAtcode);
        JSONArray atcodeTeams = atcodeInfo.optJSONArray("teams");
        if(atcodeTeams != null) {

            for(int k = 0; k < rankingArray.length(); k++)
            {
                JSONObject userObj = rankingArray.optJSONObject(k);
                JSONObject user = userObj == null ? null : userObj.optJSONObject("data");
                // The adapter shows an entry without user data as an empty row.
                if (user == null) continue;
                JSONArray userTeams = user.optJSONArray("teams");
                boolean findTeam = false;
                if(userTeams != null && userTeams.length() > 0) {
                    for (int j = 0; j < userTeams.length() && !findTeam; j++) {
                        for (int i = 0; i < atcodeTeams.length(); i++) {
                            JSONObject team = atcodeTeams.optJSONObject(i);
                            // Atcode teams are matched by their "_id" against the plain string ids
                            // in the user's "teams" array.
                            if (team != null && team.optString("_id").equals(userTeams.optString(j))) {
                                try {
                                    Log.d("ranking.friends.team", "find atcodeTeam "+team);
                                    user.put("atcodeTeam", team);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                findTeam = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void ShowData(){
		mNoDataTV.setVisibility(View.GONE);
		mNoDataImage.setVisibility(View.GONE);
		mUsersListView.setVisibility(View.VISIBLE);
	}
	
	public void showWaitDialog(String text) {

		mProgressDialog = ProgressDialog.show(mActivity, "",
				text);
		mProgressDialog.setCancelable(true);
        Log.d("dialog","show wait dialog");

	}

	/**
	 * Does nothing when no dialog was ever shown; any exception from dismiss is logged rather than
	 * thrown.
	 */
	public void dismissWaitDialog() {
        Log.d("dialog", "mProgressDialog " + (mProgressDialog != null));
		try {
			if (mProgressDialog != null) {
                Log.d("dialog","dismiss wait dialog");
				mProgressDialog.dismiss();
			}
		} catch (Exception ex) {
			Log.e("MainActivity", "dismissWaitDialog", ex);
		}
	}

	/**
	 * The cached ranking is rendered synchronously before the request, so the list shows old data
	 * at once and is replaced when onSuccess arrives. The cache is kept per atcode under
	 * "RankingInfo" plus the route; for route "period" the key is "RankingInfoperiod".
	 */
	protected void findAndInitViews(View v) {
		
		mUsersListView = (ListView)v.findViewById(R.id.listView);
		
		mNoDataTV = (TextView)v.findViewById(R.id.noDataText);
		mNoDataImage = (ImageView)v.findViewById(R.id.noDataImage);			

		mActivity = this.getActivity();

        final String argsOld = Utilities.loadStringFromSharedPrefs(
				getActivity(), AtcodeManager.currentAtcode, "RankingInfo"+mRoute);

        // Nothing is cached before the first successful response, so until then the list waits for
        // the network.
        if(argsOld != null)
            processJSONPuntos(argsOld, "");

		ApiCalls.get("atcodes/" + AtcodeManager.currentAtcode + "/ranking/"+mRoute, null,
				new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.d("ranking.friends", "response " + response);
						if (response != null) {
                            // The raw response is saved before it is parsed, so even a response
                            // that fails to parse replaces the cache.
                            Utilities.saveStringToSharedPrefs(
                                    getActivity(), AtcodeManager.currentAtcode, "RankingInfo"+mRoute, response);

                            processJSONPuntos(response, argsOld);
						}
						dismissWaitDialog();
					}

					@Override
					public void onFailure(String error, Throwable ex) {
						Log.e("ranking.friends", error, ex);
						dismissWaitDialog();
					}
				});

		Session session = Session.getActiveSession();
		View invite = v.findViewById(R.id.invite);
		LoginButton facebookLogin = (LoginButton) v.findViewById(R.id.facebook_login);
		if (session != null && session.isOpened()) {

			facebookLogin.setVisibility(View.GONE);

			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendChallenge();
				}

			});

		}else{

			invite.setVisibility(View.GONE);

			
			// containsKey is checked first because unboxing the null Boolean of a missing entry
			// would throw. The login button shows only for atcodes mapped to true.
			if(MetadataManager.atcodeFacebookLogin.containsKey(AtcodeManager.currentAtcode)
					&& MetadataManager.atcodeFacebookLogin.get(AtcodeManager.currentAtcode)){
				facebookLogin.setReadPermissions(FacebookHelper.READ_PERMISSIONS);
				facebookLogin.setVisibility(View.VISIBLE);
			}else
				facebookLogin.setVisibility(View.GONE);


		}
	}

    private void sendDirectedInvite(List<String> invitableTokens) {
        Bundle params = new Bundle();
        params.putString("message", "");
        // Tokens go out as one comma-separated "to" value; for example, ["a","b"] becomes "a,b".
        params.putString("to", TextUtils.join(",", invitableTokens));
        showDialogWithoutNotificationBar("apprequests", params);
    }

    /**
     * These describe the WebDialog currently open. showDialogWithoutNotificationBar sets all
     * three, and they are cleared together when the dialog completes.
     */
    Bundle dialogParams;
    String dialogAction;
    WebDialog dialog;

    private void sendChallenge() {
        Bundle params = new Bundle();
        params.putString("message", "Bajate la app oficial");

        showDialogWithoutNotificationBar("apprequests", params);

    }

    private void showDialogWithoutNotificationBar(String action, Bundle params) {
        dialog = new WebDialog.Builder(this.getActivity(),
                Session.getActiveSession(), action, params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error != null) {
                            if (error instanceof FacebookOperationCanceledException) {
                            } else {
                            }
                        } else {
                        }
                        // They are cleared after every outcome, whether completed, cancelled or
                        // failed, since the branches above take no action.
                        dialog = null;
                        dialogAction = null;
                        dialogParams = null;
                    }
                }).build();
        // The full-screen flag is set on the dialog window before show, so the status bar stays
        // hidden while the request dialog is up.
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogAction = action;
        dialogParams = params;

        dialog.show();
    }

	@Override
	public void refreshFragment() {
        // Reruns the whole view setup on the stored view, so it redraws from the cache, sends a
        // new request and reads the Facebook session again.
        findAndInitViews(this.myView);
		super.refreshFragment();

	}
	
}
