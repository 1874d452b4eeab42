/*
 * Drives MainActivity through the Twitter feed, the Facebook feed and the tweet action page,
 * checking what the screens show and which HTTP requests the test server records. Helpers open a
 * section and wait for its new fragment, wait for a request by prefix, fake a finished Twitter
 * sign-in through shared preferences, and check and send the post dialog. Each test is followed by
 * a Twitter sign-out so the login state does not carry over.
 */
package com.ralvirix.baseclient.v4.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.adapters.TwitterStatusListViewAdapter;
import com.ralvirix.fpt.AppTest;
import com.ralvirix.fpt.MainActivity;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.TwitterObjectFactory;

/**
 * Twitter and Facebook feeds and the tweet action page. Those services are not rebuilt: R.string.twitter_api_url
 * points twitter4j at the server, which answers 404 and records the call.
 */
public class SocialFeedsTest extends AppTest {

    /**
     * The sign-in written by signInToTwitter outlives the test, so each test is ended signed out.
     */
    @After
    public void signOutOfTwitter() {
        UserDataManager.LogOutTwitter(RuntimeEnvironment.getApplication());
    }

    /**
     * Remembers the fragment shown before switching, so the wait needs a new instance; reopening a
     * section that is already shown, as after sign-in, would otherwise pass at once with the old
     * view.
     */
    static View open(final MainActivity main, String section, final Class<?> type) throws Exception {
        final Fragment before = current(main);
        main.showSection(section);
        waitFor(() -> current(main) != before && type.isInstance(current(main)) && current(main).getView() != null);
        return current(main).getView();
    }

    void called(final String request) throws Exception {
        // Copies the request list before streaming so the scan runs over a snapshot; a prefix
        // match ignores the rest of the line.
        waitFor(() -> new java.util.ArrayList<>(server.requests).stream().anyMatch(r -> r.startsWith(request)));
    }

    /** Signed in to Twitter, as TwitterHelper.twitterCallback leaves it. */
    static void signInToTwitter(MainActivity main) {
        // commit writes synchronously, so the token, secret and connected flag are stored before
        // LogInTwitter runs.
        main.getSharedPreferences("twitter_oauth", 0).edit().putString("oauth_token", "1-token")
                .putString("oauth_token_secret", "secret").putBoolean("connected", true).commit();
        UserDataManager.LogInTwitter(main);
    }

    static void send(String prefilled) {
        // The post dialog is the most recently shown one; its text must match the prefilled value
        // before send is clicked.
        Dialog post = ShadowDialog.getLatestDialog();
        assertEquals(prefilled, ((EditText) post.findViewById(R.id.post_edit_text)).getText().toString());
        post.findViewById(R.id.send_post).performClick();
    }

    @Test
    public void twitterFeedSignsInSearchesTheAtcodeQueryAndRowsCallTwitterAndFacebookFeedListsItsPosts() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        View feed = open(main, "twitterfeed", ShowTwitterFragment.class);
        // Signed out, the login layout is shown and the login button starts the OAuth request
        // token call.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.layoutIniciarSesion).getVisibility());
        feed.findViewById(R.id.twitter_login).performClick();
        called("POST /twitter/oauth/request_token");

        signInToTwitter(main);
        // Reopened after sign-in; open waits for a fresh fragment, which now hides the login
        // layout.
        feed = open(main, "twitterfeed", ShowTwitterFragment.class);
        assertEquals(View.GONE, feed.findViewById(R.id.layoutIniciarSesion).getVisibility());
        ListView list = (ListView) feed.findViewById(R.id.tw_feed_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // %23 is an encoded '#', so the search query is "#fpt".
        called("GET /twitter/1.1/search/tweets.json?q=%23fpt");   // feeds.twitter of the atcode
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the failed search closes the loading dialog

        // a tweet as the client would hand it to the list
        list.setAdapter(new TwitterStatusListViewAdapter(main, Collections.singletonList(TwitterObjectFactory.createStatus(
                "{\"id\":123,\"text\":\"Gran partido #fpt\",\"created_at\":\"Mon Mar 02 20:00:00 +0000 2026\",\"user\":{\"name\":\"Liga FPT\","
                + "\"screen_name\":\"ligafpt\",\"profile_image_url_https\":\"" + server.baseUrl() + "static/ligafpt_normal.png\"}}"))));
        // A null convertView makes the adapter build a fresh row for the tweet.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gran partido #fpt", ((TextView) row.findViewById(R.id.twitter_text_message)).getText().toString());
        row.findViewById(R.id.reply).performClick();
        // Reply prefills the dialog with "@" plus the author's screen_name and a space.
        send("@ligafpt ");
        called("POST /twitter/1.1/statuses/update.json");
        row.findViewById(R.id.retwitt).performClick();
        // The retweet path carries the tweet id from the JSON, 123.
        called("POST /twitter/1.1/statuses/retweet/123.json");
        row.findViewById(R.id.favorite).performClick();
        called("POST /twitter/1.1/favorites/create.json");

        // the Facebook feed lists the posts that the update_feed event brought and opens one in the Facebook app
        server.broadcast("update_feed", "[{\"id\":\"1_2\",\"from\":{\"id\":\"10\",\"name\":\"Liga FPT\"},\"message\":\"Arranca la fecha 2\",\"link\":\"http://example.com/p\"}]");
        // Waiting until the event is stored under the current atcode means the Facebook fragment
        // finds the posts when it opens.
        waitFor(() -> Utilities.loadStringFromSharedPrefs(main, AtcodeManager.currentAtcode, "update_feed_facebook") != null);
        View fb = open(main, "facebookfeed", ShowFacebookFragment.class);
        final ListView posts = (ListView) fb.findViewById(R.id.fb_feed_list);
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getCount() == 1);
        View post = posts.getAdapter().getView(0, null, posts);
        assertEquals("Arranca la fecha 2", ((TextView) post.findViewById(R.id.facebook_message)).getText().toString());
        post.performClick();
        assertEquals("fb://post/1_2?owner=10", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tweetActionPageSignsInThenPostsThePrefilledTweet() throws Exception {
        final MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        server.broadcast("sh_tweet_action", "{\"historyId\":\"ta1\",\"actionId\":\"a1\",\"text\":\"Alenta a tu equipo\",\"hashtag\":\"#VamosFPT\",\"tweet\":\"Vamos FPT!\"}");
        // A null filter accepts any tweet action page.
        View v = newestLivePage(main, ShowTweetActionFragment.class, null).getView();
        assertEquals("Alenta a tu equipo", ((TextView) v.findViewById(R.id.sh_text_recieved)).getText().toString());
        // The button label is the event's hashtag, while the tweet field is kept for the post
        // dialog.
        assertEquals("#VamosFPT", ((TextView) v.findViewById(R.id.twitter_button)).getText().toString());
        // Still signed out, so tapping starts the OAuth flow instead of opening the dialog.
        v.findViewById(R.id.twitter_button).performClick();
        called("POST /twitter/oauth/request_token");

        signInToTwitter(main);
        // Signed in, the same button opens the post dialog prefilled with the event's tweet text.
        v.findViewById(R.id.twitter_button).performClick();
        send("Vamos FPT!");
        called("POST /twitter/1.1/statuses/update.json");
        // Twitter refuses here, so the page says so and reports no tweet_action_done
        waitFor(() -> main.getString(R.string.there_was_an_error_please_try_again).equals(ShadowToast.getTextOfLatestToast()));
    }
}
