/*
 * Pager adapter that builds one centre-cropped ImageView per entry of a media id list and hands
 * each view, with its id, to AtcodeManager.getBitmapFromID.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;

/**
 * Slider of a person's images: one page per media id.
 */
public class PersonPagerAdapter extends PagerAdapter {

    private FragmentActivity mActivity;
    private ArrayList<String> mMediaIds;

    public PersonPagerAdapter(FragmentActivity activity, ArrayList<String> mediaIds) {
        mActivity = activity;
        // The list is kept by reference, so changing it later needs notifyDataSetChanged before
        // the pager sees it.
        mMediaIds = mediaIds;
    }

    @Override
    public int getCount() {
        return mMediaIds.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AtcodeManager.getBitmapFromID(mActivity, mMediaIds.get(position), imageView);
        container.addView(imageView);
        // The view itself is the page key, which is why isViewFromObject compares by identity and
        // destroyItem removes it directly.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
