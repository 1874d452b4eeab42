package com.ralvirix.baseclient.v4.chat;

import android.graphics.Color;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists open chats by user id and resolves each id through ChatManager.attendeesHashMap when the
 * row is drawn.
 */
public class ChatsOpenedListViewAdapter extends BaseAdapter{

	private MainActivity mMainActivity;
	private ArrayList<String> attendeesArrayList;

	public ChatsOpenedListViewAdapter(MainActivity mainActivity, ArrayList<String> listArray) {
		mMainActivity = mainActivity;
		attendeesArrayList = listArray;
	}

	@Override
	public int getCount() {
		return attendeesArrayList.size();
	}

	@Override
	public Object getItem(int i) {
		return ChatManager.attendeesHashMap.get(attendeesArrayList.get(i));
	}

	@Override
	public long getItemId(int i) {
		// Every row has id 0, so ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {

		// Rows are recycled, so any view state not set below stays from the row's previous use.
		if (view == null) {
			view = LayoutInflater.from(mMainActivity).inflate(R.layout.chats_opened_list_item, viewGroup, false);
		}
		LinearLayout row = (LinearLayout) view;
		try {
			final String userId = attendeesArrayList.get(index);
			JSONObject jsonObject1 = ChatManager.attendeesHashMap.get(userId);
			// An id missing from the map returns the row unchanged, possibly still showing another
			// user's content.
			if(jsonObject1==null){
				Log.d("chatproblem", "attendees array size="+attendeesArrayList.size()+ " id="+userId);
			}
			else{
				String userProfileID = null;
				// The profile "_id" can differ from the list key. Unread state and navigation use
				// it, while the last-message lookup uses the key.
				if(jsonObject1.has("_id")){
					userProfileID = jsonObject1.getString("_id");	
				}
				final String finalID = userProfileID;
				if (jsonObject1.has("data")) {
					// Display fields come from the nested "data" object when present, otherwise
					// from the top level.
					jsonObject1 = jsonObject1.getJSONObject("data");
				}
				final JSONObject jsonObject = jsonObject1;
				ImageView personImView = (ImageView) row.findViewById(R.id.people_icon);
				TextView nameTV = (TextView) row.findViewById(R.id.user_name);
				View redCircle = row.findViewById(R.id.redCircle);
				TextView lastMessage = (TextView) row.findViewById(R.id.lastMessage);
				if(ChatManager.userLastMessageHashMap.containsKey(userId)){
					lastMessage.setText(ChatManager.userLastMessageHashMap.get(userId));
					lastMessage.setVisibility(View.VISIBLE);
				}else{
					lastMessage.setVisibility(View.GONE);
				}
				if(ChatManager.unreadMessagesUserList.contains(userProfileID)){
					redCircle.setVisibility(View.VISIBLE);
				}else{
					redCircle.setVisibility(View.GONE);
				}
				nameTV.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
				if (jsonObject.has("name")) {
					nameTV.setText(jsonObject.getString("name"));
				} else {
					nameTV.setVisibility(View.GONE);
				}
				// alternate row shading
				if(index%2==0){
					// Even rows are fully transparent; odd rows are black at alpha 32/255, about
					// 12.5%.
					row.setBackgroundColor(Color.argb(0, 0, 0, 0));
				}
				else{
					row.setBackgroundColor(Color.argb(32, 0, 0, 0));
				}
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears the unread flag before refreshing the side menu, so the badge is
						// gone when the chat opens.
						if(ChatManager.unreadMessagesUserList.contains(finalID)){
							Log.d("chat_TS", "removed="+finalID);
							ChatManager.unreadMessagesUserList.remove(finalID);
						}else{
							Log.d("chat_TS", "not removed="+finalID);
						}
						Log.d("chat_TS", "size="+ChatManager.unreadMessagesUserList.size());
						mMainActivity.mSideMenuAdapter.notifyDataSetChanged();
						mMainActivity.showSection("chat?userid="+finalID);
					}
				});

				// A stored "photo" id takes precedence over "photo_url".
				if(jsonObject.has("photo")){								
					String id = jsonObject.getString("photo");
					AtcodeManager.getBitmapFromID(mMainActivity, id, personImView);
				}else if(jsonObject.has("photo_url")){
					String photoURL = jsonObject.getString("photo_url");
					Picasso.with(mMainActivity)
					.load(photoURL)
					.into(personImView);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return row;
	}
}
