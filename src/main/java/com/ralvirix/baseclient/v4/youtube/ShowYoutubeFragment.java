/*
 * Shows a YouTube video's thumbnail, title and description from a JSON argument, and lets the user
 * play or share that video. onCreateView inflates the layout, parses the "args" string with
 * getDataArgument, then hands the result to findAndInitViews to fill and wire the views. If an
 * exception reaches onCreateView, the error layout is returned instead. Tapping the thumbnail
 * opens the standalone YouTube player when its service is available, and otherwise a watch URL.
 * The share button and the share text use one listener that fetches the thumbnail bitmap, writes
 * it as a JPEG into the media store and sends it with a watch link through a chooser.
 */
package com.ralvirix.baseclient.v4.youtube;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowYoutubeFragment extends BaseFragment {


    /**
     * Root of the inflated layout; findAndInitViews finds the thumbnail, title and description
     * views through this field rather than its parameter, so it must be assigned before that call.
     */
    private View myView;

    @Override
    public String getFragmentPageName() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            myView = inflater.inflate(R.layout.fragment_show_youtube, container, false);


            // Null when "args" is not valid JSON; findAndInitViews then fails inside its own try
            // block and only logs, leaving the layout unfilled.
            JSONObject jsonArgs = getDataArgument();

            findAndInitViews(myView, jsonArgs);

            showPremiumLabel(myView, getArguments() != null ? getArguments().getString("room") : null);


        } catch (Exception ex) {
            // The error layout replaces the partly built view, so the caller always receives some
            // view.
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowVideoFragment", ex);
        }

        return myView;
    }

    /**
     * Reads data.snippet: it loads the best thumbnail and binds it to the player, sets title and
     * description, then wires sharing. If data has no snippet, only the share wiring runs, with
     * empty thumbnail URL and video id.
     */
    private void findAndInitViews(View v, final JSONObject jsonArgs) {


        try {


            String thumbURL = "";
            String videoId = "";

            // A missing "data" object throws here, and the catch below skips all wiring, including
            // share.
            if (jsonArgs.getJSONObject("data").has("snippet")) {
                JSONObject snippet = jsonArgs.getJSONObject("data").getJSONObject("snippet");

                if (snippet.has("thumbnails")) {

                    // Thumbnail preference is high, then medium, then default; thumbnails holding
                    // only "medium" and "default" yield the medium URL. If none of the three
                    // exists, the "default" lookup throws and share is never wired.
                    if (snippet.getJSONObject("thumbnails").has("high")) {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                    } else if (snippet.getJSONObject("thumbnails").has("medium")) {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                    } else {
                        thumbURL = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                    }

                    final ImageView youtubeThumb = (ImageView) myView.findViewById(R.id.youtubeLiveThumb);
                    Picasso.with(getActivity()).load(thumbURL).placeholder(R.drawable.placeholder_landscape).into(youtubeThumb);

                    // The id is read only when thumbnails exist, so without them the share link
                    // ends in "watch?v=" with no id.
                    videoId = jsonArgs.getJSONObject("data").getString("id");

                    final String finalVideoId = videoId;
                    youtubeThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Prefer the native YouTube player, fall back to opening the video URL
                            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getActivity()).equals(YouTubeInitializationResult.SUCCESS)) {
                                // Start time 0, autoplay on, lightbox mode off.
                                Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getString(R.string.google_maps_key), finalVideoId, 0, true, false);
                                startActivityForResult(intent, 1);
                            } else {
                                // Fallback for devices where the YouTube API service check fails:
                                // any app that handles the watch URL opens it.
                                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + finalVideoId)), 1);
                            }


                        }
                    });

                }


                // Title and description are set only when present; otherwise the layout's own text
                // stays.
                if (snippet.has("title")) {
                    TextView youtubeTitle = (TextView) myView.findViewById(R.id.youtubeLiveTitle);
                    youtubeTitle.setText(snippet.getString("title"));
                }

                if (snippet.has("description")) {
                    TextView youtubeDescription = (TextView) myView.findViewById(R.id.youtubeLiveSubtitle);
                    youtubeDescription.setText(snippet.getString("description"));
                }


            }




            View image = v.findViewById(R.id.btn_share);
            View text = v.findViewById(R.id.text_share);

            // Final copies hold the values as they are at wiring time, for use in the click
            // listener.
            final String finalThumbURL = thumbURL;
            final String finalVideoId = videoId;
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A fragment no longer attached has no activity, so the click is ignored.
                    if (getActivity() != null) {
                        ImageHelper.getImage(getActivity(), finalThumbURL, new AtcodeManager.BitmapCallback() {
                            @Override
                            public void onFinishRequest(Bitmap bitmap) {
                                try {

                                    // Checked again inside the callback, separately from the check
                                    // made at click time.
                                    if (getActivity() != null) {
                                        // Store the thumbnail in the media store so it can be shared as a stream
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                        // The insert creates an empty image entry and returns its
                                        // content Uri, which the bitmap is then written into.
                                        Uri outsideUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        OutputStream outstream;

                                        outstream = getActivity().getContentResolver().openOutputStream(outsideUri);
                                        boolean myResultFromDisk;
                                        try {
                                            // compress returns false when encoding fails; the
                                            // finally block closes the stream in either case, and
                                            // no chooser opens on failure.
                                            myResultFromDisk = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                                        } finally {
                                            outstream.close();
                                        }
                                        if (myResultFromDisk) {

                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, jsonArgs.optString("text") + " http://www.youtube.com/watch?v=" + finalVideoId);
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, outsideUri);
                                            shareIntent.setType("image/jpeg");
                                            // Lets the app chosen in the chooser read the media
                                            // store Uri.
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                                        }

                                    }

                                } catch (Exception ex) {
                                    // Any failure while storing or sharing is only printed; the
                                    // user sees nothing.
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                }
            };
            text.setOnClickListener(listener);
            image.setOnClickListener(listener);

        } catch (Exception ex) {
            Log.e("youtube", "featured error", ex);
        }


    }

    /**
     * Parses the "args" fragment argument as JSON, returning null and logging when it is
     * malformed.
     */
    public JSONObject getDataArgument() {
        String args = getArguments().getString("args");
        JSONObject jsonArgs = null;
        try {
            jsonArgs = new JSONObject(args);
        } catch (JSONException e) {
            Log.e("ShowYoutubeFragment", "error", e);
        }
        return jsonArgs;
    }


}
