/*
 * A horizontal scroller that pages through a row of images, each one page wide, and advances by
 * itself every 2000 ms once it holds at least two. initWidget must run before setImage: it sets
 * the page width from the display width times MainActivity.mWidthFactor, creates the inner
 * horizontal LinearLayout and installs the touch handling. setImage wraps each bitmap in a padded
 * RelativeLayout scaled to the page width and starts the timer when the second image arrives. A
 * touch stops the timer, and a fling or a finger lift snaps the view to a whole page.
 * mActiveFeature, the current page index, is shared by the timer, the touch listener and the fling
 * listener.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralvirix.baseclient.v4.MainActivity;

public class HomeImagesLayout extends HorizontalScrollView {
	private Context mContext;
	/**
	 * Page width in pixels, set by initWidget; setImage, the timer and unbindDrawables all depend
	 * on initWidget having run.
	 */
	private int mWidth;
	// swipe threshold values
	private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 0;
	public GestureDetector mGestureDetector;
	
	private LinearLayout mInternalWrapper;
	
	private static final int AUTOMATIC_SCROLL_TIME = 2000;
	private int mActiveFeature = 0;
	private int mItemsCount = 0;
	private Handler mTimer = new Handler();
	private Runnable mUpdateTimeTask = new Runnable() {
	    public void run() {
	    	// The modulo wraps past the last page: with 3 images the index goes 0, 1, 2, 0. The
	    	// timer is only armed with at least two items, so the divisor is never 0 here.
	    	mActiveFeature = (mActiveFeature + 1)%mItemsCount;
			int scrollTo = mActiveFeature*mWidth;
			smoothScrollTo(scrollTo,0);
	    	// Reposting itself makes the task repeat until removeCallbacks cancels it.
	    	mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
	    }
	};
	private long mStartTime;
	
	
	
	public HomeImagesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public HomeImagesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public HomeImagesLayout(Context context) {
		super(context);
		mContext = context;
	}
	
	private void setTimer(){
		mStartTime = System.currentTimeMillis();
		// Removing any pending run before posting keeps at most one callback queued.
		mTimer.removeCallbacks(mUpdateTimeTask);
		mTimer.postDelayed(mUpdateTimeTask, AUTOMATIC_SCROLL_TIME);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattaching resumes auto-advance, but only when two or more images are present.
		if(mItemsCount>=2)
			setTimer();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Cancelling first stops the task from scrolling a view that is no longer attached.
		mTimer.removeCallbacks(mUpdateTimeTask);
		super.onDetachedFromWindow();
	}
	
	public void initWidget(){
		WindowManager wm=(WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		// For example, a factor of 0.9 on a 1080 px wide display gives pages of 972 px.
		mWidth = (int) (MainActivity.mWidthFactor* display.getWidth());
		FrameLayout.LayoutParams llps = new FrameLayout.LayoutParams(mWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		
		mInternalWrapper = new LinearLayout(getContext());
		RelativeLayout.LayoutParams rlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlps.addRule(RelativeLayout.CENTER_IN_PARENT);
		mInternalWrapper.setLayoutParams(rlps);
		mInternalWrapper.setOrientation(LinearLayout.HORIZONTAL);
		mInternalWrapper.setPadding(0, 10, 0, 0);
		
		this.addView(mInternalWrapper);
		
		// Sizing the scroller itself to one page width makes each page fill the visible area.
		this.setLayoutParams(llps);
		this.setOnTouchListener(new OnTouchListener(){
			int mScrollOriginalX=0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	// Any touch cancels auto-advance. Only setImage, when the second image is added,
		    	// and a later attach to the window re-arm it.
		    	mTimer.removeCallbacks(mUpdateTimeTask);

				boolean result = false;
				// A fling handled by the detector decides the page by itself. Otherwise only a
				// lift or cancel snaps the view, and a press only records where the drag started.
				if(mGestureDetector.onTouchEvent(event)){
					Log.d("testeo","fling");
					result = true;
				}else{
					if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						int scrollX = getScrollX();
						int featureWidth = v.getMeasuredWidth();
						mActiveFeature = (scrollX / featureWidth);
						int scrollTo = mActiveFeature*featureWidth;
						Log.d("scroll","scrollX "+scrollX+"|featureWidth "+featureWidth+"|mActiveFeature "+mActiveFeature+"|scrollto "+scrollTo);
						// Direction is measured from the position at ACTION_DOWN, and a zero move
						// counts as backward. With 972 px pages, starting at 972 and lifting at
						// 1100 targets 1944.
						if (scrollX-mScrollOriginalX > 0)
							scrollTo = mScrollOriginalX+featureWidth;
						else
							scrollTo = mScrollOriginalX-featureWidth;
						Log.d("scroll","scrollto2 "+scrollTo);
						// The index is clamped to 0..mItemsCount-1, so a target of -972 gives page
						// 0.
						mActiveFeature = Math.max(0, Math.min(mItemsCount - 1, scrollTo / featureWidth));
						smoothScrollTo(scrollTo,0);
						result = true;
						return result;
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

						mScrollOriginalX = getScrollX();
						Log.d("scroll","original scrollX "+mScrollOriginalX);
						
					}
				}
				return result;
			}
			
		});
		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}
	
	public void setImage(Bitmap bmImage){
		RelativeLayout rlo = new RelativeLayout(mContext);
		// The padding is 2% of the page on each side: 972 px gives 19 px, an image width of 934,
		// and a 1000x500 bitmap is shown 467 px tall.
		int padding = (int) (mWidth*0.02f);
		rlo.setPadding(padding, 0, padding, 0);
		ImageView iv = new ImageView(mContext);
		int width = mWidth-padding*2;
		float height = (width/(float)bmImage.getWidth())*bmImage.getHeight();
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(width, (int)height);
		iv.setLayoutParams(vp);
		iv.setImageBitmap(bmImage);
		mItemsCount++;
		// The timer starts only when the count reaches exactly 2; later images do not restart it.
		if(mItemsCount==2)
			setTimer();
		rlo.addView(iv);
		mInternalWrapper.addView(rlo);
	}
	
	/**
	 * Fling handling moves one page at a time from mActiveFeature, sized by the scroller's
	 * measured width.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        
	    	Log.d("testeo","entra a fling="+e1.toString()+" "+e2.toString());
	    	boolean result = false;
	        try {
	            // Finger moved left by more than 10 px goes to the next page, clamped at the last.
	            // Finger moved right by more than 10 px goes back, clamped at 0.
	            // Smaller moves do neither.
	            if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE) {
	            	int featureWidth = getMeasuredWidth();
	    			mActiveFeature = (mActiveFeature < (mItemsCount - 1))? mActiveFeature + 1:mItemsCount -1;
	    			Log.d("testeo","entra a r2l "+mActiveFeature);
	    			smoothScrollTo(mActiveFeature*featureWidth, 0);
	            	result = true;
	            }else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE) {
	            	int featureWidth = getMeasuredWidth();
	    			mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
	    			Log.d("testeo","entra a l2r "+mActiveFeature);
	    			smoothScrollTo(mActiveFeature*featureWidth, 0);
	            	result = true;
	            }                           
	        } catch (Exception e) {
	        	 Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
	        	 Log.d("Fling", "There was an error processing the Fling event:" + e.getMessage());

	        }
	        return result;
	    }
	}

	/**
	 * Every child of the wrapper is expected to be a RelativeLayout whose first child is an
	 * ImageView holding a BitmapDrawable. Each image drawable's callback is cleared and the image
	 * removed.
	 */
	public void unbindDrawables() {
			int cant = mInternalWrapper.getChildCount();
			Log.d("fragments","cantidad="+cant);
			for(int i=0; i< cant; i++){
				// each image sits inside its own padded RelativeLayout
				RelativeLayout rlo = (RelativeLayout) mInternalWrapper.getChildAt(i);
				ImageView im = (ImageView) rlo.getChildAt(0);
			    ((BitmapDrawable)im.getDrawable()).setCallback(null);
			    im.setImageDrawable(null);
			} 
	}	
}
