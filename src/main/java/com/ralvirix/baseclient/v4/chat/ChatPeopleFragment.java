/*
 * Runs a one-to-one chat with the user whose id comes in the arguments. findAndInitViews styles
 * the action bar from that user's entry in ChatManager.attendeesHashMap, binds the adapter to the
 * shared messages list, loads the history and wires the send button. Sending appends a pending
 * message tagged with a _localId and emits it over the socket. messageReceived then swaps the
 * pending copy for the server's version by matching localID. The last message time per user is
 * saved in shared preferences under the user id plus "_TS".
 */
package com.ralvirix.baseclient.v4.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.IamatConnectionManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.Message;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.baseclient.v4.socket.SocketSingleton;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPeopleFragment extends BaseFragment{
	ListView listview;
	ChatListViewAdapter adapter;
	/**
	 * Shared by reference with the adapter. Every change goes through addNewMessage, or through
	 * clear before a rebuild, and the adapter is notified after each one.
	 */
	ArrayList<Message> messages = new ArrayList<Message>();
	private View myView;
	public String mUserId;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		View v = null;
		try{
			myView = inflater.inflate(R.layout.chat_layout, container, false);
			v = myView;
			findAndInitViews(v);
			return v;
		}catch(Exception ex){
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowTextFragment", ex);
			return myView;
		}
	}
	@Override
	public String getFragmentPageName() {
		return "ChatPeopleFragment";
	}
	/**
	 * The title is wrapped in a font tag using the header font colour and rendered with
	 * Html.fromHtml.
	 */
	public void setTitle(CharSequence title) {
		ActionBar aBar = ((MainActivity)getActivity()).getSupportActionBar();
		String color = AtcodeManager.headerFontColor;
		if(aBar!=null)
			aBar.setTitle(Html.fromHtml("<font color=\""+color+"\">"+title+"</font>"));
	}

	protected void findAndInitViews(View v){
		mUserId = getArguments().getString("_id");
		Log.d("lifecycle.chat", "uid: " + mUserId);
		final ActionBar aBar = ((MainActivity)getActivity()).getSupportActionBar();
		// A user absent from the map keeps the previous title and logo, and only the log line is
		// written.
		if(ChatManager.attendeesHashMap.containsKey(mUserId)){
			JSONObject dataJson = ChatManager.attendeesHashMap.get(mUserId).optJSONObject("data");
			if(dataJson!=null){
				setTitle(dataJson.optString("name"));
				ImageHelper.getImage(getActivity(), dataJson.optString("photo_url"), new AtcodeManager.BitmapCallback() {

					@Override
					public void onFinishRequest(Bitmap bitmap) {
						// The chat may have been left while the avatar loaded.
						if (!isAdded())
							return;
						// The avatar is scaled to a 32 dp square before becoming the action bar
						// logo.
						aBar.setLogo(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int)Utilities.convertDpToPixel(32, getActivity()), (int)Utilities.convertDpToPixel(32, getActivity()), true)));
					}
				});
			}
		}else{
			Log.d("lifecycle.chat", "not in hashmap");
		}


		aBar.setDisplayHomeAsUpEnabled(true);
		// Color.parseColor throws on an unparsable header colour, and the error propagates to
		// onCreateView, which then shows the error layout.
		aBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AtcodeManager.headerColor)));
		listview = (ListView)v.findViewById(R.id.messageHistoryList);
		adapter = new ChatListViewAdapter(getActivity(),messages);
		listview.setAdapter(adapter);
		// History loading starts before the send button is wired.
		getUserMessages(getActivity(), mUserId);


		Button button = (Button)v.findViewById(R.id.sendMessageButton);
		final EditText editText = (EditText)v.findViewById(R.id.message);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A message is only sent while the network state is CONNECTED; otherwise a Toast
				// is shown.
				if(IamatConnectionManager.getNetworkState()==NetworkInfo.State.CONNECTED){
					JSONObject message = new JSONObject();
					try {
						String edittextStr = editText.getText().toString();
						// Whitespace-only input is ignored, and the field is cleared before the
						// message is built.
						if(!edittextStr.trim().equals("")){
							editText.setText("");
							message.put("to", mUserId);
							message.put("message", edittextStr);
							// The current time in milliseconds becomes the local id.
							// messageReceived uses it to find this pending entry when the server
							// echoes the message back.
							message.put("_localId", System.currentTimeMillis());
							Log.d("attendees", message.toString());
							// The message is marked as the user's own and as a status message, so
							// its row shows the "sending" label until it is replaced.
							Message messageBeforeAck = new Message(message, true);
							messageBeforeAck.setStatusMessage(true);
							addNewMessage(messageBeforeAck);
							SocketSingleton.getInstance().sendOrder("chat_message", message.toString());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(getActivity(), "No esta conectado" ,Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void refreshFragment(){
		this.findAndInitViews(myView);
		super.refreshFragment();
	}


	public static ChatPeopleFragment newInstance(String id, String data) {
		ChatPeopleFragment f = new ChatPeopleFragment();
		Bundle args = new Bundle();
		args.putString("_id", id);
		args.putString("data", data);
		f.setArguments(args);

		return f;
	}

	void addNewMessage(Message m) {
		messages.add(m);
		adapter.notifyDataSetChanged();

		Log.d("chat", "size="+messages.size());

		// Scrolls to the last row so the newest message is visible.
		listview.setSelection(messages.size() -1);
	}

	/**
	 * Clears and then rebuilds the list from the array after ChatManager.sortJsonArray orders it.
	 * An entry sent "to" this user counts as the user's own, an entry "from" this user counts as
	 * theirs, and any other entry is skipped.
	 */
	private void populateChatConversation(String response, String userID){
		try {
			messages.clear();
			JSONArray jsonArray = new JSONArray(response);

			jsonArray = ChatManager.sortJsonArray(jsonArray);
			JSONObject jsonObj = null;
			for(int i = 0; i< jsonArray.length();i++){
				jsonObj = jsonArray.getJSONObject(i);
				if(jsonObj.getString("to").equals(userID)){
					addNewMessage(new Message(jsonObj, true));
				}else if(jsonObj.getString("from").equals(userID)){
					addNewMessage(new Message(jsonObj, false));
				}
			}
			// jsonObj is the array's last element, whether or not it matched this user. An empty
			// array leaves it null, so nothing is saved.
			if(jsonObj!=null){
				Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, userID+"_TS", ""+jsonObj.getLong("time"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getUserMessages(final Context context, final String userID){
		// Both the returned string and the callback's response go through
		// populateChatConversation. That method clears the list first, so whichever arrives last
		// replaces the list rather than duplicating it.
		String data = ChatManager.getMessages(context, new ChatManager.MessagesCallback() {

			@Override
			public void onMessages(String response) {
				if(response!=null){
					populateChatConversation(response, userID);
				}
			}
		});
		if(data!=null){
			populateChatConversation(data, userID);
		}
	}

	public String getFragmentTag() {
		return "ChatPeopleFragment";
	}

	public void messageReceived(JSONObject args) {
		try {
			if(args.has("message")){
				boolean mine;
				// A "to" equal to this chat's user, compared ignoring case, means the local user
				// sent the message.
				if(args.getString("to").equalsIgnoreCase(mUserId)){
					mine = true;
				}else{
					mine = false;
				}
				Utilities.saveStringToSharedPrefs(getActivity(), AtcodeManager.currentAtcode, mUserId+"_TS", ""+args.getLong("time"));
				
				Message newMessage = new Message(args, mine);
				// Removes the pending copy with the same localID so that the acknowledged message
				// takes its place instead of appearing twice.
				for(int i=0; i<messages.size(); i++){
					if(newMessage.localID.equals(messages.get(i).localID)){
						messages.remove(i);
					}
				}
				addNewMessage(newMessage);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
