package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.chat.ChatManager;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SideMenuListAdapter extends ArrayAdapter<String> {
	protected final FragmentActivity mActivity;
	protected HashMap<String,String> mHashMap;
	protected ArrayList<String> mNames;
	protected String mTextColor;
	
	public static class ViewHolder {
		public TextView text;
		public ImageView image;
		public View topLine;
		public View botomLine;
		public View background;

		public ViewHolder(View base) {
			text = (TextView) base.findViewById(R.id.sideMenuText);
			image = (ImageView) base.findViewById(R.id.sideMenuImage);
			topLine = base.findViewById(R.id.topLine);
			botomLine = base.findViewById(R.id.bottomLine);
			background = base.findViewById(R.id.menu_bar_holder);
		}
	}

	public SideMenuListAdapter(FragmentActivity activity, ArrayList<String> names,HashMap<String,String> hashMap) {
		super(activity, R.layout.side_menu_list_item, names);
		mActivity = activity;
		mHashMap = hashMap;
		mNames = names;
		mTextColor = AtcodeManager.menuFontColor;
	}
	
	public View getRow( int position ) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		return inflater.inflate(R.layout.side_menu_list_item, null);
	}
	
	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = getRow(position);

		// Keep the holder in the row's tag
		ViewHolder viewHolder = new ViewHolder(rowView);
		rowView.setTag(viewHolder);
		
		// Set the values of the row
		String s = mNames.get(position);
		try {
			// For login we show the user data
			String userData = UserDataManager.getUserData(mActivity);
			
			if( s.equals("login") && userData != null ) {
				try {
					JSONObject user = new JSONObject(userData);
					if( user.has("name") ) {
						s = user.getString("name");
					}
					if( user.has("photo_url")) {
						Picasso.with(mActivity).load(user.getString("photo_url") )
							.placeholder(R.drawable.menu_me)
							.into(viewHolder.image);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				JSONObject obj = new JSONObject(mHashMap.get(s));
				if( obj.has( "title" ) ) {
					s = obj.getString("title");
				} else if( Utilities.mDefaultSideMenu.get(s) != null ) {
					s = Utilities.mDefaultSideMenu.get(s);
				}
				
				if( obj.has("base")) {
					JSONObject baseObj = obj.optJSONObject("base");
					ImageHelper.loadBaseImage(mActivity,baseObj,viewHolder.image,mActivity.getResources().getDrawable(R.drawable.placeholder),"small");
				} else if( obj.has("img_id") ) {
					String mediaIdString = obj.getString("img_id");
					AtcodeManager.getMedia(mActivity, mediaIdString, new AtcodeManager.MediaCallback() {
						public void onFinishRequest( String mediaID ) {
							try {
								JSONObject obj = new JSONObject(mediaID);
								String src = obj.getJSONObject("data").getString("src");
								if( !src.contains("http")) {
									src = mActivity.getString(R.string.media_url) + src;
								}
								Picasso.with(mActivity).load(src).into(viewHolder.image);
							} catch (JSONException e) {
								Log.d("errores",e.toString());
								e.printStackTrace();
							}
						}
					});
				} else {
					setDefaultImageSideMenu(mNames.get(position),viewHolder.image);
				}
			}
		} catch (JSONException e) {
			Log.d("errores",e.toString());
			e.printStackTrace();
		}
		
		if( mNames.get(position).equals("chat")) {
			// Show the red circle if there are unread messages
			if( ChatManager.unreadMessagesUserList.size() > 0 ) {
				rowView.findViewById(R.id.redCircle).setVisibility(View.VISIBLE);
			} else {
				rowView.findViewById(R.id.redCircle).setVisibility(View.GONE);
			}
		}

		// Set the text of the menu item
		viewHolder.text.setText(s);
		viewHolder.text.setTextColor(Color.parseColor(mTextColor) );
		// Define the top and bottom lines of the row 
		if( viewHolder.topLine!= null){
			if( position > 0 ) {
				viewHolder.topLine.setVisibility(View.GONE);
			} else {
				viewHolder.topLine.setVisibility(View.VISIBLE);
			}
		}
	
		if( viewHolder.botomLine != null ) {
			if( position == mNames.size()-1 ) {
				viewHolder.botomLine.setVisibility(View.VISIBLE);
			} else {
				viewHolder.botomLine.setVisibility(View.GONE);
			}
		}
		return rowView;
	}
	
	/**
	 * Set the corresponding icon for a item of the menu
	 * @param menuName
	 * @param image
	 */
	private void setDefaultImage(String menuName, ImageView image) {
		if( menuName.equals("login")) {
			image.setImageResource(R.drawable.side_menu_icon_login);
		} else if( menuName.equals("home")) {
			image.setImageResource(R.drawable.side_menu_icon_home);
		} else if( menuName.equals("map")) {
			image.setImageResource(R.drawable.side_menu_icon_map);
		} else if( menuName.equals("agenda")) {
			image.setImageResource(R.drawable.side_menu_icon_agenda);
		} else if( menuName.equals("people")) {
			image.setImageResource(R.drawable.side_menu_icon_people);
		} else if( menuName.equals("chat")) {
			image.setImageResource(R.drawable.side_menu_icon_chat);
		} else if( menuName.equals("live")) {
			image.setImageResource(R.drawable.side_menu_icon_live);
		} else if( menuName.equals("plan")) {
			image.setImageResource(R.drawable.side_menu_icon_plan);
		} else if( menuName.equals("ranking")) {
			image.setImageResource(R.drawable.side_menu_icon_ranking);
		} else if( menuName.equals("twitterfeed")) {
			image.setImageResource(R.drawable.side_menu_icon_twitterfeed);
		} else if( menuName.equals("facebookfeed")) {
			image.setImageResource(R.drawable.side_menu_icon_facebookfeed);
		} else if( menuName.equals("uploadMedia")) {
			image.setImageResource(R.drawable.side_menu_icon_uploadmedia);
		} else if( menuName.equals("videos")) {
			image.setImageResource(R.drawable.side_menu_icon_videos);
		} else if( menuName.equals("appInfo")) {
			image.setImageResource(R.drawable.side_menu_icon_appinfo);
		} else if( menuName.equals("change_atcode")) {
			if( AtcodeManager.logo != null ) {
				image.setImageBitmap(AtcodeManager.logo);
			} else {
				// TODO Set bitmap for missing icon
				image.setImageBitmap(null);
			}
		}
	}
	
	/**
	 * Set the default icon for a menu item based on its name
	 * @param menuName
	 * @param image
	 */
	protected void setDefaultImageSideMenu(String menuName, ImageView image) {
		if( menuName.equals("login")) {
			image.setImageResource(R.drawable.menu_me);
		} else if( menuName.equals("home")) {
			image.setImageResource(R.drawable.menu_home);
		} else if( menuName.equals("people")) {
			image.setImageResource(R.drawable.menu_protagonistas);
		} else if( menuName.equals("attendees")) {
			image.setImageResource(R.drawable.menu_protagonistas);
		} else if( menuName.equals("chat")) {
			image.setImageResource(R.drawable.side_menu_icon_chat);
		} else if( menuName.equals("live")) {
			image.setImageResource(R.drawable.menu_vivo);
		} else if( menuName.equals("ranking")) {
			image.setImageResource(R.drawable.menu_ranking);
		} else if( menuName.equals("twitterfeed")) {
			image.setImageResource(R.drawable.menu_twitter);
		} else if( menuName.equals("facebookfeed")) {
			image.setImageResource(R.drawable.menu_facebook);
		} else if( menuName.equals("videos")) {
			image.setImageResource(R.drawable.menu_videos);
		} else if( menuName.equals("appInfo")) {
			image.setImageResource(R.drawable.menu_acercade);
		} else if( menuName.equals("uploadMedia")) {
			image.setImageResource(R.drawable.menu_subitusfotos);
		} else if( menuName.equals("agenda")) {
			image.setImageResource(R.drawable.side_menu_icon_agenda);
		} else if( menuName.equals("plan")) {
			image.setImageResource(R.drawable.side_menu_icon_plan);
		} else if( menuName.equals("map")) {
			image.setImageResource(R.drawable.side_menu_icon_map);
		} else if( menuName.contains("youtube")) {
			image.setImageResource(R.drawable.menu_youtube);
		} else if( menuName.contains("iframe")) {
			image.setImageResource(R.drawable.menu_iframe);
		} else if( menuName.contains("userFeedback") ) {
			image.setImageResource(R.drawable.menu_userfeedback);
		} else {
			Log.d("menuName", "missing default icon " + menuName ) ;
			// TODO Set bitmap for missing icon
		}
	}
}
