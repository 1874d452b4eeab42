/*
 * Shows a tweet action described by a JSON "args" argument: a text, an optional image and a button
 * labelled with the hashtag. When an img_id is given, the image is downloaded, shown in place of
 * the text and saved to external storage under a name built from mImageFileName and the image ID.
 * The tweet later attaches that same file. Tapping the button connects to Twitter first if needed;
 * otherwise it opens a PostDialog prefilled with the tweet. The confirmed text is posted on a
 * background thread. The result then returns to the UI thread, which shows a toast and, on
 * success, reports the action ID to the server over the socket.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.baseclient.v4.socket.SocketSingleton;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ShowTweetActionFragment extends BaseFragment {
	
    protected TextView shTextCommand;
    protected String textToShow; 

	ProgressBar mProgressBar;
    
	/**
	 * Captured in onCreateView. The image callback, the dialog and the posting thread all use it.
	 */
	Activity parentActivity;
	
	private View myView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
		    parentActivity = getActivity();
			View view = inflater.inflate(R.layout.fragment_show_tweet_action, container, false);
			myView = view;
			findAndInitViews(view);
			
			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTweetActionFragment", e);
			return myView;
		}
	}
	
	
	/**
	 * The image is saved and later looked up as this prefix plus the image ID. For example, ID 42
	 * gives temporary_twitt_action42.
	 */
	String mImageFileName = "temporary_twitt_action"; // cuando se saque, se utiliza como parte del filenam
	
	@Override
	public String getFragmentPageName() {
		return "";
	}		
	
	protected void getImage(final String imageID, final ImageView imView) {
		mProgressBar.setVisibility(View.VISIBLE);
				
		// With no image ID, no download starts.
		if (imageID != null) {			
			ImageHelper.getBitmapFromID(parentActivity, imageID, new AtcodeManager.BitmapCallback() {
				
				@Override
				public void onFinishRequest(Bitmap bmp) {
					// Once the bitmap arrives, it replaces the text: the spinner and text are
					// hidden and the image is shown.
					mProgressBar.setVisibility(View.GONE);
					shTextCommand.setVisibility(View.GONE);
					imView.setImageBitmap(bmp);
					imView.setVisibility(View.VISIBLE);
					
					// Saved so the posting thread can attach it. The folder and file name must
					// match the path built when posting.
					ImageHelper.saveImageToExternalStorage(bmp, "iamat-twitter-action", mImageFileName + imageID);
				}
			});
		}				
	}	

	protected void findAndInitViews(View v) {
		shTextCommand = (TextView) v.findViewById(R.id.sh_text_recieved);		
		Button twitterButton = (Button)v.findViewById(R.id.twitter_button);
        
		// Must be found before args is read, because getImage, started from the img_id branch,
		// uses the progress bar right away.
		mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
		
		// Defaults for missing keys: an empty label and tweet, and no image or action ID.
		String buttonText = "";
		String tweetString = "";		
		String imageId = null;
		String actionID = null;
        
    	try {
    		// Invalid JSON in args goes to the catch, which leaves all the defaults and leaves
    		// textToShow with its previous value.
    		JSONObject args2 = new JSONObject(getArguments().getString("args"));
    		if (args2.has("actionId")) {
    			actionID = args2.getString("actionId");
    		}
    		
    		if (args2.has("text")) {
    			textToShow = args2.getString("text");			
    		}
    		
    		if (args2.has("hashtag")) {
    			buttonText = args2.getString("hashtag");
    		}
    		
    		if (args2.has("img_id")) {
    			imageId = args2.getString("img_id");
    			getImage(imageId, (ImageView) v.findViewById(R.id.sh_image_received));
    		}
    		
    		if (args2.has("tweet")) {
    			tweetString  = args2.getString("tweet");
            }
    		
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	final String finalImageID = imageId;
    	final String finalTweet = tweetString;
    	final String finalActionId  = actionID;

		twitterButton.setText(buttonText);
		
		shTextCommand.setText(textToShow);
		
		// set action
        twitterButton.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
            	// if there is still no connection, connect to twitter first
            	if (!UserDataManager.IsTwitterConnected(parentActivity.getApplicationContext())) {
            		// When not connected, a tap only starts the connection. The user taps again
            		// afterwards to post.
            		new TwitterHelper.ConnectTwitterTask(parentActivity).execute();    
            	} else {
            		// The dialog is prefilled with the tweet text. The text the user confirms
            		// (inputText) is what gets posted.
            		PostDialog pd = new PostDialog(parentActivity, getString(R.string.share_twitter),finalTweet,  null, R.drawable.sharetw, new PostDialog.PostDialogCallBack() {

    					@Override
    					public void onFinishEditDialog(String inputText, String mediaID) {

    						Log.d("polls","backk!!!");
    						
    		    			// send it to twitter, attaching the locally saved image if there is one
    		            	new Thread(new Runnable() {

    		            	  // The Twitter call runs off the UI thread. Its result reaches the UI
    		            	  // only through runOnUiThread below.
    		            	  public void run() {
    		    	                
    		              	        Twitter twitter = TwitterHelper.getTwitterInstance(parentActivity);
    		              	        
    		          				// Posts what the user confirmed in the dialog, which may
    		          				// differ from the prefilled tweet.
    		          				StatusUpdate stat = new StatusUpdate(inputText);
    		          				    
    		          				if (finalImageID != null && !finalImageID.equals("")) {
    		          				    String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iamat-twitter-action";

    		          				    File file = new File(fullPath, mImageFileName + finalImageID);
    		          				    
    		          				    // The image is attached only if the saved file exists. If
    		          				    // the download has not finished or failed, the tweet is
    		          				    // posted without it.
    		          				    if (file.exists()) {
    		          				        stat.setMedia(file);                         
    		          				    }              				    
    		          				}				                        
    		              	    
    		              	    // Stays false when updateStatus throws, which selects the error
    		              	    // toast below.
    		              	    boolean sent = false;

    		          	        try {
    		          	    	  twitter.updateStatus(stat);
    		          	    	  sent = true;
    		          	        } catch (TwitterException e1) {
    		          	    	  e1.printStackTrace();
    		          	        }
    		          	        
    		          	      final boolean sentf = sent;

        		          	    // Toasts and the socket order are sent from the UI thread.
        		          	    parentActivity.runOnUiThread(new Runnable() {
        		          		    public void run() {
        		          		    	if (sentf) {
        		          		    		// show success with toast
        		          		    		Toast.makeText(parentActivity, R.string.tweet_sent, Toast.LENGTH_SHORT).show();		        
        		          		    		
        		          		    		// let the server know that action is done
        		          		            JSONObject args = new JSONObject();
        		          		            try {
        		          		            	args.put("id", finalActionId);
        		          		            	Log.d("polls", "args=" + args.toString());
        		          		            	// Tells the server the action is done by sending
        		          		            	// tweet_action_done with the action ID under "id".
        		          		            	SocketSingleton.getInstance().sendOrder("tweet_action_done", args.toString());
        		          		            } catch (JSONException e) {
        		          		              e.printStackTrace();
        		          		            }
        		          		    		
        		          		    	} else {
        		          		    		Toast.makeText(parentActivity, R.string.there_was_an_error_please_try_again, Toast.LENGTH_SHORT).show();
        		          		    	}
        		          		    }
        		              	});     	                
    		            	  }
    		            	}).start();					
    					}
    				});
            	    pd.show();       	
            	}
            }
        });
	}


	@Override
	public void refreshFragment() {
		// A refresh parses args again, starts the image download again and replaces the button's
		// listener.
		findAndInitViews(myView);
		
		super.refreshFragment();
	}
	
	
	
	/**
	 * args1 is the JSON string whose keys (actionId, text, hashtag, img_id, tweet)
	 * findAndInitViews reads.
	 */
	public static ShowTweetActionFragment newInstance(String args1) {
	    ShowTweetActionFragment f = new ShowTweetActionFragment();
	    Bundle args = new Bundle();
	    args.putString("args", args1);
	    f.setArguments(args);
	    
	    return f;
	}		
}
