/*
 * Animates a LinearLayout of info rows between a collapsed strip and an expanded list by changing
 * its layout params height and top margin. startAnimations reads two heights from dimension
 * resources and caches the JSON array. setContextInitialPos collapses the container and hides each
 * row's comment view. contextLogic then gives every child a click listener. A click shows the
 * comments and runs contextOpenCloseAnimation to grow the container to mHeight times the array
 * length; when that finishes it wires per-row clicks that call MainActivity.showSection and
 * schedules a collapse after 3 seconds. All state is static and shared, including one Handler
 * whose pending callbacks are cleared before each new animation.
 */
package com.ralvirix.fpt;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextAnimation {

    /**
     * Most recent Animation started, kept so stopAnimations can reset and cancel it.
     */
    static Animation contextAnimation;
    /**
     * Built on the thread that loads this class; every delayed step is posted here, and
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    static Handler animationHandler = new Handler();
    /**
     * Last non-null array passed to the three-argument startAnimations; the two-argument overload
     * reuses it.
     */
    static JSONArray mJsonArrayInfo;
    /**
     * Height of one expanded row, comment plus status; collapsed height is mHeight - mHeightComm.
     * Example: comment 40px and status 60px give mHeight 100, collapsed 60, and expanded for 3
     * items 300.
     */
    static int mHeight = 0;
    static int mHeightComm = 0;

    /**
     * Does nothing until the other overload has cached an array, and keeps whatever heights were
     * last computed (0 if none were).
     */
    public static void startAnimations(final MainActivity mainActivity, final LinearLayout container) {
        if(mJsonArrayInfo != null){
            setContextInitialPos(container);
            contextLogic(mainActivity, container, mJsonArrayInfo);
        }
    }

    public static void startAnimations(final MainActivity mainActivity, final LinearLayout container,  JSONArray jsonArrayInfo) {
        // getDimension returns pixels as a float, and the int cast truncates any fraction.
        mHeightComm = (int) (mainActivity.getResources().getDimension(R.dimen.score_mas_info));
        mHeight = mHeightComm+ (int) (mainActivity.getResources().getDimension(R.dimen.score_status_height));
        // A null argument keeps the previously cached array instead of clearing it.
        if(jsonArrayInfo != null){
            mJsonArrayInfo = jsonArrayInfo;
        }
        if(mJsonArrayInfo != null){
            setContextInitialPos(container);
            contextLogic(mainActivity, container, mJsonArrayInfo);
        }
    }
    /**
     * Cancels the running animation, snaps the container back to collapsed with margin 0, and
     * removes pending handler callbacks so a delayed collapse cannot fire afterwards.
     */
    public static void stopAnimations(final LinearLayout container) {
        if (contextAnimation != null) {
            contextAnimation.reset();
            contextAnimation.cancel();
        }
        container.clearAnimation();

        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        lp.topMargin = 0;
        lp.height =mHeight-mHeightComm;
        container.setLayoutParams(lp);
        container.requestLayout();
        animationHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs only when the container has at least two children; over 1000 ms it moves the top up by
     * height while growing by the same amount, then posts a 2 s step that reads the first child's
     * height and the child count.
     */
    private static void contextRotateAnimation(final LinearLayout v,
                                               final int initialHeight, final int initialMargin, final int height,
                                               final int pos) {

        if (v.getChildCount() >= 2) {

            animationHandler.removeCallbacksAndMessages(null);
            v.clearAnimation();
            Log.d("context_animation", "contextRotateAnimation");
            contextAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                                                   Transformation t) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v
                            .getLayoutParams();
                    // Margin and height move in opposite directions by the same amount, so the
                    // bottom edge stays still; with height 100 at time 0.5 the margin drops by 50
                    // and the height grows by 50.
                    lp.topMargin = initialMargin + (int) (-interpolatedTime * height);
                    lp.height = initialHeight + (int) (height * interpolatedTime);
                    v.setLayoutParams(lp);
                    v.requestLayout();
                    if (interpolatedTime == 1) {
                        animationHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                int newHeight = v.getChildAt(0).getHeight();
                                Log.d("context_animation", "handler = (" + pos + "," + newHeight);
                                int childsNumber = v.getChildCount();
                                if (pos < childsNumber - 1) {
                                }
                            }
                        }, 2000);

                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            contextAnimation.setDuration(1000);
            v.startAnimation(contextAnimation);

        }
    }

    /**
     * Animates over 500 ms from the current margin and height to target_height with the margin
     * going to 0; the end-of-animation branch closes or opens depending on whether the height
     * shrank.
     */
    private static void contextOpenCloseAnimation(final MainActivity mainActivity, final LinearLayout v, final int target_height, final JSONArray jsoninfo) {
        v.clearAnimation();
        animationHandler.removeCallbacksAndMessages(null);
        Log.d("context_animation", "contextCloseAnimation");

        final LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) v
                .getLayoutParams();
        // Captured before the animation starts, because each frame overwrites topMargin and height
        // on the same params.
        final int margin = lp2.topMargin;
        final int initialHeight = lp2.height;

        contextAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v
						.getLayoutParams();
				lp.topMargin = (int) ((1 - interpolatedTime) * margin);
				// Linear blend toward the target; from 60 to 300 at time 0.5 gives 60 - (int)(0.5
				// * -240) = 180.
				lp.height = initialHeight- (int) (interpolatedTime * (initialHeight - target_height));
				v.setLayoutParams(lp);
				v.requestLayout();

				if (interpolatedTime == 1) {
                    // Equal heights take the else branch and are handled as an open.
                    if(initialHeight > target_height) {
                        hideComment(v);
                    } else {
                        showSectionWhenClick(mainActivity, v ,jsoninfo );
                        // Collapse again after a while if nothing was clicked
                        animationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Collapses back to status height, then contextLogic replaces the
                                // per-row section listeners with the open-on-click listeners.
                                contextOpenCloseAnimation(mainActivity, v, (mHeight-mHeightComm), jsoninfo);
                                contextLogic(mainActivity, v, jsoninfo);
                            }
                        }, 3000);

                    }
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        contextAnimation.setDuration(500);
        v.startAnimation(contextAnimation);

    }

    /**
     * Each child must contain a view with id comment, or findViewById returns null and
     * setVisibility throws.
     */
    private static void hideComment(LinearLayout container) {
        for(int i=0; i< container.getChildCount() ; i++) {

            View childAt = container.getChildAt(i);
            View comment = childAt.findViewById(R.id.comment);
            comment.setVisibility(View.GONE);
        }
    }

    /**
     * Sets only the height, not topMargin, and does it without animation; the open animation has
     * already driven topMargin to 0.
     */
    public static void setContextInitialPos(LinearLayout container){

        LinearLayout childAt = (LinearLayout)container.getChildAt(0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container
                .getLayoutParams();
        lp.height = mHeight  - mHeightComm;
        container.setLayoutParams(lp);
        container.requestLayout();
        hideComment(container);
    }

    /**
     * Child i is paired with array item i; if there are more children than items, or an item lacks
     * data or path, getJSONObject or getString throws, the exception is caught and that child
     * keeps its previous listener.
     */
    private static void showSectionWhenClick(final MainActivity mainActivity, final LinearLayout container, final JSONArray jsoninfo) {
        for(int i=0; i< container.getChildCount() ; i++) {
            try {
                JSONObject current_item = jsoninfo.getJSONObject(i);
                JSONObject data = current_item.getJSONObject("data");
                final String path = data.getString("path");
                View childAt = container.getChildAt(i);
                childAt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels the pending 3 s collapse, collapses at once, restores the open
                        // listeners, then navigates to the row's path.
                        animationHandler.removeCallbacksAndMessages(null);
                        setContextInitialPos(container);
                        contextLogic(mainActivity, container, jsoninfo);
                        mainActivity.showSection(path);
                    }
                });
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the first child so the listeners are attached on the UI thread on a later pass; an
     * empty container gets nothing.
     */
    public static void contextLogic(final MainActivity mainActivity, final LinearLayout container, final JSONArray jsoninfo){

        final View oneV = container.getChildAt(0);
        if (oneV != null){
            oneV.post(new Runnable() {
                @Override
                public void run() {
                    for(int j=0; j< container.getChildCount() ; j++) {

                        View view = container.getChildAt(j);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.clearAnimation();
                                Log.d("context_fpt", "containers=" + container.getChildCount());
                                for(int i=0; i< container.getChildCount() ; i++) {
                                    View childAt = container.getChildAt(i);
                                    View comment = childAt.findViewById(R.id.comment);
                                    comment.setVisibility(View.VISIBLE);
                                }
                                int num_vie = jsoninfo.length();
                                // Target uses the array length, not the child count; 3 items with
                                // mHeight 100 give 300.
                                contextOpenCloseAnimation(mainActivity, container, (mHeight*num_vie), jsoninfo);
                            }
                        });
                    }
                }
            });
        }
    }




}
