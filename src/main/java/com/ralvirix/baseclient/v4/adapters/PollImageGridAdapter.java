/*
 * Shows poll options in a grid using three parallel lists that share the same position index:
 * option text, image id, and an optional result percentage. The option list sets the item count,
 * so the image list and any result list must be at least as long. Views passed back by the grid
 * are reused, and each call resets the image, text and percentage display.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;

public class PollImageGridAdapter  extends BaseAdapter{

    private Context mContext;
    /**
     * Option labels; its size is the adapter's item count.
     */
    ArrayList<String> mOptions;
    ArrayList<String> mImages;
    ArrayList<String> mResults;
    /**
     * 50 dp converted to pixels for this context's screen density.
     */
    private int winnersImageSize;

    public PollImageGridAdapter(Context context, ArrayList<String> options, ArrayList<String> images, ArrayList<String> results){
        mContext = context;
        mOptions = options;
        mImages = images;
        winnersImageSize = (int)Utilities.convertDpToPixel(50, mContext);
        mResults = results;
    }
    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public Object getItem(int i) {
        return mOptions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item;

        // A recycled row keeps its old content until the lines below overwrite it, which is why
        // every field, including the percentage visibility, is set on each call.
        if( convertView == null ){
            item=(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.poll_image_list_item, parent, false);
        }else{
            item = (LinearLayout) convertView;
        }

        ImageView imageViewImage = (ImageView) item.findViewById(R.id.roundedImage);
        imageViewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String id = mImages.get(position);
        // Appending "/small" requests the small variant of the image: id "abc" is requested as
        // "abc/small".
        AtcodeManager.getBitmapFromID(mContext,id+"/small",imageViewImage);

        TextView text = (TextView) item.findViewById(R.id.text);
        text.setText(mOptions.get(position));

        TextView porcentage = (TextView) item.findViewById(R.id.percentage);

        // With no results the percentage is hidden; otherwise a result of "40" is shown as "40 %".
        if(mResults != null){
            porcentage.setText(mResults.get(position)+" %");
            porcentage.setVisibility(View.VISIBLE);
        }else{
            porcentage.setVisibility(View.GONE);
        }

        return item;
    }

}
