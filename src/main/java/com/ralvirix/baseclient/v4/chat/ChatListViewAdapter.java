/*
 * Feeds a ListView from a list of messages, using a right-hand row layout for the user's own
 * messages and a left-hand one for others. The list is held by reference, so the owning fragment
 * changes it directly and then calls notifyDataSetChanged. A pending (status) message shows a
 * "sending" label instead of its time.
 */
package com.ralvirix.baseclient.v4.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.Message;
import com.ralvirix.libs.utils.Utilities;

import java.util.ArrayList;

public class ChatListViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Message> mMessages;

	public ChatListViewAdapter(Context context, ArrayList<Message> messages) {
		mContext = context;
		mMessages = messages;
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they shift whenever earlier items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		final Message message = (Message) this.getItem(position);
		ViewHolder holder = new ViewHolder();

		if (message.isMine()) {
			// A fresh row is inflated on every call and convertView is ignored, so a recycled row
			// from the other side's layout is never reused.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row_right, container, false);
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_row_left, container, false);
		}

		holder.message = (TextView) convertView.findViewById(R.id.message_text);
		convertView.setTag(holder);

		TextView time = (TextView) convertView.findViewById(R.id.time);
		// Status messages are local copies the server has not echoed yet, so they have no time to
		// show.
		if(message.isStatusMessage()){
			time.setText(mContext.getString(R.string.sending_chat));
		}
		else{
			time.setText(Utilities.prettyDate(message.timestamp, mContext));
		}
		holder.message.setText(message.getMessage());
		if(message.isStatusMessage()){

		}
		return convertView;
	}

	private static class ViewHolder {
		TextView message;
	}
}
