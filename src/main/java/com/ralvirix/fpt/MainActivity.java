/*
 * Extends the base main activity with the app's live-match features, all keyed by
 * AtcodeManager.currentAtcode. Joining a channel clears history when the channel changes, fetches
 * history, sends the join order, opens the live pager and calls changeContext. changeContext
 * reorders the stored match list so the joined match is first, stores it back in
 * MetadataManager.atcodeContext, rebuilds the game-status strip and patches the cached fixture,
 * downloading it when the cached copy cannot be patched. Live events go into history; they update
 * the live pager when it is shown, play a sound when it is not, and can update the user's ranking.
 * The class also adds a "user_team" side-menu entry, a tournament popup on the action-bar title, a
 * first-run tutorial overlay and a slide-in notice when a friend connects.
 */
package com.ralvirix.fpt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.baseclient.v4.camera.ShowCameraFragment;
import com.ralvirix.baseclient.v4.fixture.FixtureController;
import com.ralvirix.baseclient.v4.fixture.FixtureObject;
import com.ralvirix.baseclient.v4.fixture.FixtureRecyclerAdapter;
import com.ralvirix.baseclient.v4.fixture.ShowFixturePagerFragment;
import com.ralvirix.baseclient.v4.fixture.ShowFixtureSectionPagerFragment;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBadgeFragmentV2;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.team.TeamFragment;
import com.ralvirix.baseclient.v4.youtube.YoutubeListAdapter;
import com.ralvirix.fpt.context.CurrentMatch;
import com.ralvirix.fpt.context.ShowContextFragment;
import com.ralvirix.fpt.userteam.FotosAdapter;
import com.ralvirix.fpt.userteam.FotosDetailPagerActivity;
import com.ralvirix.fpt.userteam.FotosFragment;
import com.ralvirix.fpt.userteam.TeamDetailFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.JSONClasses;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides hooks of the base activity. The fields mChannel, mCurrentFragment and mFixture tie the
 * live, context and fixture flows together.
 */
public class MainActivity extends com.ralvirix.baseclient.v4.MainActivity {

    /**
     * Support action bar cached in onCreate. onPrepareOptionsMenu switches it between the plain
     * title and the custom tournament-title view.
     */
    ActionBar mActionBarSecundario;
    /**
     * Tournament name label inside the custom action-bar view. onPrepareOptionsMenu fills it when
     * a fixture pager is the current fragment.
     */
    TextView mCustomTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity sets itself up first, and the action bar is read only after that.
        super.onCreate(savedInstanceState);

        mActionBarSecundario = getSupportActionBar();
        if(mActionBarSecundario != null){
            // The custom view starts out replacing the plain title. onPrepareOptionsMenu later
            // resets both flags each time the menu is prepared.
            mActionBarSecundario.setDisplayShowTitleEnabled(false);
            mActionBarSecundario.setDisplayShowCustomEnabled(true);
            View customView = getLayoutInflater().inflate(R.layout.actionbar_title, null);
            mCustomTitle = (TextView) customView.findViewById(R.id.actionbarTitle);
            ImageView customImage = (ImageView) customView.findViewById(R.id.actionBarImage);

            // The label and the image each get their own listener, and both open the same
            // tournament popup anchored on the view that was clicked.
            mCustomTitle.setOnClickListener(customBatTitleOnClick());
            customImage.setOnClickListener(customBatTitleOnClick());

            mActionBarSecundario.setCustomView(customView);
        }



        // The listener sets showUserTeam and invalidates the options menu, so the menu is rebuilt
        // once the team data arrives.
        IFPTData data = new FPTData();
        IOnFPTDataUpdateListener listener = new IOnFPTDataUpdateListener() {
            @Override
            public void OnFPTDataUpdate() {
                showUserTeam = true;
                Log.d("FPTData","OnFPTDataUpdateListener");
                supportInvalidateOptionsMenu();
            }
        };

        // The user's team is saved as JSON in shared preferences under the current atcode. It is
        // parsed into a TeamItem, and an update starts only when that item has metadata, using
        // metadata.id as the team id. A missing or empty string skips the update entirely.
        String team = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "userTeam");
        if (team != null && !team.isEmpty()) {
            JSONClasses.TeamItem userTeam = (new GsonBuilder()).create().fromJson(team, JSONClasses.TeamItem.class);
            if(userTeam.metadata!=null){
                String teamId = userTeam.metadata.id;
                data.update(this, AtcodeManager.currentAtcode, teamId, listener);
            }
        }
    }

    /**
     * A new listener is built for each call. Its click handler opens the tournament popup on the
     * clicked view and logs a warning.
     */
    private View.OnClickListener customBatTitleOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuTorneos(v);
                Log.w("MainActivity", "ActionBar's title clicked.");
            }
        };
    }

    /**
     * Fills a popup with the tournaments of the fixture whose id is in mFixture, using each array
     * index as the item id. For example, with tournaments [A, B], choosing B calls
     * openFixture2(mFixture, "B", 1). When the fixture is not cached, the method returns before
     * show, so no popup appears.
     */
    private void openMenuTorneos(View v){

        PopupMenu popup = new PopupMenu(this,v);

        FixtureObject fo = FixtureController.getFixtureObject(this, AtcodeManager.currentAtcode, mFixture);
        if (fo == null) {
            return;
        }
        FixtureObject.FixtureTournament[] torneos = fo.tournaments;
        for (int i = 0; i < torneos.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, torneos[i].name);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openFixture2(mFixture,item.getTitle().toString(),item.getItemId());
                return true;
            }
        });
        popup.show();
    }

    /**
     * Set true when a live event arrives while another fragment is current.
     */
    private boolean newVivoCommand = false;
    /**
     * Counts live events that arrive while another fragment is current.
     */
    private int newVivoCounter = 0;

    /**
     * Created lazily on the first such event and released in onDestroy.
     */
    private SoundPool mVivoSound;
    /**
     * Sample id returned by load and used for later plays.
     */
    private int mVivoSoundId;
    /**
     * True only after the load-complete callback reports status 0. Until then, direct plays are
     * skipped.
     */
    private boolean mVivoSoundLoaded = false;

    @Override
    public void onDestroy() {
        // Releasing the pool and clearing the fields means a later executeVivo call builds and
        // loads a new pool.
        if (mVivoSound != null) {
            mVivoSound.release();
            mVivoSound = null;
            mVivoSoundLoaded = false;
        }
        super.onDestroy();
    }

    @Override
    protected void executeVivo(JSONObject jsonInfo) {
        // Every incoming event is stored in history first. The returned position is passed to the
        // pager only when the pager is visible.
        int position = addElementToHistory(this, jsonInfo, AtcodeManager.currentAtcode);
        // Any other fragment being current marks a pending event and plays a sound. When no
        // fragment is set, or the live pager is current, the pager is updated in place instead.
        if (mCurrentFragment != null && mCurrentFragment.getClass() != ShowVivoPagerFragment.class) {

            newVivoCommand = true;
            newVivoCounter++;
            // A single-stream pool is built once and kept to play the notification sound.
            if (mVivoSound == null) {
                mVivoSound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                // On the first event, the sample cannot be played until loading finishes, so the
                // completion callback both sets the loaded flag and plays it. Events that arrive
                // while the sample is still loading produce no extra sound.
                mVivoSound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (status == 0) {
                            mVivoSoundLoaded = true;
                            soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                        }
                    }
                });
                mVivoSoundId = mVivoSound.load(this, R.raw.new_vivo_element, 1);
            } else if (mVivoSoundLoaded) {
                // Plays at full left and right volume with priority 1, no loop and normal rate.
                float volume = 1;
                mVivoSound.play(mVivoSoundId, volume, volume, 1, 0, 1f);
            }

        } else {
            // The pager is found by its tag. If it is not attached, only the history entry is
            // kept.
            ShowVivoPagerFragment vivoFragment = (ShowVivoPagerFragment)getSupportFragmentManager().findFragmentByTag(ShowVivoPagerFragment.TAG);
            if(vivoFragment != null){
                // Resets the pager's static filter flag before updating the pager.
                ShowVivoPagerFragment.filterPressed = false;
                // Uses the event's args.historyId, but when the pager's current item is an
                // "sh_poll2" event, that item's own id is passed instead.
                String historyId = jsonInfo.optJSONObject("args").optString("historyId");
                JSONObject currentHistory = vivoFragment.getCurrentHistory();
                if(currentHistory.optString("event").equals("sh_poll2")){
                    historyId = currentHistory.optString("id");
                }
                vivoFragment.updateVivoPager(jsonInfo, position, historyId);
            }
        }

        // For "poll_final_response2" events that carry a ranking, the user's points are stored and
        // displayed. The position is blanked when it is empty or negative; otherwise it is shown
        // and cached. For example, "-1" clears the label, while "12" shows 12 and sets
        // UserDataManager.userRankingPos. A missing "me" or "position" throws; the exception is
        // caught and logged, and the remaining steps are skipped.
        try {
            String event = jsonInfo.getString("event");
            Log.d("ShowPoll2Ranking", "event " + event);
            if (event.equals("poll_final_response2")) {
                Log.d("ShowPoll2Ranking", "jsonInfo " + jsonInfo);
                if (jsonInfo.getJSONObject("args").has("ranking")) {
                    JSONObject me = jsonInfo.getJSONObject("args").getJSONObject("ranking").getJSONObject("me");
                    String userPoints = me.optString("points");
                    // optString yields "" when points is absent, so that case leaves the stored
                    // points unchanged.
                    if (!userPoints.equals("")) {
                        UserDataManager.setUserPoints(this, userPoints, AtcodeManager.currentAtcode);
                        Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode, "userPoints", userPoints);
                        TextView txtPoints = (TextView) findViewById(R.id.userPoints);
                        txtPoints.setText(userPoints);
                    }

                    String userRankingPosition = me.getString("position");
                    TextView txtPosition = (TextView) findViewById(R.id.userRankPosition);
                    if (userRankingPosition == null || userRankingPosition.equals("") || Integer.parseInt(userRankingPosition) < 0) {
                        txtPosition.setText("");
                    } else {

                        txtPosition.setText(userRankingPosition);
                        UserDataManager.userRankingPos = userRankingPosition;
                    }
                }
            }
        }catch(JSONException ex){
            Log.e("executeVivo","parsing ranking from poll_final_response2",ex);
        }

        // Invalidating on every event makes onPrepareOptionsMenu run again.
        supportInvalidateOptionsMenu();
    }

    /**
     * Id of the fixture last shown in a fixture pager, captured in onPrepareOptionsMenu. It stays
     * empty until one is shown, and the tournament popup reads it.
     */
    String mFixture = "";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each pass starts from the plain title. Only a fixture pager switches back to the custom
        // view and sets the tournament name.
        mActionBarSecundario.setDisplayShowTitleEnabled(true);
        mActionBarSecundario.setDisplayShowCustomEnabled(false);
        Fragment fragment = getCurrentFragment();
        // El seteo del titulo del actionBar de la barra de torneos
        if(fragment instanceof ShowFixturePagerFragment){
            mFixture = ((ShowFixturePagerFragment) fragment).mFixtureId;
            // Index into the fixture's tournaments array. For example, index 1 makes
            // tournaments[1].name the title.
            int tournamentId = ((ShowFixturePagerFragment) fragment).mTournamentIndex;
            mActionBarSecundario.setDisplayShowTitleEnabled(false);
            mActionBarSecundario.setDisplayShowCustomEnabled(true);
            FixtureObject fo = FixtureController.getFixtureObject(this, AtcodeManager.currentAtcode, mFixture);
            if(fo!= null) {
                FixtureObject.FixtureTournament[] torneos = fo.tournaments;
                mCustomTitle.setText(torneos[tournamentId].name);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set true again by the FPTData listener, and already true from the start.
     */
    boolean showUserTeam = true;

    /**
     * Handles the "user_team" entry added in setUpSideMenu by opening the saved team's detail
     * page. Nothing happens when no team is saved. Every other id goes to the base implementation.
     */
    @Override
    public void showSection(String menuItemId) {
        if(menuItemId!=null && menuItemId.equals("user_team")){
            String team = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "userTeam");
            if (team != null && !team.isEmpty()) {
                JSONClasses.TeamItem userTeam = (new GsonBuilder()).create().fromJson(team, JSONClasses.TeamItem.class);
                openTeamDetail(userTeam.name);
            }
        }else {
            super.showSection(menuItemId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The live action opens the context section with a fixed title, rebuilds the menu and
        // dismisses the wait dialog.
        if(item.getItemId()==R.id.action_show_vivo){
            openContextSection("Futbol en Vivo");
            supportInvalidateOptionsMenu();
            dismissWaitDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the matches parsed from currentContext, with the one whose matchId equals channel
     * moved to the front. For example, [m1, m2, m3] with channel "m2" gives [m2, m1, m3]. Matches
     * with the channel's id are left out of others and pos keeps the last one, so duplicates of
     * that id collapse into one entry. When Gson yields null, an empty array is returned.
     */
    private JSONArray getOrderedContext(String channel, String currentContext){
        JSONArray ret = new JSONArray();
        List<CurrentMatch> others = new ArrayList<>();

        final Gson gson = new GsonBuilder().create();
        CurrentMatch[] context = gson.fromJson(currentContext, CurrentMatch[].class);
        if(context!=null){
            int pos = -1;
            for(int i=0;i<context.length;i++){
                CurrentMatch cm = context[i];
                if(!cm.matchId.equals(channel)){
                    others.add(cm);
                }else{
                    pos = i;
                }
            }
            try {
                // The channel's match goes first only when a match has the channel's id; otherwise
                // every match is already in others, so the order is unchanged.
                if(channel!=null && pos>=0) {
                    ret.put(new JSONObject(gson.toJson(context[pos])));
                }
                for(CurrentMatch other : others){
                    ret.put(new JSONObject(gson.toJson(other)));
                }
            } catch (Exception ex) {
                // A conversion error is logged to Crashlytics, and the entries added before it are
                // returned.
                Crashlytics.logException(ex);
            }
        }
        return ret;
    }

    @Override
    protected void joinToChannel(String context) {
        Log.d("context_fpt","jointToChannel: "+context);
        if(mChannel==null || !mChannel.equals(context)) {
            AtcodeManager.clearHistory(this.getApplicationContext(), AtcodeManager.currentAtcode);
        }
        mChannel = context;
        getHistory();
        sendOrderToJoin(context);
        openVivo("");
        // Re-renders the stored context for the current atcode so it is reordered around the new
        // channel.
        String currentMatch = MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode);
        changeContext(currentMatch);
    }

    @Override
    protected void refreshFragment() {
        super.refreshFragment();
        Log.d("refresh_1","Refresh");
    }

    @Override
    protected void openContextSection(String sectionName){
        if(MetadataManager.atcodeContext.containsKey(AtcodeManager.currentAtcode)) {

            String currentContext = MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode);
            final Gson gson = new GsonBuilder().create();

            CurrentMatch[] myDataset = gson.fromJson(currentContext, CurrentMatch[].class);

            if (myDataset.length < 1) {
                showSection("_feed_1401490298007");
            } else {
                ShowContextFragment afragment = ShowContextFragment.newInstance(currentContext);
                afragment.setOnInteractiveSelectedListener(new ShowContextFragment.OnInteractiveSelectedListener() {
                    @Override
                    public void onInteractiveSelected(final CurrentMatch match) {
                        // The subscribe callback re-sends the join order for this match, and
                        // joinToChannel then switches the channel immediately.
                        setOnSubscribed(new OnSubscribed() {
                            @Override
                            public void onSubscribed() {
                                sendOrderToJoin(match.matchId);
                            }
                        });
                        joinToChannel(match.matchId);
                    }
                });

                afragment.setOnMatchSelected(new ShowContextFragment.OnMatchSelectedListner() {
                    @Override
                    public void onMatchSelected(CurrentMatch match) {
                        // Selecting a match card opens the section at the match's data.path.
                        showSection(match.data.path);
                    }
                });
                // The fragment is shown first, and then its title and the activity title are set
                // to the section name.
                replaceFragment(afragment, null, afragment.getFragmentTag());
                afragment.setFragmentTitle(sectionName);
                setTitle(sectionName);
            }
        }
    }

    @Override
    protected void openVivo(String channel){

        // The tutorial flag defaults to true and is saved as false once the overlay has been
        // shown, so the overlay appears on the first live view for each atcode.
        boolean firstTimeLive = Utilities.loadBooleanFromSharedPrefs(this, AtcodeManager.currentAtcode, "firstTimeLive",true);
        Log.d("overlay.tutorial", "firstTimeLive " + firstTimeLive);
        if(firstTimeLive){
            initOverlayTutorial();
            Utilities.saveBooleanToSharedPrefs(this, AtcodeManager.currentAtcode, "firstTimeLive", false);
        }

        // The base implementation runs before the user header below is shown and filled.
        super.openVivo(channel);

        final View userDataContainer = findViewById(R.id.userDataContainer);
        userDataContainer.setVisibility(View.VISIBLE);

        // Tapping the user's name or picture opens the badge screen.
        final TextView usersName = (TextView) findViewById(R.id.userName);
        usersName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBadge();
            }
        });
        final ImageView userImage = (ImageView) findViewById(R.id.userPicture);
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBadge();
            }
        });
        // Stored user JSON supplies the name, or the anonymous string when "name" is absent. It
        // also supplies a photo_url, which Picasso loads with a circular crop. Bad JSON is logged,
        // and the header keeps its current contents.
        String userData = UserDataManager.getUserData(this.getApplicationContext());
        if(userData!=null && !userData.equals("")){
            try {
                JSONObject user = new JSONObject(userData);
                if(user.has("name")){
                    if(usersName!=null) {
                        usersName.setText(user.getString("name"));
                    }
                }else{
                    usersName.setText(R.string.anonimo);
                }

                String userPhotoUrl = user.optString("photo_url");
                if(userPhotoUrl!=null && !userPhotoUrl.equals("")){
                    if(userImage!=null) {

                        Picasso.with(this).load(userPhotoUrl).fit().centerCrop().transform(new CircularTransformation()).into(userImage);
                    }
                }
            }catch(JSONException ex){
                Log.e("ShowUserData","JsonException",ex);
            }
        }

        // The ranking logo, the ranking label and the points label each open the "ranking"
        // section. Each one is wired only if it exists in the layout.
        ImageView rankingLogo = (ImageView)findViewById(R.id.ranking_logo);
        if(rankingLogo!=null) {
            rankingLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSection("ranking");
                }
            });
        }

        TextView lblRanking = (TextView)findViewById(R.id.lbl_ranking);
        if(lblRanking!=null){
            lblRanking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSection("ranking");
                }
            });
        }

        TextView lblPoints = (TextView)findViewById(R.id.lbl_points);
        if(lblPoints!=null){
            lblPoints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSection("ranking");
                }
            });
        }

        TextView txtPoints =(TextView) findViewById(R.id.userPoints);
        // Cached points are shown immediately, and the server response below overwrites them.
        String currentuserPoints = Utilities.loadStringFromSharedPrefs(this,AtcodeManager.currentAtcode,"userPoints");
        if(currentuserPoints!=null){
            if(txtPoints!=null){
                txtPoints.setText(currentuserPoints);
            }
        }

        // The request path is built as "user/points/<atcode>/<channel>". For example, atcode "abc"
        // with resource value "x" gives "user/points/abc/x". A null resource string becomes "".
        String channelName = getString(R.string.points_url);
        if(channelName==null) channelName = "";
        ApiCalls.get("user/points/" + AtcodeManager.currentAtcode + "/" + channelName, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if(response != null) {
                    try {
                        Log.d("Points","response: "+response);
                        JSONObject points = new JSONObject(response);
                        // Only the "me" object is read. Its points are cached and displayed, and
                        // its position is shown unless it is exactly "-1", which blanks the label.
                        // Both labels then also open the ranking section.
                        if(points.has("me")) {
                            JSONObject me = points.getJSONObject("me");
                            final String userPoints = me.getString("points");
                            Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode, "userPoints", userPoints);
                            if(txtPoints!=null){
                                txtPoints.setText(userPoints);
                                txtPoints.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showSection("ranking");
                                    }
                                });
                            }

                            String userRankingPosition = me.getString("position");
                            Log.d("ShowUserPoints","position "+userRankingPosition);
                            TextView txtPosition = (TextView)findViewById(R.id.userRankPosition);
                            if(txtPosition!=null){
                                if(userRankingPosition.equals("-1")){
                                    txtPosition.setText("");
                                }else {

                                    UserDataManager.userRankingPos = userRankingPosition;
                                    txtPosition.setText(userRankingPosition);
                                }

                                txtPosition.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showSection("ranking");
                                    }
                                });
                            }

                        }
                    }catch(JSONException ex){
                        Log.e("ShowUserPoints","JsonException",ex);
                    }
                }
            }
        });
        // The wait dialog is dismissed as soon as the request is issued, not when the response
        // arrives.
        dismissWaitDialog();
    }

    /**
     * One tutorial slide; support-fragment adds only public static fragment classes.
     */
    public static class OverlaySlide extends Fragment {
        /**
         * The layout id is stored in the arguments, so a fragment recreated by the FragmentManager
         * inflates the same slide.
         */
        static OverlaySlide of(int layout) {
            OverlaySlide slide = new OverlaySlide();
            Bundle args = new Bundle();
            args.putInt("layout", layout);
            slide.setArguments(args);
            return slide;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated properly.
            return inflater.inflate(getArguments().getInt("layout"), container, false);
        }
    }

    /**
     * Serves three tutorial slides. Any index of 2 or more falls to the third layout.
     */
    private class OverlayTutorialPagerAdapter extends FragmentStatePagerAdapter {

        public OverlayTutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {


            Log.d("overlay.tutorial","get item "+i);
            switch(i) {
                case 0:
                    return OverlaySlide.of(R.layout.overlay_slide_1);
                case 1:
                    return OverlaySlide.of(R.layout.overlay_slide_2);
                default:
                    return OverlaySlide.of(R.layout.overlay_slide_3);
            }
        }

        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem and with the page-2 check in
            // initOverlayTutorial.
            return 3;
        }

    }

    /**
     * Shows the overlay pager. The listener hides the overlay when the third page (index 2) is
     * selected.
     */
    private void initOverlayTutorial(){

        final View overlayLayout = findViewById(R.id.overlay_layout);
        overlayLayout.setVisibility(View.VISIBLE);
        ViewPager mTutorialPager = (ViewPager) findViewById(R.id.overlay_pager);
        PagerAdapter mTutorialPagerAdapter = new OverlayTutorialPagerAdapter(getSupportFragmentManager());
        mTutorialPager.setAdapter(mTutorialPagerAdapter);
        mTutorialPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int page) {
                Log.d("overlay.tutorial", "page selected " + page);

                if (page == 2) {
                    overlayLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public SideMenuListAdapter createSideMenuListAdapter(){

        return new SideMenuListAdapter(this, mSideMenuList, mSideMenuHashMap);
    }

    @Override
    protected void setUpSideMenu() {
        super.setUpSideMenu();

        int i = 0;
        for(;i<mSideMenuList.size() && !mSideMenuList.get(i).equals("login");i++){

        }
        if(i!=mSideMenuList.size() && mSideMenuList.size()!=0) {
            mSideMenuList.add(i + 1, "user_team");
        }else{
            mSideMenuList.add("user_team");
        }
        mSideMenuHashMap.put("user_team",
                "{\ntype: \"user_team\",\ninclude: true,\ntitle: \"Mi Equipo\",\nid: \"user_team\"\n}");
    }

    /**
     * Uses the last path segment of info.path as the section id. It scans the atcode's menu for a
     * fixture entry with that id, preferring url_gz over url; if several entries match, the last
     * one wins. After the download, a fixture pager or section fragment that is current is
     * refreshed. Failures are ignored.
     */
    private void updateFixture(JSONObject info){
        String path = info.optString("path");
        Uri sectionNameUri = Uri.parse(path);
        final String sectionName = sectionNameUri.getLastPathSegment();
        JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);
        JSONArray arrayTemp = atcodeInfo.optJSONArray("menu");
        if(arrayTemp != null) {
            String url = "";
            for(int i=0;i<arrayTemp.length();i++) {
                JSONObject jobj = arrayTemp.optJSONObject(i);
                if(jobj != null){
                    if(jobj.optString("type").equals("fixture") && jobj.optString("id").equals(sectionName)) {
                        url = jobj.optString("url");
                        String urlgz = jobj.optString("url_gz");
                        if(urlgz!=null && !urlgz.equals("")){
                            url = urlgz;
                        }
                    }
                }
            }
            if(!url.isEmpty()) {
                FixtureController.downloadFixture(this.getApplicationContext(), AtcodeManager.currentAtcode, sectionName, url, new AtcodeManager.StringCallback() {
                    @Override
                    public void onFinishRequest(String result) {
                        if (mCurrentFragment != null && (mCurrentFragment.getClass() == ShowFixturePagerFragment.class ||
                                mCurrentFragment.getClass() == ShowFixtureSectionPagerFragment.class)) {

                            mCurrentFragment.refreshFragment(sectionName);

                            Log.d("fixture_refresh", "is in fragment");
                        }
                    }

                    @Override
                    public void onFailureRequest(String responseText) {

                    }
                });
            }
        }
    }

    /**
     * Builds one game-status card from a context entry. Tapping the card opens data.path. The card
     * shows state.comment when it is present; otherwise it shows a label chosen by type.
     */
    private LinearLayout populateContextView(JSONObject jsonInfo) throws JSONException{
        Log.d("changeContext", "MainActivityV2 " + jsonInfo);

        LinearLayout gameStatus = (LinearLayout) getLayoutInflater().inflate(R.layout.game_status,null);

        ImageView localFlag = (ImageView) gameStatus.findViewById(R.id.localTeamFlag);
        TextView localName = (TextView) gameStatus.findViewById(R.id.localTeamShortName);

        ImageView visitFlag = (ImageView) gameStatus.findViewById(R.id.visitTeamFlag);
        TextView visitName = (TextView) gameStatus.findViewById(R.id.visitTeamShortName);

        final JSONObject data = jsonInfo.getJSONObject("data");

        TextView comment = (TextView)gameStatus.findViewById(R.id.comment);
        gameStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    showSection(data.getString("path"));
                }catch(JSONException je){
                    je.printStackTrace();
                }
            }
        });

        String commentStr = "";
        if(data.has("state")) {
            JSONObject state = data.getJSONObject("state");
            if(state.has("comment")) {
                commentStr = state.optString("comment");
            }
        }

        if(!commentStr.equals("")){
            comment.setText(commentStr);
        }else {
            // "live" shows "AHORA" and "finished" shows "FINALIZADO", each with a fixed background
            // colour. Any other type leaves the comment as laid out.
            if (jsonInfo.optString("type").equals("live")) {
                comment.setText("AHORA");
                comment.setBackgroundColor(Color.parseColor("#6B0604"));
            } else if (jsonInfo.optString("type").equals("finished")) {
                comment.setText("FINALIZADO");
                comment.setBackgroundColor(Color.parseColor("#040f68"));
            }
        }

        JSONObject team1 = data.getJSONObject("team1");
        // Team names are shown in upper case. A logo is loaded only when its URL is non-empty.
        localName.setText(team1.getString("name").toUpperCase());
        String flag1url = team1.optString("logo");
        if(!flag1url.equals("")) {
            Picasso.with(this).load(flag1url).into(localFlag);
        }

        JSONObject team2 = data.getJSONObject("team2");
        visitName.setText(team2.getString("name").toUpperCase());
        String flag2url = team2.optString("logo");
        if(!flag2url.equals("")) {
            Picasso.with(this).load(flag2url).into(visitFlag);
        }

        LinearLayout layoutNextMatch = (LinearLayout) gameStatus.findViewById(R.id.layoutNextMatch);
        LinearLayout layoutScore = (LinearLayout) gameStatus.findViewById(R.id.layoutScore);

        // "live" and "finished" show the score row, "next" shows the stadium and schedule row, and
        // any other type leaves both rows as laid out.
        if (jsonInfo.has("type")) {

            if (jsonInfo.getString("type").equals("live") || jsonInfo.getString("type").equals("finished")) {

                if (layoutScore != null)
                    layoutScore.setVisibility(View.VISIBLE);

                if (layoutNextMatch != null)
                    layoutNextMatch.setVisibility(View.GONE);


                TextView localScore = (TextView) gameStatus.findViewById(R.id.localGoalsScored);
                TextView visitScore = (TextView) gameStatus.findViewById(R.id.visitGoalsScored);

                // A missing score shows "-". Otherwise the score is read with optInt, which gives
                // 0 for a value that is not a number.
                if (team1.has("score")) {
                    localScore.setText(String.valueOf(team1.optInt("score")));
                } else {
                    localScore.setText("-");
                }

                if (team2.has("score")) {
                    visitScore.setText(String.valueOf(team2.optInt("score")));
                } else {
                    visitScore.setText("-");
                }
            } else if (jsonInfo.getString("type").equals("next")) {

                if (layoutScore != null)
                    layoutScore.setVisibility(View.GONE);

                if (layoutNextMatch != null)
                    layoutNextMatch.setVisibility(View.VISIBLE);

                TextView txtStadium = (TextView) gameStatus.findViewById(R.id.txtStadium);
                TextView txtSchedule = (TextView) gameStatus.findViewById(R.id.txtSchedule);

                txtStadium.setText(data.optString("stadium"));

                if (data.has("schedule")) {

                    // Treats schedule as epoch milliseconds and formats it as day/month/year
                    // hours:minutes in the device's default time zone.
                    long timestamp = data.getLong("schedule");


                    DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(timestamp);

                    txtSchedule.setText(formatter.format(calendar.getTime()));


                }

            }
        }
        return gameStatus;
    }

    @Override
    protected void changeContext(String context) {

        JSONArray jsonArrayInfo = getOrderedContext(mChannel,context);
        Log.d("lifecycle","changeContext ="+jsonArrayInfo);
        MetadataManager.atcodeContext.put(AtcodeManager.currentAtcode, jsonArrayInfo.toString());

        if (mCurrentFragment != null && mCurrentFragment.getClass() == ShowContextFragment.class) {
            Log.d("lifecycle","Fragment refreshed");
            mCurrentFragment.refreshFragment();
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.game_status_container);
        container.removeAllViews();

        for(int i=0; i<jsonArrayInfo.length(); i++) {

            try {
                JSONObject jsonInfo = jsonArrayInfo.getJSONObject(i);
                View v = populateContextView(jsonInfo);
                container.addView(v);
            }catch(Exception ex){
                Log.e("changeContext","MainActivityV2",ex);
            }
        }

        // Receives the container and the full list after all cards are added.
        ContextAnimation.startAnimations(this, container, jsonArrayInfo);


        updateFixtureV2(jsonArrayInfo);
    }

    // Download the Fixture and Update the Fixture if is neccessary.
    private void updateFixtureV2(JSONArray jsonInfo){

        for(int i=0;i<jsonInfo.length();i++){
            JSONObject jsData = jsonInfo.optJSONObject(i);
            JSONObject jsDataMatch = jsData.optJSONObject("data");

            // optInt gives 0 when matchId is absent.
            int matchId = jsData.optInt("matchId");
            String matchTitle = jsDataMatch.optString("title");
            String matchData = jsDataMatch.optString("data");
            String matchSchedule = jsDataMatch.optString("schedule");
            String matchStadium = jsDataMatch.optString("stadium");

            JSONObject jsDataMatchState = jsDataMatch.optJSONObject("state");
            String matchStateComment = jsDataMatchState != null ? jsDataMatchState.optString("comment") : "";

            String matchStatus = jsDataMatch.optString("status");

            Log.d("Dirty_Status", matchStatus);

            // Asigno y parseo los datos del json
            String scoreT1 = jsDataMatch.optJSONObject("team1").optString("score", "null");
            String scoreT2 = jsDataMatch.optJSONObject("team2").optString("score", "null");

            String jsURL = jsDataMatch.optString("path");

            Uri url = Uri.parse(jsURL);

            // Obtengo los parametros faltantes de la uri.
            String tournamentParam = url.getQueryParameter("tournamentid");
            String dateParam = url.getQueryParameter("dateid");
            if (tournamentParam == null || dateParam == null) {
                continue;
            }
            int tournamentId = Integer.parseInt(tournamentParam);
            int dateId = Integer.parseInt(dateParam);
            String sectionName = url.getLastPathSegment();

            // Actualizo los datos dentro del FixtureObject.
            FixtureObject fo = FixtureController.getFixtureObject(this, AtcodeManager.currentAtcode, sectionName);
            // Indexes are checked before use. When the fixture is not cached or the indexes fall
            // outside it, updateFixture downloads the fixture again.
            if(fo != null && fo.tournaments.length > tournamentId && fo.tournaments[tournamentId].dates.length > dateId) {
                FixtureObject.FixtureMatch[] matches = fo.tournaments[tournamentId].dates[dateId].matches;
                for (FixtureObject.FixtureMatch match : matches){
                    // Every cached match with this ID is updated in place.
                    if(match.ID == matchId){
                        match.dirty = true;
                        // optString yields the text "null" when a score is JSON null or absent, so
                        // that value is skipped and the cached score is kept instead of being parsed.
                        if(!scoreT1.equals("null")) {
                            match.team1.score = Integer.parseInt(scoreT1);
                        }
                        if(!scoreT2.equals("null")) {
                            match.team2.score = Integer.parseInt(scoreT2);
                        }
                        match.status = matchStatus;
                    }
                }
            }
            else {
                Log.d("FixtureObcject_null","es nulo");
                try {
                    updateFixture(jsonInfo.getJSONObject(i).getJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void openBadge(){
        // Selecting a team rebuilds the options menu and the side menu. The title comes from the
        // "login" section, falling back to the default side-menu title or "[LOGIN]".
        ShowBadgeFragmentV2 badgeFragmentV2 = new ShowBadgeFragmentV2();
        badgeFragmentV2.setTeamSelectedListener(new TeamFragment.TeamSelectedListener() {
            @Override
            public void onTeamSelected(JSONObject team) {
                Log.d("badge.teamselected","team "+team);
                MainActivity.this.supportInvalidateOptionsMenu();
                setUpSideMenu();
            }
        });
        replaceFragment(badgeFragmentV2,null,badgeFragmentV2.getFragmentTag());
        String defaultMenuItem = "[LOGIN]";
        if(Utilities.mDefaultSideMenu.containsKey("login")){
            defaultMenuItem = Utilities.mDefaultSideMenu.get("login");
        }
        String title = getSectionTitle("login", defaultMenuItem);
        badgeFragmentV2.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Opens the team page for the saved team and wires its callbacks. Matches open their section,
     * photos open the detail pager at the tapped position, videos play by id, and uploads open the
     * camera.
     */
    private void openTeamDetail(final String teamName){

        TeamDetailFragment fragment = new TeamDetailFragment();
        fragment.setOnMatchSelectedListner(new FixtureRecyclerAdapter.OnMatchSelectedListener() {
            @Override
            public void onMatchSelected(String path) {
                showSection(path);
            }
        });

        fragment.setUploadMediaRequest(new FotosFragment.UploadMediaRequest() {
            @Override
            public void OnUploadMediaRequested() {
                // An empty success listener is set before the camera opens.
                mOnUploadSuccessListener = new ShowCameraFragment.OnUploadSuccessListener() {
                    @Override
                    public void OnUploadSuccess() {
                    }
                };
                // The upload tag comes from the team name in upper case with spaces replaced, so
                // "Blue Team" becomes "user_upload_BLUE_TEAM".
                String temp = teamName.toUpperCase().replace(" ", "_");
                MainActivity.this.openCameraFragment("Subi tu aguante", new String[]{"user_upload_" + temp});
            }
        });
        fragment.setOnImageClickListener(new FotosAdapter.IOnImageClickListener() {
            @Override
            public void onClick(JSONClasses.ImageMedia[] mDataset, int position) {
                Intent mainIntent = new Intent().setClass(
                        MainActivity.this, FotosDetailPagerActivity.class);
                Bundle b = new Bundle();
                // The list returned by Arrays.asList is serializable, so the cast holds.
                b.putSerializable("images", (Serializable) Arrays.asList(mDataset));
                b.putInt("position", position);
                mainIntent.putExtras(b);
                startActivity(mainIntent);
            }
        });
        fragment.setOnVideoSelectedListener(new YoutubeListAdapter.OnVideoSelectedListener() {
            @Override
            public void OnYoutubeSelected(String title, String videoID) {
                playYoutubeVideo(videoID);
            }
        });

        Bundle b = new Bundle();
        // The fragment receives the current atcode through its arguments.
        b.putString("atcode",AtcodeManager.currentAtcode);
        replaceFragment(fragment, b, fragment.getFragmentTag());
        fragment.setFragmentTitle("Aguante "+teamName);
        setTitle("Aguante "+teamName);
    }

    @Override
    protected void setFragmentsState(BaseFragment newFragment) {
        final View userDataContainer = findViewById(R.id.userDataContainer);
        final LinearLayout contextContainer = (LinearLayout)findViewById(R.id.game_status_container);

        if (newFragment.getClass() == ShowVivoPagerFragment.class) {
            if(userDataContainer!=null) userDataContainer.setVisibility(View.VISIBLE);
        }else{
            if(userDataContainer!=null) userDataContainer.setVisibility(View.GONE);
        }

        if (newFragment.getClass() == ShowVivoPagerFragment.class || newFragment.getClass()==ShowRssFeedFragment.class) {
            if(contextContainer!=null && MetadataManager.atcodeContext.containsKey(AtcodeManager.currentAtcode)) {
                contextContainer.setVisibility(View.VISIBLE);
                ContextAnimation.startAnimations(this, contextContainer);
            }
        }else{
            if(contextContainer!=null){
                ContextAnimation.stopAnimations(contextContainer);
                contextContainer.setVisibility(View.GONE);
            }
        }

        super.setFragmentsState(newFragment);
    }

    @Override
    protected void showFriendConnected(JSONObject jsonInfo) {

        View showFriendConnected = findViewById(R.id.show_friend_connected);
        if(showFriendConnected!=null) {
            showFriendConnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSection("ranking");
                }
            });


            String photoUrl = jsonInfo.optString("photo_url");
            ImageView friendAvatar = (ImageView) showFriendConnected.findViewById(R.id.friend_connected_avatar);
            TextView friendName = (TextView) showFriendConnected.findViewById(R.id.friend_connected_name);
            friendName.setText(jsonInfo.optString("name"));

            RequestCreator picassoCreator = Picasso.with(this).load(photoUrl).placeholder(R.drawable.avatar_usuario_anonimo);
            String circularProfileImages = getString(R.string.circular_profile_images);
            // A circular crop is applied only when the resource string is exactly "true".
            if (circularProfileImages != null && circularProfileImages.equals("true")) {
                picassoCreator.transform(new CircularTransformation());
            }
            picassoCreator.into(new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.d("bitmap", "onPrepareLoad");
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d("bitmap", "onBitmapLoaded");
                    friendAvatar.setImageBitmap(bitmap);

                    Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show_friend);
                    showFriendConnected.setVisibility(View.VISIBLE);
                    showFriendConnected.setAnimation(myAnim);

                    // The handler is created on the thread running this callback. It posts a
                    // slide-down animation that hides the notice 4000 ms after it appears.
                    final Handler hnd = new Handler();

                    hnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Animation myAnimH = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_show_friend);
                            showFriendConnected.setAnimation(myAnimH);
                            showFriendConnected.setVisibility(View.GONE);
                        }
                    }, 4000L);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d("bitmap", "onBitmapFailed");
                }
            });
        }
    }
}
