package com.ralvirix.fpt.userteam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.fixture.ScorerData;
import com.ralvirix.fpt.R;
import com.squareup.picasso.Picasso;

/**
 * Binds an array of scorers to rows. It keeps the array it is given, not a copy.
 */
public class ScorersAdapter extends RecyclerView.Adapter<ScorersAdapter.ViewHolder> {
    public ScorerData[] mDataset;
    public Context mContext;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mScorerGoles;
        public TextView mScorerName;
        public ImageView mScorerPicture;

        public ViewHolder(View v) {
            super(v);
            mScorerGoles = (TextView) v.findViewById(R.id.scorer_total);
            mScorerName = (TextView) v.findViewById(R.id.scorer_name);
            mScorerPicture = (ImageView) v.findViewById(R.id.scorer_picture);
        }
    }

    public ScorersAdapter(Context context, ScorerData[] myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scorer_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The int is converted to a String because setText(int) would treat it as a resource id.
        holder.mScorerGoles.setText(String.valueOf(mDataset[position].total));
        holder.mScorerName.setText(mDataset[position].name);
        // A null or empty picture falls back to the placeholder. Setting it explicitly also clears
        // any image left on a recycled holder.
        if (mDataset[position].picture != null && !mDataset[position].picture.isEmpty())
        {
            Picasso.with(mContext).load(mDataset[position].picture).placeholder(R.drawable.placeholder_teamlogo_big).into(holder.mScorerPicture);
        } else {
            holder.mScorerPicture.setImageResource(R.drawable.placeholder_teamlogo_big);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // ScorersFragment creates this adapter only for a non-empty array.
        return mDataset.length;
    }
}
