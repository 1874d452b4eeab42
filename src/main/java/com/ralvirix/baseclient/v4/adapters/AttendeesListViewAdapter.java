/*
 * Shows a list of attendees parsed from a JSON array string and narrows it by name. Each array
 * element gives an id at top level and its name, position, company, photo id and photo URL under a
 * nested "data" object. Parsing fills two lists holding the same AttendeeData objects: the full
 * list, and the displayed list that getCount, getItem and getView read. filter rebuilds the
 * displayed list from the full one, and setNewArray replaces both from new JSON. Each row opens
 * the attendee's section when tapped.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeesListViewAdapter extends BaseAdapter{
	private MainActivity mMainActivity;	
	/**
	 * Rows currently displayed: the full list, or the subset that matched the last filter call.
	 */
	private List<AttendeeData> attendeesPopulationList = new ArrayList<AttendeeData>();
	/**
	 * Every parsed attendee. filter copies from here, so it must never be cleared by filtering.
	 */
	private ArrayList<AttendeeData> arrayList = new ArrayList<AttendeeData>();
	/**
	 * Parsed source array. Only getViewOld reads it after parsing, so its positions follow the
	 * unfiltered data.
	 */
	private JSONArray mJSONPeople;

	public AttendeesListViewAdapter(MainActivity mainActivity, String options) {
		mMainActivity = mainActivity;
		// If parsing fails, populateArrayList is not reached and both lists stay empty.
		try {
			mJSONPeople = new JSONArray(options);
			populateArrayList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reparses, rebuilds both lists and refreshes the view, which also drops any active filter. On
	 * invalid JSON the assignment never happens, so the previous data stays.
	 */
	public void setNewArray(String options) {
		try {
			mJSONPeople = new JSONArray(options);
			populateArrayList();
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public int getCount() {
		return attendeesPopulationList.size();
	}

	@Override
	public Object getItem(int position) {
		return attendeesPopulationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	/**
	 * One attendee's display fields; any field stays null when its key is absent. imageid is
	 * resolved through AtcodeManager.getBitmapFromID, while photoUrl is loaded with Picasso.
	 */
	class AttendeeData{
		String name;
		String position;
		String imageid;
		String id;
		String company;
		String photoUrl;		
	}
	
	private void populateArrayList(){
		// Fresh lists, so rebuilding never mixes old entries with new ones.
		attendeesPopulationList = new ArrayList<com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter.AttendeeData>();
		arrayList = new ArrayList<com.ralvirix.baseclient.v4.adapters.AttendeesListViewAdapter.AttendeeData>();
		for (int i = 0; i < mJSONPeople.length(); i++){
			try {
				AttendeeData attendeeData = new AttendeeData();
				JSONObject person = mJSONPeople.getJSONObject(i);
				// The id comes from the outer object; every other field comes from the nested
				// "data" object.
				if(person.has("_id"))
					attendeeData.id = person.getString("_id");
				if(person.has("data")){
					person = person.getJSONObject("data");
					if(person.has("name"))
						attendeeData.name = person.getString("name");
					if(person.has("position"))
						attendeeData.position = person.getString("position");
					if(person.has("company"))
						attendeeData.company = person.getString("company");
					if(person.has("photo"))
						attendeeData.imageid = person.getString("photo");
					if(person.has("photo_url"))
						attendeeData.photoUrl = person.getString("photo_url");
				}
				// An element without "data" is still added, holding only its id.
				attendeesPopulationList.add(attendeeData);
				arrayList.add(attendeeData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renders a row straight from mJSONPeople. Hidden text views are not made visible again, and
	 * when there is no photo the image is left as it is.
	 */
	public View getViewOld(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout)convertView;
		if (row == null) {
			row = (LinearLayout)
					LayoutInflater.from(mMainActivity).inflate(R.layout.people_list_item, parent, false);			
		}
		String finalID=null;
		try {
			JSONObject person = mJSONPeople.getJSONObject(position);
			String name;
			String Country;
			if(person.has("_id"))
				finalID=person.getString("_id");
			if(person.has("data"))
				person=person.getJSONObject("data");
			ImageView personImView = (ImageView) row.findViewById(R.id.people_icon);
			
			TextView nameTV = (TextView) row.findViewById(R.id.user_name);
			nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if(person.has("name")) {
				name=person.getString("name");
				nameTV.setText(name);
			} else {
				nameTV.setVisibility(View.GONE);			
			}
			TextView positionTV = (TextView) row.findViewById(R.id.position);
			positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if(person.has("position")) {
				String position2=person.getString("position");
				positionTV.setText(position2);
			} else {
				positionTV.setVisibility(View.GONE);				
			}
			TextView countryTV = (TextView) row.findViewById(R.id.country);
			countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
			if(person.has("company")) {
				Country=person.getString("company");
				countryTV.setText(Country);
			} else {
				countryTV.setVisibility(View.GONE);				
			}
			// Alternates row shading by position parity, e.g. position 3 gives 3 % 2 = 1 and so
			// the darker alpha 32.
			if(position%2 == 0)
				row.setBackgroundColor(Color.argb(8,0, 0, 0));
			else
				row.setBackgroundColor(Color.argb(32,0, 0, 0));
			
			final String finalID2 = finalID;
			row.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mMainActivity.showSection("attendees?id="+finalID2);
				}
			});

			if(person.has("photo")) {
				String imageId=person.getString("photo");
				AtcodeManager.getBitmapFromID(mMainActivity, imageId, personImView);
			}
			else{
				String photoURL = person.optString("photo_url");
				if(photoURL!=null && !photoURL.equals("")){
					Picasso.with(mMainActivity).load(photoURL).into(personImView);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return row;
	}
	
	/**
	 * Renders from the displayed list, so positions follow the current filter.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout)convertView;
		if (row == null) {
			row = (LinearLayout)LayoutInflater.from(mMainActivity).inflate(R.layout.people_list_item, parent, false);			
		}
		final String finalID = attendeesPopulationList.get(position).id;
		ImageView personImView = (ImageView) row.findViewById(R.id.people_icon);
		
		TextView nameTV = (TextView) row.findViewById(R.id.user_name);
		nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		if(attendeesPopulationList.get(position).name != null) {
			nameTV.setText(attendeesPopulationList.get(position).name);
			// Rows are recycled through convertView, so a view hidden for an earlier attendee must
			// be made visible again here.
			nameTV.setVisibility(View.VISIBLE);
		} else {
			nameTV.setVisibility(View.GONE);			
		}
		TextView positionTV = (TextView) row.findViewById(R.id.position);
		positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		if(attendeesPopulationList.get(position).position != null) {
			positionTV.setText(attendeesPopulationList.get(position).position);
			positionTV.setVisibility(View.VISIBLE);
		} else {
			positionTV.setVisibility(View.GONE);				
		}
		TextView countryTV = (TextView) row.findViewById(R.id.country);
		countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		if(attendeesPopulationList.get(position).company != null) {
			countryTV.setText(attendeesPopulationList.get(position).company);
			countryTV.setVisibility(View.VISIBLE);
		} else {
			countryTV.setVisibility(View.GONE);				
		}
		if(position%2 == 0)
			row.setBackgroundColor(Color.argb(8,0, 0, 0));
		else
			row.setBackgroundColor(Color.argb(32,0, 0, 0));
		
		row.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// An attendee without an id yields the section "attendees?id=null" through string
				// concatenation.
				mMainActivity.showSection("attendees?id="+finalID);
			}
		});

		// A server image id takes precedence over photo_url. With neither present, the image view
		// is cleared.
		if(attendeesPopulationList.get(position).imageid != null) {
			String imageId=attendeesPopulationList.get(position).imageid;
			AtcodeManager.getBitmapFromID(mMainActivity, imageId, personImView);
		} else{
			String photoURL = attendeesPopulationList.get(position).photoUrl;
			if(photoURL!=null && !photoURL.equals(""))
				Picasso.with(mMainActivity).load(photoURL).into(personImView);
			else {
				// Cancels any Picasso load still pending for the recycled view, so an earlier
				// attendee's photo cannot arrive later and overwrite the cleared image.
				Picasso.with(mMainActivity).cancelRequest(personImView);
				personImView.setImageDrawable(null);
			}
		}
		return row;
	}
	
	/** Filters the attendees by name. */
    public void filter(String charText) {
        // Matching is a case-insensitive substring test using the default locale, e.g. "an"
        // matches "Ana" because "ana" contains "an".
        charText = charText.toLowerCase(Locale.getDefault());
        attendeesPopulationList.clear();
        // An empty query restores every attendee in parsed order.
        if (charText.length() == 0) {
        	attendeesPopulationList.addAll(arrayList);
        } 
        else 
        {
            for (AttendeeData data : arrayList) 
            {
                // Attendees without a name never match a non-empty query.
                if (data.name != null && data.name.toLowerCase(Locale.getDefault()).contains(charText)) 
                {
                	attendeesPopulationList.add(data);
                }
            }
        } 
        notifyDataSetChanged();
    }
}
