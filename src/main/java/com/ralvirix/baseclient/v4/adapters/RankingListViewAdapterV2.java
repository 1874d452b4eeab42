/*
 * Turns a JSON ranking array into ListView rows that show a rank, a name, a circular photo, the
 * points and, when one matches, a team logo. The constructor parses the users string and then
 * calls calcPuestos, which gives shared ranks by walking the entries in order, so the array is
 * expected to be sorted by falling points. Points come either from a flat "points" string
 * (fromMenu) or from a "total" nested under "points" and the current atcode. getView uses the
 * winner layout for every entry ranked 1, and it loads a logo from the atcode's team list for the
 * first team id of the user that matches.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListViewAdapterV2 extends BaseAdapter {
	private JSONArray mJSONUsers;
	private JSONArray mOldJSONUsers;
	private int[] mPuestos;
	private int[] mFlechas;
	private Context mContext;
	private LayoutInflater mInflater;
    private String mAtcode;
    private boolean fromMenu;
	
	/**
	 * Entry 0 always gets rank 1, and each later entry gets i+1 only when its points fall strictly
	 * below the previous entry's. For example, points 50, 50, 40 give ranks 1, 1, 3.
	 */
	private void calcPuestos(){
		int cant = mJSONUsers.length();
		// On an empty array it returns early, which leaves mPuestos as the zero-length array that
		// the constructor made.
		if (cant<1)
			return;
		mPuestos = new int[cant];
		mFlechas = new int[cant];
		mPuestos[0]=1;
		String strPoints=null;
		JSONObject jsonObject;
		try {
			jsonObject = mJSONUsers.getJSONObject(0);
			if(fromMenu){
			    strPoints = jsonObject.getString("points");
			}
			else {
			    // Outside the menu, points are nested per atcode: points, then the atcode key,
			    // then "total".
			    strPoints = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
			    Log.d("ranking", "strPoints " + strPoints);
			}
		} catch (JSONException e) {}
		
		// A missing or non-numeric value counts as 0 points, through parsePoints.
		int lastPuntos = parsePoints(strPoints);
		for (int i = 1; i < cant; i++) {
			try {
				jsonObject = mJSONUsers.getJSONObject(i);
				
				if(fromMenu){
				    strPoints = jsonObject.getString("points");
				}
				else {
				    strPoints = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
				}
			} catch (JSONException e) {
				// Reset so that a failed lookup is not ranked with the previous entry's points.
				strPoints = null;
                e.printStackTrace();
			}
		
			int puntos = parsePoints(strPoints);
			// Equal or higher points share the previous rank, so an out-of-order entry repeats a
			// rank instead of advancing.
			if (puntos<lastPuntos)
				mPuestos[i]=i+1;
			else
				mPuestos[i]=mPuestos[i-1];
			lastPuntos = puntos;
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both return 0.
	 */
	private static int parsePoints(String strPoints) {
		try {
			return Integer.parseInt(strPoints);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public RankingListViewAdapterV2(Context context, String users,String oldRanking,boolean fromMenu){
		super();
		mContext=context;
		this.fromMenu=fromMenu;
		// The atcode is read once here, so later changes to AtcodeManager.currentAtcode do not
		// reach this adapter.
		mAtcode=AtcodeManager.currentAtcode;
		try {
			mJSONUsers = new JSONArray(users);
			// The old ranking is parsed only when the string is neither null nor empty.
			if (oldRanking != null && !oldRanking.equals(""))
				mOldJSONUsers = new JSONArray(oldRanking);
			
			// Sized here so that getView can index it even when calcPuestos returns early;
			// calcPuestos replaces it for non-empty lists.
			mPuestos = new int[mJSONUsers.length()];
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mInflater = LayoutInflater.from(mContext);
		calcPuestos();
	}
	
	@Override
	public int getCount() {
		return mJSONUsers.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		View hView;
		JSONObject jsonData=null;
		String puntos=null;
		
		try {
			// If this lookup fails, jsonData stays null, the setText calls below throw inside the
			// second try, and the row is returned with its layout defaults.
			JSONObject jsonObject = mJSONUsers.getJSONObject(position);
			jsonData = jsonObject.getJSONObject("data");
			if(fromMenu){
			    puntos = jsonObject.getString("points");
			}
			else{
			    puntos = jsonObject.getJSONObject("points").getJSONObject(mAtcode).getString("total");
			}
		} 
		catch (JSONException e) {
			Log.e("ranking","puntos JSONException" + e.toString());
		}
		
		if(mPuestos[position]==1)
		    hView = mInflater.inflate(R.layout.ranking_winner, null); 
		else{
		    hView = mInflater.inflate(R.layout.ranking_item, null);
			LinearLayout layout = (LinearLayout)hView.findViewById(R.id.ranking_item_container);
		}
		
		// convertView is not reused, so every call inflates and binds a new row.
		ViewHolder holder = new ViewHolder();
		
		holder.puesto = (TextView) hView.findViewById(R.id.puesto);
		holder.img = (ImageView)hView.findViewById(R.id.image);
		holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.name = (TextView) hView.findViewById(R.id.userName);
		holder.puntos= (TextView) hView.findViewById(R.id.puntos);
		holder.teamLogo = (ImageView) hView.findViewById(R.id.team_logo);
		
		try {
			holder.name.setText(jsonData.optString("name"));
			holder.puesto.setText("#"+mPuestos[position]);
			holder.puntos.setText(puntos);
			String photoURL=jsonData.optString("photo_url");
			// An empty photo_url becomes null, so Picasso shows only the anonymous-avatar
			// placeholder.
			Picasso.with(mContext)
					.load(photoURL.isEmpty() ? null : photoURL)
					.placeholder(R.drawable.avatar_usuario_anonimo)
					.fit()
					.centerCrop()
					.transform(new CircularTransformation())
					.into(holder.img);

			JSONArray userTeams = jsonData.optJSONArray("teams");
			if(userTeams != null && userTeams.length() > 0){
				Log.d("ranking.teams.user", userTeams.toString());

				boolean findTeam = false;
				// The outer loop stops once one of the user's team ids matches an atcode team, so
				// at most one logo is loaded per row.
				for(int j=0; j < userTeams.length() && !findTeam; j++){

					JSONObject atcode = AtcodeManager.getAtcodeInfo(mContext, mAtcode);
					JSONArray atcodeTeams = atcode.optJSONArray("teams");
					if(atcodeTeams != null) {
						Log.d("badge.teams.atcode", atcodeTeams.toString());
						for(int i=0; i < atcodeTeams.length(); i++){
							JSONObject atcodeTeam  = atcodeTeams.optJSONObject(i);
							if(atcodeTeam!=null) {
								// Team ids in the user's array are compared as strings with each
								// atcode team's "_id".
								if (atcodeTeam.optString("_id").equals(userTeams.optString(j))) {//found!
									JSONObject logo = atcodeTeam.optJSONObject("logo");
									if (logo != null) {
										ImageHelper.loadBaseImage(mContext, logo, holder.teamLogo, mContext.getResources().getDrawable(R.drawable.placeholder),"small");
									}
									findTeam = true;
									break;
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Log.d("ranking","exception json"+e.toString());
		}
		return hView;
	}
	
	class ViewHolder {
		TextView puesto;
		ImageView img;
		TextView name;
		TextView puntos;
		ImageView teamLogo;
	}

}
