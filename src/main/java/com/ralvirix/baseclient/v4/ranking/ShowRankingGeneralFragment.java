/*
 * Shows one ranking list for the current atcode. It first draws the reply cached in shared
 * preferences, then draws again from a network request to the ranking route given at construction.
 * findAndInitViews, called from onCreateView, finds the views, replays the cached string through
 * processJSONPuntos and starts the request. On success the reply is stored, then processed with
 * the earlier cached string as the second argument, which the list adapter receives.
 * processJSONPuntos reads either a "users" array, or a "ranking" array plus an optional "me" row,
 * and preloadTeams first attaches matching team objects to the entries.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RankingListViewAdapter;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRankingGeneralFragment extends BaseFragment {


    /**
     * Route suffix appended to the request path. With the empty default the path ends in
     * "/ranking/".
     */
    String mRoute = "";
    boolean mFromMenu;

    /**
     * Leaves mRoute empty and mFromMenu false until onCreate reads an argument bundle, if one is
     * set.
     */
    public ShowRankingGeneralFragment()
    {
    }

    /**
     * Stores the values both in the fields and in the argument bundle, so they survive when the
     * system rebuilds the fragment through the no-argument constructor.
     */
    public ShowRankingGeneralFragment(boolean fromMenu, String route)
    {
        mFromMenu = fromMenu;
        mRoute = route;
        Bundle args = new Bundle();
        args.putBoolean("fromMenu", fromMenu);
        args.putString("route", route);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that the system recreates gets its page back from its arguments.
        if (getArguments() != null) {
            mFromMenu = getArguments().getBoolean("fromMenu");
            mRoute = getArguments().getString("route");
        }
    }

    @Override
    public String getFragmentPageName() {
        return "rankingGeneral";
    }


    private ListView mUsersListView;
    private TextView mNoDataTV;
    private ImageView mNoDataImage;

    /**
     * Rebuilt on each processJSONPuntos call and set to null when a reply has neither "users" nor
     * "ranking". A parse failure leaves the value from the previous call in place.
     */
    RankingListViewAdapter mRankingLVAdapter;

    /**
     * Root of the inflated layout; processJSONPuntos takes its context from it and looks up the
     * "me" row inside it.
     */
    private View myView;


    public String getFragmentTag() {
        return "fragmentRankingGeneral";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any exception while inflating or wiring the views, including one from the cached-data
        // step escaping its own catch, makes the fragment show the error layout instead.
        try {
            myView = inflater.inflate(R.layout.ranking_list, container,
                    false);

            findAndInitViews(myView);

            return myView;

        } catch (Exception e) {
            View errorView = inflater.inflate(R.layout.fragment_show_error,
                    container, false);
            Log.e("CreateViewError", "ShowRankingGeneralFragment", e);
            return errorView;
        }
    }



    private void findAndInitViews(View v) {


        mUsersListView = (ListView) v.findViewById(R.id.listView);
        mNoDataTV = (TextView) v.findViewById(R.id.noDataText);
        mNoDataImage = (ImageView) v.findViewById(R.id.noDataImage);



        //read ranking local
        final String argsOld = Utilities.loadStringFromSharedPrefs(getActivity(),
                AtcodeManager.currentAtcode, "RankingInfo");
        // With no cached reply the list stays as the layout defines it until the network reply
        // arrives; argsOld then stays null and is passed on as null.
        if (argsOld != null) {
            try {
                // The cached snapshot has no older one to compare with, so the second argument is
                // empty here.
                processJSONPuntos(argsOld,"");
            }
            catch (Exception ex)
            {
                Crashlytics.logException(ex);
            }
        }


        // For currentAtcode "abc" and route "period" the request path is
        // "atcodes/abc/ranking/period".
        ApiCalls.get("atcodes/"+AtcodeManager.currentAtcode + "/ranking/" + mRoute, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onFailure(String responseBody, Throwable error) {
                Log.d("error","falla="+error.toString());
                super.onFailure(responseBody, error);
            }

            @Override
            public void onSuccess(String response) {
                Log.d("ranking", "response "+response);
                if (response != null)
                {
                    // Storing before processing means the next visit starts from this reply.
                    // argsOld still holds the previous snapshot, captured before the request, and
                    // that is what the adapter receives.
                    Utilities.saveStringToSharedPrefs(getActivity(),AtcodeManager.currentAtcode, "RankingInfo", response.toString());
                    try {
                        processJSONPuntos(response.toString(),argsOld);
                    }
                    catch (Exception ex)
                    {
                        Crashlytics.logException(ex);
                    }
                }

                super.onSuccess(response);
            }
        });


    }

    /**
     * Hides the no-data text and image and shows the list; only the non-empty "ranking" branch
     * calls it.
     */
    private void ShowData() {

        mNoDataTV.setVisibility(View.GONE);
        mNoDataImage.setVisibility(View.GONE);
        mUsersListView.setVisibility(View.VISIBLE);
    }


    /**
     * Does nothing for null or empty input. The "users" branch builds the adapter without touching
     * the no-data views or the "me" row. The "ranking" branch also handles "me". The final step
     * attaches the adapter, or hides the list when there is none.
     */
    protected void processJSONPuntos(String args, String argsOld) {
        Log.d("ranking", "args=" + args);
        if (args != null && args.length() != 0) {
            JSONArray usersListArr;

            try {
                JSONObject argsJSON = new JSONObject(args);
                if (argsJSON.has("users")) {
                    Log.d("ranking", "json has users");
                    usersListArr = argsJSON.optJSONArray("users");
                    if (usersListArr != null) {
                        preloadTeams(usersListArr);
                        mRankingLVAdapter = new RankingListViewAdapter(
                                myView.getContext(), usersListArr, argsOld,mFromMenu );
                    }
                } else {
                    if (argsJSON.has("ranking")) {
                        usersListArr = argsJSON.optJSONArray("ranking");
                        Log.d("ranking", usersListArr+"");
                        // An empty or missing array hides the list and returns before the "me" row
                        // and the adapter step, so the adapter field keeps its previous value
                        // unattached.
                        if (usersListArr == null || usersListArr.length() == 0)
                        {
                            mUsersListView.setVisibility(View.GONE);
                            return;
                        }
                        ShowData();
                        preloadTeams(usersListArr);
                        mRankingLVAdapter = new RankingListViewAdapter(
                                myView.getContext(), usersListArr, argsOld,mFromMenu);
                    } else {
                        // Neither key present: the list is hidden at the end, but a "me" object is
                        // still drawn.
                        mRankingLVAdapter = null;
                    }

                    //CARGO EL ME
                    final LinearLayout meRanking = (LinearLayout) myView
                            .findViewById(R.id.meRanking);

                    // The layout may lack the meRanking container, so both this check and the else
                    // branch guard against null.
                    if (argsJSON.has("me") && meRanking != null) {
                        try {
                            meRanking.setVisibility(View.VISIBLE);
                            // getJSONObject throws when "me" or its "data" is missing. The catch
                            // below then keeps the list working, with the row already made
                            // visible.
                            final JSONObject JSON = argsJSON.getJSONObject("me");
                            Log.d("ranking", JSON.toString());

                            final JSONObject meJSON = JSON
                                    .getJSONObject("data");

                            if (meJSON.has("name")) {

                                String photoURL;

                                LayoutInflater inflater = (LayoutInflater) getActivity()
                                        .getSystemService(
                                                Context.LAYOUT_INFLATER_SERVICE);

                                final View meRankingItem = inflater
                                        .inflate(R.layout.ranking_item_me,
                                                meRanking, false);

                                TextView txtUserName = (TextView) meRankingItem
                                        .findViewById(R.id.userName);
                                TextView txtPosition = (TextView) meRankingItem
                                        .findViewById(R.id.puesto);
                                ImageView imgFoto = (ImageView) meRankingItem
                                        .findViewById(R.id.image);
                                TextView txtPuntos = (TextView) meRankingItem
                                        .findViewById(R.id.puntos);
                                txtUserName.setText(meJSON.getString("name"));


                                if (meJSON.has("photo_url")) {
                                    photoURL = meJSON.getString("photo_url");
                                    Picasso.with(myView.getContext())
                                            .load(photoURL)
                                            .placeholder(R.drawable.placeholder)
                                            .into(imgFoto);
                                }

                                if (JSON.has("position")) {
                                    String position = JSON.getString("position");
                                    // For example "3" is shown as is, while "-1" shows two blank
                                    // spaces in place of a number.
                                    if(!position.equals("-1")) {
                                        txtPosition.setText(position);
                                    }else{
                                        txtPosition.setText("  ");
                                    }

                                }

                                if(JSON.has("points")){
                                    String points = JSON.getString("points");
                                    // The points string is followed directly by the localized
                                    // suffix from R.string._puntos; without "points" the field is
                                    // hidden.
                                    txtPuntos.setText(points + myView.getContext().getString(R.string._puntos));
                                }else {
                                    txtPuntos.setVisibility(View.GONE);
                                }

                                // The cached ranking drew this row before the reply did.
                                meRanking.removeAllViews();
                                meRanking.addView(meRankingItem);
                            } else {
                                meRanking.setVisibility(View.GONE);
                            }

                        } catch (Exception ex) {
                            // SI FALLA NO MUESTRO EL DATO ME PERO DEJO EL RANKING FUNCIONANDO
                            Log.e("Ranking","me",ex);
                        }

                    } else if (meRanking != null) {
                        meRanking.setVisibility(View.GONE);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a JSONException, so a failed parse still attaches whatever adapter
            // an earlier call built.
            if (mUsersListView != null) {
                if (mRankingLVAdapter != null) {
                    mUsersListView.setAdapter(mRankingLVAdapter);
                } else {
                    mUsersListView.setVisibility(View.GONE);
                }
            }



        }

    }



    /**
     * Changes the ranking entries in place, so the adapter built right after sees the added data.
     * For each entry whose data has a non-empty "teams" array, the first team id matching the
     * "_id" of an atcode team puts that whole team object under "atcodeTeam". For example, user
     * teams ["t2","t5"] with atcode teams t5 and t2 give t2, because user order decides and t5 is
     * never checked.
     */
    private void preloadTeams(JSONArray rankingArray){

        // Without a "teams" array in the atcode info, all entries are left unchanged.
        JSONArray atcodeTeams = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode).optJSONArray("teams");

        if(atcodeTeams == null) return;

        for(int k = 0; k < rankingArray.length(); k++){
            JSONObject jsonObj = rankingArray.optJSONObject(k);
            JSONObject jsonData = jsonObj == null ? null : jsonObj.optJSONObject("data");
            if (jsonData == null) continue;

            //not team for this user
            JSONArray userTeams = jsonData.optJSONArray("teams");
            if(userTeams == null || userTeams.length() <= 0 ) continue;

            boolean findTeam = false;

            // findTeam ends the outer loop once a match is stored; the break ends the inner scan
            // over atcode teams.
            for(int j = 0; j < userTeams.length() && !findTeam; j++){
                for(int i=0; i < atcodeTeams.length(); i++){
                    JSONObject atcodeTeam = atcodeTeams.optJSONObject(i);
                    if(atcodeTeam == null) continue;

                    if(atcodeTeam.optString("_id").equals(userTeams.optString(j))){
                        try {
                            Log.d("ranking.friends.team","find atcodeTeam " + atcodeTeam);
                            jsonData.put("atcodeTeam",atcodeTeam);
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
