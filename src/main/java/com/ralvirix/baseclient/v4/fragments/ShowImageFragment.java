/*
 * Shows an image and optional caption described by the JSON string in the "args" argument. The
 * "base" object goes to ImageHelper.loadBaseImage, which draws the image and returns the URL kept
 * in mURL; "text" fills the caption and mImageText. The share button and label fetch the bitmap
 * from mURL, write it as a JPEG into the MediaStore, and open a share chooser with the caption and
 * a history link. refreshFragment re-reads the arguments and binds them into the same view again.
 */
package com.ralvirix.baseclient.v4.fragments;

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
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.MetadataManager;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowImageFragment extends BaseFragment {
    protected ImageView recievedImage;
    protected ProgressBar mProgressBar;
    protected String base64Image;
    protected String mImageID;
    protected boolean isUrl;
    protected WebView mRecievedImageWebView;

    protected boolean mFullScreen = false;

    public String getFragmentPageName() {
        return "";
    }


    String mURL;
    String mImageText;

    String mHistoryID = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        try {
            view = inflater.inflate(R.layout.fragment_show_image, container, false);
            myView = view;

            JSONObject data = getDataArguments();

            findAndInitViews(view, data);

            // The room id may be null when there are no arguments or no "room" key.
            String roomUID = getArguments() != null ? getArguments().getString("room") : null;
            showPremiumLabel(view, roomUID);
        } catch (Exception e) {
            myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowImageFragment", e);
            view = myView;
        }

        return view;
    }

    private String myArgs;
    private View myView;

    /**
     * Keeps the raw "args" string in myArgs and returns the parsed object, or null after a
     * JSONException.
     */
    private JSONObject getDataArguments() {
        myArgs = getArguments() != null ? getArguments().getString("args") : null;
        JSONObject data = null;
        try {
            data = new JSONObject(myArgs);
        } catch (JSONException e) {
            Log.e("ShowImageFragment", "error", e);
        }
        return data;
    }

    /**
     * data must be non-null. A null data throws from data.has outside the JSONException catch, and
     * in onCreateView that ends on the error layout.
     */
    protected void findAndInitViews(View v, JSONObject data) {

        recievedImage = (ImageView) v.findViewById(R.id.sh_main_image);
        try {

            // Obtener el mHistoryID y cuando tenga la imagen pueda compartir.
            mHistoryID = getArguments().getString("historyID");

            // Without a "base" object mURL keeps its earlier value, which is null on the first
            // bind, and sharing fetches whatever it holds.
            if (data.has("base")) {
                JSONObject base = data.getJSONObject("base");
                mURL = ImageHelper.loadBaseImage(getActivity(), base, recievedImage, getResources().
                        getDrawable(R.drawable.placeholder), "medium");
            }

            try {
                String texto = data.optString("text");
                // optString gives "" for a missing field, so the caption view stays hidden and
                // mImageText keeps its earlier value.
                if (texto != null && !texto.equals("")) {
                    TextView imageText = (TextView) v.findViewById(R.id.imageText);
                    if (imageText != null) {
                        imageText.setText(texto);
                        imageText.setVisibility(View.VISIBLE);
                    }
                    mImageText = texto;
                }
            } catch (Exception e) {
                Log.e("ShowImageFragment", "set text", e);
            }
        } catch (JSONException e) {
            Log.e("ShowImageFragment", "findView", e);
        }

        View image = v.findViewById(R.id.btn_share);
        View text = v.findViewById(R.id.text_share);

        final JSONObject finalArgs = data;
        // One listener serves both the share button and the share label.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The bitmap arrives asynchronously, so the activity is checked again inside
                    // the callback before the content resolver is used.
                    ImageHelper.getImage(getActivity(), mURL, new AtcodeManager.BitmapCallback() {
                        @Override
                        public void onFinishRequest(Bitmap bitmap) {
                            try {
                                if (getActivity() != null) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // the media store (Android 10+) refuses "image/jpg"
                                    // Each share creates a new MediaStore entry, and the bitmap is
                                    // then written to the returned uri.
                                    Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    OutputStream outstream;
                                    outstream = getActivity().getContentResolver().openOutputStream(uri);
                                    boolean compress;
                                    // The stream is closed even when compress throws.
                                    try {
                                        compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                                    } finally {
                                        outstream.close();
                                    }

                                    // The chooser opens only if the JPEG was written.
                                    if (compress) {
                                        String historyUrl = "";
                                        // The link comes from the stored context of the current
                                        // atcode. If that context is a JSON object with a shareUrl
                                        // S and mHistoryID is "42", the link becomes S +
                                        // "index.html#/items/42". If there is no history id the
                                        // link is S alone, and if there is no shareUrl it is "".
                                        String contextStr = MetadataManager.atcodeContext.get(AtcodeManager.currentAtcode);
                                        if (contextStr != null && !contextStr.isEmpty()) {
                                            // fpt keeps an array of matches there: no shareUrl.
                                            Object context = new org.json.JSONTokener(contextStr).nextValue();
                                            historyUrl = context instanceof JSONObject ? ((JSONObject) context).optString("shareUrl") : "";
                                            if (!historyUrl.isEmpty() && mHistoryID != null && !mHistoryID.isEmpty()) {
                                                historyUrl += "index.html#/items/" + mHistoryID;
                                            }
                                        }
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        // The share text is caption, " - ", then link; with
                                        // neither it is just " - ".
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, (finalArgs != null ? finalArgs.optString("text") : "") + " - " + historyUrl);
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                        shareIntent.setType("image/jpeg");
                                        // The read grant lets the receiving app open the
                                        // MediaStore uri.
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure in saving or sharing is only reported to
                                // Crashlytics; the user sees no message.
                                Crashlytics.logException(ex);
                            }
                        }
                    });
                }
            }
        };
        text.setOnClickListener(listener);
        image.setOnClickListener(listener);
    }

    @Override
    public void refreshFragment() {
        JSONObject data = getDataArguments();

        findAndInitViews(myView, data);
        super.refreshFragment();
    }

    /**
     * Stores the three values as string arguments that onCreateView and findAndInitViews read
     * back.
     */
    public static ShowImageFragment newInstance(String args, String histID, String roomUID) {
        ShowImageFragment f = new ShowImageFragment();
        Bundle args1 = new Bundle();
        args1.putString("args", args);
        args1.putString("room", roomUID);
        args1.putString("historyID", histID);
        f.setArguments(args1);
        return f;
    }

    @Override
    public String getShareImageURL() {
        // Returns the URL from the last bind, or null if no "base" object has been seen.
        return mURL;
    }

    @Override
    public String getShareCaption() {
        return mImageText;
    }

    @Override
    public boolean canShareContent() {
        return true;
    }
}
