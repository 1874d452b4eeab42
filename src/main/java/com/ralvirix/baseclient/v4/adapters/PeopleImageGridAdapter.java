/*
 * Shows a grid of people built from a JSON array string; if the string does not parse, the grid is
 * empty. The constructor turns each JSON entry into a PeopleData record and adds it to two lists:
 * arrayList keeps every record, and peoplePopulationList holds the records currently shown.
 * getCount, getItem and getView read only the shown list, so filter changes what the grid displays
 * by rebuilding that list from arrayList and then notifying the grid. Each getView builds a new
 * cell, shows the name as HTML, makes a tap open that person's section, and loads the photo in two
 * steps: AtcodeManager.getMedia resolves the photo id to a source path, then Picasso loads the
 * image.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.text.Html;
import android.util.Log;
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

public class PeopleImageGridAdapter extends BaseAdapter {

    private MainActivity mMainActivity;
    /**
     * The raw parsed entries; populateArrayList and getViewOld index into it directly.
     */
    private JSONArray mJSONPeople;
    /**
     * Holds every parsed record; filter reads it to rebuild the shown list and does not change it.
     */
    private ArrayList<PeopleData> arrayList;

    /**
     * Holds the records shown in the grid; its elements are the same PeopleData objects held in
     * arrayList.
     */
    private List<PeopleData> peoplePopulationList = null;


    public PeopleImageGridAdapter(MainActivity mainActivity, String winners) {
        mMainActivity = mainActivity;
        try {
            mJSONPeople = new JSONArray(winners);
            populateArrayList();
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty array lets populateArrayList and getCount run normally, so bad input gives
            // zero items.
            mJSONPeople = new JSONArray();
            populateArrayList();
        }
    }

    private void populateArrayList() {
        peoplePopulationList = new ArrayList<PeopleData>();
        arrayList = new ArrayList<PeopleData>();
        // An entry that fails to parse is logged and skipped, so the lists can be shorter than the
        // JSON array and positions refer to list order.
        for(int i = 0; i< mJSONPeople.length(); i++){
            try {
                PeopleData data = new PeopleData();
                JSONObject singleSpeaker = mJSONPeople.getJSONObject(i);
                // speakerText is "" when there is no name; id and imageid stay null when their
                // keys are missing.
                data.speakerText = getSpeakerText(singleSpeaker);
                if (singleSpeaker.has("_id")) {
                    data.id = singleSpeaker.getString("_id");
                }
                if (singleSpeaker.has("photo")) {
                    data.imageid = singleSpeaker.getString("photo");
                }
                peoplePopulationList.add(data);
                arrayList.add(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public int getCount() {
        return peoplePopulationList.size();
    }

    @Override
    public Object getItem(int position) {
        return peoplePopulationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is built on each call, so the asynchronous image callback below fills the
        // ImageView of this cell only.
        LinearLayout gridItem = (LinearLayout) mMainActivity.getLayoutInflater().inflate(R.layout.people_grid_item, parent, false);
        String speakerText = peoplePopulationList.get(position).speakerText;
        final TextView nameTV = (TextView) gridItem.findViewById(R.id.speaker_name);
        nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
        // The name goes through Html.fromHtml, so any markup in it is rendered instead of shown as
        // text.
        nameTV.setText(Html.fromHtml(speakerText));
        final ImageView personImView = (ImageView) gridItem.findViewById(R.id.image);
        personImView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // String concatenation builds the route: id "abc" gives "people?id=abc", and a
                // null id gives "people?id=null".
                mMainActivity.showSection("people?id=" + peoplePopulationList.get(position).id);
            }
        });
        String photoId = peoplePopulationList.get(position).imageid;

        // The callback receives a JSON response as a string; the image path is read from data.src.
        AtcodeManager.getMedia(mMainActivity, photoId, new AtcodeManager.MediaCallback() {
            @Override
            public void onFinishRequest(String mediaID) {

                try {
                    String photoUrl = new JSONObject(mediaID).getJSONObject("data").getString("src");
                    // A src without "http" is treated as relative and prefixed with the media_url
                    // resource: "/img/a.jpg" becomes media_url + "/img/a.jpg". Both http and https
                    // URLs are kept as they are.
                    if(!photoUrl.contains("http")) {
                        photoUrl = mMainActivity.getString(R.string.media_url) + photoUrl;
                    }

                    String circularProfileImages = mMainActivity.getString(R.string.circular_profile_images);
                    // Only the exact resource value "true" selects a centre-cropped circular
                    // image; any other value uses centre-inside scaling. Both branches show
                    // placeholder_people while the image loads.
                    if (circularProfileImages != null && circularProfileImages.equals("true")){
                        Picasso.with(mMainActivity).load(photoUrl).fit().centerCrop().transform(new CircularTransformation()).placeholder(R.drawable.placeholder_people).into(personImView);
                    }else {
                        Picasso.with(mMainActivity).load(photoUrl).placeholder(R.drawable.placeholder_people).fit().centerInside().into(personImView);
                    }
                } catch (JSONException e) {
                    Log.d("errores", e.toString());
                    e.printStackTrace();
                }
            }
        });
        return gridItem;
    }


    /**
     * Builds a cell straight from mJSONPeople at this position rather than from the filtered list,
     * so the current filter does not affect it.
     */
    public View getViewOld(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mMainActivity);
        LinearLayout gridItem = (LinearLayout) inflater.inflate(R.layout.people_grid_item, parent, false);
        try {
            final JSONObject jsonObject = mJSONPeople.getJSONObject(position);
            String speakerText = getSpeakerText(jsonObject);
            TextView nameTV = (TextView) gridItem.findViewById(R.id.speaker_name);
            nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
            nameTV.setText(Html.fromHtml(speakerText));

            final ImageView personImView = (ImageView) gridItem.findViewById(R.id.image);
            personImView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMainActivity.showSection("people?id="+jsonObject.optString("_id"));
                }
            });
                // getString throws when "photo" is missing; the outer catch then skips image
                // loading, but the name and click listener are already set.
                String photoId = jsonObject.getString("photo");

                AtcodeManager.getMedia(mMainActivity, photoId, new AtcodeManager.MediaCallback() {
                    @Override
                    public void onFinishRequest(String mediaID) {

                        try {
                            String photoUrl = new JSONObject(mediaID).getJSONObject("data").getString("src");
                            if(!photoUrl.contains("http")) {
                                photoUrl = mMainActivity.getString(R.string.media_url) + photoUrl;
                            }
                            Picasso.with(mMainActivity).load(photoUrl).placeholder(R.drawable.placeholder).fit().centerInside().into(personImView);
                        } catch (JSONException e) {
                            Log.d("errores", e.toString());
                            e.printStackTrace();
                        }
                    }
                });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gridItem;
    }

    /**
     * Returns the entry's name, or "" when there is no "name" key.
     */
    private String getSpeakerText(JSONObject jsonObject) throws JSONException {
        StringBuilder sbSpeaker = new StringBuilder();

        if(jsonObject.has("name"))
            sbSpeaker.append(jsonObject.getString("name"));

        return sbSpeaker.toString();
    }

    /**
     * Matching is case-insensitive under the default locale and keeps the order of arrayList. For
     * example, "an" keeps "Ana" and "Juan", and an empty query restores every record.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase(Locale.getDefault());
        peoplePopulationList.clear();
        if (charText.length() == 0) {
            peoplePopulationList.addAll(arrayList);
        }
        else
        {
            for (PeopleData wp : arrayList)
            {
                if (wp.speakerText.toLowerCase(Locale.getDefault()).contains(charText))
                {
                    peoplePopulationList.add(wp);
                }
            }
        }
        // Makes the grid call getCount and getView again so it shows the rebuilt list.
        notifyDataSetChanged();
    }

    /**
     * One grid entry: the display name, the id used in the section route, and the media id used
     * for the photo.
     */
    class PeopleData {
        String speakerText;
        String id;
        String imageid;
        String photoUrl;

    }
}
