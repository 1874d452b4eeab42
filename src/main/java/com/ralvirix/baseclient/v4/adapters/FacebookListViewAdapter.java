package com.ralvirix.baseclient.v4.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.squareup.picasso.Picasso;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListViewAdapter extends BaseAdapter{

	/**
	 * Holds the four views of one inflated row so getView can fill them after a single lookup
	 * each.
	 */
	class ViewHolder
	{
		ImageView icon;
		TextView name;
		ImageView picture;
		TextView message;
	}

	private JSONArray mJArray;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Row count; it stays 0 when the context is null or the feed string fails to parse, which
	 * leaves the list empty.
	 */
	private int mCantidad;
	
	public FacebookListViewAdapter(Context context, String fbFeed) {
		mContext = context;
		// Returning here skips parsing and the inflater, but with a count of 0 the list asks for
		// no rows, so getView never needs mInflater.
		if(mContext==null) return;
		try {
			mJArray = new JSONArray(fbFeed);
			mCantidad = mJArray.length();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mCantidad;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View hView = convertView;

		try {
			JSONObject jsonObject = mJArray.getJSONObject(position);
			// Every call inflates a new row. If reading the object at this position throws, the
			// catch only logs it and convertView is returned unchanged; a later JSON failure
			// returns the row as far as it was filled.
			hView = mInflater.inflate(R.layout.facebook_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) hView.findViewById(R.id.facebook_icon);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.name = (TextView) hView.findViewById(R.id.facebook_user_name);
			holder.message = (TextView) hView.findViewById(R.id.facebook_message);
			holder.picture = (ImageView) hView.findViewById(R.id.facebook_image);
			// Color.parseColor throws IllegalArgumentException for a string it cannot read, and
			// the JSONException catch below does not handle that.
			final int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
			holder.name.setTextColor(defColor);
			holder.message.setTextColor(defColor);
			
			String object_id = null;
			if(jsonObject.has("object_id")){
				object_id = jsonObject.getString("object_id");
			}
			final String link;
			// Link lookup order: the post's own "link", then "link" of the first "actions" entry,
			// else null. An empty "actions" array also gives null.
			if(jsonObject.has("link")){
				link = jsonObject.getString("link");
			} else{
				if(jsonObject.has("actions")){
					JSONArray array = jsonObject.getJSONArray("actions");
					if(array!=null && array.length()>0){
						JSONObject arrayObj = array.getJSONObject(0);
						if(arrayObj.has("link")){
							link = arrayObj.getString("link");
						}else
							link = null;
					}
					else
						link = null;
				}else{
					link = null;
				}
			}
			String type = null;
			if(jsonObject.has("type")){
				type = jsonObject.getString("type");
			}
			String id = null;
			if(jsonObject.has("id")){
				id = jsonObject.getString("id");
			}
			final String finalID = id;
			// "from" with its "id" and "name" is required: getJSONObject and getString throw
			// JSONException when a key is missing, which ends the row setup here.
			final JSONObject jName = jsonObject.getJSONObject("from");
			final String fromid = jName.getString("id");
			// The graph URL resource is followed by the poster id, so a "from" id of 123 gives a
			// URL ending in "123/picture?type=square".
			final String iconURL = mContext.getString(R.string.facebook_graph_url) + fromid + "/picture?type=square";
			final ImageView iconFB = holder.icon;
			Log.d("fcbk", "icon="+iconURL);
			// The placeholder shows while the icon loads, and the play_icon drawable replaces it
			// if the load fails.
			Picasso
			  .with(mContext)
			  .load(iconURL)
			  .placeholder(R.drawable.placeholder)
			  .error(R.drawable.play_icon)
			  .into(iconFB);

			
			final String nameStr = jName.getString("name");
			holder.name.setText(nameStr);
			final String messageStr;
			// Posts without "message" fall back to "story"; if neither key exists, getString
			// throws and the text views keep their layout defaults.
			if(jsonObject.has("message"))
				messageStr = jsonObject.getString("message");
			else
				messageStr = jsonObject.getString("story");
			holder.message.setText(messageStr);
			// The picture is loaded and shown only when both "picture" and "id" exist; with
			// "picture" but no "id", the view keeps the visibility set in the layout.
			if(jsonObject.has("picture")){
				final String pictureURL = jsonObject.getString("picture");

				if(jsonObject.has("id")){
					final String id2 = jsonObject.getString("id");

				final ImageView pictureFB = holder.picture;
				Log.d("fcbk", "picture="+pictureURL);
				Picasso
				  .with(mContext)
				  .load(pictureURL)
				  .into(pictureFB);
				holder.picture.setVisibility(View.VISIBLE);
				}
				else{
					
					Log.d("fcbk", "no ID");
				}
			}else{
				holder.picture.setVisibility(View.GONE);
			}

			hView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Open the post in the Facebook app, fall back to the web link
					String objectURL = "fb://post/"+ finalID +"?owner=" + fromid;
					Log.d("fcbk", objectURL);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(objectURL));
					try{
					mContext.startActivity(i);
					} catch (Exception e) {
						if(link!=null){
							Intent j = new Intent(Intent.ACTION_VIEW);
							j.setData(Uri.parse(link));
							mContext.startActivity(j);
						}
				    }
				}
			});			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hView;
	}
	
	private void publishFeedDialog(String name, String caption, String description, String link, String picture) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("link", link);

		WebDialog feedDialog = (
				new WebDialog.FeedDialogBuilder(mContext,
						Session.getActiveSession(),
						params))
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values,
					FacebookException error) {
				if (error == null) {
					final String postId = values.getString("post_id");
					if (postId != null) {
						Toast.makeText(mContext,
								"Posted story, id: "+postId,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, 
								"Publish cancelled", 
								Toast.LENGTH_SHORT).show();
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					Toast.makeText(mContext, 
							"Publish cancelled", 
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, 
							"Error posting story", 
							Toast.LENGTH_SHORT).show();
				}
			}

		})
		.build();
		feedDialog.show();
	}
	
	public static void markFacebookLinks(TextView tv) {
		tv.setLinksClickable(true);
		tv.setLinkTextColor(Color.GRAY);
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {

		    public final String transformUrl(final Matcher match, String url) {
		        return url.contains("http") ? url : "";
		    }
		};
		String urlPattern = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern pattern = Pattern.compile(urlPattern);
		Linkify.addLinks(tv, pattern, "", null, mentionFilter);
	}
}
