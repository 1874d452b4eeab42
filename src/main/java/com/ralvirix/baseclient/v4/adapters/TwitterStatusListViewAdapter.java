/*
 * Builds list rows from twitter4j Status objects. The constructor keeps the list and its size and
 * takes the activity's inflater. getView inflates a fresh row and, for a retweet, shows who
 * retweeted it before switching to the original. It then fills in the avatar, names, text,
 * relative time and any photo, and wires the reply, retweet and favorite buttons. Those buttons
 * start the connect task when no account is connected; otherwise they call TwitterHelper on a new
 * thread and post a toast back through a Handler created on the row-building thread. Without an
 * activity there is no inflater, and getView returns null.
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
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import twitter4j.MediaEntity;
import twitter4j.Status;

public class TwitterStatusListViewAdapter extends BaseAdapter {	
	
	/**
	 * Size captured once at construction, so later changes to the list are not reflected in
	 * getCount; after removals, get(position) can run past the list's end.
	 */
	private int mCantidad;
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * The caller's list itself; getView reads it through getTweets.
	 */
	private List<Status> mTweets ;
	
	private Activity mainActivity;
	
	
	public TwitterStatusListViewAdapter(Activity activity, List<Status> data){
		super();
		mCantidad = data.size();
        mTweets =  data;
		mainActivity = activity;
		// With a null activity, mContext and mInflater both stay null; getView then returns null
		// for every position.
		if (activity != null){
			// Here the activity itself is the context, so Picasso loads and toasts are tied to it.
			mContext = activity;
		    mInflater = activity.getLayoutInflater();
		}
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
	    
		View hView;
		
		if (mInflater != null){
			hView = mInflater.inflate(R.layout.twitter_list_item, null);
			
		    ViewHolder holder = new ViewHolder();
				        
	        holder.icon = (ImageView)hView.findViewById(R.id.twitter_icon);
	        if (holder.icon != null){
	            holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        }
	        
	        
	        holder.name = (TextView)hView.findViewById(R.id.twitter_user_name);
	        
	        holder.screenname = (TextView)hView.findViewById(R.id.twitter_screen_name);
	        
	        holder.createdAt = (TextView)hView.findViewById(R.id.horaTwit);
	        
	        holder.picture = (ImageView)hView.findViewById(R.id.twitter_image);
	        
	        holder.text = (TextView)hView.findViewById(R.id.twitter_text_message);
	
	        
	        holder.reply = (TextView)hView.findViewById(R.id.reply);
	        holder.retwit = (TextView)hView.findViewById(R.id.retwitt);
	        holder.favorite = (TextView)hView.findViewById(R.id.favorite);
	        
	        holder.retweetedBy = (TextView)hView.findViewById(R.id.retweetedBy);
	
	        
	        holder.gradient = (ImageView)hView.findViewById(R.id.profile_gradient);
	        holder.gradientInverse = (ImageView)hView.findViewById(R.id.profile_gradient_inverse);
	        
	        holder.profileImageContainer = hView.findViewById(R.id.profile_image_container);
	        		        
	        Status tweet = getTweets().get(position);
			// For a retweet the banner names the retweeting user, then tweet is replaced, so the
			// id, texts and buttons all act on the original status. The banner is only ever shown
			// here; otherwise its visibility comes from the layout.
			if (tweet.isRetweet()){
				holder.retweetedBy.setVisibility(View.VISIBLE);
				holder.retweetedBy.setText("Retwitteado por "+tweet.getUser().getName());
				tweet  = tweet.getRetweetedStatus();
			}
	
			// Captured as a long, so the handlers pass it on without parsing.
			final long status_id_str = tweet.getId();
	
			// The @ prefix starts the reply dialog with the handle; substring(1) below removes it
			// again for the profile URL, e.g. @abc gives a path ending /abc.
			final String screen_name = "@"+tweet.getUser().getScreenName();
			
			
			// Bound to the looper of the thread running getView, normally the UI thread, so toasts
			// posted from worker threads appear there.
			final Handler hnd = new Handler();
	 			
		    holder.reply.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		          // Checked on each tap rather than when the row is built, so connecting later
		          // takes effect without rebuilding rows.
		          if (UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext())){
			          TwitterHelper.createShareDialog(mainActivity, screen_name+" ",new PostDialog.PostDialogCallBack() {
			        	   @Override
			        	   public void onFinishEditDialog(final String inputText, String mediaID) {
			        		   new Thread(new Runnable(){
			        			   public void run(){
			        		         TwitterHelper.twitterReply(mainActivity, status_id_str,inputText);
			        		         hnd.post(new Runnable(){
			        		        	 public void run(){
			        		        		 // mContext is null only when the adapter was built
			        		        		 // without an activity; the toast is then skipped.
			        		        		 if (mContext != null){
					        		         Toast.makeText(mContext, R.string.twitter_reply_sent, Toast.LENGTH_SHORT).show();
			        		        		 }
			        		        	 }
			        		         });
			        		   }

			        		   }).start();
			        	   }
			        	  },R.drawable.sharetw);
		          }
		          else
		          {
		        	new TwitterHelper.ConnectTwitterTask(mainActivity).execute();
		          }
		        }
		      });

		    
		    
		    holder.retwit.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		          if (UserDataManager.IsTwitterConnected(mainActivity.getApplicationContext())){
		        	  if (mContext != null){
		        		  Toast.makeText(mContext, R.string.twitter_before_retweet, Toast.LENGTH_SHORT).show();
		        	  }
			          new Thread(new Runnable(){
			        	   public void run(){
			        		   TwitterHelper.twitterRetwit(mainActivity, status_id_str);
			        		   hnd.post(new Runnable(){
			        			   public void run(){
                    		        	 if (mContext != null){
			        		         Toast.makeText(mContext, R.string.twitter_retweet_sent, Toast.LENGTH_SHORT).show();
                    		        	 }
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
			        		   TwitterHelper.twitterFavorite(mainActivity, status_id_str);
			        		   hnd.post(new Runnable(){
			        			   public void run(){
                    		        	 if (mContext != null){
				     		         Toast.makeText(mContext, R.string.twitter_favorite_added, Toast.LENGTH_SHORT).show();
                    		        	 }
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
			String iconURL = tweet.getUser().getBiggerProfileImageURLHttps();
			Log.d("TestImage", "profile_image_url_https "+iconURL);
				ImageView iconTw = holder.icon;
				Picasso.with(mContext).load(iconURL)
				.fit().centerInside()
				.transform(new CircularTransformation())
				.into(iconTw);
				
			// Twitter Name
			final String name = tweet.getUser().getName();
			holder.name.setText(name);
			TwitterHelper.linkToWeb(holder.name, "https://twitter.com/"+screen_name.substring(1),mainActivity);
	
			holder.screenname.setText(screen_name);
			TwitterHelper.linkToWeb(holder.screenname, "https://twitter.com/"+screen_name.substring(1),mainActivity);
	
			holder.text.setText(tweet.getText());
			Utilities.linkyfyTweeter(holder.text);
	
			Date d = tweet.getCreatedAt();
			
			// A null date leaves the time view with its layout text; when prettyDate returns null,
			// the device-locale date string is shown instead.
			if (d != null){
				String dateInTwitterFormat = Utilities.prettyDate(d.getTime(), mainActivity);
				if (dateInTwitterFormat != null){
					holder.createdAt.setText(dateInTwitterFormat);
					
				}
				else
				{
					holder.createdAt.setText(d.toLocaleString());		
				}
			}
			
			
	
			// Hidden until a photo entity is found; the length check below only skips an empty
			// loop.
			holder.picture.setVisibility(View.GONE);
			
			//Media 
			if (tweet.getMediaEntities().length > 0){
				
				for (MediaEntity media : tweet.getMediaEntities()){
					// Each photo reloads the same ImageView, so the last one wins; it also shows
					// the gradient, hides the inverse gradient and sets a fixed backing color.
					if (media.getType().equalsIgnoreCase("photo")){
							String pictureURL = media.getMediaURL();
							
							
							Log.d("TestImage", "pictureURL "+pictureURL);
								ImageView pictureTw = holder.picture;
								Picasso.with(mContext).load(pictureURL)
								.into(pictureTw);
								
								holder.gradient.setVisibility(View.VISIBLE);
								holder.gradientInverse.setVisibility(View.GONE);
								
								holder.picture.setVisibility(View.VISIBLE);
								holder.picture.setBackgroundColor(Color.parseColor("#111111"));
								
								Log.d("TestImage", "Visibility "+holder.picture.getVisibility());
								TwitterHelper.linkToWeb(holder.picture, pictureURL,mainActivity);
						}
				
					}
				}
	
			}
		else
		{
			// Without an inflater no row can be built.
			hView = null;
			
		}
		
		return hView;
	}
	
	
	/**
	 * Returns the stored list itself, so edits through it change what rows show but not getCount.
	 */
	public List<Status> getTweets() {
		return mTweets;
	}
	
	/**
	 * Child views of one row, looked up fresh in each getView call and not kept afterwards.
	 */
	class ViewHolder {
		ImageView icon;

		TextView name;
		TextView screenname;
		TextView createdAt;
		ImageView picture;

		TextView text;
		
		TextView reply;
		TextView retwit;
		TextView favorite;
		
		TextView retweetedBy;
		
		ImageView gradient;
		ImageView gradientInverse;
		
		View profileImageContainer;

		LinearLayout layoutContainer;
		
	}
	
}
