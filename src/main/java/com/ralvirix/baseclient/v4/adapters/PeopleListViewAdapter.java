/*
 * Shows a list of people parsed from a JSON array string; if the string does not parse, the array
 * is empty. Each getView builds a new row and uses the entry's nested "data" object when there is
 * one. It fills the name, position and company text, hiding any field that is missing, shades
 * alternate rows, and makes a tap open the person's section. The photo is loaded by media id
 * through AtcodeManager when present, otherwise from a direct URL with Picasso.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleListViewAdapter extends BaseAdapter {

    private MainActivity mMainActivity;
    private JSONArray mJSONPeople;
    private LayoutInflater mInflater;

    public PeopleListViewAdapter(MainActivity mainActivity, String winners) {
        mMainActivity = mainActivity;
        try {
            mJSONPeople = new JSONArray(winners);
        } catch (JSONException e) {
            e.printStackTrace();
            mJSONPeople = new JSONArray();
        }
    }

    @Override
    public int getCount() {
        return mJSONPeople.length();
    }

    @Override
    public Object getItem(int i) {
        Object obj = null;
        try {
            // Returns the entry's JSON text, or null if reading the index throws.
            obj = mJSONPeople.get(i).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        LinearLayout listLayout = (LinearLayout) inflater.inflate(R.layout.people_list_item, viewGroup, false);

        try {
            JSONObject jsonObject = mJSONPeople.getJSONObject(position);
            // Some entries wrap the person under "data"; when they do, every field is read from
            // the inner object, including the _id used on tap.
            if(jsonObject.has("data")){
                jsonObject = jsonObject.getJSONObject("data");
            }

            // A final copy lets the click listener below capture the resolved object.
            final JSONObject finalObj = jsonObject;

            //GET IMAGE
            ImageView personImView = (ImageView) listLayout.findViewById(R.id.people_icon);

            TextView nameTV = (TextView) listLayout.findViewById(R.id.user_name);
            nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
            if(jsonObject.has("name"))
                nameTV.setText(jsonObject.getString("name"));
            else
                nameTV.setVisibility(View.GONE);

            TextView positionTV = (TextView) listLayout.findViewById(R.id.position);
            positionTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
            if(jsonObject.has("position"))
                positionTV.setText(jsonObject.getString("position"));
            else
                positionTV.setVisibility(View.GONE);

            TextView countryTV = (TextView) listLayout.findViewById(R.id.country);
            countryTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
            // The company value is shown in the view whose id is country.
            if(jsonObject.has("company"))
                countryTV.setText(jsonObject.getString("company"));
            else
                countryTV.setVisibility(View.GONE);


            // Even positions are transparent and odd positions get a black overlay at alpha 32 of
            // 255, so row 0 is clear and row 1 is shaded.
            if(position % 2 == 0)
                listLayout.setBackgroundColor(Color.argb(0,0,0,0));
            else
                listLayout.setBackgroundColor(Color.argb(32, 0, 0, 0));

            listLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainActivity.showSection("people?id=" + finalObj.optString("_id"));
                }
            });

            // A media id under "photo" takes priority. photo_url is used only when "photo" is
            // absent, and optString returns "" for a missing key, so the empty check skips loading
            // in that case.
            if(jsonObject.has("photo")){
                String id = jsonObject.getString("photo");
                AtcodeManager.getBitmapFromID(mMainActivity, id, personImView);
            }else{
                String photoURL = jsonObject.optString("photo_url");
                if(photoURL != null && !photoURL.equals("")) {
                    Picasso.with(mMainActivity).load(photoURL).into(personImView);
                }
            }
        } catch (JSONException e) {
            // A failure partway through leaves the row partly filled, but the row is still
            // returned.
            e.printStackTrace();
        }

        return listLayout;
    }
}
