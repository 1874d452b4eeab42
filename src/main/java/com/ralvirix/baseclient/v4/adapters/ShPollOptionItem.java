/*
 * A LinearLayout for one poll option that inflates its own layout and shows the option text in the
 * font and colour from AtcodeManager, plus an optional percentage badge and an optional image.
 * Tapping it highlights the option and passes it to the parent fragment through selectThisOne.
 * inhabilitar swaps in a no-op listener so later taps do nothing, and checkThisOneView applies the
 * highlight without notifying the fragment.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.ShowPollOptionsMainFragment;
import com.ralvirix.libs.utils.AtcodeManager;

public class ShPollOptionItem extends LinearLayout {
    protected ShowPollOptionsMainFragment mParentFragment;
    protected String option;
    protected int optionNumber;
    protected Context mContext;
    protected String imageOptionID;
    protected ImageView imageViewOption;
    protected ImageView radioImage;
    protected TextView optionText;
    protected String mPorcentage;
    
    public ShPollOptionItem(ShowPollOptionsMainFragment parentFragment,
                            Context context, String option, String imageID, int number, String percentage) {
        super(context);
        // Inflating with this as root attaches the layout's children to this view, which
        // findAndInitViews needs for its findViewById calls, so it must come first.
        LayoutInflater.from(context).inflate(R.layout.sh_poll_option_item, this);
        this.option = option;
        this.optionNumber = number;
        this.mContext = context;
        this.imageOptionID=imageID;
        this.mParentFragment = parentFragment;
        this.mPorcentage=percentage;

        findAndInitViews();
    }

    protected void findAndInitViews() {
        radioImage = (ImageView) findViewById(R.id.sh_poll_radio);
        optionText = (TextView) findViewById(R.id.sh_poll_option_text);
        optionText.setTypeface(AtcodeManager.fontFace);
        optionText.setText(option);
        // Color.parseColor throws IllegalArgumentException if bodyTextColor is not a valid colour
        // string.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        optionText.setTextColor(defColor);

        imageViewOption = (ImageView) findViewById(R.id.sh_poll_option_imageview);
        // Hidden by default and shown only when an image id is present.
        imageViewOption.setVisibility(GONE);
        
        TextView circle = (TextView)findViewById(R.id.porcentage);

        if(mPorcentage!=null){
            circle.setVisibility(VISIBLE);
            // A percentage such as "45" is shown as "45 %"; a null percentage hides the badge.
            circle.setText(mPorcentage + " %");
        }
        else{
            circle.setVisibility(GONE);
        }

        if (this.imageOptionID != null && imageOptionID.length() > 0 ) {
            imageViewOption.setVisibility(VISIBLE);
            AtcodeManager.getBitmapFromID(this.mContext, imageOptionID, imageViewOption);
        }

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkThisOne();
            }
        });
    }

    /**
     * Replaces the click listener with one that does nothing, so this option no longer calls
     * checkThisOne.
     */
    public void inhabilitar(boolean selected) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Sets a light grey background and dark blue text before passing this item to the fragment.
     */
    private void checkThisOne() {
        this.setBackgroundColor(Color.LTGRAY);
        optionText.setTextColor(Color.rgb(0, 0, 150));
        mParentFragment.selectThisOne(this);
    }

    public int getOptionNumber() {
        return optionNumber;
    }

    /**
     * Changes only the background, leaving the text colour alone and not notifying the fragment.
     */
    public void checkThisOneView() {
        this.setBackgroundColor(Color.LTGRAY);
    }
}
