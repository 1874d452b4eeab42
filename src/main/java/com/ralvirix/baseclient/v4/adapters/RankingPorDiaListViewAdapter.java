/*
 * Builds one ListView row per day entry, showing a day-month date from the entry's timestamp. When
 * fromMenu is true, the row also shows the name and photo of the first user in that day's
 * "ranking" array. The constructor parses the JSON array once, and getView inflates and fills a
 * new row on every call.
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
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingPorDiaListViewAdapter extends BaseAdapter {

	private JSONArray mJSONUsers;
	private Context mContext;
	private LayoutInflater mInflater;
	private String mAtcode;
	private boolean fromMenu;


	public RankingPorDiaListViewAdapter(Context context, String users, boolean fromMenu) {
		super();
		mContext=context;
		this.fromMenu=fromMenu;
		mAtcode=AtcodeManager.currentAtcode;
		try {
			mJSONUsers = new JSONArray(users);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInflater = LayoutInflater.from(mContext);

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

		JSONObject jsonData=null;
		JSONObject jsonObject = null;

		try {
			jsonObject = mJSONUsers.getJSONObject(position);
			Log.d("ranking", "position " + position);
			Log.d("ranking", "jsonObject " + jsonObject);
			// The leader's data is read only in menu mode; otherwise the row shows just the date.
			if(fromMenu){
			    // The first element of the day's ranking array is treated as that day's leader.
			    jsonData = jsonObject.getJSONArray("ranking").getJSONObject(0).getJSONObject("data");
			    Log.d("ranking", "primero del dia " + jsonData.toString());
			}
		} 
		catch (JSONException e) {
			Log.e("ranking",e.toString());
		}

		
		View hView = mInflater.inflate(R.layout.ranking_dia_item, null);

		RankingPorDiaListViewAdapter.ViewHolder holder = new RankingPorDiaListViewAdapter.ViewHolder();

		holder.fecha = (TextView) hView.findViewById(R.id.txtFecha);
		holder.img = (ImageView)hView.findViewById(R.id.image);
		holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.name = (TextView) hView.findViewById(R.id.userName);
		Log.d("ranking", "userName " + (holder.name != null));


		try {
			// The timestamp goes straight into java.util.Date, so it is read as milliseconds since
			// the epoch.
			holder.fecha.setText(getDate(jsonObject.getLong("timestamp")));
			if (jsonData != null) {
				holder.name.setText(jsonData.getString("name"));
				String photoURL=jsonData.getString("photo_url");
				Picasso p = Picasso.with(mContext);
				// An empty photo_url becomes null, so Picasso leaves the image unset.
				p.load(photoURL.isEmpty() ? null : photoURL).into(holder.img);
			}

		} catch (JSONException e) {
			Log.d("testeo","exception json"+e.toString());
		}
		return hView;
	}

	class ViewHolder {
		TextView fecha;
		ImageView img;
		TextView name;
	}

	/**
	 * Formats with "dd-MMM" in the default locale and time zone, so 5 March shows as "05-Mar" in
	 * English. It returns "-" if formatting throws.
	 */
	private String getDate(long timeStamp){
		String s = "-";
		try{

			DateFormat sdf = new SimpleDateFormat("dd-MMM");
			Date netDate = (new Date(timeStamp));
			s = sdf.format(netDate);
		}
		catch(Exception e){
		}
		return s;
	}
}
