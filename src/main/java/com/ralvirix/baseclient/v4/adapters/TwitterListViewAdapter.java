/*
 * Turns a JSON array of timeline entries, passed in as a string, into list rows. The constructor
 * parses the string once and caches the entry count. getView then inflates a new row for each
 * position and unwraps retweets and event wrappers to the inner status. It fills in the avatar,
 * names, text, relative time and photo, and wires the reply, retweet and favorite buttons. Each
 * button starts the connect task when no account is connected; otherwise it runs the call on a new
 * thread and posts a confirmation toast back through a Handler made on the thread that built the
 * row.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterListViewAdapter extends BaseAdapter {	
	
	/**
	 * Row count taken from the parsed array; it stays 0 if the string is not a valid JSON array,
	 * so the adapter reports no rows.
	 */
	private int mCantidad;
	private org.json.JSONArray mJArray;
	private LayoutInflater mInflater;
	/**
	 * Application context taken from the activity, used for inflation, Picasso and toasts, while
	 * mainActivity serves dialogs, links and the connect task.
	 */
	private Context mContext;

	private Activity mainActivity;
	
	
	public TwitterListViewAdapter(Activity activity, String data){
		super();
		try {
			
			// A parse failure is only printed: mJArray stays null and mCantidad stays 0.
			mJArray = new JSONArray(data);
			mCantidad = mJArray.length();
			Log.d("testeo", "cantidad="+mCantidad);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mainActivity = activity;
		this.mContext = activity.getApplicationContext();
	    this.mInflater = LayoutInflater.from( this.mContext );
	}

    @Override
    public int getCount() {
        return mCantidad;
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed here; rows are built straight from mJArray by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		JSONObject jo = null;
	    
		// A new row is inflated on every call and the holder is not stored as a tag, so every
		// child view is looked up again each time.
		View hView = mInflater.inflate(R.layout.twitter_list_item, null);
		
        ViewHolder holder = new ViewHolder();
        
        holder.icon = (ImageView)hView.findViewById(R.id.twitter_icon);
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        holder.background = hView.findViewById(R.id.background);
        
        // Alternating shading: position 3 gives 3 % 2 == 1 and takes the first color, position 4
        // the second; both the inner background view and the row itself are painted.
        if ((position % 2) == 1){
        	holder.background.setBackgroundColor(Color.parseColor("#FFFFFF"));
        	hView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }else{
            holder.background.setBackgroundColor(Color.parseColor("#333333"));
        	hView.setBackgroundColor(Color.parseColor("#333333"));
        }
        holder.name = (TextView)hView.findViewById(R.id.twitter_user_name);
        
        holder.screenname = (TextView)hView.findViewById(R.id.twitter_screen_name);
        
        holder.createdAt = (TextView)hView.findViewById(R.id.horaTwit);
        
        holder.layoutContainer = (LinearLayout)hView.findViewById(R.id.twitter_list_texts_container);
        
        holder.picture = (ImageView)hView.findViewById(R.id.twitter_image);

        
        holder.reply = (TextView)hView.findViewById(R.id.reply);
        holder.retwit = (TextView)hView.findViewById(R.id.retwitt);
        holder.favorite = (TextView)hView.findViewById(R.id.favorite);
        
        
        holder.name.setTypeface(AtcodeManager.fontFace);
        holder.screenname.setTypeface(AtcodeManager.fontFace);
        
        // bodyTextColor must be a string Color.parseColor accepts, or it throws
        // IllegalArgumentException before any data is bound.
        int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
        holder.name.setTextColor(defColor);
        holder.screenname.setTextColor(defColor);

		try {
			jo = mJArray.getJSONObject(position);
			
			// Retweets are swapped for the original status first, so names, text, id and media all
			// belong to the original author.
			if (jo.has("retweeted_status")){
				jo = jo.getJSONObject("retweeted_status");
			}
			
			
			// An event entry carries its status under data; because this runs after the retweet
			// check, a retweet found inside data is not unwrapped again.
			if (jo.has("event")){
			    //event stream
				jo = jo.getJSONObject("data");
			}
			// Kept as a string and parsed to long inside each click handler, on the worker thread.
			final String status_id_str = jo.getString("id_str");

			final JSONObject user = jo.getJSONObject("user");
			final String screen_name = "@"+user.getString("screen_name");
			
			
			// Bound to the looper of the thread running getView, normally the UI thread, so toasts
			// posted from worker threads show there.
			final Handler hnd = new Handler();
 			
		    holder.reply.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		          if (UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext())){
			          // The dialog opens prefilled with the handle and a trailing space; the reply
			          // is sent only once the dialog hands back the finished text.
			          TwitterHelper.createShareDialog(mainActivity, screen_name+" ",new PostDialog.PostDialogCallBack() {
			        	   @Override
			        	   public void onFinishEditDialog(final String inputText, String mediaID) {
			        		   new Thread(new Runnable(){
			        			   public void run(){
			        		         TwitterHelper.twitterReply(mainActivity, Long.parseLong(status_id_str),inputText);
			        		         hnd.post(new Runnable(){
			        		        	 public void run(){
					        		         Toast.makeText(mContext, R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();
			        		        	 }
			        		         });
			        		   }

			        		   }).start();
			        	   }
			        	  },R.drawable.sharetw);
		          }
		          else
		          {
		        	// Not connected: only the connect task starts, and the action is not retried
		        	// afterwards.
		        	new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
		          }
		        }
		      });

		    
		    
		    holder.retwit.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		          if (UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext())){
			          // The first toast shows before the request; the second is posted whenever
			          // twitterRetwit returns without throwing, since its result is not checked.
			          Toast.makeText(mContext, R.string.twitter_before_retweet, Toast.LENGTH_SHORT).show();
			          new Thread(new Runnable(){
			        	   public void run(){
			        		   TwitterHelper.twitterRetwit(mainActivity, Long.parseLong(status_id_str));
			        		   hnd.post(new Runnable(){
			        			   public void run(){
			     		         Toast.makeText(mContext, R.string.twitter_retweet_sent, Toast.LENGTH_SHORT).show();
			        			   }
			        		   });
			    		   }
			    	   }).start();
		          }
		          else
		          {
		        	new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
		          }
		        }
		      });
	   		    
		    
		    holder.favorite.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		          if (UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext())){
			          Toast.makeText(mContext, R.string.twitter_adding_favorite, Toast.LENGTH_SHORT).show();
			          new Thread(new Runnable(){
			        	   public void run(){
			        		   TwitterHelper.twitterFavorite(mainActivity, Long.parseLong(status_id_str));
			        		   hnd.post(new Runnable(){
			        			   public void run(){
					     		         Toast.makeText(mContext, R.string.twitter_favorite_added, Toast.LENGTH_SHORT).show();
			        			   }
			        		   });
			    		   }
			    	   }).start();
		          }
		          else
		          {
		        	new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
		          }
		        }
		      });
	   		    			
	   		    
			
			// Twitter Icon
			if (user.has("profile_image_url_https")){
				String iconURL = user.getString("profile_image_url_https");
				// Removes every occurrence of the suffix, e.g. a URL ending pic_normal.jpg becomes
				// one ending pic.jpg.
				iconURL = iconURL.replace("_normal", "");
				Log.d("TestImage", "profile_image_url_https "+iconURL);
					ImageView iconTw = holder.icon;
					Picasso.with(mContext).load(iconURL)
					.placeholder(R.drawable.placeholder)
					.into(iconTw);
			}
				
			// Twitter Name
			final String name = user.getString("name");
			holder.name.setText(name);
			// substring(1) strips the @ added above, so @abc links to the profile path ending in
			// /abc.
			TwitterHelper.linkToWeb(holder.name, "https://twitter.com/"+screen_name.substring(1),mainActivity);

			holder.screenname.setText(screen_name);
			TwitterHelper.linkToWeb(holder.screenname, "https://twitter.com/"+screen_name.substring(1),mainActivity);
				

			// Cleared first so the container ends up holding only this status's text view.
			holder.layoutContainer.removeAllViews();
			
			Utilities.addTwitterTextViewToContainer(mainActivity, holder.layoutContainer, jo.getString("text"));

			String fecha;
			Date d;
			try {
				// Locale.US lets the English day and month names parse on any device locale; on
				// ParseException the time view keeps its layout text.
				d = parser.parse(jo.getString("created_at"));
				if (d != null){
					fecha = Utilities.prettyDate(d.getTime(), mainActivity);
					if (fecha != null){
						holder.createdAt.setText(fecha);
					}
					else
					{
						// Fallback when prettyDate returns null: the full date in the device's
						// locale format.
						holder.createdAt.setText(d.toLocaleString());		
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}


			// Hidden by default; shown only if a photo entity is found below.
			holder.picture.setVisibility(View.GONE);
			
			if (jo.has("entities")){
				JSONObject entity = jo.getJSONObject("entities");
				if (entity.has("media")){
					JSONArray media = entity.getJSONArray("media");
					// Each photo entity reloads and relinks the same ImageView, so with several
					// photos the last one is what shows.
					for (int j=0;j<media.length();j++){
						JSONObject med = media.getJSONObject(j);
						if (med.getString("type").equalsIgnoreCase("photo")){
							String pictureURL = med.getString("media_url");
							med.getString("id_str");
							Log.d("TestImage", "pictureURL "+pictureURL);
								ImageView pictureTw = holder.picture;
								Picasso.with(mContext).load(pictureURL)
								.placeholder(R.drawable.placeholder_vid_2x)
								.into(pictureTw);
								holder.picture.setVisibility(View.VISIBLE);
								Log.d("TestImage", "Visibility "+holder.picture.getVisibility());
								TwitterHelper.linkToWeb(holder.picture, pictureURL,mainActivity);
						}
					}
				}
				
			}
			
				
		    
		    
		    
		} catch (JSONException e) {
			// A missing key ends binding here; the row is still returned with whatever was set
			// before the failure.
			e.printStackTrace();
			Log.d("testeo","error leyendo json twitter feed "+String.valueOf(jo));
		}
		
		return hView;
	}
	
	
	/**
	 * Looked-up child views of one row, built fresh in each getView call and used only inside it.
	 */
	class ViewHolder {
		ImageView icon;

		TextView name;
		TextView screenname;
		TextView createdAt;
		ImageView picture;
		
		TextView reply;
		TextView retwit;
		TextView favorite;
		
		View background;
		LinearLayout layoutContainer;
		
	}
	
	/**
	 * Shared by all rows; SimpleDateFormat is not thread-safe, and in this class it is used only
	 * within getView.
	 */
	private SimpleDateFormat parser = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy",Locale.US);

	
	

}
