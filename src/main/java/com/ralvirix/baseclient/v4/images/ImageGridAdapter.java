/*
 * Binds a JSON array of image objects to the cells of a RecyclerView. Each cell shows the item's
 * optional "caption" and loads its "base" thumbnail through ImageHelper at "small" size, with a
 * placeholder drawable. When the item has a "data" object, tapping the image sends its "src" to
 * the selection listener. The Context is captured in onCreateViewHolder and reused in
 * onBindViewHolder, so binding relies on a holder having been created first.
 */
package com.ralvirix.baseclient.v4.images;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ViewHolder> {

    private JSONArray mDataset;
    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder uses it for image loading and
     * resources.
     */
    Context _Context;

    private final int mDisplayWidth;
    ImageGridAdapter.OnImageSelectedListener mOnImageSelectedListener;

    /**
     * Sets the listener that receives the tapped image's src. It is read at click time, so setting
     * it after cells are bound still takes effect.
     */
    public void setOnVideoSelectedListener(ImageGridAdapter.OnImageSelectedListener listener) {
        mOnImageSelectedListener = listener;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ImageGridAdapter(JSONArray myDataset, int displayWidth) {
        mDataset = myDataset;
        mDisplayWidth = displayWidth;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ImageGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        _Context = parent.getContext();

        // create a new view
        View v = LayoutInflater.from(_Context)
                .inflate(R.layout.square_image_grid_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // optJSONObject gives null for a non-object entry, and then this cell's views are left
        // exactly as the recycled holder had them.
        JSONObject image = mDataset.optJSONObject(position);
        if (image != null){
            // optString returns "" for a missing caption, so an item without one hides the title
            // view.
            String caption = image.optString("caption");
            if (caption.isEmpty()){
                holder.mImageTitle.setVisibility(View.GONE);
            } else {
                holder.mImageTitle.setVisibility(View.VISIBLE);
            }
            holder.mImageTitle.setText(caption);

            JSONObject baseThumb = image.optJSONObject("base");
            try {
                ImageHelper.loadBaseImage(_Context, baseThumb, holder.mImageView,
                        _Context.getResources().getDrawable(R.drawable.placeholder), "small");

                JSONObject data = image.optJSONObject("data");
                if (data != null) {
                    // Copied into a final local so the click listener can capture it; a missing
                    // "src" yields "".
                    final String url = data.optString("src"); //definir para usar en onclick
                    holder.mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mOnImageSelectedListener != null) {
                                mOnImageSelectedListener.OnImageSelected(url);
                            }
                        }
                    });
                } else {
                    // Holders are recycled, so the old listener must be cleared; otherwise a
                    // reused cell would still report the previous item's url.
                    holder.mImageView.setOnClickListener(null);
                }
            } catch (JSONException e) {
                // If loadBaseImage throws, the error is reported and the click-listener step for
                // this cell is skipped.
                Crashlytics.logException(e);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Grid size follows the JSON array directly, so mDataset must not be null.
        return mDataset.length();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;
        public TextView mImageTitle;

        public ViewHolder(View v) {
            super(v);

            mImageView = (ImageView) v.findViewById(R.id.picture);
            mImageTitle = (TextView) v.findViewById(R.id.image_title);
        }
    }

    public interface OnImageSelectedListener {
        void OnImageSelected(String imageUrl);
    }
}
