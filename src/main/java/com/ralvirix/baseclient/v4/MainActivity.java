/*
 * The single activity that hosts the whole event client. It builds a side drawer from the current
 * atcode's JSON "menu" and swaps screens, each a BaseFragment, into one content frame through
 * replaceFragment, which tracks mCurrentFragment and the back stack. onCreate checks that an
 * atcode and an API client exist, styles the UI and opens the deep-linked or current-event
 * section. Each onResume arms a two-stage connection callback: the first connection fetches
 * metadata and bootstraps push, socket and chat, and later changes reload history and restart the
 * socket. Socket events arrive through socketReceiver and are routed on the UI thread either to
 * executeVivo, which stores history, or to executeNonHistoryComand. Deep-link strings from the
 * menu, intents, server commands and widgets all go through showSection, which parses them as URIs
 * and dispatches to the open* methods.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.baseclient.v4.adapters.PeopleImageGridAdapter;
import com.ralvirix.baseclient.v4.adapters.SideMenuListAdapter;
import com.ralvirix.baseclient.v4.adapters.SideMenuListAdapterV2;
import com.ralvirix.baseclient.v4.adapters.TwitterLoginActivity;
import com.ralvirix.baseclient.v4.agenda.AgendaSchedulerAsyncTask;
import com.ralvirix.baseclient.v4.camera.ShowCameraFragment;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.baseclient.v4.chat.ChatPeopleFragment;
import com.ralvirix.baseclient.v4.chat.ShowChatsListFragment;
import com.ralvirix.baseclient.v4.fixture.FixtureController;
import com.ralvirix.baseclient.v4.fixture.FixtureRecyclerAdapter;
import com.ralvirix.baseclient.v4.fixture.ShowFixturePagerFragment;
import com.ralvirix.baseclient.v4.fixture.ShowFixtureSectionPagerFragment;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.fragments.FeedbackDialogFragment;
import com.ralvirix.baseclient.v4.fragments.MensajeErrorFragment;
import com.ralvirix.baseclient.v4.fragments.RssReader;
import com.ralvirix.baseclient.v4.fragments.ShowAboutFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAgendaDetalleFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAgendaFragment;
import com.ralvirix.baseclient.v4.fragments.ShowAttendeesListFragment;
import com.ralvirix.baseclient.v4.fragments.ShowBadgeFragmentV2;
import com.ralvirix.baseclient.v4.fragments.ShowBrowserFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFacebookFragment;
import com.ralvirix.baseclient.v4.fragments.ShowFeedbackFragment;
import com.ralvirix.baseclient.v4.fragments.ShowGoogleMapFragment;
import com.ralvirix.baseclient.v4.fragments.ShowIframeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowLogFragment;
import com.ralvirix.baseclient.v4.fragments.ShowMapFragment;
import com.ralvirix.baseclient.v4.fragments.ShowNewHomeFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPeopleGridFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPersonFragment;
import com.ralvirix.baseclient.v4.fragments.ShowPlanFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedDetailFragment;
import com.ralvirix.baseclient.v4.fragments.ShowRssFeedFragment;
import com.ralvirix.baseclient.v4.fragments.ShowTwitterFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVideoListFragment;
import com.ralvirix.baseclient.v4.fragments.ShowVivoPagerFragment;
import com.ralvirix.baseclient.v4.fragments.ShowWelcomeVideoListFragment;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.baseclient.v4.ranking.ShowRankingPagerFragment;
import com.ralvirix.baseclient.v4.recetas.RecetasFavoritesManager;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalle;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetaDetalleVivo;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetasPager;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentRecetasSearch;
import com.ralvirix.baseclient.v4.recetas.ShowFragmentSeccionRecetas;
import com.ralvirix.baseclient.v4.socket.SocketSingleton;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeGridFragment;
import com.ralvirix.baseclient.v4.youtube.ShowYoutubeListFragment;
import com.ralvirix.baseclient.v4.youtube.YoutubeListAdapter;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.packs.PackManager;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements SearchView.OnQueryTextListener so the action-bar search widget wired in
 * onCreateOptionsMenu sends typed and submitted text here, where it is routed by the class of
 * mCurrentFragment.
 */
public class MainActivity extends ActionBarActivity implements SearchView.OnQueryTextListener {

    /**
     * One-shot style hook run from executeNonHistoryComand each time the server sends
     * "Subscribed"; showSection installs one that sends a channel_join order once the socket
     * subscription is confirmed.
     */
    public interface OnSubscribed {
        public void onSubscribed();
    }

    /**
     * Shares through Facebook in three tiers: the native share dialog when the installed app
     * supports it, otherwise the web feed dialog if a session is already open, otherwise a login
     * through FacebookHelper. Arguments must be non-null because each is compared with equals;
     * pass "" to leave a field out, e.g. an empty imageUrl skips setPicture.
     */
    public void FacebookShareUrl(String url, String imageUrl, String caption) {
        if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

            FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this);

            if (!url.equals(""))
                builder.setLink(url);
            if (!imageUrl.equals("")) {
                builder.setPicture(imageUrl);
            }
            if (!caption.equals(""))
                builder.setCaption(caption);

            FacebookDialog shareDialog = builder.build();
            // Registering the pending call lets uiHelper.onActivityResult match the share dialog's
            // result when it comes back through onActivityResult.
            uiHelper.trackPendingDialogCall(shareDialog.present());

        } else if (Session.getActiveSession().isOpened()) {
            // The session is open but the native dialog is unavailable, so the browser-based feed
            // dialog is used with the same three optional fields.
            publishFeedDialog(url, imageUrl, caption);
        } else {
            // With no open session the user is sent to log in; facebookCallback then runs
            // onSessionStateChange, and nothing here retries the share afterwards.
            FacebookHelper.connect2Facebook(this, facebookCallback);
        }
    }

    /**
     * Builds the feed dialog parameters under the keys "link", "picture" and "caption", leaving
     * out any argument that is an empty string, and shows the dialog against the active session.
     */
    private void publishFeedDialog(String url, String imageUrl, String caption) {
        Bundle params = new Bundle();

        if (!url.equals("")) {
            params.putString("link", url);
        }
        if (!imageUrl.equals(""))
            params.putString("picture", imageUrl);
        if (!caption.equals(""))
            params.putString("caption", caption);

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

            // The completion result is not acted on: the post id is read and discarded, and a
            // cancellation falls into an empty branch, so the caller learns nothing about success.
            @Override
            public void onComplete(Bundle values,
                                   FacebookException error) {
                if (error == null) {
                    values.getString("post_id");
                } else if (error instanceof FacebookOperationCanceledException) {
                }
            }

        }).build();
        feedDialog.show();
    }

    /**
     * Bundle key that carries pendingAnnounce across activity recreation; written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
    private CharSequence mTitle;

    /**
     * Request code shared by the YouTube standalone player and its browser fallback, so
     * onActivityResult can look for player initialization errors under one code.
     */
    public static final int REQ_START_STANDALONE_PLAYER = 1;

    /**
     * Set through showSearchWidget and hideSearchWidget from setFragmentsState, and read by
     * onPrepareOptionsMenu to decide whether the search action view is shown.
     */
    boolean mShowSearchWidget = false;
    /**
     * Starts false and becomes true either lazily in IsDebugMode from R.string.debug or when the
     * about screen fires debugEnableListener; no code here sets it back to false.
     */
    boolean mDebugMode = false;
    /**
     * Screen width in pixels, written once per onCreate from the default display metrics and kept
     * in a static so fragments can read it without a reference to the activity.
     */
    public static int mScreenWidth;
    /**
     * Scale factor for layouts; customizeLookAndFeel assigns 1 on both phones and tablets.
     */
    public static double mWidthFactor;
    public static double mPaddingTop;

    /**
     * Request codes for startActivityForResult; onActivityResult checks RESULT_FROM_CAMERA and
     * RESULT_FROM_PHOTO_ACTION to pick the upload path and WELLCOME_VIDEO_REQUEST_CODE to mark the
     * first run as done.
     */
    public static final int REQUEST_FROM_PLAN = 222;
    public static final int WELLCOME_VIDEO_REQUEST_CODE = 112;
    public static final int RESULT_FROM_CAMERA = 111;
    public static final int RESULT_FROM_PHOTO_ACTION = 113;

    /**
     * Analytics ping timer created in startGoogleAnayticsRefreshTimer; a new Timer is made on each
     * onResume.
     */
    Timer mGoogleAnayticsRefreshTimer;

    /**
     * Restored from the saved-state bundle and written back in onSaveInstanceState; the only
     * reader, tokenUpdated, just logs it.
     */
    private boolean pendingAnnounce;
    /**
     * Facebook SDK lifecycle helper; every lifecycle method of this activity that matters to the
     * SDK (create, resume, pause, stop, destroy, save state, activity result) forwards to it.
     */
    private UiLifecycleHelper uiHelper;

    /**
     * Extra and preference keys for the Twitter OAuth flow; OAUTH_VERIFIER is read from the login
     * activity's result and OAUTH_TOKEN is cleared by twitterLogOut.
     */
    public static final String IEXTRA_AUTH_URL = "auth_url";
    public static final String OAUTH_VERIFIER = "oauth_verifier";
    public static final String OAUTH_TOKEN = "oauth_token";

    /**
     * Request code attached to Facebook read and publish permission requests so their results come
     * back through onActivityResult and uiHelper.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;

    /**
     * The fragment most recently put in content_frame by replaceFragment or recovered from the
     * back stack in onBackPressed; socket handlers, search and menu code compare its class to
     * decide what to refresh. It stays null until the first section is shown.
     */
    protected BaseFragment mCurrentFragment;

    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;

    /**
     * Static device-size flag, set from R.bool.isTablet at the start of each onCreate before the
     * support library's onCreate runs.
     */
    private static boolean isTablet = false;

    protected ActionBarDrawerToggle mDrawerToggle;

    protected ActionBar mActionBar;

    private static final String TAG = "MainActivity";

    /**
     * Menu id to item JSON text for every included menu entry; rebuilt from empty on each
     * setUpSideMenu call.
     */
    protected HashMap<String, String> mMenuFragmentsData;

    /**
     * Menu id to item JSON text used by selectItem and showSection to find a section's "type" and
     * parameters; an id missing here makes showSection fall back to an empty JSON object.
     */
    protected HashMap<String, String> mSideMenuHashMap;

    /**
     * Ordered menu ids; a drawer row position indexes straight into this list, so it must stay in
     * step with mSideMenuAdapter.
     */
    protected ArrayList<String> mSideMenuList;

    public SideMenuListAdapter mSideMenuAdapter;

    /**
     * Static wait dialogs shared across activity instances; showing a new one overwrites the
     * reference without dismissing the old one.
     */
    static ProgressDialog mProgressDialog;
    static ProgressDialog mLoadingVivoDialog;
    /**
     * True from onPause or onSaveInstanceState until onResume (or the welcome video result); while
     * true replaceFragment skips the transaction commit and getAtcodeFromServer skips rebuilding
     * the UI.
     */
    private boolean isBeingKilled = false;

    /**
     * Default recipes endpoint; setUpSideMenu overwrites it with parameters.url of any included
     * menu item whose type is "recipes".
     */
    public static String RECETAS_URL = "http://203.0.113.50/cocineros/mobile.php";

    IamatConnectionManager.NetworkReceiver mNetworkReceiver;

    /**
     * Fetches a URL asynchronously and stores the response body in shared preferences under the
     * current atcode's namespace, using the URL itself as the key, so a recipes screen can read it
     * offline. Failures are ignored, leaving any previously cached body in place.
     */
    public static void cacheURLtoShared(String url, Context context) {
        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Utilities.saveStringToSharedPrefs(context, AtcodeManager.currentAtcode, url, response);
            }

            @Override
            public void onFailure(String responseBody, Throwable error) {
            }
        });
    }

    /**
     * Rebuilds the three menu collections from empty on each call, so the repeated calls from
     * customizeLookAndFeel, getAtcodeFromServer and registerSocialCallback do not duplicate rows.
     * Only entries with "include" true are kept, in the JSON array's order. An exception anywhere
     * in the loop, including a missing "include" field, ends the loop and is only logged, leaving
     * the entries read so far; the adapter and click listener are still installed.
     */
    protected void setUpSideMenu() {
        // Needs mDrawerList to be bound already, which onCreate does before customizeLookAndFeel
        // calls here.
        menuStyle();
        mDrawerList.setVerticalScrollBarEnabled(false);

        mMenuFragmentsData = new HashMap<String, String>();

        mSideMenuHashMap = new HashMap<String, String>();

        mSideMenuList = new ArrayList<>();

        try {
            JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);
            JSONArray menu = atcodeInfo.getJSONArray("menu");

            for (int i = 0; i < menu.length(); i++) {
                JSONObject jobj = menu.getJSONObject(i);

                if (jobj.getBoolean("include")) {
                    String sectionName = jobj.getString("id");
                    // Each id is stored as the whole item's JSON text, which is re-parsed later by
                    // selectItem and showSection.
                    mMenuFragmentsData.put(sectionName, jobj.toString());

                    if (jobj.optString("type").equals("recipes")) {
                        JSONObject jParametros = jobj.optJSONObject("parameters");
                        String urlRecetas = jParametros.optString("url");
                        RECETAS_URL = urlRecetas;
                        // Caches the recipe sections list under the key RECETAS_URL +
                        // "?menu=seccionesrecetas"; favorites are loaded from preferences at the
                        // same time so recipe screens have both ready.
                        cacheURLtoShared(RECETAS_URL + "?menu=seccionesrecetas", this);
                        RecetasFavoritesManager.loadFavoritesFromShared(this);
                    }

                    if (jobj.optString("type").equals("fixture")) {
                        Log.d("DownloadFixture", new Date().toString());

                        // Fixture items are registered under their menu id and their data is
                        // downloaded now, before the user opens them; the download callback
                        // ignores both success and failure.
                        FixtureController.addFixtureMenu(sectionName, jobj);

                        String url = jobj.optString("url");
                        String urlgz = jobj.optString("url_gz");

                        // The compressed URL wins when present: with "url" set to A and "url_gz"
                        // set to B, B is downloaded; an empty "url_gz" leaves A.
                        if (urlgz != null && !urlgz.equals("")) {
                            url = urlgz;
                        }
                        FixtureController.downloadFixture(getApplicationContext(), AtcodeManager.currentAtcode,
                                sectionName, url, new AtcodeManager.StringCallback() {
                            @Override
                            public void onFinishRequest(String result) {
                            }

                            @Override
                            public void onFailureRequest(String error) {

                            }
                        });
                    }

                    if (!isTablet()) {
                        mSideMenuList.add(sectionName);
                        mSideMenuHashMap.put(sectionName, jobj.toString());
                    } else {
                        mSideMenuList.add(sectionName);
                        mSideMenuHashMap.put(sectionName, jobj.toString());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("setUpSideMenu", "parsing atcodeInfo", e);
        }

        // Goes through the overridable factory so a subclass can supply a different adapter over
        // the same list and map.
        mSideMenuAdapter = createSideMenuListAdapter();
        mDrawerList.setAdapter(mSideMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
    }

    /**
     * Colors the drawer list from AtcodeManager.menuColor. Color.parseColor throws
     * IllegalArgumentException for text it cannot parse, so the configured value must be a valid
     * color string. The cache color hint matches the background so the list does not flash another
     * color while scrolling.
     */
    protected void menuStyle() {

        int backgroundColor = Color.parseColor(AtcodeManager.menuColor);
        mDrawerList.setCacheColorHint(backgroundColor);
        mDrawerList.setBackgroundColor(backgroundColor);
    }

    /**
     * Default adapter factory; it shares mSideMenuList and mSideMenuHashMap by reference, so later
     * notifyDataSetChanged calls see updates made to them.
     */
    public SideMenuListAdapter createSideMenuListAdapter() {
        return new SideMenuListAdapterV2(this, mSideMenuList, mSideMenuHashMap);
    }

    /**
     * Applies the atcode's styling and then builds the navigation UI in a fixed order: background,
     * default side menu table, side menu, action bar, drawer toggle. setUpSideMenu needs
     * Utilities' default table and the bound drawer list, and setupDrawer needs the layout.
     */
    private void customizeLookAndFeel(String atcode) {
        // Keeps the screen on for as long as this layout is shown.
        mDrawerLayout.setKeepScreenOn(true);

        if (isTablet())
            mWidthFactor = 1;
        else
            mWidthFactor = 1;

        boolean showBackground = getResources().getBoolean(R.bool.custom_background);

        // When the custom-background resource is false, the atcode's background image wins over
        // its background color; with an image the drawer layout is made fully transparent so the
        // image view behind it shows through.
        if (!showBackground) {
            ImageView mainBackground = (ImageView) findViewById(R.id.mainBackground);

            Log.d("main_background", "background " + AtcodeManager.background);

            if (!AtcodeManager.background.equals("")) {
                AtcodeManager.getBitmapFromID(this, AtcodeManager.background, mainBackground);
                mDrawerLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            } else if (!AtcodeManager.backgroundColor.equals("")) {
                mDrawerLayout.setBackgroundColor(Color.parseColor(AtcodeManager.backgroundColor));
            }
        }

        Utilities.createDefaultSideMenuTable(this);

        setUpSideMenu();

        actionBarStyle();

        setupDrawer();
    }

    /**
     * Enables home-as-up so the home icon receives taps for the drawer toggle in
     * onOptionsItemSelected. The header color is applied only when AtcodeManager.headerColor is
     * non-null and non-empty, and it must parse with Color.parseColor.
     */
    protected void actionBarStyle() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (AtcodeManager.headerColor != null && !AtcodeManager.headerColor.equals("")) {
            Log.d("style.header", AtcodeManager.headerColor);
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AtcodeManager.headerColor)));
        }
    }

    /**
     * Shows a full-screen error message with the action bar and history strip hidden; in this
     * class the app frame is shown again only by onCreate.
     */
    private void openMensajeError(String message) {
        hideAppFrame(mActionBar);
        MensajeErrorFragment mensajeFragment = new MensajeErrorFragment(message);
        replaceFragment(mensajeFragment, null, mensajeFragment.getFragmentTag());
    }

    /**
     * Hides the action bar and the history strip; a null action bar or a missing historyController
     * view throws inside the try and is only logged, so the error screen still opens.
     */
    private void hideAppFrame(ActionBar ab) {
        try {
            ab.hide();
            Log.d("Login", "actionBar " + ab.isShowing());
            LinearLayout ll = (LinearLayout) findViewById(R.id.historyController);
            ll.setVisibility(View.GONE);
            Log.d("tiles", "hiding tiles");
        } catch (Exception ex) {
            Log.e("hideAppFrame", "error", ex);
        }
    }

    private void showAppFrame(ActionBar ab) {
        ab.show();
    }

    /**
     * Shows a cancelable spinner while live history loads; getHistory's callback and executeVivo's
     * flow dismiss it through dismissLoadingVivoDialog.
     */
    public void showLoadingVivoDialog(String message) {
        mLoadingVivoDialog = ProgressDialog.show(MainActivity.this, "", message);
        mLoadingVivoDialog.setCancelable(true);
        Log.d("dialog", "show mLoadingVivoDialog dialog");
    }

    /**
     * Dismisses only when the dialog exists, is showing and the activity is not finishing, so late
     * network callbacks after finish do nothing.
     */
    public void dismissLoadingVivoDialog() {
        if (mLoadingVivoDialog != null && mLoadingVivoDialog.isShowing() && !MainActivity.this.isFinishing()) {
            mLoadingVivoDialog.dismiss();
        }
    }

    /**
     * Stops the socket for this owner, relaunches the app's launcher intent with CLEAR_TOP and
     * finishes this instance. Used when no atcode is loaded, for the change-atcode sections and
     * after a full logout.
     */
    public void restartApp() {
        SocketSingleton.getInstance().stop("MainActivity");

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        finish();
    }

    /**
     * Called from every onResume. The first connection-state callback fetches metadata (by tag
     * when R.string.atcode_tag is non-empty, otherwise by the current atcode) and then swaps
     * itself for a second callback, so later connectivity changes reload history and restart the
     * socket instead of fetching metadata again. A disconnect in either stage shows the status
     * strip and stops the socket. The network broadcast receiver registered at the end is
     * unregistered in onDestroy.
     */
    public void initConnectionManager() {
        IamatConnectionManager.getInstance(this);

        IamatConnectionManager.setConnectionCallback(
                new IamatConnectionManager.ConnectionStateCallback() {
                    @Override
                    public void onStateChanged(boolean connected) {
                        Log.d("IamatConnectionManger", "First callback, calls updateAndParseMetadata " + connected);

                        if(connected) {
                            String atcodeTag = getString(R.string.atcode_tag);

                            if (atcodeTag != null && !atcodeTag.equals("")) {
                                MetadataManager.getAndParseMetadataByTag(MainActivity.this, atcodeTag, metadataCallback);
                            } else {
                                MetadataManager.getAndParseMetadataByAtcodes(MainActivity.this, AtcodeManager.currentAtcode,
                                        metadataCallback);
                            }
                        }else {
                            connectionStatusStripSet(R.string.status_disconnected, getResources().getColor(R.color.status_disconnected));
                            SocketSingleton.getInstance().stop("MainActivity");
                        }

                        // The swap happens inside the first callback whether or not it reported
                        // connected, so only the very first state change can trigger the metadata
                        // fetch.
                        IamatConnectionManager.setConnectionCallback(
                        new IamatConnectionManager.ConnectionStateCallback() {
                            @Override
                            public void onStateChanged(boolean connected) {
                                Log.d("IamatConnectionManger", "Second callback, calls startSocketService " + connected);

                                if (connected) {
                                    Log.d("IamatConnectionManger", "getHistory");
                                    getHistory();

                                    // The socket is started only when an atcode is set; the
                                    // metadata path in metadataCallback starts it under the same
                                    // condition.
                                    if (AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("")) {
                                        Log.i("StateMachine.Connected", "SocketSingleton start ");
                                        SocketSingleton.getInstance().start(AtcodeManager.currentAtcode, "MainActivity", MainActivity.this);
                                    }
                                } else {
                                    connectionStatusStripSet(R.string.status_disconnected, getResources().getColor(R.color.status_disconnected));
                                    SocketSingleton.getInstance().stop("MainActivity");
                                }

                                super.onStateChanged(connected);
                            }
                        });

                        super.onStateChanged(connected);
                    }
                });

        // Connectivity broadcasts feed IamatConnectionManager, which reports state changes back
        // through the callback installed above.
        IntentFilter networkReceiverFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new IamatConnectionManager.NetworkReceiver();
        registerReceiver(mNetworkReceiver, networkReceiverFilter);
    }

    /**
     * Entry point. isTablet is set before the framework's onCreate, and the views, Facebook helper
     * and screen width are prepared. If no usable atcode is loaded (null or "UNDEFINED") or
     * ApiCalls has no client, the app restarts from the launcher. Otherwise it styles the UI,
     * loads cached history and opens a section: a "sectionURI" intent extra wins over the intent's
     * data URI, which wins over AtcodeManager.currentEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("StateMachine", "onCreate MainActivity");

        setTablet(getResources().getBoolean(R.bool.isTablet));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            // Defaults to false when the key is absent.
            pendingAnnounce = savedInstanceState.getBoolean(PENDING_ANNOUNCE_KEY, false);

            Log.d("facebook", "pendingAnnounce on savedInstanceRestore " + pendingAnnounce);
        }

        myNotificationReceiver = new MyNotificationReceiver();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mActionBar = getSupportActionBar();
        uiHelper = new UiLifecycleHelper(this, facebookCallback);
        uiHelper.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;

        // The atcode baked into resources, used below only to look up a server-provided context;
        // navigation uses AtcodeManager.currentAtcode.
        String atcode = getString(R.string.atcode);

        if (AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("UNDEFINED") && ApiCalls.mClient != null) {
            Log.d("main", "currentAtcode " + AtcodeManager.currentAtcode);

            // Remembers the chosen atcode under the app-wide "APP" namespace rather than a
            // per-atcode one.
            Utilities.saveStringToSharedPrefs(this, "APP", "ATCODE_SELECTED", AtcodeManager.currentAtcode);

            hideBanner();
            showAppFrame(mActionBar);
            customizeLookAndFeel(AtcodeManager.currentAtcode);
            // Loading cached history first lets the live screen show previous items before the
            // network history arrives.
            AtcodeManager.loadHistoryFromCache(this);

            Intent intent = getIntent();

            Uri data = intent.getData();

            Log.d("deeplinking", "Main activity uri=" + data);

            String sectionURI = null;

            if (data != null) {
                sectionURI = data.toString();
            }

            Bundle extraBundle = getIntent().getExtras();

            if (extraBundle != null) {
                // The extra is removed once read so the same intent does not reopen the section if
                // it is delivered again, e.g. a deep link from a push notification.
                String sURI = extraBundle.getString("sectionURI");

                if (sURI != null) {
                    sectionURI = sURI;
                    getIntent().removeExtra("sectionURI");
                }
            }

            if (sectionURI != null) {
                Log.d("lifecycle.uri", sectionURI);
                showSection(sectionURI);
            } else {
                showSection(AtcodeManager.currentEvent);
            }

            try {
                // If metadata already holds a context for the resource atcode, it is applied now;
                // changeContext only logs in this class, so the effect depends on subclasses, and
                // any exception is logged.
                if (MetadataManager.atcodeContext.containsKey(atcode)) {
                    changeContext(MetadataManager.atcodeContext.get(atcode));
                }
            } catch (Exception e) {
                Log.e("changeContext", "onCreate MainActivity", e);
            }


        } else {
            restartApp();
        }
    }

    /**
     * Time in epoch milliseconds when the last sync_time order was sent; 0 means not yet known in
     * memory.
     */
    protected long mSyncTimeSent;

    /**
     * Returns the in-memory send time, loading it from preferences only while it is 0; a null,
     * empty or unparseable stored value leaves it at 0. This lets a sync_time_response that
     * arrives after activity recreation still be measured against the right send time.
     */
    protected long getSyncTimeSent(Context ctx) {
        if (mSyncTimeSent == 0) {
            String syncTimeSent = Utilities.loadStringFromSharedPrefs(ctx, AtcodeManager.currentAtcode, "syncTimeSent");

            if (syncTimeSent != null) {
                try {
                    if (!syncTimeSent.equals(""))
                        mSyncTimeSent = Long.parseLong(syncTimeSent);
                } catch (Exception e) {
                    Log.e("getSyncTimeSent", syncTimeSent, e);
                }
            }
        }

        return mSyncTimeSent;
    }

    /**
     * Records "now" as the sync_time send time both in memory and in per-atcode preferences; each
     * call overwrites the previous value.
     */
    protected void setSyncTimeSent(Context ctx) {
        Date unDate = new Date();
        mSyncTimeSent = unDate.getTime();

        Utilities.saveStringToSharedPrefs(ctx, AtcodeManager.currentAtcode, "syncTimeSent", String.valueOf(mSyncTimeSent));
    }

    /**
     * Sends a "stats" order over the socket with a JSON body; e.g. onStop produces
     * {"event":"background","type":"onStop"}. JSON errors are only printed.
     */
    public void sendStatsToServer(String eventName, String type) {
        JSONObject args = new JSONObject();

        try {
            args.put("event", eventName);
            args.put("type", type);

            orderToService("stats", args.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from onSessionStateChange on OPENED_TOKEN_UPDATED; it only logs when a publish was
     * marked pending.
     */
    private void tokenUpdated() {
        if (pendingAnnounce) {
            Log.d("facebook", "a publish was pending");
        }
    }

    /**
     * Asks an open Facebook session for the publish permissions listed in FacebookHelper; the
     * outcome returns through onActivityResult with REAUTH_ACTIVITY_CODE. Closed or null sessions
     * are ignored.
     */
    public void authorizePublish(Session session) {
        if (session != null && session.isOpened()) {
            Log.d("facebook", "make permissions publish request");
            Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this,
                    FacebookHelper.PUBLISH_PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(reauthRequest);
        }
    }

    /**
     * Requests the read permissions only when the session is in exactly SessionState.OPENED (not
     * OPENED_TOKEN_UPDATED) and a session can be opened from the cache; the request itself is made
     * on the given session. An UnsupportedOperationException from the SDK is logged.
     */
    public void authorizeRead(Session session) {
        try {
            if (session != null && session.isOpened() && session.getState() == SessionState.OPENED) {
                Log.d("facebook", "make permissions read request");

                Session sessionCache = Session.openActiveSessionFromCache(this);

                if (sessionCache != null) {
                    Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(this,
                            FacebookHelper.READ_PERMISSIONS).setRequestCode(REAUTH_ACTIVITY_CODE);
                    session.requestNewReadPermissions(reauthRequest);
                }
            }
        } catch (java.lang.UnsupportedOperationException ex) {
            Log.e("facebook", "make permissions read request", ex);
        }
    }

    /**
     * Sends an analytics "refresh/ping" event at once and then every 240000 ms (4 minutes).
     * java.util.Timer runs the task on its own background thread, not the UI thread.
     */
    private void startGoogleAnayticsRefreshTimer() {
        mGoogleAnayticsRefreshTimer = new Timer();
        mGoogleAnayticsRefreshTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                GoogleAnalyticsManager.sendEventToAnalytics(MainActivity.this, AtcodeManager.currentAtcode, "refresh", "ping");
            }
        }, 0, 240000); // execute in every 4 minutes
    }

    /**
     * Creates the drawer toggle that ties the home icon to the drawer. The scrim is fully
     * transparent so content is not dimmed behind an open drawer; each open or close invalidates
     * the options menu so onPrepareOptionsMenu recomputes the action items, and opening also logs
     * an analytics event.
     */
    private void setupDrawer() {
        if (mDrawerLayout == null)
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setScrimColor(Color.argb(0, 0, 0, 0));

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();

                GoogleAnalyticsManager.sendEventToAnalytics(MainActivity.this, AtcodeManager.currentAtcode, "menu", "open");
            }
        };
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Runs once metadata has been fetched, from the first connection callback or from the
     * connection-error dialog. When the server reports the connection limit is exceeded it shows
     * only the error screen. Otherwise it fixes the anonymous registration if needed, registers
     * for push, starts the socket, refreshes a stale atcode, applies any context, preloads chat
     * and syncs Facebook friends. JSON and null-pointer errors are logged; a failed request is
     * ignored.
     */
    AtcodeManager.StringCallback metadataCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(String metadata) {
            Log.i("lifecycle", "callback de metadata on MainActivity " + System.currentTimeMillis());

            Log.d("metadata", "metadata=" + metadata);

            try {
                // A null metadata string skips the whole bootstrap, so the socket is then started
                // only by the second connection callback.
                if(metadata != null) {
                    if (MetadataManager.limitExceeded) {
                        openMensajeError(getString(R.string.connection_limit));
                    } else {
                        JSONObject jmetadata = new JSONObject(metadata);

                        if (jmetadata.has("user")) {
                            JSONObject juser = jmetadata.getJSONObject("user");

                            if (juser.has("data")) {
                                JSONObject jdata = juser.getJSONObject("data");

                                // The server treats this user as anonymous but local data does
                                // not, so registration is repeated with no social network
                                // arguments; registerSocialCallback then restarts the socket,
                                // refreshes the current screen and rebuilds the menu.
                                if (jdata.optBoolean("anonymous")) {
                                    Log.i("lifecycle", "en main es anonimo after server");

                                    if (!UserDataManager.isAnonymous(MainActivity.this)) {
                                        UserDataManager.registerSocialNet(null, null,
                                                getApplicationContext(), registerSocialCallback);

                                        Log.d("register", "registerSocialNet");
                                    }
                                }
                            }
                        }

                        // Push registration defaults to on; it is skipped only when
                        // "allowPushNotifications" was stored as false for this atcode.
                        boolean allowNotification = Utilities.loadBooleanFromSharedPrefs(MainActivity.this,
                                AtcodeManager.currentAtcode, "allowPushNotifications", true);

                        if (allowNotification) {
                            GCMUtils.registerGCM(MainActivity.this);
                        }

                        if (AtcodeManager.currentAtcode != null && !AtcodeManager.currentAtcode.equals("")) {
                            Log.i("StateMachine.Metadata", "SocketSingleton start ");

                            SocketSingleton.getInstance().start(AtcodeManager.currentAtcode, "MainActivity", MainActivity.this);
                        }

                        // A cached atcode judged old by AtcodeManager is refreshed in the
                        // background without jumping to the current event.
                        if (AtcodeManager.atcodeIsOld(MainActivity.this, AtcodeManager.currentAtcode)) {
                            getAtcodeFromServer(AtcodeManager.currentAtcode, null, false);
                        }

                        try {
                            if (MetadataManager.atcodeContext.containsKey(AtcodeManager.currentAtcode)) {
                                changeContext(MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode));
                            }
                        } catch (Exception e) {
                            Log.e("changeContext", "onCreate MainActivity", e);
                        }

                        preloadChat();

                        // Friend sync runs only when this user is marked Facebook-connected, the
                        // active session is open and the SDK reports "user_friends" as granted.
                        if (UserDataManager.IsFacebookConnected(MainActivity.this)) {
                            Session session = Session.getActiveSession();

                            if (session != null && session.isOpened()) {
                                FacebookHelper.checkPermissions(session, MainActivity.this, "user_friends",
                                        new AtcodeManager.StringCallback() {
                                            @Override
                                            public void onFinishRequest(String stringResult) {
                                                Session s = Session.getActiveSession();

                                                if (stringResult.equals("granted")) {
                                                    FacebookHelper.getFriends(s, getFriendsCallback);
                                                }
                                            }

                                            @Override
                                            public void onFailureRequest(String error) {
                                                Log.e("checkPermissions", error);
                                            }
                                        });
                            }
                        }
                    }
                }

            } catch (JSONException ex) {
                Log.e("MetadataError", "JsonException", ex);
            } catch (NullPointerException ex) {
                Log.e("MetadataError", "NullPointerException", ex);
            }
        }

        public void onFailureRequest(String error) {

        }
    };

    /**
     * Downloads the atcode again. A result or error of "403" means this app version may no longer
     * be used, and a blocking update dialog is shown. Any other success, unless the activity is
     * pausing or saving state, schedules agenda notifications, re-applies styling (which also
     * rebuilds the menu), builds the menu, optionally opens the current event, then calls the
     * caller's callback and closes the wait dialog. On any other failure the offline error screen
     * is shown and the caller's callback is not called.
     */
    private void getAtcodeFromServer(String atcode, AtcodeManager.StringCallback stringCallback, boolean changeToCurrentEvent) {
        Log.i("lifecycle", "get atcode on MainActivity " + System.currentTimeMillis());
        AtcodeManager.updateAtcodeFromServer(getApplicationContext(), atcode, new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String stringResult) {
                Log.i("lifecycle", "callback de getatcode on MainActivity " + System.currentTimeMillis());
                if (stringResult != null) {
                    if (stringResult.equals("403")) {
                        canNotGoOn(getString(R.string.actualizacion_de_version_title),
                                getString(R.string.actualizacion_de_version_message));
                    } else {
                        // While isBeingKilled is true the UI rebuild, the caller's callback and
                        // the wait-dialog dismissal are all skipped.
                        if (!isBeingKilled) {
                            Log.d("Agenda", "NotificationManager.isThereAgenda " + AtcodeManager.isThereAgenda());
                            // Agenda reminders are rescheduled from the freshly downloaded agenda
                            // each time a refresh succeeds.
                            if (AtcodeManager.isThereAgenda()) {
                                AgendaSchedulerAsyncTask agendaScheduleTask = new AgendaSchedulerAsyncTask(MainActivity.this);
                                ArrayList<AgendaClass> agenda = AtcodeManager.getAgenda();
                                agendaScheduleTask.execute(agenda);
                            }

                            customizeLookAndFeel(AtcodeManager.currentAtcode);
                            setUpSideMenu();

                            if (changeToCurrentEvent) {
                                showSection(AtcodeManager.currentEvent);
                            }

                            if (stringCallback != null) {
                                stringCallback.onFinishRequest(stringResult);
                            }

                            dismissWaitDialog();
                        }
                    }
                }
            }

            @Override
            public void onFailureRequest(String error) {
                Log.e("getAtcodeDataFromServer", "failure: " + error);

                if (error.equals("403")) {
                    canNotGoOn(getString(R.string.actualizacion_de_version_title),
                            getString(R.string.actualizacion_de_version_message));
                } else {
                    openMensajeError(getString(R.string.offline_error));
                }
            }
        });
    }

    /**
     * Shows a non-cancelable dialog whose two buttons both finish the activity; OK first opens a
     * web page built from the current atcode in an external viewer.
     */
    protected void canNotGoOn(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://get.vendor.example/" + AtcodeManager.currentAtcode)));
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Ordered-broadcast receiver registered with priority 2 while the activity is resumed. It
     * reads and discards the "message" extra and then aborts the broadcast, which stops delivery
     * to lower-priority receivers of the same ordered broadcast.
     */
    protected class MyNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Notification", "MyNotificationReceiver.onReceive");

            if (intent.hasExtra("message"))
                intent.getStringExtra("message");

            abortBroadcast();
        }
    }

    /**
     * Suffix of the push action; the registered action is the application's package name, a dot,
     * and this value.
     */
    public static String NOTIFICATION_ACTION_FILTER = "PUSH_ACTION";
    protected MyNotificationReceiver myNotificationReceiver;

    /**
     * Registers the push receiver for "<package>.PUSH_ACTION" with priority 2. onResume calls this
     * only when isCommandReceiverRegistered is false, and onPause unregisters it and clears the
     * flag, keeping registration paired.
     */
    private void registerNotificationReceiver() {
        String LOCAL_ACTION = getApplicationContext().getPackageName() + "." + NOTIFICATION_ACTION_FILTER;

        IntentFilter filter = new IntentFilter();
        filter.addAction(LOCAL_ACTION);
        filter.setPriority(2);
        registerReceiver(myNotificationReceiver, filter);

        Log.d("Notification", "register " + LOCAL_ACTION);
    }

    /**
     * Handles a live ("history") socket command on the UI thread. The command is first stored in
     * history, replacing any entry with the same historyId. If the live pager is not on screen it
     * is opened, otherwise the existing pager gets the command plus the replaced entry's old
     * index. Any ranking in args then updates the user's points and position in storage and on
     * screen. Everything is wrapped so a missing view or a null mCurrentFragment is only logged.
     */
    protected void executeVivo(JSONObject vivoCommand) {
        try {
            Log.d("executeVivo", "received " + vivoCommand.toString());

            int previousIndexOfSameHistoryElement = addElementToHistory(this, vivoCommand, AtcodeManager.currentAtcode);

            // openVivo(null) builds a fresh pager that reads the updated history itself, so only
            // an already visible pager needs the incremental update below.
            if (mCurrentFragment.getClass() != ShowVivoPagerFragment.class) {
                openVivo(null);
            } else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragmentVivo = fragmentManager.findFragmentByTag(ShowVivoPagerFragment.TAG);

                if (fragmentVivo != null) {
                    // Clearing the filter flag makes the pager show the new item unfiltered, and
                    // invalidating the menu redraws the filter icon as inactive.
                    ShowVivoPagerFragment.filterPressed = false;
                    invalidateOptionsMenu();

                    ((ShowVivoPagerFragment) fragmentVivo).updateVivoPager(vivoCommand, previousIndexOfSameHistoryElement, null);
                }
            }

            try {
                JSONObject args = vivoCommand.optJSONObject("args");

                if(args != null && args.has("ranking")) {
                    JSONObject jranking = args.getJSONObject("ranking");
                    JSONObject jme= jranking.getJSONObject("me");

                    String points = jme.optString("points");

                    // Empty points leave the stored and displayed points unchanged.
                    if(!points.equals("")) {
                        UserDataManager.setUserPoints(this, points, AtcodeManager.currentAtcode);
                        Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode,
                                "userPoints", points);

                        TextView txtPoints = (TextView) findViewById(R.id.userPoints);
                        txtPoints.setText(points);
                    }

                    // Unlike points, position is read with getString, so a ranking without
                    // "position" ends this block with a JSONException that is only logged.
                    String position = jme.getString("position");

                    TextView txtPosition = (TextView) findViewById(R.id.userRankPosition);

                    // A negative position such as "-1" clears the label, while "3" is shown and
                    // kept in UserDataManager; non-numeric text throws NumberFormatException,
                    // which the outer catch logs.
                    if (position != null && !position.equals("") && Integer.parseInt(position) >= 0) {
                        txtPosition.setText(position);
                        UserDataManager.userRankingPos = position;
                    } else {
                        txtPosition.setText("");
                    }
                }
            } catch (JSONException ex) {
                Log.e("executeVivo", "parsing ranking from poll_final_response2", ex);
            }

        } catch (Exception e) {
            Log.e("executeVivo", "error", e);
        }
    }

    /**
     * Single subscription listener; setOnSubscribed replaces it and nothing in this class clears
     * it, so it fires again on every later "Subscribed" event.
     */
    OnSubscribed mOnSubscribed;

    public void setOnSubscribed(OnSubscribed os) {
        mOnSubscribed = os;
    }

    /**
     * Called straight from socketReceiver before the UI-thread dispatch, so it updates only stored
     * data (points and rank position) and touches no views. A negative position is not stored;
     * position must be numeric text, since Integer.parseInt throws NumberFormatException, which is
     * not a JSONException.
     */
    private void processPoll2Ranking(JSONObject jsonInfo) throws JSONException {

        Log.d("ShowPoll2Ranking", "jsonInfo " + jsonInfo);

        if (jsonInfo.getJSONObject("args").has("ranking")) {
            JSONObject ranking = jsonInfo.getJSONObject("args").getJSONObject("ranking");
            JSONObject jranking = ranking.getJSONObject("me");

            String points = jranking.optString("points");
            UserDataManager.setUserPoints(this, points, AtcodeManager.currentAtcode);

            String position = jranking.optString("position");

            if (position != null && !position.equals("") && Integer.parseInt(position) >= 0) {
                UserDataManager.userRankingPos = position;
            }
        }
    }

    /**
     * Appends the command to history without removing earlier entries that share its id, then
     * saves the whole array; kept as a deprecated alternative to addElementToHistory.
     */
    @Deprecated
    public void addElementToHistoryOld(Context ctx, JSONObject vivoCommand, String atcode) {
        try {
            JSONObject newVivoElement = new JSONObject();
            newVivoElement.put("id", vivoCommand.getJSONObject("args").getString("historyId"));
            newVivoElement.put("event", vivoCommand.getString("event"));
            newVivoElement.put("time", System.currentTimeMillis() + AtcodeManager.getServerOffset(this));
            newVivoElement.put("data", vivoCommand.getJSONObject("args"));

            Log.d("addElementToHistory", newVivoElement.toString());

            AtcodeManager.historyArray.put(newVivoElement);

            Utilities.saveStringToSharedPrefs(ctx, atcode, "historyArray", AtcodeManager.historyArray.toString());

        } catch (JSONException ex) {
            Log.e("addElementToHistory", ex.getMessage());
        }
    }

    /**
     * Adds a live command to AtcodeManager.historyArray with its historyId as "id", moving any
     * entry with the same id to the end, and saves the array to per-atcode preferences. Returns
     * the index the old entry had, or -1 if there was none. Example: ids [a, b, c] and a new b
     * give [a, c, b] and return 1. On a JSONException, e.g. missing args.historyId or event, it is
     * reported to Crashlytics.
     */
    public int addElementToHistory(Context ctx, JSONObject vivoCommand, String atcode) {

        int ret = -1;

        try {
            String historyId = vivoCommand.getJSONObject("args").getString("historyId");

            JSONObject newVivoElement = new JSONObject();
            newVivoElement.put("id", historyId);

            // An optional args.history.room is copied to the entry's top level so room filters can
            // read it without going into the data.
            JSONObject jhistory = vivoCommand.getJSONObject("args").optJSONObject("history");

            // Si vienen dentro del args.history
            if(jhistory != null && jhistory.has("room"))
                newVivoElement.put("room", jhistory.optString("room"));

            newVivoElement.put("event", vivoCommand.getString("event"));
            // The timestamp is in server time: local milliseconds plus the offset computed from
            // sync_time_response.
            newVivoElement.put("time", System.currentTimeMillis() + AtcodeManager.getServerOffset(ctx));
            newVivoElement.put("data", vivoCommand.getJSONObject("args"));

            JSONArray newHistory = new JSONArray();

            if (AtcodeManager.historyArray != null) {

                // If several old entries share the id, all are dropped and the returned index is
                // that of the last one.
                for (int i = 0; i < AtcodeManager.historyArray.length(); i++) {
                    JSONObject vivoElementAtPos = AtcodeManager.historyArray.getJSONObject(i);

                    if (!vivoElementAtPos.getString("id").equals(historyId)) {
                        newHistory.put(vivoElementAtPos);
                    } else {
                        ret = i;
                    }
                }
            }

            // The array is replaced only after every read above has succeeded, so an exception
            // leaves the stored history unchanged.
            AtcodeManager.historyArray = newHistory;

            AtcodeManager.historyArray.put(newVivoElement);

            //We have to store it on the storage.
            Utilities.saveStringToSharedPrefs(ctx, atcode, "historyArray", AtcodeManager.historyArray.toString());

        } catch (JSONException ex) {
            Crashlytics.logException(ex);
        }

        return ret;
    }

    /**
     * Offers to refetch metadata after the socket reports a connection error; OK repeats the first
     * connection callback's tag-or-atcode lookup with metadataCallback, Cancel does nothing, and
     * the dialog cannot be dismissed otherwise. The dialog is shown only when mIsActive is true
     * and the activity is not finishing.
     */
    public void showConnectionErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("lifecycle", "get metadata on connection error de MainActivity " + System.currentTimeMillis());

                String atcodeTag = getString(R.string.atcode_tag);

                if (atcodeTag != null && !atcodeTag.equals("")) {
                    MetadataManager.getAndParseMetadataByTag(getApplicationContext(), atcodeTag, metadataCallback);
                } else {
                    MetadataManager.getAndParseMetadataByAtcodes(getApplicationContext(), AtcodeManager.currentAtcode,
                            metadataCallback);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setMessage(R.string.se_perdio_la_conexion_socket);
        if (mIsActive && !MainActivity.this.isFinishing()) {
            builder.create().show();
        }

        Log.d("test_socket", "show dialog");
    }

    /**
     * Entry point for every socket event. The connection-error dialog and the final routing are
     * posted with runOnUiThread, while the poll ranking update and the photo-action media merge
     * run directly on the calling thread. A JSONException anywhere before the final dispatch, e.g.
     * an event without a name, drops the event.
     */
    protected SocketSingleton.SocketEventReceiverHandler socketReceiver = new SocketSingleton.SocketEventReceiverHandler() {

        @Override
        public void onReceive(final JSONObject jsonInfo) {
            try {
                final String myEventName = jsonInfo.getString("event");
                Log.d("test_socket.receiver", "test_socket=" + myEventName + " " + System.currentTimeMillis());
                logDebug("event received " + myEventName);

                // intercepta el commando de error de conexion desde la comunicacion.
                if (myEventName.equals("conection_error")) {
                    // The dialog is posted to the UI thread and the event still goes on to the
                    // dispatch below, which passes it to executeNonHistoryComand.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showConnectionErrorDialog();
                        }
                    });
                }

                if (myEventName.equals("poll_final_response2")) {
                    processPoll2Ranking(jsonInfo);
                }

                // These poll events must carry args.id; without it the JSONException ends the
                // handler and the event is never dispatched.
                if (myEventName.equals("sh_poll2") || myEventName.equals("poll_answered_response2") || myEventName.equals("poll_final_response2")) {
                    JSONObject args = jsonInfo.getJSONObject("args");

                    debug(myEventName + " " + args.getString("id"));
                }

                // Merges new photos into the stored photo action they belong to. History is walked
                // from newest to oldest and every sh_photo_action entry whose data.actionId equals
                // args._id gets the incoming media put before its existing media; e.g. existing
                // [m1] and incoming [m2, m3] become [m2, m3, m1]. The change is made in memory
                // only and is not written to preferences here. Errors are logged without stopping
                // the dispatch below.
                if (myEventName.equalsIgnoreCase("sh_photo_action_update")) {
                    try {
                        JSONObject args = jsonInfo.optJSONObject("args");

                        if(args != null) {
                            String photoActionId = args.optString("_id");
                            JSONArray photoActionMedia = args.optJSONArray("media");

                            if (photoActionMedia != null) {
                                for (int i = AtcodeManager.historyArray.length() - 1; i >= 0; i--) {
                                    JSONObject vivoElement = AtcodeManager.historyArray.getJSONObject(i);
                                    String eventName = vivoElement.getString("event");

                                    if (eventName.equalsIgnoreCase("sh_photo_action")) {
                                        JSONObject actionData = vivoElement.optJSONObject("data");

                                        JSONArray media = actionData.optJSONArray("media");

                                        if (media == null) {
                                            media = new JSONArray();
                                        }

                                        String actionId = actionData.optString("actionId");

                                        if (actionId.equals(photoActionId)) {
                                            JSONArray newMedia = new JSONArray();

                                            for (int j = 0; j < photoActionMedia.length(); j++) {
                                                newMedia.put(photoActionMedia.getJSONObject(j));
                                            }

                                            for (int j = 0; j < media.length(); j++) {
                                                newMedia.put(media.getJSONObject(j));
                                            }

                                            actionData.put("media", newMedia);
                                            vivoElement.put("data", actionData);
                                            AtcodeManager.historyArray.put(i, vivoElement);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e("MyCommandReceiver", "photo_action_update", ex);
                    }
                }

                // The dispatch always runs on the UI thread because both handlers touch views and
                // fragments; Utilities.isHistoryEvent decides which of the two gets the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (Utilities.isHistoryEvent(myEventName)) {
                            executeVivo(jsonInfo);
                        } else {
                            executeNonHistoryComand(jsonInfo);
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("testeo broadcast", "Excepcion en JSON al recibir comando", e);
            }
        }
    };

    Intent mBackSocketIntenetService;

    ArrayList<String> ordersSent = new ArrayList<>();

    /**
     * When memory runs low or the app's UI is hidden (which happens each time the app goes to the
     * background), fixture data, atcode caches and metadata are dropped and must be reloaded on
     * next use; other trim levels are ignored.
     */
    @Override
    public void onTrimMemory(int level) {

        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                FixtureController.Clean();
                AtcodeManager.Clean();
                MetadataManager.clearMetadata(this);
                break;

            default:
                break;
        }
    }

    /**
     * Sends an order over the shared socket and records it in the on-device debug log; the static
     * overload below sends the same order without logging.
     */
    public void orderToService(String order, String data) {
        Log.d("test_socket", "orderToService: send order: " + order + " " + System.currentTimeMillis());
        SocketSingleton.getInstance().sendOrder(order, data);

        debug("Broadcast Sent " + order);
    }

    public static void orderToService(MainActivity act, String order, String data) {
        SocketSingleton.getInstance().sendOrder(order, data);
    }

    /**
     * Shows a colored status strip with the given string resource. For "connected" it slides the
     * strip away 2000 ms later; any other status slides it in at once. Both paths call
     * findViewById, so the layout must contain connection_status.
     */
    private void connectionStatusStripSet(int status, int color) {
        final TextView tvStrip = (TextView) findViewById(R.id.connection_status);
        tvStrip.setText(status);
        tvStrip.setBackgroundColor(color);

        if (status == R.string.status_connected) {
            Handler hnd = new Handler();

            hnd.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation slide = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_notification_bar);
                    tvStrip.setAnimation(slide);
                    tvStrip.setVisibility(View.GONE);
                }
            }, 2000);

        } else {
            Log.d("IamatConnectionManager", "show strip");

            Animation slide = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_down_notification_bar);

            tvStrip.setAnimation(slide);
            tvStrip.setVisibility(View.VISIBLE);
        }
    }

    // Recibir los commandos necesarios para el  broadcast
    protected void executeNonHistoryComand(JSONObject jsonInfo) {
        // Handles socket events that are not stored in history, on the UI thread. The first checks
        // are separate ifs, so one event name is tested against each of them; later groups are
        // else-if chains. Connection events update the status strip and IamatConnectionManager's
        // socket state: 1 for Subscribed or SocketAlive, 0 for SocketDisconnected, 2 while
        // connecting, reconnecting or retrying. JSON errors are printed and end the handler.
        try {
            String myEventName = jsonInfo.optString("event");
            Log.d("executeNonHistory", myEventName);
            if (myEventName.equals("Subscribed")) {
                connectionStatusStripSet(R.string.status_connected, getResources().getColor(R.color.status_connected));

                Log.d("IamatConnectionManager", "received Subscribed");

                Log.d("synctime", "llama a synctime " + new Date().getTime());
                // Clock sync is requested right after subscribing and again 20 seconds later; each
                // send overwrites the recorded send time, so a response is measured against the
                // most recent send.
                orderToService("sync_time", "");
                setSyncTimeSent(this);

                Handler hnd = new Handler();

                hnd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("lifecycle", "order synctime " + System.currentTimeMillis());
                        Log.d("synctime", "time sent " + System.currentTimeMillis());
                        orderToService("sync_time", "");
                        setSyncTimeSent(MainActivity.this);
                    }
                }, 20 * 1000);

                IamatConnectionManager.setSocketIOState(1);
                Log.d("executeNonHistory", "subscribed.getHistory");
                // History is reloaded on each subscription so the live screen catches up with
                // items missed while the socket was down.
                getHistory();

                supportInvalidateOptionsMenu();

                if (mOnSubscribed != null) {
                    mOnSubscribed.onSubscribed();
                }
            }

            if (myEventName.equals("SocketAlive")) {
                connectionStatusStripSet(R.string.status_connected, getResources().getColor(R.color.status_connected));
                Log.d("IamatConnectionManager", "received SocketAlive");
                IamatConnectionManager.setSocketIOState(1);
            }

            if (myEventName.equals("SocketDisconnected")) {
                connectionStatusStripSet(R.string.status_disconnected, getResources().getColor(R.color.status_disconnected));
                Log.d("socket", "received SocketDisconnected");
                IamatConnectionManager.setSocketIOState(0);
                supportInvalidateOptionsMenu();
            }

            if (myEventName.equals("SocketConnecting") || myEventName.equals("SocketReconnect")
                    || myEventName.equals("SocketRetrying")) {
                connectionStatusStripSet(R.string.status_connecting, getResources().getColor(R.color.status_connecting));
                Log.d("socket", "received ZOMBIE");
                IamatConnectionManager.setSocketIOState(2);
                supportInvalidateOptionsMenu();
            }

            // Estimates the server clock offset, taking half the round trip as the one-way delay.
            // Example: sent at 1000, timeReceived 1200, gives a delay of (1200 - 1000) / 2 = 100;
            // a server timestamp of 5000 then gives offset 5000 - (1200 - 100) = 3900 ms, which
            // AtcodeManager stores and history timestamps add. A missing args object throws a
            // NullPointerException, which the JSONException catch does not handle.
            if (myEventName.equals("sync_time_response")) {
                JSONObject args = jsonInfo.optJSONObject("args");

                long timeSent = getSyncTimeSent(this);
                long timeReceived = args.optLong("timeReceived");
                long msgDelay = (timeReceived - timeSent)/2;

                long timestamp = args.optLong("timestamp");
                long offset = timestamp - (timeReceived - msgDelay);

                Log.d("synctime", "timeSent " + timeSent);
                Log.d("synctime", "timeReceived " + timeReceived);
                Log.d("synctime", "serverTime " + timestamp);
                Log.d("synctime", "msgDelay " + msgDelay);
                Log.d("synctime", "offset " + offset);
                Log.d("synctime", "entro a sync_response = " + offset / 1000 + " args=" + args.toString());

                AtcodeManager.setServerOffset(this, offset, msgDelay);
            } else if (myEventName.equals("update_feed")) {
                // Stores the raw args text for the Facebook feed screen to read under
                // "update_feed_facebook".
                Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "update_feed_facebook", jsonInfo.getString("args"));
            }

            // A chat message marks its sender as having unread messages (each sender listed once)
            // and reloads the chat list if it is showing. When the open conversation is with the
            // sender, or the message comes from this user, it is delivered to that fragment;
            // otherwise the sender's name is looked up and a toast shown, and the drawer adapter
            // is refreshed so menu rows redraw.
            if (myEventName.equals("chat_message")) {
                JSONObject args = jsonInfo.optJSONObject("args");
                Log.d("chat", "chat = " + args.toString());

                String whois = args.optString("from");

                if (!ChatManager.unreadMessagesUserList.contains(whois)) {
                    ChatManager.unreadMessagesUserList.add(whois);
                }

                if (mCurrentFragment.getClass() == ShowChatsListFragment.class) {
                    refreshFragment();
                }

                if (mCurrentFragment.getClass() == ChatPeopleFragment.class) {
                    if ((whois.equals(((ChatPeopleFragment) mCurrentFragment).mUserId)) || (args.getString("from").equals(UserDataManager.userID))) {
                        ((ChatPeopleFragment) mCurrentFragment).messageReceived(args);
                    }else{
                        ChatManager.getAttendeeUserName(this, whois, new ChatManager.AttendeesCallback() {
                            @Override
                            public void onAtendees(String attendessResponse) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mSideMenuAdapter != null) {
                                            mSideMenuAdapter.notifyDataSetChanged();
                                        }

                                        Toast.makeText(MainActivity.this, "Nuevo mensaje de usuario " + attendessResponse, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                } else {
                    ChatManager.getAttendeeUserName(this, whois, new ChatManager.AttendeesCallback() {
                        @Override
                        public void onAtendees(String attendessResponse) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSideMenuAdapter != null) {
                                        mSideMenuAdapter.notifyDataSetChanged();
                                    }

                                    Toast.makeText(MainActivity.this, "Nuevo mensaje de usuario " + attendessResponse, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }

            // Hacer el commando para cambio de section
            if(myEventName.equals("sh_section")) {
                // Server-driven navigation: args.section is a deep link passed to showSection; an
                // empty value is ignored.
                JSONObject args = jsonInfo.getJSONObject("args");

                String sectionName = args.optString("section");

                if (!sectionName.equals("")) {
                    showSection(sectionName);
                }
            }

            if (myEventName.equals("sh_user_text")) {
                JSONObject args = jsonInfo.getJSONObject("args");

                String userText = args.getString("msg");

                openFeedbackDialog(userText);

            } else if (myEventName.equals("update_media")) {
                JSONObject args = jsonInfo.getJSONObject("args");
                Log.d("mediacheck", args.toString());
                // A media update drops the cached copy both in memory and in per-atcode
                // preferences (saved as null) and redraws the current screen, which then fetches
                // the new version.
                AtcodeManager.medias.remove(args.getString("id"));

                Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "media_" + args.getString("id"), null);

                if (mCurrentFragment != null) {
                    mCurrentFragment.refreshFragment();
                }
            } else if(myEventName.equals("refresh_atcode")){
                getAtcodeFromServer(AtcodeManager.currentAtcode, null, false);
            }
            else if(myEventName.equals("change_context")) {
                changeContext(jsonInfo.getString("args"));
            }
            else if (myEventName.equals("poll_answered2_emit")) {
                JSONObject args = jsonInfo.getJSONObject("args");

                debug("Vote Emited " + args.getString("id"));
            } else if (myEventName.equals("poll_answered2_error")) {
                debug("Vote Error ");
            } else if (myEventName.equals("sh_friend_connected")) {
                JSONObject args = jsonInfo.optJSONObject("args");

                Log.d("args", "" + args);
                showFriendConnected(args);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a "friend connected" banner only after the friend's avatar has loaded; it slides in,
     * links to the ranking section and slides out after 4000 ms. If the image fails to load, the
     * banner is not shown. Layouts without show_friend_connected skip this entirely.
     */
    protected void showFriendConnected(JSONObject args) {
        final View showFriendConnected = findViewById(R.id.show_friend_connected);

        if (showFriendConnected != null) {
            showFriendConnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection("ranking");
                }
            });

            String photoUrl = args.optString("photo_url");
            final ImageView friendAvatar = (ImageView) showFriendConnected.findViewById(R.id.friend_connected_avatar);
            TextView txtFriendName = (TextView) showFriendConnected.findViewById(R.id.friend_connected_name);
            txtFriendName.setText(args.optString("name"));

            RequestCreator creator = Picasso.with(this).load(photoUrl).
                    placeholder(R.drawable.avatar_usuario_anonimo);

            String circularProfileImages = getString(R.string.circular_profile_images);

            // Avatars are cropped to circles only when R.string.circular_profile_images is exactly
            // "true".
            if (circularProfileImages != null && circularProfileImages.equals("true")) {
                creator.transform(new CircularTransformation());
            }

            creator.into(new Target() {
                @Override
                public void onPrepareLoad(Drawable arg0) {
                    Log.d("bitmap", "onPrepareLoad");
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                    Log.d("bitmap", "onBitmapLoaded");
                    friendAvatar.setImageBitmap(bitmap);
                    Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.slide_up_show_friend);

                    showFriendConnected.setVisibility(View.VISIBLE);
                    showFriendConnected.setAnimation(slideDown);

                    Handler hnd = new Handler();

                    hnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.slide_down_show_friend);

                            showFriendConnected.setAnimation(slideUp);
                            showFriendConnected.setVisibility(View.GONE);
                        }
                    }, 4000);
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {
                    Log.d("bitmap", "onBitmapFailed");
                }
            });
        }
    }

    /**
     * Opens the feedback form with the given question. The title comes from the atcode's
     * sections.userFeedback.title, falling back to the default side menu table and then
     * "[FEEDBACK]".
     */
    private void openFeedback(String question) {
        ShowFeedbackFragment feedbackFragment = new ShowFeedbackFragment();
        Bundle params = new Bundle();
        params.putString("msg", question);

        replaceFragment(feedbackFragment, params, feedbackFragment.getFragmentTag());

        String defaultFeedbackTitle = "[FEEDBACK]";

        if (Utilities.mDefaultSideMenu.containsKey("userFeedback")) {
            defaultFeedbackTitle = Utilities.mDefaultSideMenu.get("userFeedback");
        }

        String title = getSectionTitle("userFeedback", defaultFeedbackTitle);
        setTitle(title);
    }

    /**
     * Hook for server "contexts"; this class only logs and subclasses override it to react to
     * context changes.
     */
    protected void changeContext(String context) {
        Log.d("changeContext", "MainActivity");
    }

    /**
     * Shared completion handler for every social login and registration (Facebook, Twitter,
     * LinkedIn, Google+, anonymous re-register). It asks the server to restart the socket so the
     * new identity takes effect, closes the wait dialog, re-creates the current fragment and
     * rebuilds the menu. Failures are ignored.
     */
    AtcodeManager.StringCallback registerSocialCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(String result) {
            Log.d("StateMachine", "registerSocialCallback.onFinishRequest");
            SocketSingleton.getInstance().sendOrder("socket_restart", "");
            dismissWaitDialog();
            refreshFragment();
            setUpSideMenu();
        }

        @Override
        public void onFailureRequest(String error) {

        }
    };

    /**
     * Uploads the Facebook friends list only when its JSON text differs from the cached copy; the
     * comparison is on the exact string, so a reordered list counts as a change. The cache is
     * updated only after the server accepts the upload, so a failed post is retried on the next
     * sync; the follow-up GET result is only logged.
     */
    AtcodeManager.StringCallback getFriendsCallback = new AtcodeManager.StringCallback() {
        @Override
        public void onFinishRequest(final String strFriendsArray) {
            Log.d("facebook", "friends.callback " + strFriendsArray);

            try {
                String oldFaceFriendsArray = Utilities.loadStringFromSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "facebookFriends");

                if (oldFaceFriendsArray != null && oldFaceFriendsArray.equals(strFriendsArray)) {
                    Log.d("friends", "facebook.callback.friends not changed");
                } else {
                    JSONArray friendsArray = new JSONArray(strFriendsArray);

                    ApiCalls.postFriends(AtcodeManager.currentAtcode, friendsArray,
                            new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            Log.d("friends.post.success", response);

                            Utilities.saveStringToSharedPrefs(MainActivity.this, AtcodeManager.currentAtcode, "facebookFriends", strFriendsArray);

                            ApiCalls.getFriends(AtcodeManager.currentAtcode, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    Log.d("friends.get.success", response);
                                }
                            });
                        }

                        public void onFailure(String responseBody, Throwable error) {
                            Log.e("friends.post.failure", responseBody, error);
                        }
                    });
                }
            } catch (Exception ex) {
                Log.e("getFriendsCallback", strFriendsArray, ex);
            }
        }

        @Override
        public void onFailureRequest(String error) {
            Log.e("getFriendsCallback", "" + error);
        }

    };

    /**
     * Clears the stored Twitter token, secret and connected flag from the "twitter_oauth"
     * preferences; commit writes them synchronously.
     */
    public static void twitterLogOut(Activity activity) {
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("twitter_oauth", 0);
        SharedPreferences.Editor e = pref.edit();
        e.remove(OAUTH_TOKEN);
        e.remove("oauth_token_secret");
        e.remove("connected");//hardcoded
        e.commit();
    }

    /**
     * Hook for subclasses after a Twitter login; empty here.
     */
    protected void postTwitterLogIn() {
    }

    /**
     * Gate for showBigBanner; no big banner is requested while it is false.
     */
    boolean mFinishedLoadingOnlineData = false;

    /**
     * Requests ad XML and, unless the live screen is showing, may open a full-screen
     * BannerActivity with the first AdURL and ClickThroughURL. A random draw below prob shows it:
     * with prob 0.3 a draw of 0.25 shows it and 0.6 does not; prob 1 or above always shows, 0 or
     * below never. The click-tracking URL is pinged when the banner opens.
     */
    private void showBigBanner(double prob, String url) {
        Log.d("ADS", "URL " + url);

        if (mCurrentFragment.getClass() != ShowVivoPagerFragment.class) {
            Log.d("ADS", "mFinishedLoadingOnlineData " + String.valueOf(mFinishedLoadingOnlineData));

            if (mFinishedLoadingOnlineData) {
                ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d("ADS", "showBigBanner Success");

                        if (response != null) {
                            Document doc = getDomElement(response);
                            NodeList picURL = doc.getElementsByTagName("AdURL");
                            NodeList linkURL = doc.getElementsByTagName("ClickThroughURL");

                            if (picURL.getLength() < 1) {
                                Log.d("ADS", "No hay publicidades");
                            } else {
                                Random random = new Random();

                                if (random.nextDouble() < prob) {
                                    Log.d("ADS", "probabilidad superada");
                                    Intent intent = new Intent(MainActivity.this, BannerActivity.class);
                                    intent.putExtra("imageURL", picURL.item(0).getTextContent());
                                    intent.putExtra("linkURL", linkURL.item(0).getTextContent());

                                    NodeList trackURL = doc.getElementsByTagName("ClickTrackURL");
                                    ApiCalls.getExternalUrl(trackURL.item(0).getTextContent(),
                                            new AsyncHttpClientIamat.RequestParams(),
                                            new AsyncHttpClientIamat.AsyncHttpResponseHandler());

                                    startActivity(intent);
                                } else {
                                    Log.d("ADS", "probabilidad no superada");
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the bottom ad WebView; onCreate calls this before any banner is loaded.
     */
    private void hideBanner() {
        WebView wv = (WebView) findViewById(R.id.web_view_ad);
        wv.setVisibility(View.GONE);
    }

    /**
     * Sets up the bottom ad WebView: nearly transparent background, JavaScript on, pinned to the
     * bottom, links opened in an external viewer, and auto-hidden 5 seconds after the page
     * finishes. The user agent is URL-encoded into the ad request, and only the ad unit differs
     * between tablet and phone.
     */
    private void showBanner() throws UnsupportedEncodingException {
        WebView wv = (WebView) findViewById(R.id.web_view_ad);
        wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
        wv.getSettings().setJavaScriptEnabled(true);

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wv.setLayoutParams(rllp);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);

                // Hide the banner after five seconds
                CountDownTimer dt = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        hideBanner();
                    }
                };
                dt.start();
            }
        });

        String UAWeb = URLEncoder.encode(ApiCalls.UserAgent, "utf-8");

        if (isTablet()) {
            wv.setVisibility(View.VISIBLE);
            Log.d("ADS", "showSmallBanner");
            showSmallBanner(wv, "http://ads.e-planning.net/eb/4/AD_SITE_ID/AD_UNIT_ID_TABLET?o=f&rnd=$RANDOM&th=AD_TOKEN&ma=1&nru=1&ua=" + UAWeb);
        } else {
            wv.setVisibility(View.VISIBLE);
            Log.d("ADS", "showSmallBanner");
            showSmallBanner(wv, "http://ads.e-planning.net/eb/4/AD_SITE_ID/AD_UNIT_ID_PHONE?o=f&rnd=$RANDOM&th=AD_TOKEN&ma=1&nru=1&ua=" + UAWeb);
        }
    }

    /**
     * Loads ad XML and renders its first image inside a link as a small HTML page; both URLs are
     * HTML-escaped so quotes in them cannot break the markup. With no AdURL nodes the view is
     * hidden, and the click-tracking URL is pinged once the ad is rendered.
     */
    private void showSmallBanner(final WebView wv, String url) {
        ApiCalls.getExternalUrl(url, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    Log.d("ADS", "showSmallBanner onSuccess");
                    Document doc = getDomElement(response);

                    if (doc != null) {
                        NodeList picURL = doc.getElementsByTagName("AdURL");
                        NodeList linkURL = doc.getElementsByTagName("ClickThroughURL");

                        if (picURL.getLength() < 1) {
                            Log.d("ADS", "No hay publicidades");
                            wv.setVisibility(View.GONE);
                        } else {
                            String urlText = "<a href=\"" + TextUtils.htmlEncode(linkURL.item(0).getTextContent())
                                    + "\"><img src=\"" + TextUtils.htmlEncode(picURL.item(0).getTextContent())
                                    + "\"></a>";
                            wv.loadDataWithBaseURL(null, urlText, "text/html", "utf-8", "");

                            NodeList trackURL = doc.getElementsByTagName("ClickTrackURL");
                            ApiCalls.getExternalUrl(trackURL.item(0).getTextContent(),
                                    new AsyncHttpClientIamat.RequestParams(),
                                    new AsyncHttpClientIamat.AsyncHttpResponseHandler());
                            Log.d("ADS ClickTrackURL", trackURL.item(0).getTextContent());
                        }
                    }
                }
            }
        });
    }

    /**
     * Parses an XML string into a DOM Document, or returns null when parsing fails (the error is
     * logged). DOCTYPE declarations are rejected where the parser supports that feature, and
     * entity references are not expanded, so the remote ad XML cannot pull in external content.
     */
    public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Do not resolve doctypes or entities from the remote document
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            Log.w("getDomElement", "disallow-doctype-decl not supported");
        }
        dbf.setExpandEntityReferences(false);

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
        }

        return doc;
    }

    /**
     * Forwards drawer taps by position to selectItem.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Returns sections.<sectionName>.title from the current atcode info, or the given default when
     * the section or title is missing or the JSON is malformed; e.g. ("agenda", "[AGENDA]")
     * returns the configured agenda title if one exists.
     */
    protected String getSectionTitle(String sectionName, String sectionTitle) {
        String ret = sectionTitle;

        try {
            JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);

            if (atcodeInfo.has("sections")) {
                JSONObject jSections = atcodeInfo.getJSONObject("sections");

                if (jSections.has(sectionName)) {
                    JSONObject jsection = jSections.getJSONObject(sectionName);

                    if (jsection.has("title")) {
                        ret = jsection.getString("title");
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e("getSectionTitle", ex.getMessage());
        }
        return ret;
    }

    /**
     * Static flag read by onPrepareOptionsMenu; setFragmentsState sets it true only for the live
     * pager.
     */
    public static boolean showInteractiveFilter = false;
    /**
     * Drawer position last tapped; written by selectItem, -1 before any tap.
     */
    public int mLastItemSelected = -1;

    /**
     * Each of these four toggles changes one flag and invalidates the options menu, so
     * onPrepareOptionsMenu rebuilds the action items from the new state.
     */
    private void showInteractiveFilter() {
        showInteractiveFilter = true;
        supportInvalidateOptionsMenu();
    }

    private void hideInteractiveFilter() {
        showInteractiveFilter = false;
        supportInvalidateOptionsMenu();
    }

    private void showSearchWidget() {
        Log.d("search", "showInteractiveFilter");
        mShowSearchWidget = true;
        supportInvalidateOptionsMenu();
    }

    private void hideSearchWidget() {
        Log.d("search", "hideInteractiveFilter");
        mShowSearchWidget = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Inflates the main menu and wires the search action view to this activity as query listener
     * with the app's searchable configuration. The debug log item is shown only in debug mode. The
     * soft keyboard is set to pan so the search field stays visible when typing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu1);

        // Para el debug
        if (IsDebugMode()) {
            MenuItem itemDebugLog = menu1.findItem(R.id.show_debug_log);
            itemDebugLog.setVisible(true);
        }

        //ESTO ES PARA EL ICONO DE BUSQUEDA QUE ESTA en R.menu.main
        // Obtenemos el servicio
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        // Obtenemos la referencia del widget que mostraremos en el ActionBar
        MenuItem searchMenuItem = menu1.findItem(R.id.menu_item_search);

        if (searchMenuItem != null) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu1);
    }

    // 1 = debug mode
    protected boolean IsDebugMode() {
        // Reads R.string.debug only while the flag is still false; the value "1" turns it on for
        // the rest of this instance's life, and any other value is re-read on the next call.
        if (!mDebugMode) {
            String debugValue = getString(R.string.debug);
            mDebugMode = (debugValue != null && debugValue.equals("1"));
        }

        return mDebugMode;
    }

    /**
     * The interactive filter takes priority over search: when the live pager is shown and the
     * R.bool.show_interactive_filter resource allows it, the filter icon is forced into the bar,
     * with the active icon while a filter is applied. Otherwise, when the current screen supports
     * search, the search view is shown collapsible and its query cleared on each prepare.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = true;

        if (showInteractiveFilter && getResources().getBoolean(R.bool.show_interactive_filter)) {

            MenuItem filterMenuItem = menu.findItem(R.id.action_interactive_filter);

            MenuItemCompat.setShowAsAction(filterMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            filterMenuItem.setVisible(true);

            if (ShowVivoPagerFragment.filterPressed) {
                filterMenuItem.setIcon(R.drawable.interactive_filter_active);
            } else {
                filterMenuItem.setIcon(R.drawable.interactive_filter);
            }
        } else if (mShowSearchWidget) {
            Log.d("search", "enters mShowSearchWidget");
            MenuItem filter = menu.findItem(R.id.menu_item_search);
            SearchView sw = (SearchView) filter.getActionView();
            sw.setQuery("", false);

            MenuItemCompat.setShowAsAction(filter,
                    MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            filter.setVisible(true);
        } else {
            ret = super.onPrepareOptionsMenu(menu);
        }
        return ret;
    }

    // La opcion para abrir el log si debug = 1
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The drawer toggle gets the event first so home-icon taps open or close the drawer.
            // About and debug log open their screens; the filter item on the live pager goes
            // through onBackPressed, which clears an applied filter.
            return true;
        }

        // Handle action items
        switch (item.getItemId()) {
            case R.id.action_show_about:
                openAboutBox();
                return false;
            case R.id.show_debug_log:
                openLog();
                return false;
            case R.id.action_interactive_filter:
                Log.d("menu", "filter");
                if (mCurrentFragment != null && mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {
                    onBackPressed();
                }

                return false;

            default:
                break;
        }

        return true;
    }

    /**
     * Starts a camera app that writes a full-size photo to an "Iamat" folder on external storage,
     * named with the pattern yyyyMMdd_HHmmss plus ".jpg". The path is saved in preferences before
     * launch so onActivityResult can find the file even if the activity was recreated meanwhile.
     * requestCode selects the upload: RESULT_FROM_CAMERA for general media or
     * RESULT_FROM_PHOTO_ACTION for a photo action. Nothing happens when no camera app resolves.
     */
    public void camaraOnClick(int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        List<ResolveInfo> info = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(info != null && info.size() > 0) {
            String dir = Environment.getExternalStorageDirectory().toString() + "/Iamat/";

            File newdir = new File(dir);

            if(!newdir.exists()) {
                newdir.mkdir();
            }

            String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            File f = new File(newdir, date + ".jpg");
            Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", f.getAbsolutePath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            Log.d("camaraOnClick", f.getAbsolutePath());
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Preloads chat only when the atcode has a sections.attendees entry with "include" true: it
     * fetches messages, then attendees, then builds the list of users with messages and refreshes
     * the drawer. The atcode info and its "sections" object must exist for this to run.
     */
    private void preloadChat() {
        JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);

        JSONObject jSections = atcodeInfo.optJSONObject("sections");

        if (jSections.has("attendees")) {
            JSONObject jattendees = jSections.optJSONObject("attendees");

            if (jattendees == null || jattendees.equals("")) {
                Log.d("lifecycle", "no attendees");
            } else {
                if (!jattendees.optBoolean("include")) {
                    Log.d("lifecycle", "no attendees");
                } else {
                    Log.d("lifecycle", "Get attendees");

                    ChatManager.getMessages(this, new ChatManager.MessagesCallback() {
                        @Override
                        public void onMessages(final String messages) {

                            Log.d("chat", "onMessages");

                            ChatManager.getAttendees(MainActivity.this, new ChatManager.AttendeesCallback() {
                                @Override
                                public void onAtendees(String attendees) {
                                    if (attendees != null && messages != null) {
                                        ChatManager.getUserIDsListFromMessages(MainActivity.this, messages);
                                        mSideMenuAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces the framework title: the action bar text is cleared and the title is stored in
     * mTitle, and it is shown again, in AtcodeManager.headerFontColor, only when
     * R.string.showTitleInActionBar is "1". A null title becomes "".
     */
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(""); //quito el texto del ActionBar
        mTitle = title != null ? title : "";

        String color =  AtcodeManager.headerFontColor;

        String showTitleInActionBar = getString(R.string.showTitleInActionBar);

        if (showTitleInActionBar != null && showTitleInActionBar.equals("1")) {
            if(mActionBar != null) {
                mActionBar.setTitle(Html.fromHtml("<font color=\"" + color + "\">" + mTitle + "</font>"));
            }
        }
    }

    /**
     * Syncs the drawer indicator after onRestoreInstanceState so it matches whether the drawer was
     * left open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    // Cuando el dispositivo cambia
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change re-requests portrait, keeping the activity locked to portrait.
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Tracks whether myNotificationReceiver is registered so onResume and onPause register and
     * unregister it in pairs.
     */
    boolean isCommandReceiverRegistered = false;

    /**
     * The single path for putting a screen in content_frame. It first updates action-bar state for
     * the new fragment, then adds the first fragment without a back-stack entry (remembered as
     * mInitialFragment) and replaces any later one with a back-stack entry named by its tag. The
     * tag is both the fragment tag and the entry name, which getCurrentFragment relies on. The
     * commit is skipped while isBeingKilled, since committing after onSaveInstanceState throws
     * IllegalStateException, but mCurrentFragment and the title still change. Each call also logs
     * a page view to analytics and comScore.
     */
    protected void replaceFragment(BaseFragment newFragment, Bundle args, String tag) {
        Log.d("replacefragment", "replace with tag = " + tag);

        setFragmentsState(newFragment);

        newFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Log.d("backstack", "backstack.count=" + getSupportFragmentManager().getBackStackEntryCount());

        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        if (newFragment != null) {

            Log.d("replacefragment", "newFragment != null");

            if (mCurrentFragment == null) {
                transaction.add(R.id.content_frame, newFragment, tag);
                mInitialFragment = newFragment;
                Log.d("replacefragment", "mCurrentFragment=null");
            } else {
                Log.d("replacefragment", "mCurrentFragment!=null");

                Log.d("replacefragment", "mCurrentFragment.getClass()!=newFragment.getClass()");
                transaction.replace(R.id.content_frame, newFragment, tag);

                transaction.addToBackStack(tag);
            }

            mCurrentFragment = newFragment;

            invalidateOptionsMenu();
            setTitle(mCurrentFragment.getFragmentTitle());

            Log.d("replacefragment", "set mCurrentFragment to " + newFragment.getClass().toString());
        }

        if (!isBeingKilled) {
            transaction.commit();
        }

        GoogleAnalyticsManager.sendViewToAnalytics(this, AtcodeManager.currentAtcode, newFragment.getFragmentPageName());
        sendToComScore(newFragment.getFragmentPageName(), "");
    }

    /**
     * Finds the fragment on top by looking up the last back-stack entry's name as a fragment tag;
     * with an empty back stack it returns the first fragment ever added.
     */
    public Fragment getCurrentFragment() {
        FragmentManager manager = getSupportFragmentManager();

        int count = manager.getBackStackEntryCount();

        Fragment currentFragment;

        if (count >= 1) {
            String tag = manager.getBackStackEntryAt(count - 1).getName();

            Log.d("backstack", "currentFragment.name." + tag);

            currentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        } else {
            currentFragment = mInitialFragment;
        }

        return currentFragment;
    }

    /**
     * Adjusts the chrome for the fragment about to show: the navigation logo for every screen
     * except a chat conversation, the interactive filter and the user data header only for the
     * live pager, and the search widget when the fragment reports searchImplemented.
     */
    protected void setFragmentsState(BaseFragment newFragment) {
        if (newFragment.getClass() != ChatPeopleFragment.class)
            mActionBar.setLogo(R.drawable.ic_action_nav);

        if (newFragment.getClass() == ShowVivoPagerFragment.class) {
            Log.d("menu", "is vivo");
            showInteractiveFilter();
        } else {
            Log.d("menu", "not vivo");
            hideInteractiveFilter();
        }

        if (newFragment.searchImplemented()) {
            showSearchWidget();
        } else {
            hideSearchWidget();
        }

        {
            View userDataContainer = findViewById(R.id.userDataContainer);

            if (newFragment.getClass() == ShowVivoPagerFragment.class) {
                if (userDataContainer != null)
                    userDataContainer.setVisibility(View.VISIBLE);

            } else {
                if (userDataContainer != null)
                    userDataContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays a YouTube video in the standalone player when the YouTube service is available, using
     * the key from R.string.google_maps_key, and otherwise opens the watch page in an external
     * viewer; both use REQ_START_STANDALONE_PLAYER so onActivityResult can report player errors.
     */
    public void launchYoutubeVideo(String youtubeId) {
        String API_KEY = getString(R.string.google_maps_key);
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);

        if (result.equals(YouTubeInitializationResult.SUCCESS)) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, API_KEY, youtubeId, 0, true, false);
            startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
        } else {
            String link = "http://www.youtube.com/watch?v=" + youtubeId;
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), REQ_START_STANDALONE_PLAYER);
        }
    }

    /**
     * First fragment added by replaceFragment; getCurrentFragment returns it once the back stack
     * is empty.
     */
    private BaseFragment mInitialFragment = null;

    /**
     * Back handling in priority order: clear an applied filter on the live pager; else pop the
     * child back stack of the first visible fragment that has one; else let the framework pop the
     * activity back stack (finishing when it is empty) and rebuild mCurrentFragment, chrome and
     * title from the new top. Errors while scanning child stacks are logged and fall through to
     * the normal back.
     */
    @Override
    public void onBackPressed() {
        Log.d("replacefragment", "onBackPressed");
        if (ShowVivoPagerFragment.filterPressed && mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {
            Log.d("replacefragment", "filter back pressed");
            ShowVivoPagerFragment.filterPressed = false;
            invalidateOptionsMenu();
            ((ShowVivoPagerFragment) mCurrentFragment).filterAndShowHistory(null);
        } else {
            Log.d("replacefragment", "normal back");

            try {
                FragmentManager fm = getSupportFragmentManager();
                List<Fragment> fragments = fm.getFragments();

                for (Fragment frag : fragments) {
                    if (frag != null && frag.isVisible()) {
                        FragmentManager childFm = frag.getChildFragmentManager();
                        if (childFm.getBackStackEntryCount() > 0) {
                            childFm.popBackStack();
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("onBackPressed", "popBackStack", ex);
            }

            if (mCurrentFragment != null)
                Log.d("replacefragment", "execute super " + mCurrentFragment.getClass().toString());

            super.onBackPressed();

            Fragment currentFragment = getCurrentFragment();
            mCurrentFragment = (BaseFragment) currentFragment;

            if (mCurrentFragment != null) {
                Log.d("replacefragment", "execute super " + mCurrentFragment.getClass().toString());
                setFragmentsState(mCurrentFragment);
            } else {
                Log.d("replacefragment", "mCurrentFragment=null");
            }

            if ((currentFragment != null) && (currentFragment instanceof BaseFragment)) {
                String title = ((BaseFragment) currentFragment).getFragmentTitle();
                setTitle(title);
            }
        }
    }

    /**
     * Flag read by showConnectionErrorDialog; onStop and onRestart set it true and onStart sets it
     * false.
     */
    private boolean mIsActive = false;

    /**
     * Re-arms the two-stage connection callback and the network receiver, clears isBeingKilled so
     * fragment commits resume, reloads a showing chat list, registers the push receiver if needed,
     * resumes the Facebook helper, starts the analytics ping timer and tells comScore the app is
     * in the foreground.
     */
    @Override
    public void onResume() {
        initConnectionManager();

        Log.i("StateMachine", "onResume MainActivity");

        isBeingKilled = false;

        super.onResume();

        if (mCurrentFragment != null) {
            if (mCurrentFragment.getClass() == ShowChatsListFragment.class) {
                refreshFragment();
            }
        }

        if (!isCommandReceiverRegistered) {
            registerNotificationReceiver();
            isCommandReceiverRegistered = true;
        }

        uiHelper.onResume();

        startGoogleAnayticsRefreshTimer();

        comScore.onEnterForeground();

        Log.d("socket.onResume", "SocketIOState = " + IamatConnectionManager.getSocketIOState());
    }

    /**
     * Routes activity results. The Facebook helper sees every result first; YouTube player errors
     * are shown as a recovery dialog or a toast. Then, in order: the Twitter and LinkedIn login
     * result codes, the welcome video, and finally camera or photo-action uploads followed by
     * Google+. The Twitter branch reads data's extras, so that result must carry an intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("StateMachine", "onActivityResult MainActivity " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });

        if (data != null && requestCode == REQ_START_STANDALONE_PLAYER && resultCode != Activity.RESULT_OK) {

            YouTubeInitializationResult errorReason =
                    YouTubeStandalonePlayer.getReturnedInitializationResult(data);
            if (errorReason.isUserRecoverableError()) {
                errorReason.getErrorDialog(this, 0).show();
            } else {
                String errorMessage = errorReason.toString();

                Log.e("youtube", "error " + errorMessage);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        if (resultCode == TwitterLoginActivity.TWITTER_ACTIVITY_RESULT) {
            TwitterHelper.twitterCallback(this, data.getExtras().getString(OAUTH_VERIFIER), AtcodeManager.currentAtcode,
                    registerSocialCallback);
        } else if (resultCode == LinkedLoginActivity.LINKEDIN_ACTIVITY_RESULT) {
            LinkedInHelper.linkedInCallback(this, data, AtcodeManager.currentAtcode,
                    registerSocialCallback);
        } else if (requestCode == WELLCOME_VIDEO_REQUEST_CODE) {
            // Finishing the welcome video marks the first run as done and reopens the current
            // event, clearing isBeingKilled first so the fragment commit is not skipped.
            Utilities.saveBooleanToSharedPrefs(this, AtcodeManager.currentAtcode, "isFirstTime", false);

            isBeingKilled = false;
            showSection(AtcodeManager.currentEvent);
        } else {
            // Uploads the photo from camaraOnClick: the file is resized, Base64-encoded and sent
            // as media with fixed "TITLE" and "TEXTO" placeholders. The saved path is cleared
            // before the upload starts, so a failed upload is not retried automatically. An empty
            // encoding skips the upload.
            if (requestCode == RESULT_FROM_CAMERA) {

                String lastPhotoTaken = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken");

                if (lastPhotoTaken != null && !lastPhotoTaken.equals("")) {
                    File file = new File(lastPhotoTaken);

                    if (file != null) {
                        String fileNameScaled = ImageHelper.resizePicture(file);
                        String pictureFileBase64 = ImageHelper.getBase64(fileNameScaled);

                        if (!pictureFileBase64.equals("")) {
                            // El texto y el title se los paso por default
                            String texto = "TEXTO";
                            String title = "TITLE";

                            Toast.makeText(getApplicationContext(), R.string.sending, Toast.LENGTH_LONG).show();
                            Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", "");
                            ApiCalls.uploadMedia(AtcodeManager.currentAtcode, pictureFileBase64, title,
                                    texto, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.se_ha_subido_la_foto_exitosamente, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(String responseBody, Throwable error) {
                                    super.onFailure(responseBody, error);
                                    Log.e("tookPicture", "onFailure 2");
                                }
                            });
                        } else {
                            Log.d("tookPicture", "_file openHome");

                        }
                    }
                }
            }

            // Uploads a photo for a photo action saved as "idPhotoAction": a rotation matrix is
            // computed from the original file, the picture is resized, the rotation is applied to
            // the resized copy, and the Base64 result is posted. Both the path and the action id
            // are cleared before the post.
            if (requestCode == RESULT_FROM_PHOTO_ACTION) {
                String idPhotoAction = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode,
                        "idPhotoAction");

                if (idPhotoAction != null && !idPhotoAction.equals("")) {
                    String lastPhotoTaken = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken");

                    Log.d("photo_action", "filePath " + lastPhotoTaken);

                    if (lastPhotoTaken != null && !lastPhotoTaken.equals("")) {
                        File file = new File(lastPhotoTaken);
                        Log.d("photo_action", "file " + file.getAbsolutePath());

                        Matrix matrix = ImageHelper.getMatrixWithRotation(file.getAbsolutePath());
                        String fileNameScaled = ImageHelper.resizePicture(file);
                        ImageHelper.rotate(fileNameScaled, matrix);
                        String pictureFileBase64 = ImageHelper.getBase64(fileNameScaled);

                        Log.d("photo_action", "pictureFileBase64 " + pictureFileBase64);

                        if (!pictureFileBase64.equals("")) {
                            Toast.makeText(getApplicationContext(), R.string.sending, Toast.LENGTH_LONG).show();
                            Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "lastPhotoTaken", "");
                            Utilities.saveStringToSharedPrefs(this, AtcodeManager.currentAtcode, "idPhotoAction", "");

                            ApiCalls.postPhotoAction(AtcodeManager.currentAtcode, pictureFileBase64, idPhotoAction,
                                    new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(String response) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), R.string.se_ha_subido_la_foto_exitosamente, Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(String responseBody, Throwable error) {
                                    super.onFailure(responseBody, error);
                                    Log.e("post.photo_action", "    onFailure.response " + responseBody, error);
                                }
                            });
                        }
                    }
                }
            }

            //Para Google+
            GooglePlusHelper.getInstance(this).setOnregisterUserCallback(registerSocialCallback);
            // Google+ gets each result not claimed by the branches above, with
            // registerSocialCallback as its completion handler.
            GooglePlusHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Appends a message to the in-app debug log and redraws the log screen if it is open.
     */
    public void debug(String message) {
        String debug = getString(R.string.debug);
        Log.d("debug", debug);
        logDebug(message);

        if (mCurrentFragment != null) {
            if (mCurrentFragment.getClass() == ShowLogFragment.class) {
                mCurrentFragment.refreshFragment();
            }
        }
    }

    /**
     * Adds three entries per message to the static log list: a dd/MM/yy HH:mm:ss.SSS timestamp,
     * the message and a "---" separator; nothing in this class trims the list.
     */
    public static void logDebug(String message) {
        Log.d("debug", message);

        SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        logMessages.add(format1.format(c.getTime()));
        logMessages.add(message);
        logMessages.add("---");
    }

    /**
     * Marks the activity as being killed so later fragment transactions are not committed, pauses
     * the Facebook helper, unregisters the push receiver if registered (errors only logged) and
     * tells comScore the app left the foreground.
     */
    @Override
    public void onPause() {
        Log.i("StateMachine", "onPause MainActivity");
        debug("Pause");
        isBeingKilled = true;
        super.onPause();
        uiHelper.onPause();

        if (isCommandReceiverRegistered) {
            try {
                unregisterReceiver(myNotificationReceiver);

                Log.d("Notification", "unregister");
            } catch (Exception ex) {
                Log.e("onPause", "unregisterReceiver " + ex.toString());
            }

            isCommandReceiverRegistered = false;
        }
        comScore.onExitForeground();
    }

    /**
     * Unregisters the network receiver created by the most recent initConnectionManager call.
     */
    @Override
    public void onDestroy() {
        Log.i("StateMachine", "onDestroy MainActivity");
        super.onDestroy();
        uiHelper.onDestroy();

        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }

    }

    /**
     * Reports going to background and stops this owner's socket; the socket is started again
     * through the connection callbacks after the next resume.
     */
    @Override
    protected void onStop() {
        Log.i("StateMachine", "onStop MainActivity");
        debug("Stop");
        super.onStop();
        uiHelper.onStop();
        sendStatsToServer("background", "onStop");
        SocketSingleton.getInstance().stop("MainActivity");
        mIsActive = true;
    }

    /**
     * Installs socketReceiver on the shared socket before onResume runs, so it is in place before
     * the connection callback can start the socket.
     */
    @Override
    protected void onStart() {
        Log.i("StateMachine", "onStart MainActivity");
        debug("Start");
        super.onStart();
        sendStatsToServer("background", "onStart");

        SocketSingleton.getInstance().setReceiverHandler(socketReceiver);

        mIsActive = false;
    }

    /**
     * Reports returning to foreground and preloads chat again when atcode info is still cached;
     * onTrimMemory may have dropped it while in background.
     */
    @Override
    protected void onRestart() {
        debug("Restart");
        Log.i("StateMachine", "onRestart MainActivity");
        super.onRestart();
        mIsActive = true;

        sendStatsToServer("foreground", "restart");

        if (AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode) != null) {
            preloadChat();
        }
    }

    /**
     * Marks the activity as being killed so later commits are skipped, and saves the Facebook
     * helper state, pendingAnnounce and the last requested section for onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.i("StateMachine", "onSaveInstanceState MainActivity");
        isBeingKilled = true;

        uiHelper.onSaveInstanceState(bundle);
        bundle.putBoolean(PENDING_ANNOUNCE_KEY, pendingAnnounce);

        if (mSectionName != null) {
            bundle.putString(LAST_SECTION, mSectionName);
        }
    }

    /**
     * Reopens the last requested section saved by onSaveInstanceState; a missing atcode info is
     * only logged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("StateMachine", "onRestoreInstanceState MainActivity");
        JSONObject atcodeInfo = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);

        if (atcodeInfo == null) {
            Log.w("onRestoreInstanceState", "onRestoreInstanceState atcodeinfo is null");
        }

        if (savedInstanceState.containsKey(LAST_SECTION)) {
            mSectionName = savedInstanceState.getString(LAST_SECTION);
            showSection(mSectionName);
        }
    }

    /**
     * Bundle key for mSectionName.
     */
    private static final String LAST_SECTION = "last_section";

    /**
     * Facebook session callback used by the UI helper, by login and by initFacebook; every state
     * change goes to onSessionStateChange.
     */
    public Session.StatusCallback facebookCallback = new Session.StatusCallback(){
        public void call(Session session, SessionState state, Exception exception){
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Opens the active Facebook session, letting the SDK show its login UI if needed.
     */
    private void initFacebook()
    {
        Session.openActiveSession(this, true, facebookCallback);
    }

    /**
     * Sends comScore a view with a single label whose key is the page name; replaceFragment passes
     * an empty value.
     */
    private void sendToComScore(String string,String value){

        HashMap<String, String> labelDict = new HashMap<String, String>();
        labelDict.put(string, value);

        comScore.view(labelDict);
    }

    /**
     * Detaching and re-attaching the current fragment in one transaction destroys and re-creates
     * its view, so it reloads its data; nothing happens before the first fragment is shown.
     */
    protected void refreshFragment() {
        if (mCurrentFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(mCurrentFragment);
            ft.attach(mCurrentFragment);
            ft.commit();
        }
    }

    /**
     * Shows a cancelable spinner, keeping its reference in a static field; failures such as a
     * window that is gone are logged.
     */
    public void showWaitDialog(String message) {
        try {
            mProgressDialog = ProgressDialog.show(MainActivity.this, "", message);
            mProgressDialog.setCancelable(true);
            Log.d("dialog", "show wait dialog");
        } catch (Exception ex) {
            Log.e("MainActivity", "showWaitDialog", ex);
        }
    }

    /**
     * Dismisses the spinner only when it is showing and the activity is not finishing.
     */
    public void dismissWaitDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing() && !MainActivity.this.isFinishing()) {
            Log.d("dialog", "dismiss wait dialog");
            mProgressDialog.dismiss();
        }
    }

    /**
     * Channel id from a live deep link's "channel" query parameter; when set, getHistory loads
     * that channel's history instead of the atcode's.
     */
    protected String mChannel;

    /**
     * Loads the latest 20 history items, for mChannel when set, otherwise for the atcode. Either
     * outcome closes the loading dialog, and success also reloads the live pager if it is showing.
     */
    public void getHistory() {
        Log.d("lifecycle", "getHistory()");

        AtcodeManager.StringCallback callback = new AtcodeManager.StringCallback() {
            @Override
            public void onFinishRequest(String stringResult) {
                Log.d("lifecycle", "Loaded history from network");

                dismissLoadingVivoDialog();

                if (mCurrentFragment != null) {
                    if (mCurrentFragment.getClass() == ShowVivoPagerFragment.class) {
                        mCurrentFragment.refreshFragment();
                    }
                }
            }

            @Override
            public void onFailureRequest(String error) {
                dismissLoadingVivoDialog();
            }
        };

        if (mChannel != null && !mChannel.equals("")) {
            AtcodeManager.getChannelHistoryFromServer(this, mChannel, 20, callback);
        } else {
            AtcodeManager.getHistoryFromServer(this, 20, "", null, null, callback);
        }
    }

    /**
     * Logs out on the server, stops the socket, clears metadata and drops the stored session id;
     * the caller decides what to show next.
     */
    public static void LogOut(MainActivity activity) {
        ApiCalls.getLogout();
        SocketSingleton.getInstance().stop("MainActivity");
        MetadataManager.clearMetadata(activity);
        ApiCalls.mClient.removeExpressSID();
        Log.i("lifecycle", "logout " + AtcodeManager.currentAtcode);
    }

    /**
     * Reacts to Facebook session changes. Opened with a refreshed token only calls tokenUpdated;
     * any other opened state marks the user logged in and, when online, shows a wait dialog and
     * requests the profile, which completes through registerSocialCallback. Both opened paths then
     * sync friends if "user_friends" is granted. Closed marks Facebook logged out, then does a
     * full logout and restart unless Twitter or LinkedIn is still connected, in which case the
     * login screen is shown.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.i("lifecycle.mainactivity", "onSessionStateChange");

        if (state.isOpened()) {
            Log.i("lifecycle.mainactivity", "state is opened");

            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                Log.d("facebook", "token updated");
                tokenUpdated();
            } else {
                Log.d("facebook", "token not updated");

                UserDataManager.LogInFacebook(getApplicationContext());

                String userData = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "userData");
                Log.d("proceso", "userData " + userData);

                if (Utilities.isOnline(this)) {
                    showWaitDialog(getString(R.string.wait));
                    FacebookHelper.makeMeRequest(session, this, registerSocialCallback, AtcodeManager.currentAtcode);
                }

                Log.i("MainActivity", "Logged in...");
            }

            FacebookHelper.checkPermissions(session, this, "user_friends",
                    new AtcodeManager.StringCallback() {
                        @Override
                        public void onFinishRequest(String stringResult) {
                            Session s = Session.getActiveSession();

                            if (stringResult.equals("granted")) {
                                FacebookHelper.getFriends(s, getFriendsCallback);
                            }
                        }

                        @Override
                        public void onFailureRequest(String error) {
                            Log.e("checkPermissions", error);
                        }
                    });

        } else if (state.isClosed()) {
            Log.i("lifecycle.mainactivity", "state is closed");
            UserDataManager.LogOutFacebook(getApplicationContext());
            String userData = UserDataManager.getUserData(getApplicationContext());

            Log.d("lifecicyle", "user data after logout " + userData);

            if (!UserDataManager.IsTwitterConnected(getApplicationContext()) &&
                    !UserDataManager.IsLinkedInConnected(getApplicationContext())) {
                LogOut(this);

                restartApp();
            } else {
                openBadge();
            }

            Log.i("MainActivity", "Logged out...");
        }
    }

    /**
     * Last deep link passed to showSection, saved and restored across recreation.
     */
    public String mSectionName;

    /**
     * In-memory debug log shared by all instances; logDebug fills it and the log screen shows it.
     */
    public static ArrayList<String> logMessages = new ArrayList<>();

    /**
     * Opens the debug log screen over the shared log list with the title "LOG".
     */
    protected void openLog() {
        ShowLogFragment log = new ShowLogFragment(logMessages);
        replaceFragment(log, null, log.getFragmentTag());
        setTitle("LOG");
    }

    /**
     * Shows a server-pushed question as a dialog fragment rather than replacing the current
     * screen.
     */
    private void openFeedbackDialog(String question) {
        FeedbackDialogFragment feedback = new FeedbackDialogFragment(question);
        feedback.show(getSupportFragmentManager(), "TAG_FEEDBACK");
    }


    /**
     * Opens the ranking pager with the menu item's title and its "parameters" passed as JSON text.
     */
    protected void openRanking(JSONObject jsonData) {
        ShowRankingPagerFragment rankingFragment = new ShowRankingPagerFragment();
        rankingFragment.setFragmentTitle(jsonData.optString("title"));
        Bundle params = new Bundle();
        params.putString("parameters", jsonData.optString("parameters"));
        params.putBoolean("menu", true);

        replaceFragment(rankingFragment, params, rankingFragment.getFragmentTag());
    }

    /**
     * Tapping a match in a fixture list opens the deep link it carries through showSection.
     */
    FixtureRecyclerAdapter.OnMatchSelectedListener mOnMatchSelectedListener = new FixtureRecyclerAdapter.OnMatchSelectedListener() {
        @Override
        public void onMatchSelected(String deepLink) {
            showSection(deepLink);
        }
    };

    /**
     * Opens a fixture by its menu id; any exception is ignored and the screen does not change.
     */
    protected void openFixture(String menuID, JSONObject jsonData) {
        try {
            ShowFixturePagerFragment fixtureFragment = new ShowFixturePagerFragment();
            fixtureFragment.setOnMatchSelected(mOnMatchSelectedListener);
            fixtureFragment.setFragmentTitle(jsonData.optString("title"));

            Bundle params = new Bundle();
            params.putString("fixtureId", menuID);

            replaceFragment(fixtureFragment, params, fixtureFragment.getFragmentTag());
        } catch (Exception e) {

        }
    }

    /**
     * Like openFixture but with a given title and a tournament index for the pager to open at.
     */
    protected void openFixture2(String menuID, String title, int tournamentIndex) {
        try {
            ShowFixturePagerFragment fixtureFragment = new ShowFixturePagerFragment();
            fixtureFragment.setOnMatchSelected(mOnMatchSelectedListener);
            fixtureFragment.setFragmentTitle(title);

            Bundle params = new Bundle();
            params.putString("fixtureId", menuID);
            params.putInt("tournamentIndex", tournamentIndex);

            replaceFragment(fixtureFragment, params, fixtureFragment.getFragmentTag());
        } catch (Exception e) {

        }
    }


    /**
     * Opens the recipes pager with a fixed "Recetas" title.
     */
    protected void openRecetas() {
        ShowFragmentRecetasPager rf = new ShowFragmentRecetasPager();
        rf.setFragmentTitle("Recetas");
        replaceFragment(rf, null, rf.getFragmentTag());
    }

    /**
     * Opens a recipe section; a null menu means the favorites list and gets the "Mis Favoritas"
     * title.
     */
    protected void openRecetasSeccion(String menu, String section) {
        ShowFragmentSeccionRecetas srf = new ShowFragmentSeccionRecetas();
        Bundle params = new Bundle();
        params.putString("seccion", section);
        params.putString("menu", menu);

        if (menu == null) {
            srf.setFragmentTitle("Mis Favoritas");
        }else{
            srf.setFragmentTitle("Recetas");
        }

        replaceFragment(srf, params, srf.getFragmentTag());
    }

    /**
     * Opens recipe search results; reached from the deep link that onQueryTextSubmit builds.
     */
    protected void openRecetasSearch(String menu, String search) {
        ShowFragmentRecetasSearch srf = new ShowFragmentRecetasSearch();
        Bundle params = new Bundle();
        params.putString("search", search);
        params.putString("menu", menu);
        srf.setFragmentTitle("Busqueda de " + search);
        replaceFragment(srf, params, srf.getFragmentTag());
    }

    /**
     * Opens one recipe's detail by menu and id.
     */
    public void openRecetaDetail(String menu, String id) {
        Log.d("receta.opendetalle", "menu=" + menu + " - id=" + id);
        ShowFragmentRecetaDetalle srf = new ShowFragmentRecetaDetalle();
        Bundle params = new Bundle();
        params.putString("menu", menu);
        params.putString("id", id);
        srf.setFragmentTitle("Receta");
        replaceFragment(srf, params, srf.getFragmentTag());
    }

    /**
     * Opens a recipe detail for a live item, keeping whatever title the fragment sets.
     */
    public void openRecetaDetailVivo(String menu, String id) {
        ShowFragmentRecetaDetalleVivo srf = new ShowFragmentRecetaDetalleVivo();
        Bundle params = new Bundle();
        params.putString("menu", menu);
        params.putString("id", id);
        replaceFragment(srf, params, srf.getFragmentTag());
    }


    /**
     * Opens an RSS feed list; the feed URL goes in "args" and the menu id in "sectionName".
     */
    protected void openRssFeed(JSONObject jsonData, String sectionName) {
        String url = "";
        String title = "";

        try {
            url = jsonData.optString("url");
            title = jsonData.optString("title");
        } catch (Exception e) {

        }

        ShowRssFeedFragment rssFeed = new ShowRssFeedFragment();
        rssFeed.setFragmentTitle(title);
        Bundle params = new Bundle();
        params.putString("args", url);
        params.putString("sectionName", sectionName);

        replaceFragment(rssFeed, params, rssFeed.getFragmentTag());

        setTitle(title);
    }


    /**
     * Opens one RSS item, read only from the cached feed: an empty cache opens nothing, and a bad
     * position or parse error is logged. Example: position 2 opens the third parsed item.
     */
    public void openRssFeedDetail(String url, int position, String title) {
        Log.d("proceso", "enter Rss feed");

        RssReader rssReader = new RssReader(url);
        String rssData = rssReader.getCachedItems(this);

        if (!rssData.equals("")) {
            try {
                ArrayList<RssReader.RssItem> lista = rssReader.parseRss(rssData);
                RssReader.RssItem rssItem = lista.get(position);
                ShowRssFeedDetailFragment rssFeedDetail = new ShowRssFeedDetailFragment(rssItem);
                rssFeedDetail.setFragmentTitle(title);
                replaceFragment(rssFeedDetail, null, rssFeedDetail.getFragmentTag());
            } catch (Exception ex) {
                Log.e("openRssFeedDetail", "position: " + position + "|url: " + url, ex);
            }
        }
    }

    /**
     * Opens the people grid with no filter arguments.
     */
    protected void openPeople(String title) {
        ShowPeopleGridFragment peopleFragment = new ShowPeopleGridFragment();
        peopleFragment.setFragmentTitle(title);

        Bundle params = new Bundle();
        params.putString("args", null);
        params.putBoolean("menu", true);

        replaceFragment(peopleFragment, params, peopleFragment.getFragmentTag());
    }

    /**
     * Opens one person's profile looked up in the atcode; a missing person shows a toast.
     */
    public void openPeopleUser(String userID) {
        try {
            JSONObject jsonPerson = AtcodeManager.findPersona(this, userID);

            if (jsonPerson != null && !jsonPerson.equals("null")) {
                ShowPersonFragment personFragment = new ShowPersonFragment();
                personFragment.setFragmentTitle(jsonPerson.optString("name"));

                Bundle params = new Bundle();
                params.putString("person", jsonPerson.toString());
                replaceFragment(personFragment, params, personFragment.getFragmentTag());
            } else {
                Toast.makeText(MainActivity.this, "No people with that ID", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the attendee list titled from sections.attendees, with "Asistentes_" as the fallback.
     */
    private void openAttendees() {
        ShowAttendeesListFragment peopleFragment = new ShowAttendeesListFragment();
        peopleFragment.setFragmentTitle(getSectionTitle("attendees", "Asistentes_"));

        Bundle params = new Bundle();
        params.putString("args", null);
        params.putBoolean("menu", true);

        replaceFragment(peopleFragment, params, peopleFragment.getFragmentTag());
    }

    /**
     * Opens an attendee's profile from ChatManager's attendee map, adding "chat": true and the
     * user id to the attendee's data object so the profile can offer chat. An id not in the map
     * shows a toast.
     */
    private void openAttendeesUser(String userID) {
        Log.d("section", "userid=" + userID);

        ShowPersonFragment personFragment = new ShowPersonFragment();

        Bundle params = new Bundle();

        JSONObject jAttendee = ChatManager.attendeesHashMap.get(userID);

        Log.d("section", "useridjson=" + jAttendee);

        if (jAttendee == null || jAttendee.equals("null")) {
            Toast.makeText(MainActivity.this, "No attendee with that ID", Toast.LENGTH_LONG).show();
        } else {
            JSONObject jsonPerson = jAttendee.optJSONObject("data");
            try {
                jsonPerson.put("chat", true);
                jsonPerson.put("userID", userID);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.putString("person", jsonPerson.toString());
            replaceFragment(personFragment, params, personFragment.getFragmentTag());
        }
    }

    /**
     * Opens the list of chat conversations.
     */
    private void openChat(String title) {
        ShowChatsListFragment peopleFragment = new ShowChatsListFragment();
        peopleFragment.setFragmentTitle(title);

        Bundle params = new Bundle();

        replaceFragment(peopleFragment, params, peopleFragment.getFragmentTag());
    }

    /**
     * Anonymous users get a toast instead of a conversation; otherwise a chat fragment is opened
     * with the other user's id in "_id".
     */
    private void openChatUser(String userID) {
        if (UserDataManager.isAnonymous(this)) {
            Log.d("lifecycle.chat", "anonymous!");

            Toast.makeText(this, getString(R.string.anonymous_chat_message), Toast.LENGTH_LONG).show();
        } else {
            Log.d("lifecycle.chat", "not anonymous");

            ChatPeopleFragment chatFragment = new ChatPeopleFragment();

            Bundle params = new Bundle();
            params.putString("_id", userID);

            replaceFragment(new ChatPeopleFragment(), params, chatFragment.getFragmentTag());
        }
    }

    /**
     * Opens the video list filtered by the menu item's "tags" array, which must be present;
     * premiumItemId is passed through for premium content.
     */
    protected void openVideoList(String title, JSONObject jsonData, String premiumItemId) {
        ShowVideoListFragment videosFragment = new ShowVideoListFragment();
        videosFragment.setFragmentTitle(title);

        Bundle params = new Bundle();
        params.putString("tags", jsonData.optJSONArray("tags").toString());
        params.putString("premiumItemId", premiumItemId);

        replaceFragment(videosFragment, params, videosFragment.getFragmentTag());
    }

    /**
     * Opens the welcome videos screen.
     */
    private void openWellcomeVideoList() {
        ShowWelcomeVideoListFragment welcomeVideosFragment = new ShowWelcomeVideoListFragment();

        replaceFragment(welcomeVideosFragment, null, welcomeVideosFragment.getFragmentTag());
    }

    /**
     * Convenience overloads: padding -1 leaves "padding_top" unset and the room defaults to "".
     */
    protected void openVivo(String id) {
        openVivo(id, -1);
    }

    /**
     * Default vote listener that ignores vote results; subclasses override to react.
     */
    protected ShowPoll2Fragment.OnVoteListener createNewOnVoteListener() {
        return new ShowPoll2Fragment.OnVoteListener() {
            @Override
            public void OnVote(boolean succes) {
            }
        };
    }

    protected void openVivo(String id, int padding) {
        openVivo(id, padding, "");
    }

    /**
     * Opens the live pager, focused on a history id and room when given. An empty history triggers
     * a load with a loading dialog first. It then fills the user header above the pager: name (or
     * the anonymous label), circular avatar, and cached then server-fetched points and rank, all
     * linking to the badge or ranking screens. The userDataContainer, userName and userPicture
     * views must exist in the layout.
     */
    protected void openVivo(String id, int padding, String room) {

        if (AtcodeManager.historyArray == null || AtcodeManager.historyArray.length() == 0) {
            showLoadingVivoDialog(getString(R.string.loading));
            getHistory();
        }

        ShowVivoPagerFragment vivoFragment = new ShowVivoPagerFragment();
        vivoFragment.setOnVoteListener(createNewOnVoteListener());
        vivoFragment.setOnVoteSMSListener(createNewOnVoteSMSListener());

        Bundle bnd = new Bundle();
        bnd.putString("historyid", id);
        bnd.putString("room", room);

        // Only a non-negative padding is passed, so the pager keeps its own default when the
        // caller gave -1.
        if (padding >= 0)
            bnd.putInt("padding_top", padding);

        replaceFragment(vivoFragment, bnd, vivoFragment.getFragmentTag());

        String defaultFeedbackTitle = "[VIVO]";

        if (Utilities.mDefaultSideMenu.containsKey("live")) {
            defaultFeedbackTitle = Utilities.mDefaultSideMenu.get("live");
        }

        String title = getSectionTitle("live", defaultFeedbackTitle);

        vivoFragment.setFragmentTitle(title);
        setTitle(title);

        View userDataContainer = findViewById(R.id.userDataContainer);
        userDataContainer.setVisibility(View.VISIBLE);
        TextView usersName = (TextView) findViewById(R.id.userName);

        usersName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openBadge();
            }
        });

        ImageView userImage = (ImageView) findViewById(R.id.userPicture);
        userImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openBadge();
            }
        });

        String userData = UserDataManager.getUserData(getApplicationContext());

        if (userData != null && !userData.equals("")) {
            try {
                JSONObject juser = new JSONObject(userData);

                if (!juser.optString("name").equals("")) {
                    usersName.setText(juser.getString("name"));
                } else {
                    usersName.setText(R.string.anonimo);
                }

                String photoUrl = juser.optString("photo_url");

                if (photoUrl != null && !photoUrl.equals("") && userImage != null)
                    Picasso.with(this).load(photoUrl).fit().centerCrop().transform(new CircularTransformation()).into(userImage);
            } catch (JSONException e) {
                Log.e("ShowUserData", "JsonException", e);
            }
        }
        ImageView rankingLogo = (ImageView) findViewById(R.id.ranking_logo);

        if (rankingLogo != null) {
            rankingLogo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showSection("ranking");
                }
            });
        }

        TextView tvRanking = (TextView) findViewById(R.id.lbl_ranking);

        if (tvRanking != null) {
            tvRanking.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showSection("ranking");
                }
            });
        }

        TextView lbl_points = (TextView) findViewById(R.id.lbl_points);

        if (lbl_points != null) {
            lbl_points.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showSection("ranking");
                }
            });
        }

        TextView txtPoints = (TextView) findViewById(R.id.userPoints);
        String userPoints = Utilities.loadStringFromSharedPrefs(this, AtcodeManager.currentAtcode, "userPoints");

        if (userPoints != null) {
            if (txtPoints != null) {
                txtPoints.setText(userPoints);
            }
        }

        // The points request path is "user/points/<atcode>/" followed by R.string.points_url, e.g.
        // atcode "abc" with an empty string gives "user/points/abc/".
        String pointsUrl = getString(R.string.points_url);

        if (pointsUrl == null) {
            pointsUrl = "";
        }

        ApiCalls.get("user/points/" + AtcodeManager.currentAtcode + "/" + pointsUrl, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    try {
                        Log.d("Points", "response: " + response);
                        JSONObject args = new JSONObject(response);

                        if (args.has("me")) {
                            JSONObject jme = args.getJSONObject("me");
                            String points = jme.getString("points");
                            Utilities.saveStringToSharedPrefs(getApplicationContext(), AtcodeManager.currentAtcode,
                                    "userPoints", points);

                            if (txtPoints != null) {
                                txtPoints.setText(points);

                                txtPoints.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        showSection("ranking");
                                    }
                                });
                            }

                            String position = jme.getString("position");

                            Log.d("ShowUserPoints", "position " + position);

                            TextView txtPosition = (TextView) findViewById(R.id.userRankPosition);

                            if (txtPosition != null) {
                                // The server uses "-1" for no ranking yet; that clears the label
                                // and is not stored.
                                if (position.equals("-1")) {
                                    txtPosition.setText("");
                                } else {
                                    UserDataManager.userRankingPos = position;
                                    txtPosition.setText(position);
                                }

                                txtPosition.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View arg0) {
                                        showSection("ranking");
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("ShowUserPoints", "JsonException", e);
                    }
                }
            }
        });

        dismissWaitDialog();
    }

    /**
     * Default SMS voting: the vote text is sent with " GH" and the user id appended, e.g. "A" from
     * user 42 becomes "A GH42". Sending needs the SEND_SMS permission.
     */
    protected ShowPoll2Fragment.OnVoteSMSListener createNewOnVoteSMSListener() {
        return new ShowPoll2Fragment.OnVoteSMSListener() {
            @Override
            public void OnVote(String to, String msg) {
                Log.d("sms", "v4 " + to + " " + msg);
                SmsManager.getDefault().sendTextMessage(to, null, msg + " GH" + UserDataManager.userID, null, null);
            }
        };
    }

    /**
     * Opens the about screen with the hook that can switch on debug mode; the title comes from the
     * "about" section with the default table's "appInfo" entry as fallback.
     */
    protected void openAboutBox() {
        ShowAboutFragment aboutFragment = new ShowAboutFragment();
        aboutFragment.setDebugEnableListener(debugEnableListener);
        replaceFragment(aboutFragment, null, aboutFragment.getFragmentTag());

        String defaultAboutTitle = "[ABOUT]";

        if (Utilities.mDefaultSideMenu.containsKey("appInfo")) {
            defaultAboutTitle = Utilities.mDefaultSideMenu.get("appInfo");
        }

        String title = getSectionTitle("about", defaultAboutTitle);
        setTitle(title);
    }

    /**
     * Turns on debug mode, refreshes the menu so the log item appears, and records the user's id
     * and name in an analytics event.
     */
    protected ShowAboutFragment.DebugEnableListener debugEnableListener = new ShowAboutFragment.DebugEnableListener() {

        @Override
        public void onDebugEnable() {
            Log.d("debugger", "on debug enabled");
            mDebugMode = true;
            supportInvalidateOptionsMenu();

            String label = UserDataManager.userID + "-" + UserDataManager.userName;
            GoogleAnalyticsManager.sendEventToAnalytics(getApplicationContext(), AtcodeManager.currentAtcode, "DebugModeEnabled", label);

        }
    };

    /**
     * Opens the home screen with the given title.
     */
    private void openHome(String myTitle) {
        Log.d("proceso", "open home ");
        ShowNewHomeFragment homeFragment = new ShowNewHomeFragment();
        replaceFragment(homeFragment, null, homeFragment.getFragmentTag());
        homeFragment.setFragmentTitle(myTitle);
        setTitle(myTitle);
    }

    /**
     * Opens the login/badge screen titled from the "login" section; used as the fallback for
     * failed premium checks and Facebook logout.
     */
    protected void openBadge() {
        ShowBadgeFragmentV2 homeFragment = new ShowBadgeFragmentV2();
        replaceFragment(homeFragment, null, homeFragment.getFragmentTag());

        String defaultLoginTitle = "[LOGIN]";

        if (Utilities.mDefaultSideMenu.containsKey("login")) {
            defaultLoginTitle = Utilities.mDefaultSideMenu.get("login");
        }

        String title = getSectionTitle("login", defaultLoginTitle);
        homeFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Opens the Twitter feed titled from "twitterfeed", falling back to the default table and then
     * "[TWITTER FEED]".
     */
    private void openTwitterFeed() {
        ShowTwitterFragment twitterFragment = new ShowTwitterFragment();
        replaceFragment(twitterFragment, null, twitterFragment.getFragmentTag());

        String defaultTwitterFeetTitle = "[TWITTER FEED]";

        if (Utilities.mDefaultSideMenu.containsKey("twitterfeed")) {
            defaultTwitterFeetTitle = Utilities.mDefaultSideMenu.get("twitterfeed");
        }

        String title = getSectionTitle("twitterfeed", defaultTwitterFeetTitle);

        twitterFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Opens the Facebook feed titled from "facebookfeed" with the same fallbacks.
     */
    private void openFacebookFeed() {
        ShowFacebookFragment fbFragment = new ShowFacebookFragment();
        replaceFragment(fbFragment, null, fbFragment.getFragmentTag());

        String defaultFacebookFeedTitle = "[FACEBOOK FEED]";

        if (Utilities.mDefaultSideMenu.containsKey("facebookfeed")) {
            defaultFacebookFeedTitle = Utilities.mDefaultSideMenu.get("facebookfeed");
        }

        String title = getSectionTitle("facebookfeed", defaultFacebookFeedTitle);

        fbFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Upload-success hook passed to camera fragments; null unless a subclass sets it.
     */
    protected ShowCameraFragment.OnUploadSuccessListener mOnUploadSuccessListener;

    /**
     * Opens the in-app camera screen with optional tags; showSection passes null tags.
     */
    protected void openCameraFragment(String title, String[] tags) {
        ShowCameraFragment cameraFragment = new ShowCameraFragment();
        cameraFragment.setOnUploadSuccessListener(mOnUploadSuccessListener);

        Bundle params = new Bundle();
        params.putStringArray("tags", tags);

        replaceFragment(cameraFragment, params, cameraFragment.getFragmentTag());
        cameraFragment.setFragmentTitle(title);

        setTitle(title);
    }

    /**
     * Opens the static map using the atcode's "map" value as arguments; requires atcode info to be
     * loaded.
     */
    private void openMap() {
        ShowMapFragment mapFragment = new ShowMapFragment();

        Bundle params = new Bundle();
        JSONObject json = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);
        params.putString("args", json.optString("map"));

        replaceFragment(mapFragment, params, mapFragment.getFragmentTag());

        String defaultMapTitle = "[MAP]";

        if (Utilities.mDefaultSideMenu.containsKey("map")) {
            defaultMapTitle = Utilities.mDefaultSideMenu.get("map");
        }

        String title = getSectionTitle("map", defaultMapTitle);
        setTitle(title);
    }

    /**
     * Opens one fixture match's detail pager at the given tournament, date, match and tab indexes;
     * videos chosen there play through playYoutubeVideo.
     */
    private void openFixtureSection(String sectionName, int tournamentIndex, int dateIndex, int matchIndex, int pagerIndex) {
        ShowFixtureSectionPagerFragment fixtureSectionFragment = new ShowFixtureSectionPagerFragment();
        fixtureSectionFragment.setOnVideoSelectedListener(new YoutubeListAdapter.OnVideoSelectedListener() {
            @Override
            public void OnYoutubeSelected(String title, String youtubeId) {
                playYoutubeVideo(youtubeId);
            }
        });

        Bundle params = new Bundle();

        params.putString("sectionName", sectionName);
        params.putInt("tournamentIndex", tournamentIndex);
        params.putInt("dateIndex", dateIndex);
        params.putInt("matchIndex", matchIndex);
        params.putInt("pagerIndex", pagerIndex);

        replaceFragment(fixtureSectionFragment, params, fixtureSectionFragment.getFragmentTag());
    }

    /**
     * Opens the venue plan with the atcode's "plan" value; the title is set after the replace.
     */
    private void openPlan(String title) {
        Bundle params = new Bundle();
        params.putString("args", AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode).optString("plan"));

        ShowPlanFragment planFragment = new ShowPlanFragment();
        replaceFragment(planFragment, params, planFragment.getFragmentTag());
        planFragment.setFragmentTitle(title);
    }

    /**
     * Opens the Google map with the atcode's "map" value.
     */
    public void openGoogleMap(String title) {
        Bundle params = new Bundle();
        params.putString("args", AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode).optString("map"));

        ShowGoogleMapFragment googleMapFragment = new ShowGoogleMapFragment();
        googleMapFragment.setFragmentTitle(title);
        replaceFragment(googleMapFragment, params, googleMapFragment.getFragmentTag());
    }

    /**
     * Opens the agenda titled from "agenda", with the default table and "[AGENDA]" as fallbacks.
     */
    private void openAgenda() {
        ShowAgendaFragment agendaFragment = new ShowAgendaFragment();
        replaceFragment(agendaFragment, null, agendaFragment.getFragmentTag());

        String defaultAgendaTitle = "[AGENDA]";

        if (Utilities.mDefaultSideMenu.containsKey("agenda")) {
            defaultAgendaTitle = Utilities.mDefaultSideMenu.get("agenda");
        }

        String title = getSectionTitle("agenda", defaultAgendaTitle);
        agendaFragment.setFragmentTitle(title);
        setTitle(title);
    }

    /**
     * Opens an agenda item detail with a bundle holding "evento", "day" and "track".
     */
    public void openAgendaDetalle(Bundle bundle) {
        ShowAgendaDetalleFragment agendaDetalleFragment = new ShowAgendaDetalleFragment();
        replaceFragment(agendaDetalleFragment, bundle, agendaDetalleFragment.getFragmentTag());
    }

    /**
     * Looks up the event's day and track by id among the agenda's days and tracks (a later
     * duplicate id wins). A day or track that is missing or has id "0" is replaced by a blank
     * placeholder, so the detail screen always gets all three objects.
     */
    public void openThatEvent(AgendaClass evento) {
        ArrayList<AgendaExtraInfo> agendaDays = AtcodeManager.getDays();
        AgendaExtraInfo day = null;

        for (AgendaExtraInfo dayAux : agendaDays) {
            if (dayAux.getId().equals(evento.getDay())) {
                day = dayAux;
            }
        }

        if (day == null || evento.getDay().equals("0")) {
            day = new AgendaExtraInfo("", "blank", "");
        }

        ArrayList<AgendaExtraInfo> agendaTracks = AtcodeManager.getTracks();
        AgendaExtraInfo track = null;

        for (AgendaExtraInfo trackAux : agendaTracks) {
            if (trackAux.getId().equals(evento.getTrack())) {
                track = trackAux;
            }
        }

        if (track == null || evento.getTrack().equals("0")) {
            track = new AgendaExtraInfo("", "", "");
        }

        Bundle b = new Bundle();
        b.putSerializable("evento", evento);
        b.putSerializable("day", day);
        b.putSerializable("track", track);

        openAgendaDetalle(b);
    }

    /**
     * Opens an HTML media item: the id comes from "media_id", or "_id" when that is empty, and an
     * empty id opens nothing. The media is fetched asynchronously, and its "data" text is shown in
     * the browser fragment titled from the menu item.
     */
    private void openHTML(JSONObject jsonData) {
        String mediaID = jsonData.optString("media_id");

        if (mediaID.equals("")) {
            mediaID = jsonData.optString("_id");
        }

        if (!mediaID.equals("")) {
            AtcodeManager.getMedia(this, mediaID, new AtcodeManager.MediaCallback() {
                @Override
                public void onFinishRequest(String stringResult) {
                    Log.d("calendario", "media=" + stringResult);
                    try {
                        JSONObject jMedia = new JSONObject(stringResult);

                        ShowBrowserFragment browserFragment = new ShowBrowserFragment();
                        browserFragment.setFragmentTitle(jsonData.optString("title"));

                        Bundle params = new Bundle();
                        params.putString("args", jMedia.getString("data"));
                        replaceFragment(browserFragment, params, browserFragment.getFragmentTag());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Opens an embedded page from the menu item's "url".
     */
    private void openIFRAME(JSONObject jsonData) {

        ShowIframeFragment iframeFragment = new ShowIframeFragment();
        iframeFragment.setFragmentTitle(jsonData.optString("title"));
        Bundle params = new Bundle();
        params.putString("url", jsonData.optString("url"));
        replaceFragment(iframeFragment, params, iframeFragment.getFragmentTag());
    }

    /**
     * Picks a list or grid YouTube screen from R.bool.youtube_list; both get the same section
     * arguments, optional search text and menu id, but only the list wires video taps to
     * playYoutubeVideo. Errors are logged to Crashlytics.
     */
    protected void openYoutube(JSONObject jsonData, String search, String menu) {
        try {
            if (getResources().getBoolean(R.bool.youtube_list)) {
                ShowYoutubeListFragment youtubeFragment = new ShowYoutubeListFragment();
                youtubeFragment.setOnVideoSelectedListener(new YoutubeListAdapter.OnVideoSelectedListener() {
                    @Override
                    public void OnYoutubeSelected(String title, String youtubeId) {
                        playYoutubeVideo(youtubeId);
                    }
                });

                youtubeFragment.setFragmentTitle(jsonData.optString("title"));
                Bundle params = new Bundle();
                params.putString("args", getYoutubeSectionArgs(jsonData));
                params.putBoolean("menu", true);
                params.putString("search", search);
                params.putString("menuId", menu);
                replaceFragment(youtubeFragment, params, youtubeFragment.getFragmentTag());
            } else {
                ShowYoutubeGridFragment youtubeFragment = new ShowYoutubeGridFragment();

                youtubeFragment.setFragmentTitle(jsonData.optString("title"));
                Bundle params = new Bundle();
                params.putString("args", getYoutubeSectionArgs(jsonData));
                params.putBoolean("menu", true);
                params.putString("search", search);
                params.putString("menuId", menu);
                replaceFragment(youtubeFragment, params, youtubeFragment.getFragmentTag());
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "openYoutube", ex.getMessage());
        }
    }

    /**
     * Same player-or-browser choice as launchYoutubeVideo, used by fixture and YouTube list
     * screens.
     */
    protected void playYoutubeVideo(String id) {
        String API_KEY = getString(R.string.google_maps_key);
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);

        if (result.equals(YouTubeInitializationResult.SUCCESS)) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, API_KEY, id, 0, true, false);
            startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
        } else {
            String link = "http://www.youtube.com/watch?v=" + id;
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), REQ_START_STANDALONE_PLAYER);
        }

    }

    /**
     * Copies only "featured", "parameters" and "apiType" from the menu item into a new JSON object
     * for the YouTube fragments; e.g. {"title":"T","apiType":"x"} becomes {"apiType":"x"}.
     */
    protected String getYoutubeSectionArgs(JSONObject jsonData) throws JSONException {
        JSONObject jYoutube = new JSONObject();

        if (jsonData.has("featured")) {
            jYoutube.put("featured", jsonData.getString("featured"));
        }

        if (jsonData.has("parameters"))
            jYoutube.put("parameters", jsonData.getJSONObject("parameters"));

        if (jsonData.has("apiType"))
            jYoutube.put("apiType", jsonData.optString("apiType"));

        return jYoutube.toString();
    }

    /**
     * Drawer tap: separators are ignored and leave the drawer open; any other row is checked, the
     * drawer closes and the row's id is opened as a section. The position must be within
     * mSideMenuList.
     */
    public void selectItem(int position) {
        String sectionName = mSideMenuList.get(position);

        mLastItemSelected = position;

        try {
            JSONObject menuItem = new JSONObject(mSideMenuHashMap.get(sectionName));
            String itemType = menuItem.optString("type");

            if (itemType.equals("separator")) {
                // do nothing
            } else {
                mDrawerList.setItemChecked(position, true);
                mDrawerLayout.closeDrawer(mDrawerList);
                showSection(mSideMenuList.get(position));
            }
        } catch (JSONException e) {
            Log.d("errores", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Public deep-link entry. The string is parsed as a URI whose last path segment is the section
     * id, with "history" mapped to "live"; e.g. "live?id=abc" gives section "live" with query
     * id=abc. The title comes from the atcode's sections with the default table as fallback, and
     * the menu item JSON comes from mSideMenuHashMap, or an empty object when the id is not a menu
     * item. A null or empty string is ignored; a URI with no path segment throws inside and is
     * only logged.
     */
    public void showSection(String sectionName) {
        try {
            Log.d("showSection", "sectionname=" + sectionName);
            if (sectionName != null && !sectionName.equals("")) {
                mSectionName = sectionName;

                Uri sectionURI = Uri.parse(sectionName);

                String childSection = sectionURI.getLastPathSegment();

                if(childSection.equals("history"))
                    childSection = "live";

                Log.d("showSection", "getLastPathSegment=" + childSection);

                String sectionTitle = getSectionTitle(childSection, Utilities.mDefaultSideMenu.get(childSection));

                JSONObject jsection = new JSONObject();

                try {
                    if (mSideMenuHashMap.containsKey(childSection)) {
                        Log.d("showSection", "menu contains=" + childSection);
                        jsection = new JSONObject(mSideMenuHashMap.get(childSection));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                showSection(childSection, sectionURI, sectionTitle, jsection, null);
            }
        } catch (Exception ex){
            Log.e("showSection", "error", ex);
        }
    }

    /**
     * Dispatches a section in order, with the first match winning. Name checks and menu-item type
     * checks are interleaved, so a menu item of type "videos" opens the video list even when its
     * id is "ranking". Returns true for each handled section; an unmatched section starts the
     * premium check when its type is "premium", opens the live screen at once and returns false.
     */
    private boolean showSection(String childSection, Uri sectionURI, String sectionTitle, JSONObject jsection, String premiumItemId) {
        boolean ret = false;

        if (sectionTitle != null)
            setTitle(sectionTitle);

        if (childSection.equals("changeAtcode")) {
            restartApp();
            ret = true;
        } else if (childSection.equals("history") || childSection.equals("vivo") || childSection.equals("live")) {
            String historyID = sectionURI.getQueryParameter("id");
            mChannel = sectionURI.getQueryParameter("channel");

            Log.d("showSection.openVivo", "history ID: " + historyID);
            Log.d("showSection.openVivo", "mChannel: " + mChannel);

            // A channel deep link joins the channel and sends a join order each time the socket
            // subscribes; the base joinToChannel only logs, so no screen is opened here unless a
            // subclass does it.
            if (mChannel != null) {
                joinToChannel(mChannel);

                setOnSubscribed(new OnSubscribed() {
                    @Override
                    public void onSubscribed() {
                        sendOrderToJoin(mChannel);
                    }
                });

                ret = true;
            } else {

                openVivo(historyID);
                ret = true;
            }

        } else if (childSection.equals("appInfo")) {
            openAboutBox();
            ret = true;
        } else if (childSection.equals("map")) {
            openMap();
            ret = true;
        } else if (childSection.equals("plan")) {
            openPlan(sectionTitle);
            ret = true;
        } else if (childSection.equals("agenda")) {
            openAgenda();
            ret = true;
        } else if (childSection.equals("login")) {
            openBadge();
            ret = true;
        } else if (childSection.equals("home")) {
            String defaultItemTitle = "[HOME]";

            if (Utilities.mDefaultSideMenu.containsKey("home")) {
                defaultItemTitle = Utilities.mDefaultSideMenu.get("home");
            }

            String title = getSectionTitle("home", defaultItemTitle);

            // Home without a query opens the home screen; with a query it needs a numeric
            // widgetIndex, and an RSS widget also needs rssItemPosition, e.g.
            // "home?widgetIndex=2&rssItemPosition=5" opens item 5 of widget 2's feed. Errors are
            // logged.
            if (sectionURI.getQuery() == null) {
                openHome(title);
            } else {
                int index = Integer.parseInt(sectionURI.getQueryParameter("widgetIndex"));

                if (index >= 0) {
                    try {
                        JSONObject jsonAtcode = AtcodeManager.getAtcodeInfo(this, AtcodeManager.currentAtcode);
                        JSONArray widgets = jsonAtcode.getJSONArray("widgets");
                        JSONObject widget = widgets.optJSONObject(index);
                        String widgetType = widget.getString("type");

                        if (widgetType.equalsIgnoreCase("rss")) {
                            int rssItemPosition = Integer.parseInt(sectionURI.getQueryParameter("rssItemPosition"));
                            String url = widget.optString("url");
                            openRssFeedDetail(url, rssItemPosition, title);
                        }
                    } catch (Exception ex) {
                        Log.e("showSection.home", "sectionName: " + sectionURI, ex);
                    }
                }
            }
            ret = true;
        } else if (jsection.optString("type").toLowerCase().equals("videos")) {
            openVideoList(sectionTitle, jsection, premiumItemId);
            ret = true;
        } else if (childSection.equals("facebookfeed")) {
            openFacebookFeed();
            ret = true;
        } else if (childSection.equals("twitterfeed")) {
            openTwitterFeed();
            ret = true;
        } else if (childSection.equals("ranking")) {
            openRanking(jsection);
            ret = true;
        } else if (childSection.equals("change_atcode")) {
            Log.d("menu", "pressed");
            restartApp();
            ret = true;
        } else if (childSection.equals("uploadMedia")) {
            openCameraFragment(sectionTitle, null);
            ret = true;
        } else if (childSection.equals("people")) {
            String userID = sectionURI.getQueryParameter("id");

            if (userID != null) {
                openPeopleUser(userID);
            } else {
                openPeople(sectionTitle);
            }

            ret = true;
        } else if (childSection.equals("attendees")) {
            String userID = sectionURI.getQueryParameter("id");

            if (userID != null) {
                openAttendeesUser(userID);
            } else {
                openAttendees();
            }

            ret = true;
        } else if (childSection.toLowerCase().equals("recipesvivo")) {
            String menu = sectionURI.getQueryParameter("menu");
            String id = sectionURI.getQueryParameter("id");

            if (id != null)
                openRecetaDetailVivo(menu, id);

            ret = true;
        } else if (childSection.toLowerCase().equals("recipes")) {
            String search = sectionURI.getQueryParameter("search");
            String seccion = sectionURI.getQueryParameter("seccion");
            String menu = sectionURI.getQueryParameter("menu");
            String id = sectionURI.getQueryParameter("id");

            // With a "search" parameter the search screen wins; otherwise "seccion", then "id",
            // and finally the pager.
            if (search != null) {
                openRecetasSearch(menu, search);
                ret = true;
            } else {
                if (seccion != null) {
                    openRecetasSeccion(menu, seccion);
                } else if (id != null) {
                    openRecetaDetail(menu, id);
                } else {
                    openRecetas();
                }
                ret = true;
            }
        } else if (childSection.startsWith("chat")) {
            String userID = sectionURI.getQueryParameter("userid");

            if (userID != null) {
                openChatUser(userID);
            } else {
                openChat(sectionTitle);
            }

            ret = true;
        } else if ((jsection.optString("type").toLowerCase().equals("feed"))) {
            if (sectionURI.getQuery() == null) {
                openRssFeed(jsection, childSection);
            } else {
                if (jsection != null) {
                    String title = jsection.optString("title");
                    String url = jsection.optString("url");
                    int position = Integer.parseInt(sectionURI.getQueryParameter("position"));
                    openRssFeedDetail(url, position, title);
                }
            }

            ret = true;
        } else if (childSection.toLowerCase().startsWith("_fixture_")) {
            if (sectionURI.getQuery() == null) {
                openFixture(childSection, jsection);
            } else {
                Integer tournamentIndex = Integer.parseInt(sectionURI.getQueryParameter("tournamentid"));
                Integer dateIndex = Integer.parseInt(sectionURI.getQueryParameter("dateid"));
                Integer matchIndex = Integer.parseInt(sectionURI.getQueryParameter("matchid"));
                String pagerID = sectionURI.getQueryParameter("pagerid");
                int pagerIndex = 0;

                if (pagerID != null)
                    pagerIndex = Integer.parseInt(pagerID);

                openFixtureSection(childSection, tournamentIndex, dateIndex, matchIndex, pagerIndex);
            }

            ret = true;
        } else if (childSection.toLowerCase().equals("recipes")) {
            openRecetas();
            ret = true;
        } else if (jsection.optString("type").toLowerCase().equals("iframe")) {
            openIFRAME(jsection);
            ret = true;
        } else if (jsection.optString("type").equals("HTML")) {
            openHTML(jsection);
            ret = true;
        } else if (jsection.optString("type").toLowerCase().equals("youtube")) {
            String search = sectionURI.getQueryParameter("search");
            openYoutube(jsection, search, childSection);
            ret = true;
        } else if (jsection.optString("type").toLowerCase().equals("context")) {
            openContextSection(jsection.optString("title"));
            ret = true;
        } else if (childSection.equals("userFeedback")) {
            // The default question comes from resources; when the item has "parameters", its
            // "question" is used instead, even if that is empty.
            String question = getString(R.string.feedback_default_question);

            JSONObject parameters = jsection.optJSONObject("parameters");

            if (parameters != null) {
                question = parameters.optString("question");
            }

            openFeedback(question);
            ret = true;
        } else {
            if (jsection.optString("type").toLowerCase().equals("premium")) {
                String itemID = jsection.optString("item");

                JSONArray packs = jsection.optJSONArray("packs");
                validatePremiumSection(packs, itemID);
            }

            Log.d("section", "no section selected");
            openVivo(null);
        }

        return ret;
    }

    /**
     * Checks the user's packs after showing a wait dialog. For each subscribed pack that appears
     * in the item's "packs" list, the item is fetched: a "menuItem" opens its data as a section
     * with itemID as premiumItemId, and anything else opens the badge screen. When no pack is
     * subscribed, or the pack request fails, the dialog closes and the badge screen opens.
     */
    private void validatePremiumSection(final JSONArray itemPacks, final String itemID) {
        showWaitDialog("Chequeando estado de tu suscripción...");

        PackManager.updatePacks(this, AtcodeManager.currentAtcode, new PackManager.PackCallback() {

            @Override
            public void onFinishRequest(JSONArray packs) {
                Log.d("packs", "packs " + packs.length());

                boolean valid = false;

                for (int j = 0; j < packs.length(); j++)
                {
                    JSONObject jpack = packs.optJSONObject(j);

                    if (jpack.optString("state").equals("subscribed")) {
                        valid = true;

                        for (int i = 0; i < itemPacks.length(); i++) {
                            if (itemPacks.optString(i).equals(jpack.optString("_id"))) {
                                PackManager.getPackItem(MainActivity.this, AtcodeManager.currentAtcode,
                                        jpack.optString("_id"), itemID, new PackManager.PackItemCallback() {
                                            @Override
                                            public void onFinishRequest(JSONObject jitem) {
                                                dismissWaitDialog();

                                                if (jitem.optString("type").equals("menuItem")) {

                                                    JSONObject jdata = jitem.optJSONObject("data");

                                                    showSection(jdata.optString("type"), null, jdata.optString("title"), jdata, itemID);
                                                } else {
                                                    openBadge();
                                                }
                                            }

                                            @Override
                                            public void onFailureRequest(String error) {
                                                Log.e("packs", error);

                                                dismissWaitDialog();

                                                openBadge();
                                            }
                                        });
                            }
                        }
                    }
                }

                if (!valid) {
                    dismissWaitDialog();

                    openBadge();
                }
            }

            @Override
            public void onFailureRequest(String error) {
                Log.e("packs", error);
                dismissWaitDialog();

                openBadge();
            }
        });
    }

    /**
     * Sends a "channel_join" order with the body {"id": id, "leaveOthers": true}.
     */
    protected void sendOrderToJoin(String id) {

        JSONObject orderObject = new JSONObject();

        try {
            orderObject.put("id", id);
            orderObject.put("leaveOthers", true);
        } catch (Exception ex) {
            Log.e("context change", id, ex);
        }

        orderToService("channel_join", orderObject.toString());
    }

    /**
     * Hook for "context" menu items; the base class only logs, and subclasses override it.
     */
    protected void openContextSection(String title) {
        Log.d("showSection.openVivo", "NO DEBERIA ENTRAR ACA - openContextSection");
    }

    /**
     * Hook for joining a channel from a live deep link; the base class only logs, and subclasses
     * override it.
     */
    protected void joinToChannel(String id) {
        Log.d("showSection.openVivo", "NO DEBERIA ENTRAR ACA - joinToChannel");
    }

    // Barra superior Search Option
    @Override
    public boolean onQueryTextChange(String s) {
        // Filters the attendee list or people grid live as the user types; returns true only when
        // one of those two screens is showing, even if its adapter is not ready yet.
        Log.d("search", "text changed to: " + s);
        boolean ret = false;

        if (mCurrentFragment != null) {
            if (mCurrentFragment.getClass() == ShowAttendeesListFragment.class) {
                ShowAttendeesListFragment peopleFragment = (ShowAttendeesListFragment) mCurrentFragment;
                AttendeesListViewAdapter adapter = peopleFragment.mAttendeesListAdapter;

                if (adapter != null) {
                    adapter.filter(s);
                }
                ret = true;
            } else if (mCurrentFragment.getClass() == ShowPeopleGridFragment.class) {
                ShowPeopleGridFragment peopleFragment = (ShowPeopleGridFragment) mCurrentFragment;
                PeopleImageGridAdapter adapter = peopleFragment.mImageGridAdapter;

                if (adapter != null) {
                    adapter.filter(s);
                }
                ret = true;
            }
        }
        return ret;
    }


    // Barra superior Submit Option
    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting a search on a recipe screen navigates to "recipes?menu=<menu>&search=<text>"
        // through showSection, and on the YouTube list to the fragment's own search deep link. It
        // returns true only for the recipe cases.
        Log.d("search", "submit: " + s);

        boolean ret = false;

        if (mCurrentFragment != null) {

            if (mCurrentFragment.getClass() == ShowFragmentSeccionRecetas.class) {

                Log.d("search", "call search recetas=" + s);
                String menu = ((ShowFragmentSeccionRecetas) mCurrentFragment).getMenu();
                showSection("recipes?menu=" + menu + "&search=" + s);
                ret = true;

            } else if (mCurrentFragment.getClass() == ShowFragmentRecetasPager.class) {

                Log.d("search", "call search recetas=" + s);
                String menu = ((ShowFragmentRecetasPager) mCurrentFragment).getMenu();
                showSection("recipes?menu=" + menu + "&search=" + s);
                ret = true;

            } else if (mCurrentFragment.getClass() == ShowYoutubeListFragment.class) {

                String searchDeepLink = mCurrentFragment.getSearchDeeplink(s);
                showSection(searchDeepLink);
            }
        }

        return ret;
    }

    /**
     * Static accessors for the tablet flag set at the start of onCreate.
     */
    public static boolean isTablet() {
        return isTablet;
    }

    public static void setTablet(boolean isTablet) {
        MainActivity.isTablet = isTablet;
    }
}
