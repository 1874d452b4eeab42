/*
 * Supplies ListView rows for a ranking array in which each entry carries "position", "points" and
 * a "data" user object. getView parses the entry and uses the winner layout for position "1". It
 * then fills in rank, name, points and a Picasso avatar, plus the team logo when the fragment's
 * preloadTeams has attached an "atcodeTeam". Rows are inflated anew on every call without reusing
 * convertView, and getItem and getItemId return null and 0.
 */
package com.ralvirix.baseclient.v4.ranking;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingFriendsListViewAdapter extends BaseAdapter {


	private Context mContext;
	private LayoutInflater mInflater;

    private JSONArray mJSONUsers;
	private String mAtcode;

	public RankingFriendsListViewAdapter(Context c, JSONArray jsonusers, String oldRanking){

		mContext = c;
		mAtcode = AtcodeManager.currentAtcode;
        mJSONUsers = jsonusers;

        try {
            if (oldRanking != null && !oldRanking.equals("")) {
            }
        }catch(Exception ex){
            Log.e("RankingListViewAdapter", "oldRanking", ex);
        }

		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mJSONUsers.length();
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}


	class ViewHolder {
		TextView puesto;
		ImageView img;
        ImageView teamLogo;
		TextView name;
        TextView puntos;
 	}

	public View getView(int position, View convertView, ViewGroup parent) {

		int itemPosition = position;
		JSONObject obj = null,u=null;
        String puntos = null,puesto = null;
        // The four reads run in order, so one failure stops the rest. For example, a missing
        // "points" leaves both puntos and puesto null while u is already set, which gives a row
        // with no rank and the ordinary layout.
        try {
            obj = mJSONUsers.getJSONObject(itemPosition);
            u = obj.getJSONObject("data");
            puntos = obj.getString("points");
            puesto = obj.getString("position");
        }
        catch(JSONException jex){
            Log.e("ranking.friends", "puntos JSONException" + jex.toString());
        }
		View hView;
        if(puesto != null && puesto.equals("1")) {
            hView = mInflater.inflate(R.layout.ranking_winner, null);
        }
        else
            hView = mInflater.inflate(R.layout.ranking_item, null);

        ViewHolder holder = new ViewHolder();
		holder.puesto = (TextView)hView.findViewById(R.id.puesto);
		holder.img = (ImageView)hView.findViewById(R.id.image);
        holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.name = (TextView)hView.findViewById(R.id.userName);
		holder.puntos = (TextView)hView.findViewById(R.id.puntos);
        holder.teamLogo = (ImageView)hView.findViewById(R.id.team_logo);
        // An entry without a "data" object returns the freshly inflated row with nothing filled
        // in.
        if (u == null) {
            return hView;
        }
		try {
			holder.name.setText(u.getString("name"));
            Log.d("ranking.general.adapter", "name " + u.getString("name"));
            if(puesto != null && !puesto.equals("")){
                int puestoInt = Integer.parseInt(puesto);
                // Ranks below 10 get a leading space: "3" shows as " #3" and "12" as "#12".
                holder.puesto.setText((puestoInt < 10 ? " #":"#") + puesto);
            }
            holder.puntos.setText(puntos);

			String photo_url = u.optString("photo_url");
			// Picasso rejects an empty path but shows the placeholder for a null one, so an empty
			// or missing photo_url becomes null.
			if (photo_url.isEmpty()) photo_url = null;

            // The string resource switches between a circular, fitted avatar and a plain one; only
            // the exact text "true" selects the circular form.
            String circularImagesStr = mContext.getString(R.string.circular_profile_images);
            if (circularImagesStr != null && circularImagesStr.equals("true")) {
                Picasso.with(mContext).load(photo_url).placeholder(R.drawable.avatar_usuario_anonimo).fit().centerCrop().transform(new CircularTransformation()).into(holder.img);
            }
            else
				Picasso.with(mContext).load(photo_url).placeholder(R.drawable.avatar_usuario_anonimo).into(holder.img);

            // The server data does not supply atcodeTeam here.
            // ShowRankingFriendsFragment.preloadTeams puts it into each user object before this
            // adapter is built.
            JSONObject atcodeTeam = u.optJSONObject("atcodeTeam");
            Log.d("ranking.friends.team", "adapter.atcodeTeam "+atcodeTeam);
            if(atcodeTeam != null) {
                JSONObject logoJSONObject = atcodeTeam.optJSONObject("logo");
                if(logoJSONObject != null) {
                    ImageHelper.loadBaseImage(mContext, logoJSONObject, holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder_teamlogo_big), "small");
                }
            }

		} catch (JSONException e) {
			Log.d("ranking.friends", "exception json" + e.toString());
		}

		return hView;
	}



}
