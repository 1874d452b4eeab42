/*
 * Wraps twitter4j for the app's Twitter features: OAuth sign-in, replying, retweeting, favoriting,
 * searching, plus two small UI helpers. Sign-in is split in two steps that share the static
 * mTwitter and mRequestToken: connectTwitter fetches a request token and opens the login screen,
 * then twitterCallback exchanges that token and a verifier for an access token. twitterCallback
 * saves the token in SharedPreferences and registers the user's profile. getTwitterInstance gives
 * the action methods a client, reusing mTwitter when it is authorized and otherwise rebuilding it
 * from the saved token and secret.
 */
package com.ralvirix.baseclient.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.baseclient.v4.adapters.TwitterLoginActivity;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
	/**
	 * Holds the access token obtained in twitterCallback. It is built from the same token and
	 * secret that are written to preferences.
	 */
	protected static AccessToken mTwitterToken;
	/**
	 * Client shared by every method. connectTwitter and getTwitterAux replace it, and
	 * twitterCallback reads it, so twitterCallback depends on the instance connectTwitter created.
	 */
	private static Twitter mTwitter = null;
	/**
	 * Request token from connectTwitter, needed by twitterCallback to finish the OAuth exchange.
	 */
	private static RequestToken mRequestToken = null; 

	/**
	 * twitterCallback writes these preference keys and getTwitterAux reads them, so both must stay
	 * identical; the token itself is stored under the literal "oauth_token".
	 */
	public static final String TWITTER_PREF_KEY_SECRET = "oauth_token_secret";
	public static final String TWITTER_PREF_KEY_CONNECTED = "connected";
	public static final String TWITTER_PREF_NAME = "twitter_oauth";

	/**
	 * Passed with the request-token call as the OAuth redirect target.
	 */
	public static final String CALLBACK_URL = "myapp://oauth";
	

	/**
	 * Posts text as a reply to the given status id. A TwitterException is printed and swallowed,
	 * so the caller gets no failure signal.
	 */
	public static void twitterReply(Activity acticity, long inReplyToStatusId, String text) {
		Twitter twitter = getTwitterInstance(acticity);
		StatusUpdate stat = new StatusUpdate(text);
		stat.setInReplyToStatusId(inReplyToStatusId);
		try {
			twitter.updateStatus(stat);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retweets the status by id; failures are only printed.
	 */
	public static void twitterRetwit(Activity activity, long idOfStatusToRetweet) {
		Twitter twitter = getTwitterInstance(activity);

		try {
			twitter.retweetStatus(idOfStatusToRetweet);
		} catch (TwitterException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Logs whether the client's authorization is enabled, then favorites the status; failures are
	 * only printed.
	 */
	public static void twitterFavorite(Activity activity, long id) {
		Twitter twitter = getTwitterInstance(activity);
		if(twitter.getAuthorization().isEnabled()) {
			Log.d("testeo","Esta autorizado");
		} else {
			Log.d("testeo","NO Esta autorizado");
		}
		try {
			twitter.createFavorite(id);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	public static void createShareDialog(Context context, String text2post,
			PostDialog.PostDialogCallBack pdc, int icon) {
		// Uses a fixed default title and passes null as the dialog's data.
		createShareDialog(context, text2post, pdc, "Responder a twit", null,
				icon);
	}

	public static void createShareDialog(Context context, String text2post,
			PostDialog.PostDialogCallBack pdc, String dialogTitle, String data, int icon) {
		Log.d("createShareDialog", "dialogTitle " + dialogTitle);
		Log.d("createShareDialog", "text2post " + text2post);
		PostDialog pd = new PostDialog(context, dialogTitle, text2post, data,
				icon, pdc);
		pd.show();
	}

	/**
	 * Makes any view open url in a viewer through ACTION_VIEW when it is tapped.
	 */
	public static void linkToWeb(View tv, final String url, final Activity activity) {
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			}
		});
	}

	public static List<twitter4j.Status> search(String filter, Activity activity,
			int page) throws TwitterException {

		Twitter twitter = getTwitterInstance(activity);
		// Builds a query from the filter text with twitter4j's default count, so only the tweets
		// of a single result page are returned.
		Query query = new Query(filter);
		Log.d("Twitter", "getCount " + query.getCount());
		QueryResult result = twitter.search(query);
		Log.d("Twitter", "Size " + result.getTweets().size());
		return result.getTweets();

	}

	public static void connectTwitter(Activity context) {
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();    
		String twitter_key=context.getString(R.string.twitter_key);
		String twitter_secret=context.getString(R.string.twitter_secret);
		String twitter_api=context.getString(R.string.twitter_api_url);
		// Every endpoint hangs off one base URL from resources, e.g. a base "B/" gives
		// "B/oauth/request_token" and the REST base "B/1.1/".
		Configuration conf = confbuilder
				.setOAuthConsumerKey(twitter_key)
				.setOAuthConsumerSecret(twitter_secret)
				.setOAuthRequestTokenURL(twitter_api + "oauth/request_token")
				.setOAuthAuthorizationURL(twitter_api + "oauth/authorize")
				.setOAuthAccessTokenURL(twitter_api + "oauth/access_token")
				.setRestBaseURL(twitter_api + "1.1/")
				.build();		
		mTwitter = new TwitterFactory(conf).getInstance();
		// Clears any access token so the request-token call runs with only the consumer
		// credentials.
		mTwitter.setOAuthAccessToken(null);
		try {
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);

			Intent intent = new Intent(context, TwitterLoginActivity.class);
			// The login activity gets the authorization URL for this request token; request code 0
			// identifies the result.
			intent.putExtra("auth_url", mRequestToken.getAuthorizationURL());

			context.startActivityForResult(intent, 0);
		} catch (TwitterException e) {
			Log.e("connectTwitter", e.getMessage());
		}
	}

	// ConnectTwitterTask
	public static class ConnectTwitterTask extends AsyncTask<Void, Void, Void>{
		Activity mActivity;
		public ConnectTwitterTask(Activity a){
			mActivity=a;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// connectTwitter makes a network call, so it runs here off the main thread.
			connectTwitter(mActivity);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	public static void twitterCallback(final Context context, final String OauthVerifier,
			final String atcode, final AtcodeManager.StringCallback callback) {
		// Bound to the calling thread's looper, so registerSocialNet later runs back on that
		// thread rather than on the worker.
		final Handler hnd = new Handler();
		final JSONObject js = new JSONObject();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Exchanges the request token saved by connectTwitter, together with the
					// verifier, for the user's access token.
					AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, OauthVerifier);

					SharedPreferences pref = context.getSharedPreferences(TWITTER_PREF_NAME, 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("oauth_token", accessToken.getToken());
					editor.putString(TWITTER_PREF_KEY_SECRET, accessToken.getTokenSecret());
					editor.putBoolean(TWITTER_PREF_KEY_CONNECTED, true);
					// Commits synchronously so the token is on disk before the rest of the sign-in
					// continues on this worker thread.
					editor.commit();
					UserDataManager.LogInTwitter(context.getApplicationContext());
					mTwitterToken = new AccessToken(accessToken.getToken(),accessToken.getTokenSecret());
					// Puts the new token into the shared client, so later getTwitterInstance calls
					// reuse it without reading preferences.
					mTwitter.setOAuthAccessToken(mTwitterToken);
					long tweetId = mTwitterToken.getUserId();
					User user = mTwitter.showUser(tweetId); 
					GoogleAnalyticsManager.sendEventToAnalytics(context, atcode,"social_login", "twitter");
					try {
						// The user id is stored both as a number and as a string.
						js.put("id", tweetId);
						js.put("id_str", ""+tweetId);
						js.put("name", user.getName());
						js.put("screen_name",user.getScreenName());
						js.put("description",user.getDescription());
						js.put("profile_image_url", user.getOriginalProfileImageURL());
						hnd.post(new Runnable(){

							@Override
							public void run() {
								UserDataManager.registerSocialNet("twit", js, context, callback);
							}});


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static class TwitterSearchTask extends AsyncTask<String, String, List<twitter4j.Status>>{

		Activity mActivity;
		int mPage;
		public TwitterSearchTask(Activity a, int page){
			mActivity=a;
			mPage=page;
		}

		@Override
		protected List<twitter4j.Status> doInBackground(String... params) {
			// Stays null when the search throws, so onPostExecute may receive null.
			List<twitter4j.Status> list=null;
			try {
				list = TwitterHelper.search(params[0], mActivity, mPage);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<twitter4j.Status> result) {
			super.onPostExecute(result);
		}
	}

	public static Twitter getTwitterAux(Activity activity){
		SharedPreferences pref = activity.getApplicationContext().getSharedPreferences(TWITTER_PREF_NAME, 0);
		String token = pref.getString("oauth_token", "");
		String secret = pref.getString(TWITTER_PREF_KEY_SECRET, "");
		// Only the REST base URL is configured here; the consumer key and secret are set on the
		// instance below.
		TwitterFactory factory = new TwitterFactory(new ConfigurationBuilder().setRestBaseURL(activity.getString(R.string.twitter_api_url) + "1.1/").build());
		AccessToken at = new AccessToken(token, secret);
		mTwitter=factory.getInstance();
		String twitter_key=activity.getString(R.string.twitter_key);
		String twitter_secret=activity.getString(R.string.twitter_secret);
		mTwitter.setOAuthConsumer(twitter_key, twitter_secret);
		mTwitter.setOAuthAccessToken(at);
		
		// Returns null when the rebuilt client's authorization is not enabled.
		if(mTwitter.getAuthorization().isEnabled())
			return mTwitter;
		else
			return null;
	}


	public static Twitter getTwitterInstance(Activity activity){
		// Reuses the shared client only while its authorization is enabled; otherwise it is
		// rebuilt from preferences.
		if(mTwitter!=null){
			if(mTwitter.getAuthorization().isEnabled())
				return mTwitter;
			else
				return getTwitterAux(activity);
		}
		return getTwitterAux(activity);
	}
}
