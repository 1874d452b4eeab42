/*
 * Fills a list with photo entries from a JSON array, shown in reverse so list position 0 is the
 * array's last element. Each row gets the entry's "base" image through ImageHelper, and the
 * poster's avatar and name from its "userData" object. Picasso loads the avatar either as a
 * cropped circle or as a 48x48 square, depending on a string resource. Rows are recycled, and any
 * failure while binding is logged and the row is returned as far as it got.
 */
package com.ralvirix.baseclient.v4.photoaction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.CircularTransformation;
import com.ralvirix.libs.utils.ImageHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActionAdapter extends BaseAdapter {
	
	private Context mContext;
	JSONArray mItems;
	
	public PhotoActionAdapter(Context context, JSONArray array){
		this.mContext = context;
		this.mItems = array;
	}

	@Override
	public int getCount() {
		return mItems.length();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		try{
			 // Reads in reverse: with 5 items, position 0 reads index 4 and position 4 reads index
			 // 0. An out-of-range position throws JSONException, which is logged, and null is
			 // returned.
			 item = mItems.get(mItems.length() - (position + 1));
		} 
		catch(JSONException e){
			Log.e("PhotoActionAdapter", "getItem", e);
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		
		RelativeLayout itemView = null;
		
		if(cView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			itemView = (RelativeLayout) inflater.inflate(R.layout.photo_action_picture, parent, false);
		} else{
			itemView = (RelativeLayout) cView;
		}
		
		// Positions beyond the array get the view back without binding.
		if(mItems.length() > position){
			JSONObject photoAction = null;
			try{
				photoAction = mItems.getJSONObject(mItems.length() - (position + 1) );
				JSONObject base;
				
				if(photoAction != null){
					//Obtenemos la foto
					ImageView iPhoto = (ImageView) itemView.findViewById(R.id.photo_action_picture);
					
					base = photoAction.optJSONObject("base");
					// The base image is requested only when both the image view and the "base"
					// object exist, and the placeholder drawable is passed along with it.
					if(iPhoto != null && base != null){
						Resources res = mContext.getResources();
						Drawable placeHolder = res.getDrawable(R.drawable.placeholder);
						ImageHelper.loadBaseImage(mContext, base, iPhoto, placeHolder);
					}
					
					//Obtenemos los datosAdicionales
					JSONObject userData = photoAction.optJSONObject("userData");

					TextView txtName = (TextView) itemView.findViewById(R.id.photo_action_friend_name);
					ImageView imgProfilePic = (ImageView) itemView.findViewById(R.id.photo_action_friend_picture);
					
					//El campo "photo_url" no siempre está lleno
					if(userData != null){
						String photo_url = userData.optString("photo_url");
						// optString gives an empty string for a missing key, so a missing
						// photo_url and a blank one are handled the same way.
						boolean flagPhotoIsEmpty = photo_url.equals("");
						
						if(!flagPhotoIsEmpty && imgProfilePic != null){
							String circulares = mContext.getString(R.string.circular_profile_images);
							// The string resource must read exactly "true" for circular avatars;
							// any other value falls through to a plain 48x48 resize.
							if(circulares != null && circulares.equals("true"))
							{
								Picasso.with(mContext)
								.load(photo_url)
								.placeholder(R.drawable.avatar_usuario_anonimo)
								.fit()
								.centerCrop()
								.transform(new CircularTransformation())
								.into(imgProfilePic);
							}
							else{
								Picasso.with(mContext)
								.load(photo_url)
								.placeholder(R.drawable.avatar_usuario_anonimo)
								.resize(48, 48)
								.into(imgProfilePic);
							}
						}
						
						if(flagPhotoIsEmpty && imgProfilePic != null){
							// Cancelling first stops an avatar request started for an earlier
							// binding of this recycled view from replacing the anonymous avatar
							// once it is set.
							Picasso.with(mContext).cancelRequest(imgProfilePic);
							imgProfilePic.setImageResource(R.drawable.avatar_usuario_anonimo);
						}

						// A missing or blank name clears the view's text.
						String sName = userData.optString("name");
						if( ! sName.equals("") && txtName != null) 
							txtName.setText(sName);
						else if(txtName != null)
							txtName.setText("");
					}
				}
			} catch(Exception ex){
				Log.e("PhotoActionAdapter", "getView", ex);
			}
		}
		return itemView;
	}

}
