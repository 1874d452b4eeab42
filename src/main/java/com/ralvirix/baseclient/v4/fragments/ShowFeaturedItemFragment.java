/*
 * Shows one tweet, given as a JSON string in the "args" argument, with author name, handle,
 * avatar, optional banner and media image, a relative creation time and three action buttons.
 * onCreate keeps the string, onCreateView parses it and calls findAndInitViews, and then passes
 * the "room" argument to showPremiumLabel. The reply, retweet and favorite buttons first check for
 * a connected Twitter account and start ConnectTwitterTask when there is none. Otherwise they run
 * the TwitterHelper call on a new thread and post a confirmation toast back through a Handler.
 * refreshFragment re-parses the kept string and repeats the view setup.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowFeaturedItemFragment extends BaseFragment {

	/**
	 * Screen width in pixels scaled by MainActivity.mWidthFactor, recomputed on every setup.
	 */
	protected int mWidth;

    protected TextView mftext, mfname, mfname_at;
    protected ImageView mPhotoURL, mMediaURL;

    protected LinearLayout menuTopBar;

    /**
     * Root of the inflated layout, or of the error layout when setup failed; refreshFragment binds
     * onto it.
     */
    private View myView;

    /**
     * Raw JSON kept from the arguments so each refresh can parse it again; null when no arguments
     * were set.
     */
    private String myArgs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myArgs = getArguments() != null ? getArguments().getString("args") : null;
    }

    @Override
    public String getFragmentPageName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = null;

        try {

            view = inflater.inflate(R.layout.fragment_show_featured_item,
                    container, false);
            myView = view;

             // A missing or malformed args string throws here, and the broad catch below turns
             // this, or any failure in setup, into the error layout.
             JSONObject jsonData = new JSONObject(myArgs);

            findAndInitViews(view, jsonData);
            String room = getArguments() != null ? getArguments().getString("room")
                    : null;
            showPremiumLabel(view, room);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container,
                    false);
            Log.e("CreateViewError", "ShowFeaturedItemFragment", e);
            view = myView;
        }

        return view;

    }

    protected void findAndInitViews(View v, JSONObject jsonData) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(
                                       Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getWidth gives pixels; for example 1080 with a factor of 0.5 yields 540, and the
        // int cast truncates any fraction.
        mWidth = (int) (display.getWidth() * MainActivity.mWidthFactor);

        ScrollView view = (ScrollView) v
                .findViewById(R.id.scrollview_container);

        mftext = (TextView) v.findViewById(R.id.featured_text);
        mfname = (TextView) v.findViewById(R.id.featured_name);
        mfname_at = (TextView) v.findViewById(R.id.featured_name_at);
        mPhotoURL = (ImageView) v.findViewById(R.id.featured_photo_url);
        mMediaURL = (ImageView) v.findViewById(R.id.featured_media_url);

        TextView reply = (TextView) v.findViewById(R.id.reply);
        TextView retwit = (TextView) v.findViewById(R.id.retwitt);
        TextView favorite = (TextView) v.findViewById(R.id.favorite);
        TextView createdAt = (TextView) v.findViewById(R.id.created_at);

        try {

            Log.d("tweet", "data=" + jsonData);

            // "user", "name", "screen_name", "id_str" and "text" are required: if one is missing,
            // the JSONException skips the rest of setup from that point, leaving later views and
            // listeners unset, and is only logged.
            JSONObject user = jsonData.getJSONObject("user");

            final String name = user.getString("name");
            // The handle keeps its "@" prefix from here on, so it is shown as is and reused in the
            // profile links and the reply prefill.
            final String screen_name = "@" + user.getString("screen_name");
            final String status_id_str = jsonData.getString("id_str");

            try {

                // optString gives "" for a missing field, which fails to parse; the ParseException
                // only skips the date, and setup continues.
                Date date = parser.parse(jsonData.optString("created_at"));
                if(date != null) {
                    String prettyDate = Utilities.prettyDate(date.getTime(), getActivity());
                    // Falls back to the locale-formatted full date when prettyDate returns null.
                    if(prettyDate != null) {
                        createdAt.setText(prettyDate);
                    } else {
                        createdAt.setText(date.toLocaleString());
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final String text = jsonData.getString("text");

            if (jsonData.has("media_url")) {
                final String media_url = jsonData.getString("media_url");
                // The media image is loaded only when "media_url" is present and is a valid URL;
                // otherwise the view keeps the visibility set by the layout.
                if (URLUtil.isValidUrl(media_url)) {
                    Picasso.with(getActivity())
                            .load(media_url)
                            .placeholder(R.drawable.placeholder)
                            .into(mMediaURL);

                    mMediaURL.setVisibility(View.VISIBLE);
                }
            }

            View.OnClickListener profileOpenClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					try {
                        // Tries the Twitter app scheme first; for example the handle "@abc" gives
                        // screen_name=@abc. If no app handles it, the caught exception opens the
                        // web profile page instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="
                                + screen_name));
						startActivity(intent);						
					}  catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/#!/"+screen_name)));
					}
					
				}
			};
			
			if (user.has("profile_image_url_https")) {
				// Removing "_normal" from the image URL, so that ".../pic_normal.png" becomes
				// ".../pic.png", loads that variant, which is fitted inside the view and cropped
				// to a circle.
				final String iconURL = user.getString("profile_image_url_https").replace("_normal", "");

                Picasso.with(getActivity())
                        .load(iconURL)
                        .fit()
                        .centerInside()
                        .transform(new CircularTransformation())
						.into(mPhotoURL);
				
				mPhotoURL.setOnClickListener(profileOpenClickListener);
			
			}
            
            final ImageView bannerImView = (ImageView)v.findViewById(R.id.profile_banner_url);
			// The banner is loaded only when the layout shows the banner view, with
			// "/mobile_retina" appended to the banner URL.
			if (user.has("profile_banner_url") && bannerImView.getVisibility() == View.VISIBLE) {
				
					final String banner_url = user.getString("profile_banner_url")+"/mobile_retina";
					Picasso.with(getActivity())
					.load(banner_url)
					 .into(bannerImView);
				
			} else {
				
				Log.d("tweet", "no banner image");
			}
            

            mftext.setText(text);

            // Linkifying runs after setText because it works on the text already in the view.
            Utilities.linkyfyTweeter(mftext);

            mfname.setText(name);
            mfname_at.setText(screen_name);
            mfname_at.setOnClickListener(profileOpenClickListener);

            // Created on the setup thread, the main thread here, so the posted toasts run on the
            // UI thread while the Twitter calls run on worker threads.
            final Handler hnd = new Handler();

            reply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a connected account this tap only starts the connection; the reply
                    // itself is not sent on this tap.
                    if (!UserDataManager.IsTwitterConnected(getActivity()
                            .getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(
                                getActivity()).execute();
                    } else {

                        // Called when the user submits the dialog; the typed text is sent as a
                        // reply to this tweet's id.
                        final PostDialog.PostDialogCallBack postDialogCallBack = new PostDialog.PostDialogCallBack() {

                            @Override
                            public void onFinishEditDialog(final String inputText,
                                    String mediaID) {
                                final Thread th = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The decimal "id_str" string is parsed to a long on the
                                        // worker thread, right before the network call.
                                        TwitterHelper.twitterReply(
                                                getActivity(),
                                                Long.parseLong(status_id_str),
                                                inputText);

                                        hnd.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // The fragment may have been detached while the
                                                // network call ran, so the toast is skipped when
                                                // there is no activity.
                                                if (getActivity() != null) {
                                                    Toast.makeText(
                                                            getActivity(),
                                                            R.string.twitter_reply_sent,
                                                            Toast.LENGTH_SHORT)
                                                            .show();
                                                }

                                            }
                                        });
                                    }
                                });

                                th.start();

                            }

                        };

                        // The dialog is prefilled with the handle and a trailing space, so the
                        // reply text starts by addressing the author.
                        TwitterHelper.createShareDialog(getActivity(),
                                    screen_name + " ", postDialogCallBack,
                                    R.drawable.sharetw);
                    }
                }
            });

            retwit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(getActivity()
                            .getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(
                                getActivity()).execute();
                    } else {

                        // This toast appears before the request starts, and a second one follows
                        // once the call returns.
                        Toast.makeText(getActivity(),
                                R.string.twitter_before_retweet, Toast.LENGTH_SHORT)
                                .show();

                        final Thread th = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                TwitterHelper.twitterRetwit(
                                        getActivity(),
                                        Long.parseLong(status_id_str));

                                hnd.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.twitter_retweet_sent,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                    }
                                });
                            }
                        });

                        th.start();

                    }

                }
            });

            favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UserDataManager.IsTwitterConnected(getActivity()
                            .getApplicationContext())) {
                        new TwitterHelper.ConnectTwitterTask(
                                getActivity()).execute();
                    } else {
                        // The same flow as retweet: a toast up front, the call on a worker thread,
                        // then a confirmation toast if the fragment is still attached.
                        Toast.makeText(getActivity(),
                                R.string.twitter_adding_favorite, Toast.LENGTH_SHORT)
                                .show();
                        final Thread th = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                TwitterHelper.twitterFavorite(
                                        getActivity(),
                                        Long.parseLong(status_id_str));

                                hnd.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.twitter_favorite_added,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                    }
                                });
                            }
                        });

                        th.start();
                    }
                }
            });

        } catch (JSONException e) {
            Log.e("ShowFeaturedTweet", "findAndInitViews", e);
        }

    }

    /**
     * As an instance field it is initialized at construction, before onCreateView uses it. It
     * parses day name, month name, day, time, zone offset and year, and Locale.US keeps English
     * day and month names parseable whatever the device locale.
     */
    private SimpleDateFormat parser = new SimpleDateFormat(
            "EEE MMM dd HH:mm:ss Z yyyy", Locale.US);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("fragment", "new home fragment destroyed view");
    }

    @Override
    public void refreshFragment() {
        // Re-parses the kept args; a parse failure returns null and skips the view setup, but the
        // base refresh still runs.
        JSONObject jsonData = getDataArguments();
        if (jsonData != null) {
            findAndInitViews(myView, jsonData);
        }
        super.refreshFragment();
    }

    // newInstance constructor for creating fragment with arguments
    public static ShowFeaturedItemFragment newInstance(String args, String room) {
        // Stores the tweet JSON under "args" and the room under "room", the keys that onCreate and
        // onCreateView read.
        ShowFeaturedItemFragment f = new ShowFeaturedItemFragment();
        Bundle args2 = new Bundle();
        args2.putString("args", args);
        args2.putString("room", room);
        f.setArguments(args2);
        return f;
    }

    public JSONObject getDataArguments() {
        // Builds a new JSONObject from the kept string on every call; a JSONException is logged
        // and yields null.
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(myArgs);
        } catch (JSONException e) {
            Log.e("ShowFeaturedItem", "error", e);
        }
        return jsonData;
    }
}
