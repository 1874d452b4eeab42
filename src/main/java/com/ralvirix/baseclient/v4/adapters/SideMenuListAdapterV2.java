package com.ralvirix.baseclient.v4.adapters;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideMenuListAdapterV2 extends SideMenuListAdapter {

	protected static final int TYPE_ITEM = 0;
	protected static final int TYPE_SEPARATOR = 1;
	protected static final int TYPE_BADGE = 2;
	
	protected JSONObject mAtcodeTeam;
		
	public SideMenuListAdapterV2(FragmentActivity activity, ArrayList<String> names,HashMap<String,String> hashMap) {
		super(activity, names,hashMap);
	}

	@Override
	public int getItemViewType(int position) {
		int ret = TYPE_ITEM;
		
		try {
			JSONObject obj = new JSONObject(getItem(position));
			// The first element is shown as the badge
			if( position == 0 ) { 
				ret = TYPE_BADGE;
			} else if( obj.has("type") && obj.getString("type").equals("separator")) {
				ret = TYPE_SEPARATOR;
			}
		} catch( Exception ex ) {
			Log.e("SideMenuListAdapterV2","getItemViewType",ex);
		}
		
		return ret;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getCount() {
		return mNames.size();
	}

	@Override
	public String getItem(int position) {
		Log.d("SideMenuListAdapterV2","getItem position " + position );
		String s = mNames.get(position);
		return mHashMap.get(s);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getRow( int position ) {
		int type = getItemViewType(position);
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		Log.d("SideMenu","type " + type);
		View row = null;
		switch( type ) {
		case TYPE_SEPARATOR:
			row = inflater.inflate(R.layout.side_menu_separator_item, null);
			break;
		case TYPE_BADGE:
			row = inflater.inflate(R.layout.side_menu_badge_item, null);
			break;
		case TYPE_ITEM:
		default:
			row = inflater.inflate(R.layout.side_menu_list_item, null);
			break;
		}
		
		return row;
	}
	
	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View rowView = convertView;
		
		// Only the badge row reuses the recycled view
		if( type != TYPE_BADGE || convertView == null ) {
			rowView = getRow(position);
			// Keep the holder in the row's tag
			ViewHolder viewHolder = new ViewHolder(rowView);
			rowView.setTag(viewHolder);
		}
		
		ViewHolder viewHolder = (ViewHolder)rowView.getTag();
		
		// Set the values of the row
		String menuName = mNames.get(position);
		try {
			// For login we show the user data
			if( menuName.equals("login")) {
				JSONObject user = UserDataManager.getUserDataJson(mActivity);
				
				try {
					if( user.has("name") ) {
						menuName = user.optString("name");
					} else {
						menuName = mActivity.getString(R.string.anonimo);
					}
					String photoUrl = user.optString("photo_url");
					
					if(!photoUrl.isEmpty()) {
						Picasso.with(mActivity).load( photoUrl )
							.placeholder(R.drawable.avatar_usuario_anonimo)
							.fit()
							.centerCrop()
							.transform(new CircularTransformation() )
							.into(viewHolder.image);
					}
					
					TextView teamNameText = (TextView)rowView.findViewById(R.id.team_name);
					ImageView logoImage = (ImageView)rowView.findViewById(R.id.team_logo);
					ImageView coverImage = (ImageView)rowView.findViewById(R.id.profile_banner_url);
					if( mAtcodeTeam == null ) {
						mAtcodeTeam = findUserTeam(user.optJSONArray("teams"));
					}
					
					if( mAtcodeTeam != null ) {
						if( teamNameText != null ) {
							teamNameText.setVisibility(View.VISIBLE);
							teamNameText.setText(mAtcodeTeam.optString("name"));
						}
						JSONObject media = mAtcodeTeam.optJSONObject("logo");
						if( media != null && logoImage != null ) {
							ImageHelper.loadBaseImage(mActivity, media, logoImage, mActivity.getResources().getDrawable(R.drawable.placeholder), "small");
						} else {
							Log.d("menu.team","logo is null");
						}

						media = mAtcodeTeam.optJSONObject("cover");
						if( media != null && coverImage != null ) {
							ImageHelper.loadBaseImage(mActivity, media, coverImage, mActivity.getResources().getDrawable(R.drawable.placeholder_landscape), "small",260,182);
						} else {
							Log.d("menu.team", "cover is null");
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				JSONObject obj = new JSONObject(mHashMap.get(menuName));
				if( obj.has( "title" ) ) {
					menuName = obj.getString("title");
				} else if( Utilities.mDefaultSideMenu.get(menuName) != null ) {
					menuName = Utilities.mDefaultSideMenu.get(menuName);
				}
				
				if( obj.has("base")) {
					JSONObject baseObj = obj.optJSONObject("base");
					ImageHelper.loadBaseImage(mActivity,baseObj,viewHolder.image,mActivity.getResources().getDrawable(R.drawable.placeholder),"small");
				} else if( obj.has("img_id") ) {
					String mediaIdString = obj.getString("img_id");
					Log.d("menu",menuName + "-" + mediaIdString);
					final ViewHolder holder = viewHolder;
					AtcodeManager.getMedia(mActivity, mediaIdString, new AtcodeManager.MediaCallback() {
						public void onFinishRequest( String mediaID ) {
							try {
								JSONObject obj = new JSONObject(mediaID);
								String src = obj.getJSONObject("data").getString("src");
								if( !src.contains("http")) {
									src = mActivity.getString(R.string.media_url) + src;
								}

								Picasso.with(mActivity).load(src).into(holder.image);
							} catch (JSONException e) {
								Log.d("errores",e.toString());
								e.printStackTrace();
							}
						}
					});
				} else {
					Log.d("menu",menuName + "-NoImgID");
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
		viewHolder.text.setText(menuName);
		if( type == TYPE_ITEM ) {
			viewHolder.text.setTextColor(Color.parseColor(mTextColor) );
		}
		// Define the top and bottom lines of the row 
		if( viewHolder.topLine!= null){
			if( position > 0 ) {
				viewHolder.topLine.setVisibility(View.GONE);
			} else {
				viewHolder.topLine.setVisibility(View.VISIBLE);
			}
		}
	
		if( viewHolder.botomLine != null ) {
			viewHolder.botomLine.setVisibility(View.VISIBLE);
		}
		return rowView;
	}
	
	protected JSONObject findUserTeam( JSONArray userTeams ) {
		
		String userTeamStr = Utilities.loadStringFromSharedPrefs(mActivity,  AtcodeManager.currentAtcode, "userTeam");
		
		if( userTeamStr != null && !userTeamStr.equals("")) {
			try {
				return new JSONObject(userTeamStr);
			} catch (JSONException e) {
				Log.e("findUserTeam", "userTeamStr " + userTeamStr, e);
			}
		}
		
		if( userTeams != null && userTeams.length() > 0 ) {
			Log.d("menu.team", userTeams.toString());
			for( int k = 0; k < userTeams.length(); k++ ) {
				JSONArray allTeams = AtcodeManager.getAtcodeInfo(mActivity, AtcodeManager.currentAtcode).optJSONArray("teams");
				
				if( allTeams != null ) {
					Log.d("menu.team.atcode", allTeams.toString());
					for( int i = 0; i < allTeams.length(); i++ ) {
						JSONObject atcodeTeam = allTeams.optJSONObject(i);
						if( atcodeTeam != null ) {
							if( atcodeTeam.optString("_id").equals( userTeams.optString(k))) {
								return atcodeTeam;
							}
						}
					}
				}
			}
		} else {
			Log.d("menu.team", "team is null");
		}
		
		return null;
	}
}
