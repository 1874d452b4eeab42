/*
 * A ViewPager adapter that shows one image per ID in the list, loading each bitmap through
 * ImageHelper.getBitmapFromID into a Picasso Target. From construction it advances the pager every
 * 2000 ms, wrapping from the last page to the first. The first touch on the pager stops the
 * auto-advance, and stopTimer lets the owner stop it too; nothing in this class restarts it
 * afterwards. When a bitmap loads, the pager's height is reset to fit that image at the page
 * width.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

public class ImageSliderAdapter extends PagerAdapter{

	private ArrayList<String> mImageIDs;
	/**
	 * Picasso holds targets only weakly, so this array keeps a strong reference to each position's
	 * target until its bitmap arrives.
	 */
	Target[] mTarget;
	private Activity activity;
	private ViewPager mViewPager;
	private int mWidth;

	private static final int AUTOMATIC_SCROLL_TIME = 2000;
	private Handler mTimer = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			int currentPage = mViewPager.getCurrentItem() + 1;
			Log.d("pager","current item="+currentPage);
			// Wraps to the start: with 3 images, page 2 plus one equals the size 3 and becomes 0.
			if(currentPage==mImageIDs.size()){
				currentPage = 0;
			}
			mViewPager.setCurrentItem(currentPage, true);
			mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
		}
	};
	
	
	public void stopTimer(){
		mTimer.removeCallbacks(mUpdateTimeTask);
	}
	
	private void setTimer(){
		mTimer.removeCallbacks(mUpdateTimeTask);
		mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
	}

	public ImageSliderAdapter(Activity activity, ArrayList<String> imagesIDs,
			ViewPager vp) {
		this.activity = activity;
		mImageIDs = imagesIDs;
		mTarget = new Target[mImageIDs.size()];
		mViewPager = vp;
		
		WindowManager wm=(WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		mWidth = (int) (MainActivity.mWidthFactor* display.getWidth());
		setTimer();
		mViewPager.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				stopTimer();
				// Returning false leaves the touch for the pager, so swiping still works after the
				// timer stops.
				return false;
			}
			
		});
	}

	@Override
	public int getCount() {
		return mImageIDs.size();
	}

	@Override
	public void startUpdate(View arg0) {
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		final ImageView imageView = new ImageView(activity);
		// A page that is created again replaces its earlier target in the array.
		mTarget[position] = (new Target(){
			
			@Override
			public void onBitmapFailed(Drawable arg0) {
			}

			@Override
			public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
				if(arg0!=null){
					
					int padding = (int) (mWidth*0.02f);
					int width = mWidth-padding*2;
					// With a 972 px page, the padding is 19 and the width 934, so an 800x600
					// bitmap gives a height of 700.5, cut to 700. The most recently loaded image
					// sets the pager's height.
					float height = (width/(float)arg0.getWidth())*arg0.getHeight();
					LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)height);
					mViewPager.setLayoutParams(vp);
			    	imageView.setImageBitmap(arg0);
				}
			}

			@Override
			public void onPrepareLoad(Drawable arg0) {
			}
			
		});
		ImageHelper.getBitmapFromID(activity, mImageIDs.get(position), mTarget[position]);

		((ViewPager) collection).addView(imageView, 0);
		
		return imageView;
	}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView((ImageView) arg2);

	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page's key object is its ImageView itself.
		return arg0 == ((ImageView) arg1);
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, so restoreState has nothing to restore.
		return null;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	
}
