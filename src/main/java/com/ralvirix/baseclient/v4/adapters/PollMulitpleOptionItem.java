/*
 * A row that inflates its own layout and shows one option of a multiple-choice poll. The
 * constructor stores the option data and then calls findAndInitViews, which sets the text, an
 * optional image, and a click listener that switches the option between selected and unselected.
 * The caller reads the choice through isSelected and identifies the option through
 * getOptionNumber. inhabilitar replaces the listener so later taps change nothing.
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
import com.ralvirix.baseclient.v4.fragments.ShowPollMultipleFragment;
import com.ralvirix.libs.utils.AtcodeManager;

public class PollMulitpleOptionItem extends LinearLayout {
    protected ShowPollMultipleFragment mParentFragment;
    protected ImageView checkBoxImage;
    protected TextView optionText;
    protected ImageView imageViewOption;
    protected String option;
    protected String imageOptionID;
    protected Context mContext;
    protected int optionNumber;
    protected boolean selected = false;

    /**
     * The fields must be assigned before findAndInitViews runs, because it reads option and
     * imageOptionID.
     */
    public PollMulitpleOptionItem(ShowPollMultipleFragment parentFragment, Context context, String option, String imageOptionID, int number){
        super(context);
        LayoutInflater.from(context).inflate(R.layout.sh_poll_multiple_option_item,this);
        this.option = option;
        optionNumber = number;
        this.mContext = context;
        this.imageOptionID = imageOptionID;
        this.mParentFragment = parentFragment;
        findAndInitViews();
    }

    protected void findAndInitViews() {
        checkBoxImage = (ImageView) findViewById(R.id.sh_poll_checkbox);
        optionText = (TextView) findViewById(R.id.sh_poll_option_text);
        optionText.setTypeface(AtcodeManager.fontFace);
        optionText.setText(option);
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        optionText.setTextColor(defColor);

        imageViewOption = (ImageView) findViewById(R.id.sh_poll_option_imageview);
        imageViewOption.setVisibility(View.GONE);
        // The image is shown only for a non-null, non-empty id; otherwise it stays hidden.
        if (imageOptionID!=null && imageOptionID.length()>0) {
            imageViewOption.setVisibility(View.VISIBLE);
            AtcodeManager.getBitmapFromID(mContext, this.imageOptionID, imageViewOption);
        }
        this.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                checkThisOne();
            }
        });
    }

    /**
     * Installs a click listener that does nothing, so taps stop changing the selection; the
     * current selected state is kept.
     */
    public  void inhabilitar(boolean inhabilitar){
        this.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Do nothing!!!
            }
        });
    }

     /**
      * Shows the checked image without changing selected, so isSelected still returns the previous
      * state.
      */
     public void setCheckbox(){
        checkBoxImage.setImageResource(R.drawable.check_true);
    }

    /**
     * Each tap flips selected and swaps the checkbox image to match.
     */
    private void checkThisOne(){
        if (!selected) {
            selected =true;
            checkBoxImage.setImageResource(R.drawable.check_true);
        }
        else{
            selected=false;
            checkBoxImage.setImageResource(R.drawable.check_false);
        }
    }

    public int getOptionNumber(){
        return optionNumber;
    }

    public boolean isSelected(){
        return selected;
    }

    /**
     * Highlights the row with a light grey background; the selection state does not change.
     */
    public void checkThisOneView(){
        this.setBackgroundColor(Color.LTGRAY);

    }

}
