/*
 * Shows a ranking list from a JSON array of users, each with a nested "data" object. When fromMenu
 * is true, points and position are read as top-level strings; otherwise points come from
 * points.<atcode>.total. The rank "1" row uses a separate winner layout. Each row shows the rank,
 * name, points, an optional photo that can be made circular, and the team logo when one is
 * present.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListViewAdapter extends BaseAdapter {

	/**
	 * The atcode is copied at construction, so later changes to AtcodeManager.currentAtcode do not
	 * affect this adapter.
	 */
	private String mAtcode;
    private JSONArray mJSONUsers;
    private LayoutInflater mInflater;
    private Context mContext;
    private boolean fromMenu;

    public RankingListViewAdapter(Context context, JSONArray users, String oldRanking, boolean fromMenu) {
        mContext = context;
        this.fromMenu = fromMenu;
        mAtcode = AtcodeManager.currentAtcode;
        mJSONUsers = users;
        Log.d("ranking.general", "array " + mJSONUsers.length());
        if (oldRanking != null) {
            try {
                oldRanking.equals("");
            } catch (Exception ex) {
            	Log.e("RankingListViewAdapter", "oldRanking", ex);
            }
        }
        mInflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return mJSONUsers.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

	@Override
    public View getView(int itemPosition, View view, ViewGroup viewGroup) {
        Log.d("ranking.general.adapter", "position " + itemPosition);

        JSONObject data = null;
        String puntos = null;
        String posicion = null;
        try {
            // data is read before points and position, so if a later key is missing, data is kept
            // while puntos and posicion stay null.
            JSONObject objeto = mJSONUsers.getJSONObject(itemPosition);

            data = objeto.getJSONObject("data");

            if(fromMenu){
                puntos = objeto.getString("points");
                posicion = objeto.getString("position");
            }else{
                puntos = objeto.getJSONObject("points").getJSONObject(mAtcode).getString("total");
                posicion = objeto.getString("position");
            }

        } catch (JSONException e1) {
            Log.e("ranking", "puntos JSONException" + e1.toString());
        }

        View hView;
        // Only the position string "1" selects the winner layout; a null or any other position
        // uses the normal row.
        if (posicion != null && posicion.equals("1")) {
            hView = mInflater.inflate(R.layout.ranking_winner, null);
        } else {
            hView = mInflater.inflate(R.layout.ranking_item, null);
        }

        // The holder only groups the views looked up for this call; it is not attached to the row.
        final ViewHolder holder = new ViewHolder();
        holder.puesto = (TextView)hView.findViewById(R.id.puesto);
        holder.img=(ImageView)hView.findViewById(R.id.image);
        holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.name = (TextView)hView.findViewById(R.id.userName);
        holder.puntos= (TextView)hView.findViewById(R.id.puntos);
        holder.teamLogo =  (ImageView)hView.findViewById(R.id.team_logo);

        try {


            holder.name.setText(data!=null? data.optString("name"):null);
            Log.d("ranking.general.adapter", "name " + (data!=null? data.optString("name"):null));
            if (posicion!=null &&(!posicion.equals(""))) {
                // Single-digit ranks get a leading space for alignment: "3" becomes " #3" and "12"
                // becomes "#12".
                holder.puesto.setText((Integer.parseInt(posicion)<10?" #":"#") +posicion);
            }
            holder.puntos.setText(puntos);

            String photoURL = null;
            if(data!=null){
                // optString returns "" for a missing key, so the isEmpty check below skips
                // loading.
                photoURL = data.optString("photo_url");
            }
            if(photoURL != null && !photoURL.isEmpty()){
                String circularProfileImages = this.mContext.getString(R.string.circular_profile_images);
                if (circularProfileImages != null && circularProfileImages.equals("true")){
                    Picasso.with(mContext).load(photoURL).placeholder(R.drawable.avatar_usuario_anonimo).fit().centerCrop().transform(new CircularTransformation()).into(holder.img);
                }else {
                    Picasso.with(mContext).load(photoURL).placeholder(R.drawable.avatar_usuario_anonimo).into(holder.img);
                }
            }

            // A logo is loaded, at "small" size, only when data has an atcodeTeam object that
            // contains a logo object.
            JSONObject team = data != null ? data.optJSONObject("atcodeTeam") : null;
            if(team!=null){
                JSONObject logo = team.optJSONObject("logo");
                if(logo!=null){
                    ImageHelper.loadBaseImage(this.mContext, logo, holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder_teamlogo_big), "small");
                }
            }

        } catch (JSONException e) {
            Log.d("ranking", "exception json" + e.toString());
        }
        return hView;
    }

    class ViewHolder{
        TextView puesto;
        TextView name;
        ImageView img;
        TextView puntos;
        ImageView teamLogo;
    }

}
