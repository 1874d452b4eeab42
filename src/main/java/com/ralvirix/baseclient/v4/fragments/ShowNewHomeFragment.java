/*
 * Builds a home screen from the current atcode's JSON. Each entry in its "widgets" array becomes
 * an RSS list, an image slider, a featured tweet list or an HTML web view, and is appended in
 * array order to one vertical container. RSS and tweet sections first show data cached on the
 * device, then replace it when an asynchronous fetch returns; fresh tweet responses are saved for
 * the next start. Tweet rows get reply, retweet and favorite buttons that run the Twitter call on
 * a background thread and report back with toasts. onCreateView and refreshFragment both rebuild
 * through findAndInitViews, which first clears the container.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.ImageSliderAdapter;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowNewHomeFragment extends BaseFragment {

    /**
     * Static, so the counter is shared by every instance of this fragment and keeps growing across
     * calls to findId.
     */
    static int id_2 = 1;
    View mView;
    ViewPager[] imagesVP;
    /**
     * Replaced by the result for each home-slider widget, so after parsing it holds only the ids
     * of the last slider.
     */
    private ArrayList<String> mImagesIDs; //list_media ids para cargar el view pager
    /**
     * The padding_layout view that every widget is appended to. findAndInitViews sets it before
     * parseJSON runs, and every widget builder depends on that.
     */
    private LinearLayout mContainerLLO = null;

    //para parsear las fechas en twitter
    private SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    public String getFragmentTag() {
        return "fragmentHome";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any exception while inflating or building the widgets falls back to the error layout, so
        // a malformed atcode shows an error page instead of failing view creation.
        try {
            mView = inflater.inflate(R.layout.fragment_show_home, container,
                    false);
            findAndInitViews(mView);
            return mView;
        } catch (Exception e) {
            mView = inflater.inflate(R.layout.fragment_show_error, container,
                    false);
            Log.e("CreateViewError", "ShowNewHomeFragment", e);
            return mView;
        }

    }

    /**
     * The lifecycle overrides below only log and then defer to the base fragment.
     */
    @Override
    public void onPause() {
        Log.d("fragment", "new home fragment paused");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("fragment", "new home fragment destroyed");
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("fragment", "new home fragment destroyed view");

    }

    @Override
    public void onDetach() {
        Log.d("fragment", "new home fragment detached");
        super.onDetach();
    }

    @Override
    public void onStop() {
        Log.d("fragment", "new home fragment stoped");
        super.onStop();
    }

    /**
     * Returns the id of every media entry that has a tag matching one of the widget's tags,
     * ignoring case. A media entry is added once per matching pair, so media tagged
     * ["news","sport"] against widget tags ["NEWS","sport"] adds its id twice. An empty tagsArray,
     * or media without "tags", adds nothing. A matching entry without "id" throws.
     */
    private ArrayList<String> getHomeSliderData(JSONArray mediaJSON, ArrayList<String> tagsArray) throws JSONException {
        ArrayList<String> array = new ArrayList<String>();

        for (int j = 0; j < mediaJSON.length(); j++) {
            JSONObject mediaAux = mediaJSON.getJSONObject(j);
            if (mediaAux.has("tags")) {
                //se revisan todos los tags del media junto con el array de tags desde widget
                JSONArray tags = mediaAux.getJSONArray("tags");
                for (int k = 0; k < tags.length(); k++) {
                    String tag = tags.getString(k);
                    for (int z = 0; z < tagsArray.size(); z++) {
                        if (tag.equalsIgnoreCase(tagsArray.get(z))) {
                            array.add(mediaAux.getString("id")); //salieron con el mismo tag
                        }
                    }
                }

            }
        }

        return array;
    }

    /**
     * Walks upward from the static counter until parentView has no view with that id, returns that
     * id and moves the counter past it. For example, with the counter at 1 and views 1 and 2
     * present, it checks 1, 2 and 3 and returns 3, leaving the counter at 4.
     */
    public int findId(View parentView) {
        View v = parentView.findViewById(id_2);
        while (v != null) {
            v = parentView.findViewById(++id_2);
        }
        return id_2++;
    }

    /**
     * Fills one inflated RSS row from an item. Picasso loads the image into the row's ImageView,
     * and the description is rendered as HTML. The click listener captures the widget index and
     * the row position so MainActivity can open the section for that exact item.
     */
    private void setItem(final RssReader.RssItem rssItem, LinearLayout featuredRow, final int widgetIndex, final int rssItemPosition) {

        TextView title = (TextView) featuredRow.findViewById(R.id.rss_title);
        TextView description = (TextView) featuredRow.findViewById(R.id.rss_description);
        TextView view = (TextView) featuredRow.findViewById(R.id.rss_comments);
        TextView pubDate = (TextView) featuredRow
                .findViewById(R.id.rss_pub_date);
        ImageView image = (ImageView) featuredRow.findViewById(R.id.rss_image);

        Picasso.with(getActivity()).load(rssItem.getImageURL())
                .placeholder(R.drawable.placeholder_landscape).fit().centerCrop().into(image);

        pubDate.setText(rssItem.getPubDate());
        title.setText(rssItem.getTitle());
        description.setText(Html.fromHtml(rssItem.getDescription()));

        featuredRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showSection("home?widgetIndex="
                        + widgetIndex + "&rssItemPosition=" + rssItemPosition);
            }
        });
    }

    /**
     * Shows at most count items, taking min(count, size). A count of 0, which optInt gives when
     * "total" is missing, shows nothing. The first featured rows use the featured layout. For
     * example, with 10 items, count 5 and featured 2, rows 0 and 1 are featured and rows 2 to 4
     * are plain.
     */
    private void populateRssItems(ArrayList<RssReader.RssItem> rssItems,
                                  LinearLayout llo, int count, int featured, int widgetIndex) {
        // Cleared first so that a later call, such as the network update after the cached one,
        // replaces the rows instead of adding to them.
        llo.removeAllViews();

        int cant = rssItems.size();
        if (count < rssItems.size()) {
            cant = count;
        }

        for (int i = 0; i < cant; i++) {

            Activity act = getActivity();


            // When the fragment is detached there is no inflater, so the row is skipped. The loop
            // still continues, so later positions keep their original index.
            if (act != null) {
                LinearLayout featuredRow;

                if (i < featured) {

                    featuredRow = (LinearLayout) act.getLayoutInflater()
                            .inflate(R.layout.rss_featured_list_item, null);
                } else {

                    featuredRow = (LinearLayout) act.getLayoutInflater()
                            .inflate(R.layout.rss_list_item, null);
                }

                setItem(rssItems.get(i), featuredRow, widgetIndex, i);
                llo.addView(featuredRow);
            }

        }
    }


    /**
     * Shows the cached feed at once if there is one, then always starts a GetRssFeed task. Because
     * populateRssItems clears the layout, the fresh items later replace the cached ones. If the
     * cache fails to parse, the section stays empty until the task finishes.
     */
    private void populateRssLLO(LinearLayout llo, String url, int count,
                                int featured, int widgetIndex) {

        RssReader rssReader = new RssReader(url);

        String savedRss = rssReader.getCachedItems(getActivity());

        if (savedRss != null) {
            try {
                ArrayList<RssReader.RssItem> rssItems = rssReader.parseRss(savedRss);
                populateRssItems(rssItems, llo, count, featured, widgetIndex);

            } catch (IOException e) {
                Log.e("rss", "cargando de cache", e);
            }
        }

        //asincrono para buscar actualizaciones en internet
        new GetRssFeed(rssReader, count, featured, llo, widgetIndex).execute(url);

    }


    /**
     * Reads the current atcode, then dispatches each widget by its "type", compared without case.
     * RSS, slider and tweet containers are added to mContainerLLO at once, in widget order. The
     * HTML view is added only inside its media callback, so its position depends on when that
     * callback runs. A missing "widgets" or "media" array ends parsing before any widget is built.
     */
    @SuppressWarnings("unused")
    private void parseJSON(View v) {
        mImagesIDs = new ArrayList<String>();

        try {
            JSONObject jsonAtcode = AtcodeManager.getAtcodeInfo(getActivity(), AtcodeManager.currentAtcode);

            JSONArray widgetsJSON = jsonAtcode.getJSONArray("widgets");
            Log.d("home.atcode", "" + jsonAtcode.optString("fullname"));
            Log.d("home.widgets", widgetsJSON.toString());

            JSONArray mediaJSON = jsonAtcode.getJSONArray("media");

            for (int i = 0; i < widgetsJSON.length(); i++) {
                JSONObject iWidget = widgetsJSON.getJSONObject(i);
                String type = iWidget.getString("type");

                Log.d("newhome", "type=" + type);

                if (type.equalsIgnoreCase("rss")) {

                    LinearLayout rssLLO = new LinearLayout(getActivity());
                    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.WRAP_CONTENT);

                    rssLLO.setLayoutParams(lp);
                    rssLLO.setOrientation(LinearLayout.VERTICAL);
                    mContainerLLO.addView(rssLLO);
                    // Passes the widget's position i as widgetIndex, which the row click uses to
                    // find this widget again.
                    populateRssLLO(rssLLO, iWidget.optString("url"),
                            iWidget.optInt("total"), iWidget.optInt("featured"), i);

                }

                if (type.equalsIgnoreCase("home-slider")) {
                    //como se va a recorrer los media varias veces conviene guardar el array de tags 1 vez
                    ArrayList<String> tags = new ArrayList<String>();
                    if (iWidget.has("tags")) {
                        JSONArray tagsArray = iWidget.getJSONArray("tags");
                        for (int k = 0; k < tagsArray.length(); k++) {
                            tags.add(tagsArray.getString(k));
                        }
                    }
                    mImagesIDs = getHomeSliderData(mediaJSON, tags);

                    ViewPager imagesVP = new ViewPager(getActivity());
                    imagesVP.setAdapter(new ImageSliderAdapter(getActivity(), mImagesIDs, imagesVP));

                    mContainerLLO.addView(imagesVP);

                }

                //FEATURED TWEET
                if (type.equalsIgnoreCase("featuredTweet")) {

                    Log.d("newhome", "entra a featuredtweet");
                    // A non-numeric "amount" throws NumberFormatException, which this
                    // JSONException catch does not handle. It propagates to the caller instead.
                    loadFeaturedTweet(Integer.parseInt(widgetsJSON.getJSONObject(i).getString("amount")));

                }

                if (type.equalsIgnoreCase("html")) {
                    String htmlID = widgetsJSON.getJSONObject(i).getString("media_id");
                    Log.d("home.mediaid", htmlID);
                    if (htmlID != null) {
                        loadHTML(htmlID);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Each array element only carries a media "_id". The full tweet is fetched separately for each
     * one, so rows are appended in the order the fetches complete, not necessarily the array
     * order.
     */
    private void parseTweetJSON(String twitsArray, LinearLayout twitterListView) {
        try {
            JSONArray featuredTweets = new JSONArray(twitsArray);
            int lenght = featuredTweets.length();
            for (int i = 0; i < lenght; i++) {
                final JSONObject twitJSON = featuredTweets.getJSONObject(i);
                String mediaId = twitJSON.getString("_id");
                loadTwitFromMediaId(twitterListView, mediaId, i % 2 == 0);
            }
        } catch (JSONException e) {
            Log.e("HomeTweets", "parseTweetJSON " + e.getMessage());
        }

    }

    /**
     * The tweet is read from the media response at data.original. A response without that path is
     * logged and adds no row.
     */
    private void loadTwitFromMediaId(final LinearLayout twitterListView,
                                     String mediaId, final boolean par) {
        AtcodeManager.getMedia(getActivity(), mediaId, new AtcodeManager.MediaCallback() {

            @Override
            public void onFinishRequest(String mediaJson) {
                try {
                    JSONObject twitJsonObject = new JSONObject(mediaJson)
                            .getJSONObject("data").getJSONObject("original");
                    addTwitToListView(twitterListView, twitJsonObject, par);
                } catch (JSONException e) {
                    Log.e("HomeTweets", "loadTwitFromMediaId " + e.getMessage());
                }

            }
        });

    }

    /**
     * The row is inflated on its own and filled by parseTwit before it is attached. parseTwit
     * catches its own JSON errors, so a partly filled row can still be added.
     */
    private void addTwitToListView(LinearLayout twitterListView,
                                   JSONObject twitJsonObject, boolean par) {
        try {
            // this will make the view with params and everything
            LinearLayout twitterListItem = (LinearLayout) View.inflate(getActivity(),
                    R.layout.twitter_list_item, null);

            parseTwit(twitterListItem, twitJsonObject);
            twitterListView.addView(twitterListItem);

        } catch (Exception e) {
            Log.e("parseTwit error", "not anymore here. " + e.toString());
        }

    }

    /**
     * Creates the tweet container and adds it to mContainerLLO right away, so the section keeps
     * its place in widget order. It then shows any feed saved for this atcode and requests a fresh
     * one.
     */
    private void loadFeaturedTweet(int amount) {
        Log.d("HomeTweets", "amount=" + amount);
        final LinearLayout twitterListView = new LinearLayout(getActivity());
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);

        twitterListView.setLayoutParams(lp);
        twitterListView.setOrientation(LinearLayout.VERTICAL);
        mContainerLLO.addView(twitterListView);
        twitterListView.removeAllViews();
        twitterListView.removeAllViewsInLayout();


        String dataOffline = loadTwiterFeeds();
        if (dataOffline != null) {
            Log.d("HomeTweets", "dataOffline " + dataOffline);
            parseTweetJSON(dataOffline, twitterListView);
        }


        try {
            Log.d("HomeTweets", "getMediaTweets");
            ApiCalls.getMediaTweets(AtcodeManager.currentAtcode, new AsyncHttpClientIamat.AsyncHttpResponseHandler() {

                @Override
                public void onFailure(String responseBody, Throwable error) {
                    Log.d("HomeTweets", "falla=" + error.toString());
                    super.onFailure(responseBody, error);
                }


                @Override
                public void onSuccess(String response) {

                    // A successful response is saved first, so the next start can show it offline.
                    // The container is then cleared so the fresh list replaces the cached rows
                    // instead of following them.
                    if (response != null) {
                        Log.d("HomeTweets", response.toString());

                        if (response != null) {
                            saveTwiterFeeds(response.toString());

                            twitterListView.removeAllViews();
                            twitterListView.removeAllViewsInLayout();

                            parseTweetJSON(response.toString(), twitterListView);
                        }

                    }

                }

            });

        } catch (ClientProtocolException e) {
            Log.e("HomeTweets", "loadFeaturedTweet " + e.getMessage());

        } catch (IOException e) {
            Log.e("HomeTweets", "loadFeaturedTweet " + e.getMessage());
        }

    }


    /**
     * JavaScript is off and the background is transparent, so the fragment shows static markup
     * over the screen's own background. Scrollbars are hidden because the page sits inside the
     * outer scrolling container.
     */
    private void loadHTML(String htmlID) {
        final WebView wv = new WebView(getActivity());

        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(false);
        wv.setBackgroundColor(Color.TRANSPARENT);

        AtcodeManager.getMedia(getActivity(), htmlID, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String mediaID) {
                try {
                    String recievedHtml = new JSONObject(mediaID.toString()).getJSONObject("data").getString("html");

                    if (recievedHtml != null) {
                        // Removes this exact declaration so the page does not ask to fill the
                        // whole viewport height. Other spellings of the rule are left as they are.
                        recievedHtml = recievedHtml.replace("min-height: 100%;", "");
                        // With a null base URL, relative links and resources in the HTML have no
                        // site to resolve against.
                        wv.loadDataWithBaseURL(null, recievedHtml, "text/html", "utf-8", "");

                        mContainerLLO.addView(wv);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used both on creation and on refresh. The container must be looked up and cleared before
     * parseJSON appends new widgets to it.
     */
    protected void findAndInitViews(View view) {

        mContainerLLO = ((LinearLayout) view
                .findViewById(R.id.padding_layout));
        // A refresh builds the widgets again in place of the ones shown.
        mContainerLLO.removeAllViews();

        parseJSON(mView);
    }

    @Override
    public String getFragmentPageName() {
        return "homePage";
    }

    /**
     * Fills one tweet row. Some payloads wrap the tweet in an event object, with the tweet under
     * "data", so it is unwrapped first. The id_str and the "@" screen name are captured as finals
     * for the button listeners.
     */
    private void parseTwit(LinearLayout llo, JSONObject jsonObject) {
        try {

            if (jsonObject.has("event")) {
                jsonObject = jsonObject.getJSONObject("data");
            }

            final String status_id_str = jsonObject.getString("id_str");

            JSONObject user = jsonObject.getJSONObject("user");
            final String screen_name = "@" + user.getString("screen_name");

            // Created on the thread running parseTwit and used by the worker threads below to post
            // their toasts back to that thread.
            final Handler hnd = new Handler();
            ImageView icon = (ImageView) llo.findViewById(R.id.twitter_icon);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            TextView name = (TextView) llo.findViewById(R.id.twitter_user_name);
            TextView screenname = (TextView) llo.findViewById(R.id.twitter_screen_name);
            LinearLayout lloContainer = (LinearLayout) llo.findViewById(R.id.twitter_list_texts_container);
            ImageView picture = (ImageView) llo.findViewById(R.id.twitter_image);
            TextView reply = (TextView) llo.findViewById(R.id.reply);
            TextView retwit = (TextView) llo.findViewById(R.id.retwitt);
            TextView favorite = (TextView) llo.findViewById(R.id.favorite);
            TextView createdAt = (TextView) llo.findViewById(R.id.horaTwit);

            name.setTypeface(AtcodeManager.fontFace);
            screenname.setTypeface(AtcodeManager.fontFace);
            createdAt.setTypeface(AtcodeManager.fontFace);


            // Throws IllegalArgumentException if bodyTextColor is not a color string
            // Color.parseColor accepts. The JSONException catch below does not handle that.
            int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
            name.setTextColor(defColor);
            createdAt.setTextColor(defColor);
            screenname.setTextColor(defColor);

            // Without a connected Twitter account, each button starts the connect task instead of
            // acting. The reply dialog is pre-filled with the screen name and a space, so the
            // reply addresses the author.
            reply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(
                            getActivity().getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(getActivity())
                                .execute();
                    } else {

                        TwitterHelper.createShareDialog(getActivity(), screen_name + " ",
                                new PostDialog.PostDialogCallBack() {

                                    @Override
                                    public void onFinishEditDialog(
                                            final String inputText,
                                            String mediaID) {
                                        // The activity is read before the thread starts, because
                                        // getActivity() can return null later if the fragment
                                        // detaches while the call runs.
                                        final Activity act = getActivity();
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // id_str is parsed as a long, which Twitter ids need
                                                // because they exceed the int range.
                                                TwitterHelper.twitterReply(
                                                        act,
                                                        Long.parseLong(status_id_str),
                                                        inputText);
                                                hnd.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(act,
                                                                R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }).start();

                                    }
                                }, R.drawable.sharetw);
                    }
                }
            });

            retwit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!UserDataManager.IsTwitterConnected(
                            getActivity().getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(getActivity())
                                .execute();

                    } else {
                        final Activity act = getActivity();
                        // The first toast shows at once on the click thread, and the second is
                        // posted through the handler only after twitterRetwit returns.
                        Toast.makeText(act, R.string.twitter_before_retweet,
                                Toast.LENGTH_SHORT).show();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                TwitterHelper.twitterRetwit(act,
                                        Long.parseLong(status_id_str));
                                hnd.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(act,
                                                R.string.twitter_retweet_sent, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(
                            getActivity().getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(getActivity())
                                .execute();

                    } else {
                        final Activity act = getActivity();
                        // Same sequence as retweet: an immediate toast, the favorite call on a new
                        // thread, then a confirmation posted through the handler.
                        Toast.makeText(act, R.string.twitter_adding_favorite,
                                Toast.LENGTH_SHORT).show();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                TwitterHelper.twitterFavorite(act,
                                        Long.parseLong(status_id_str));
                                hnd.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(act,
                                                R.string.twitter_favorite_added, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });


            user.getString("id");


            if (user.has("profile_image_url_https")) {
                final String iconURL = user
                        .getString("profile_image_url_https");

                Picasso.with(getActivity()).load(iconURL).into(icon);
            }

            // A created_at that fails to parse leaves date null, and the time field keeps its
            // layout text. When Utilities.prettyDate returns null, the locale string of the date
            // is shown instead.
            Date date = null;
            try {
                date = parser.parse(jsonObject.getString("created_at"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {

                String prettyDate = Utilities.prettyDate(date.getTime(), getActivity());

                if (prettyDate != null)
                    createdAt.setText(prettyDate);
                else
                    createdAt.setText(date.toLocaleString());

            }

            name.setText(user.getString("name"));
            screenname.setText(screen_name);
            Utilities.addTwitterTextViewToContainer(getActivity(), lloContainer, jsonObject.getString("text"));

            // Each photo entity is loaded into the same picture view, so with several photos the
            // later ones replace the earlier. If "entities" is present but has no photo, the view
            // stays visible with its layout content, and it is hidden only when "entities" is
            // absent.
            if (jsonObject.has("entities")) {
                JSONObject entity = jsonObject.getJSONObject("entities");
                if (entity.has("media")) {
                    JSONArray media = entity.getJSONArray("media");
                    for (int i = 0; i < media.length(); i++) {
                        JSONObject mediaItem = media.getJSONObject(i);
                        if (mediaItem.getString("type").equalsIgnoreCase(
                                "photo")) {
                            String pictureURL = mediaItem
                                    .getString("media_url");
                            mediaItem.getString("id_str");

                            Picasso.with(getActivity()).load(pictureURL).into(picture);
                        }
                    }
                }
            } else {
                picture.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // Fields set before the failing key keep their values, and addTwitToListView still
            // adds the row.
            e.printStackTrace();
            Log.d("testeo", "shownewhome: error leyendo json twitter feed " +
                    jsonObject.toString()
            );
        }
    }

    /**
     * Stored under the current atcode with the key "twitterFeedHome", so each atcode keeps its own
     * cached tweet list. This is what loadTwiterFeeds reads back.
     */
    protected void saveTwiterFeeds(String data) {
        Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode,
                "twitterFeedHome", data);
    }

    protected String loadTwiterFeeds() {
        return Utilities.loadStringFromSharedPrefs(getActivity(), AtcodeManager.currentAtcode,
                "twitterFeedHome");

    }


    /**
     * Parses the atcode again and rebuilds its widgets in the same container.
     */
    @Override
    public void refreshFragment() {
        findAndInitViews(mView);
        super.refreshFragment();
    }


    /**
     * Fetches the feed off the UI thread with the settings of the section it updates. Any
     * exception during parsing yields null, which leaves the cached rows in place. onPostExecute
     * runs on the UI thread, so it can rebuild the rows directly.
     */
    private class GetRssFeed extends
            AsyncTask<String, Void, ArrayList<RssReader.RssItem>> {
        RssReader rssReader;
        int count, featured;
        LinearLayout llo;
        int widgetIndex;

        public GetRssFeed(RssReader rssReader, int count, int featured,
                          LinearLayout llo, int widgetIndex) {
            this.rssReader = rssReader;
            this.count = count;
            this.featured = featured;
            this.llo = llo;
            this.widgetIndex = widgetIndex;
        }

        @Override
        protected ArrayList<RssReader.RssItem> doInBackground(String... params) {
            ArrayList<RssReader.RssItem> list;
            try {
                Log.d("rss.get", "parsing");
                // The reader already holds the URL given to its constructor, so the execute
                // argument is not read here.
                list = rssReader.parseRss(getActivity());
            } catch (Exception e) {
                list = null;
                Log.e("rss", "parse rss", e);
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<RssReader.RssItem> itemList) {
            Log.d("rss", "progress gone");
            if (itemList != null) {
                populateRssItems(itemList, llo, count, featured, widgetIndex);
                Log.d("rss", "updated");
            } else {
                Log.e("rss", "no encuentra feeds");
            }
        }
    }


}
