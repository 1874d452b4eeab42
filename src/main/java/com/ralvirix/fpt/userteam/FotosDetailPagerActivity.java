/*
 * Shows a swipeable gallery of the images passed in the launching intent, opening at a given
 * position, and lets the user share the picture currently on screen. onCreate builds
 * PhotosPagerAdapter over the image list. Each page is tagged with its position so the share
 * button can find the visible PhotoView, write its drawing cache into a new MediaStore JPEG and
 * send that URI through a chooser. The pager's locked flag is kept across recreation through the
 * saved state, and onStart and onStop start and stop the shared socket.
 */
package com.ralvirix.fpt.userteam;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.socket.SocketSingleton;
import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;
import com.squareup.picasso.Picasso;

import java.io.OutputStream;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class FotosDetailPagerActivity extends Activity {

    private ViewPager mViewPager;
    private PhotosPagerAdapter mAdapter;

    private static final String ISLOCKED_ARG = "isLocked";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fotos_detail_pager);
        // The layout's view_pager must be a HackyViewPager, or this cast throws and onCreate
        // fails.
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);

        // The intent must carry a serializable "images" list and an int "position". The list
        // becomes the adapter's data, and position picks the first page shown, so 2 opens on the
        // third image.
        List<JSONClasses.ImageMedia> images = (List<JSONClasses.ImageMedia>) getIntent().getExtras().getSerializable("images");
        int position = getIntent().getExtras().getInt("position");
        mAdapter = new PhotosPagerAdapter(this, images);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(position);

        // The lock flag is restored only when the activity is recreated, and a missing key reads
        // as false.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            ((HackyViewPager) mViewPager).setLocked(isLocked);
        }

        View image = findViewById(R.id.btn_share);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Finds the visible page by the Integer tag that instantiateItem set on each
                    // page view, so this lookup depends on that tag equalling the page position.
                    PhotoView photoView = (PhotoView) mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.picture);
                    Bitmap bitmap = photoView.getDrawingCache();
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // Inserts an empty image row into external media storage and gets its content
                    // URI; the bitmap is written there, and the same URI becomes the shared
                    // stream.
                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    boolean success;
                    try {
                        // 100 is the highest JPEG quality. compress returns false rather than
                        // throwing when it cannot write, which leads to the log-only branch.
                        success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    } finally {
                        // Closed in finally so the stream is released even if compress throws.
                        outputStream.close();
                    }
                    if (success) {

                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, "Enviado desde la app de FPT");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.setType("image/jpeg");
                        // Lets the app picked in the chooser read the media store URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
                        GoogleAnalyticsManager.sendEventToAnalytics(FotosDetailPagerActivity.this, AtcodeManager.currentAtcode, "share", "fotoDelAguante");

                    } else {
                        Log.d("aguante", "success false");
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }

            }
        };

        image.setOnClickListener(listener);

    }

    /**
     * True only when the pager exists and is a HackyViewPager, which guards the cast before saving
     * the flag.
     */
    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses the same name string passed to start in onStart, so each stop pairs with its start.
        SocketSingleton.getInstance().stop("FotosDetailPagerActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SocketSingleton.getInstance().start(AtcodeManager.currentAtcode, "FotosDetailPagerActivity", this);
    }

    class PhotosPagerAdapter extends PagerAdapter {

        private final Context mContext;
        List<JSONClasses.ImageMedia> mData;

        public PhotosPagerAdapter(Context context, List<JSONClasses.ImageMedia> images) {
            mData = images;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.foto_detail, container, false);
            // This tag is what the share button's findViewWithTag looks for.
            v.setTag(position);
            PhotoView photoView = (PhotoView) v.findViewById(R.id.picture);
            // Builds the "medium" size URL from the image's base value, and Picasso shows the
            // placeholder until the image loads.
            String url = ImageHelper.getURLfromBaseImage(mData.get(position).base, "medium");
            Picasso.with(mContext).load(url).placeholder(R.drawable.placeholder).into(photoView);
            TextView txtCaption = (TextView) v.findViewById(R.id.caption);
            txtCaption.setText(mData.get(position).caption);
            container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }
    }
}
