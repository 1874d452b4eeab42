package com.ralvirix.fpt.userteam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvirix.fpt.R;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.JSONClasses;

/**
 * Square thumbnails of the fans' photos for a three-column grid; a tap hands the whole dataset and
 * the position to the listener.
 */
public class FotosAdapter extends RecyclerView.Adapter<FotosAdapter.ViewHolder> {

    public interface IOnImageClickListener {
        void onClick(JSONClasses.ImageMedia[] dataset, int position);
    }

    private Context mContext;
    private JSONClasses.ImageMedia[] mDataset;
    private IOnImageClickListener mListener;

    public FotosAdapter(Context context, JSONClasses.ImageMedia[] dataset) {
        mContext = context;
        mDataset = dataset;
    }

    public void setOnImageClickListener(IOnImageClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_foto, parent, false);
        v.getLayoutParams().height = mContext.getResources().getDisplayMetrics().widthPixels / 3;
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ImageHelper.loadBaseImage(mContext, mDataset[position].base, holder.mImageView,
                mContext.getResources().getDrawable(R.drawable.placeholder), "small");
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                    mListener.onClick(mDataset, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;

        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.foto_image);
        }
    }
}
