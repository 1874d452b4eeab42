/*
 * Shows a list of JSON history items as swipeable pages, one page per item, built by a
 * VivoPagerAdapter. It can also share the page on screen to Facebook or Twitter. With no filter
 * the list is the shared AtcodeManager.historyArray. With a filter type, a request for the 25
 * newest items of those types fills the list instead. Each load goes through
 * createNewVivoPagerAdapter, which replaces the adapter and scrolls to currentHistoryID or to the
 * last item. Swiping out past the first page fetches ten older items and puts them in front. The
 * static filterPressed and mLastFilter are shared by every instance and decide which source
 * onResume and refreshFragment reload from.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.ralvirix.baseclient.v4.FacebookHelper;
import com.ralvirix.baseclient.v4.GoogleAnalyticsManager;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.TwitterHelper;
import com.ralvirix.baseclient.v4.adapters.PostDialog;
import com.ralvirix.baseclient.v4.adapters.VivoPagerAdapter;
import com.ralvirix.baseclient.v4.polls.ShowPoll2Fragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;
import com.ralvirix.libs.utils.UserDataManager;
import com.ralvirix.libs.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class ShowVivoPagerFragment extends BaseFragment
{
    public static final String TAG = ShowVivoPagerFragment.class.getName();
    /**
     * Static, so one value for all instances. When true, reloads use mLastFilter and the
     * older-history request adds it as the type parameter.
     */
    public static boolean filterPressed = false;
    /**
     * INTERACTIVE_FILTER is declared below, but referring to it through the class name lets this
     * forward reference compile. As a constant string it is already set, so mLastFilter starts
     * with the full list rather than null.
     */
    public static String mLastFilter = ShowVivoPagerFragment.INTERACTIVE_FILTER; // Todos los posibles si no se selecciona otro filtro
    /**
     * Comma-separated event types, sent as the value of the type query parameter.
     */
    public static final String INTERACTIVE_FILTER = "sh_tweet_action,poll_sh_results,poll_answered_response,sh_poll,poll_ended,sh_poll2,poll_answered_response2,poll_final_response2";
    /**
     * Page size for older-history requests only; the filter request in filterAndShowHistory asks
     * for 25.
     */
    public static final int NUMBER_OF_ITEMS_TO_GET = 10;
    protected VivoPagerAdapter mVivoAdapter;
	protected View mView;
	protected VivoPager mPager;
    ShowPoll2Fragment.OnVoteListener mOnVoteListener;
    ShowPoll2Fragment.OnVoteSMSListener mOnVoteSMSListener;
	protected MainActivity mActivity;
    /**
     * Empty by default. It is placed directly before "till/", so the path only gets a separator if
     * the value ends with one; room "abc/" gives "history/abc/till/...".
     */
    private String room = ""; // room al que se ingresa
	
    /**
     * Id of the item to scroll to after the adapter is rebuilt. Null or empty means the last item.
     */
    public String currentHistoryID;
    
    
    /**
     * Reloads the pages each time the fragment resumes, so a filter chosen elsewhere takes effect
     * here. The branches match refreshFragment.
     */
    @Override
    public void onResume() {
    	Log.d("filter", "onResume");
    	if(filterPressed) 
    	{
    		filterAndShowHistory(mLastFilter);
    		Log.d("filter", "filter pressed = " + mLastFilter);
    	}
    	else
    	{
    		filterAndShowHistory(null);
    		Log.d("filter", "filter NOT pressed");
    	}    	
    	
    	super.onResume();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		setHasOptionsMenu(true);
		
		// A missing "historyid" leaves null, which createNewVivoPagerAdapter treats the same as
		// empty.
		currentHistoryID = getArguments().getString("historyid"); // Si se pasa un id del history para mostrar en un orden determinado	
		if (getArguments().containsKey("room"))
			room = getArguments().getString("room");
			
		Log.d("ShowVivoPagerFragment", "historyId " + currentHistoryID);
		Log.d("filter", "onCreate");
		Log.i(ShowVivoPagerFragment.class.getSimpleName(), "onCreateView."+System.currentTimeMillis());
        try {
            mView = inflater.inflate(R.layout.fragment_show_vivo_pager, container, false);
	        
	        try
	        {
	            // The default of -1 keeps the layout's padding. A value of 0 or more replaces only
	            // the top padding.
	            int paddingTop = getArguments().getInt("padding_top", -1);
	            if (paddingTop >= 0) {
                    View layout1 = mView.findViewById(R.id.fragment_show_vivo_pager);
                    layout1.setPadding(layout1.getPaddingLeft(), paddingTop, layout1.getPaddingRight(), layout1.getPaddingBottom());
                }
	        }
	        catch (Exception ex){Crashlytics.logException(ex);}
	        mPager = (VivoPager) mView.findViewById(R.id.pager);
	        
	        // mActivity must be set before the adapter is built, because the adapter receives it.
	        mActivity = (MainActivity) getActivity();
	        createNewVivoPagerAdapter(AtcodeManager.historyArray);
	        // Only swiping past the first page loads more. Swiping past the end just logs.
	        mPager.setOnSwipeOutListener(new VivoPager.OnSwipeOutListener()
	        {
				@Override
				public void onSwipeOutAtStart() {
					Log.d("viewpager","inicio");
					getMoreHistoryAndRefreshPager(mVivoAdapter.getHistoryItems());										
				}
				@Override
				public void onSwipeOutAtEnd() {
					Log.d("viewpager","fin");					
				}
	        	
	        }			       
	        );

        }
        catch (Exception ex)
        {
            // Any failure during setup shows the error layout instead, and that view is still
            // returned.
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", ShowVivoPagerFragment.class.getSimpleName(), ex);
        }
        return mView;
	}
	/**
	 * Guards the older-history request. It is set before the request and cleared on every outcome,
	 * so at most one such request runs at a time.
	 */
	private boolean gettingMoreHistory = false;
		
	
	void setBackgroundX(int scrollPosition)
	{
		
	}
	
	
	/**
	 * Same reload as onResume. Either branch ends in createNewVivoPagerAdapter, directly or after
	 * the request.
	 */
	@Override
	public void refreshFragment()
	{
		if(filterPressed) 
    	{
    		filterAndShowHistory(mLastFilter);
    		Log.d("filter", "filter pressed = " + mLastFilter);
    	}
    	else
    	{
    		filterAndShowHistory(null);
    		Log.d("filter", "filter NOT pressed");
    	}    	
	}
	
	/**
	 * Wires the two share buttons. Each reads "id" and "data" from the page on screen. If the
	 * account is not connected, the handler starts the connection and stops; the user must tap
	 * again to share.
	 */
	private void initSharingButtons()
	{	
		final ImageView twbt = (ImageView) mView.findViewById(R.id.sharetw);
		final ImageView fbbt = (ImageView) mView.findViewById(R.id.sharefb);
		
		fbbt.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public void onClick(View v) {

  	            JSONObject item = getCurrentHistory();
  	            
  	            if (item != null)
  	            {

	  	            try {
						final String id = item.getString("id");
						Log.d("FacebookSharing", "id " + id);
						final String data = item.getString("data");
						Log.d("FacebookSharing", "data  "+ data);
						Session session = Session.getActiveSession();
						
						// Not connected: start the connection and share nothing on this tap.
						if (!UserDataManager.IsFacebookConnected(mActivity)) {
							Log.d("FacebookSharing", "entra a facebook connected");
                       			FacebookHelper.connect2Facebook(mActivity, mActivity.facebookCallback);
                       			
                        }
                       	else {
                       		Log.d("FacebookSharing", "Conectado");
                       	
                       		// A session without publish_actions gets a permission request and no
                       		// post. A null or closed session goes straight to the post.
                       		if (session != null && session.isOpened() && !session.getPermissions().contains("publish_actions")) {

			            		mActivity.authorizePublish(session);	
	                        }
	                        else 
	                        {
	                        	Log.d("FacebookSharing", "Permitido");
	                   
	                        	// The reply is JSON holding "message". If it cannot be parsed,
	                        	// message stays empty and the dialog still opens with that text.
	                        	ApiCalls.getFacebookPostText(id, new AsyncHttpClientIamat.AsyncHttpResponseHandler(){
		           							
		           							@Override
		           				            public void onSuccess(String response) 
		           							{
		           								Log.d("FacebookSharing","Response " + response);
		           								
		           								if (response!= null)
		           								{
		           									String message = "";
		           								    try {
		           								    	message = new JSONObject(response).getString("message");
													} catch (JSONException e) {
														Log.e("FacebookSharing", "JSONException", e);
													}
		           								    // When the dialog finishes, the edited text and any
		           								    // chosen media are published together with the item
		           								    // id.
		           								    TwitterHelper.createShareDialog(mActivity,  message, new PostDialog.PostDialogCallBack () 
				           				 				{
			           				 				@Override
		           										public void onFinishEditDialog(String inputText, String mediaID) 
		           										{			           			
		           																FacebookHelper.publishInFacebook(mActivity, inputText, mediaID, id);
		           										}
				           				 		}, getString(R.string.share_facebook),data,R.drawable.sharefb);
		           								}
		           							}
		           							
	                        	});
	                       	
	                       }
                       	}
	            	}
	            	catch(JSONException e)
	            	{
	            		Log.e("FacebookSharing", "JSONException " + e.toString() );
	            	}
                }
              }
          });
		
		
		twbt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                JSONObject item = getCurrentHistory();

                if (item != null)
                {
                    try
                	{
                        final String id = item.getString("id");
                        final String data = item.getString("data");

                        // Not connected: run the connect task and share nothing on this tap.
                        if (!UserDataManager.IsTwitterConnected(mActivity))
                        {
                            TwitterHelper.ConnectTwitterTask connect = new TwitterHelper.ConnectTwitterTask(mActivity);
                            connect.execute();
                        }
                        else
                        {
                            Log.d("TwitterSharing", "Hsitory " + id);

                            ApiCalls.getTwitterPostText(id, new AsyncHttpClientIamat.AsyncHttpResponseHandler()	{
                                    @Override
                                    public void onSuccess(String response)
                                    {
                                        Log.d("TwitterSharing","Response " + response);
                                        // Removes every double quote, so a reply of "abc" (quotes
                                        // included) becomes abc; any quotes inside the text are
                                        // removed too.
                                        String s = response.replace("\"", "");

                                        TwitterHelper.createShareDialog(mActivity, s, new PostDialog.PostDialogCallBack ()
                                        {
                                            @Override
                                            public void onFinishEditDialog(final String inputText, final String mediaID) {

                                                // The status update is a network call, so it runs on
                                                // a new thread. The toast is posted back to the UI
                                                // thread from SendStatus.
                                                new Thread(new Runnable()
                                                {
                                                    public void run() {

                                                        final Twitter twitter = TwitterHelper.getTwitterInstance(mActivity);
                                                        Log.d("TwitterSharing", "Dialog InputText " + inputText);
                                                        Log.d("TwitterSharing", "Dialog mediaID " + mediaID);

                                                        final StatusUpdate stat = new StatusUpdate(inputText);
                                                        // With media, the bitmap is fetched by id and
                                                        // encoded as PNG; PNG is lossless, so the quality
                                                        // argument 100 has no effect. The status is sent
                                                        // from that callback.
                                                        if (mediaID != null) {
                                                            ImageHelper.getBitmapFromID(mActivity, mediaID, new AtcodeManager.BitmapCallback() {
                                                                @Override
                                                                public void onFinishRequest(Bitmap retrieved) {

                                                                    ByteArrayOutputStream bos= new ByteArrayOutputStream();
                                                                    retrieved.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                                                    InputStream is= new ByteArrayInputStream(bos.toByteArray());

                                                                    stat.setMedia(mediaID, is);
                                                                    SendStatus(id, twitter, stat, false);
                                                                }
                                                            });

                                                        }
                                                        else
                                                        {
                                                            // Starts as false; SendStatus sets its own copy to
                                                            // true once the update succeeds.
                                                            boolean sent = false;

                                                            SendStatus(id, twitter, stat, sent);
                                                        }


                                                    }

                                                    // A TwitterException leaves sent false, which leads
                                                    // to the error toast. Success shows the sent toast
                                                    // and records the share both in the server stats and
                                                    // in analytics, tagged with the item id.
                                                    private void SendStatus(final String id, final Twitter twitter, StatusUpdate stat, boolean sent)
                                                    {
                                                        try {
                                                            twitter.updateStatus(stat);
                                                            sent = true;
                                                        } catch (TwitterException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // A final copy, so the Runnable below can read it.
                                                        final boolean sentf = sent;

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                if (sentf) {
                                                                    Toast.makeText(mActivity, R.string.tweet_sent, Toast.LENGTH_SHORT).show();
                                                                    mActivity.sendStatsToServer("social_share", "twitter");
                                                                    GoogleAnalyticsManager.sendEventToAnalytics(mActivity, AtcodeManager.currentAtcode, "twitter", id);

                                                                } else {
                                                                    Toast.makeText(mActivity, R.string.there_was_an_error_please_try_again, Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).start();
                                            }
                                        }, getString(R.string.share_twitter), data, R.drawable.sharetw);

                                    }

                                    @Override
                                    public void onFailure(String responseBody, Throwable error)
                                    {
                                        Log.e("TwitterSharing", responseBody);
                                        Log.e("TwitterSharing", error.toString());
                                    }
                            });

                        }

                	}
                	catch(JSONException e1){
                        e1.printStackTrace();
                	}
                }
			}
		});
	}
	
	/**
	 * The adapter's item at the pager position, the page on screen. An out-of-range position
	 * yields an empty object, never null.
	 */
	public JSONObject getCurrentHistory()
	{
		int position = mPager.getCurrentItem();
    	
    	Log.d("History","Position " + position);
    	JSONObject jsonObject;
    	try {
			 jsonObject = mVivoAdapter.getHistoryItems().getJSONObject(position);
			 Log.d("History","Evento "+jsonObject);
			return jsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}    
    }
	
	
	// Concatena dos arrays de JSONArray
	private JSONArray concatArray(JSONArray arr1, JSONArray arr2) throws JSONException {
	    // Copies arr1's items and then arr2's into a new array, keeping only those whose "event"
	    // passes Utilities.isHistoryEvent. An item without "event" throws JSONException to the
	    // caller.
	    JSONArray result = new JSONArray();
	    for (int i = 0; i < arr1.length(); i++) {
	    	JSONObject evento = arr1.getJSONObject(i);
	    	if (Utilities.isHistoryEvent(evento.getString("event")))
	    	{
	    		result.put(evento);
	    	}
	    }
	    for (int i = 0; i < arr2.length(); i++) {
	    	JSONObject evento2 = arr2.getJSONObject(i);
	    	if (Utilities.isHistoryEvent(evento2.getString("event")))
	    	{	    		
	    		result.put(evento2);
	    	}
	    }
	    return result;
	}
	
	
	/**
	 * historyItems must be non-empty and its first item must carry "time". An empty array throws
	 * JSONException, which the catch below handles by clearing the flag.
	 */
	private void getMoreHistoryAndRefreshPager(final JSONArray historyItems)
	{
    	if (!gettingMoreHistory)
    	{
    		gettingMoreHistory = true;
	    	try 
	    	{		    		
	    		// Asks for items up to one unit before the oldest shown: a first time of 1000
	    		// requests till 999. A first time of 0 gives -1, which is taken as the end of the
	    		// history.
	    		long timestamp = (historyItems.getJSONObject(0)).getLong("time") -1; // le resto 1 para tomar el anterior mas cercano
	    		if (timestamp == -1) // si no hay mas historia
	    		{
	    			Toast.makeText(mActivity, "No more history", Toast.LENGTH_LONG).show();
	    			gettingMoreHistory = false;
	    		}
	    		else // si hay mas historia
	    		{
	    			mActivity.showLoadingVivoDialog(mActivity.getString(R.string.loading_history));
		    		
	    			String path;	    			
	    			
	    			if(filterPressed)
	    			{
	    				// For example, "atcode/X/history/till/999/10?type=..." when room is empty.
	    				path = "atcode/" +AtcodeManager.currentAtcode + "/history/" + room +"till/" + timestamp + "/" + NUMBER_OF_ITEMS_TO_GET + "?type=" + mLastFilter;
	    			}
	    			
	    			else 
	    			{	    				
	    				path = "atcode/" +AtcodeManager.currentAtcode + "/history/" + room +"till/" + timestamp + "/" + NUMBER_OF_ITEMS_TO_GET;
	    			}
	    			ApiCalls.get(path, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler()
	                {
	                    @Override
	                    public void onSuccess(String response)
	                    {
	                    	try {		
	                    		// A reply that arrives after the fragment is detached is dropped.
	                    		// The dialog is still dismissed and the flag cleared below.
	                    		if (isAdded())
	    	    				{
	                    			JSONArray jArray = new JSONObject(response).getJSONArray("history");
	                    			// The index of the last fetched item that passes the filter,
	                    			// which sits just before the page the user was on. For
	                    			// example, 10 returned with 7 passing gives 6; none passing
	                    			// gives -1.
	                    			int actualPos = concatArray(jArray, new JSONArray()).length()-1;
	    		    				// The old items are filtered again as they are appended after
	    		    				// the new ones.
	    		    				jArray = concatArray(jArray, historyItems); // concatena al principio el nuevo array
	    		    				mVivoAdapter.setHistoryItems(jArray);
	    		    				mVivoAdapter.notifyDataSetChanged();
	    		    				mPager.setCurrentItem(actualPos);
	    		    				gettingMoreHistory = false;
	    		    				Log.d("viewpager","repos="+actualPos);
	    						}
	                    	}catch (JSONException e) {
                                Crashlytics.logException(e);
	                    	}
	                    	
	                        // Runs on every success path, including a JSON error or a detached
	                        // fragment.
	                        mActivity.dismissLoadingVivoDialog();
	                        gettingMoreHistory = false;
	                    	
	                    }
	                    @Override
	                    public void onFailure(String responseBody, Throwable error)
	                    {
	                    	Log.d("tabstrip", "error = "+error);
	                    	Log.d("filter", "response failure");
	                    	mActivity.dismissLoadingVivoDialog();
	                    	gettingMoreHistory = false;	                    
						}
	                });
	    		}
	    			
           } catch (JSONException e1) {
        	 // Also reached for an empty historyItems or a first item without "time".
        	 mActivity.dismissLoadingVivoDialog();
         	 gettingMoreHistory = false;
        	e1.printStackTrace();
	         								}
	    		
	   	}
    }
	
	
    /**
     * If restoring the saved state throws, the adapter is rebuilt from the shared array rather
     * than letting the error escape.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        try
        {
            super.onViewStateRestored(savedInstanceState);
        }
        catch (Exception ex)
        {
            Log.e("ShowVivoPagerFragment", "onViewStateRestored", ex);
            createNewVivoPagerAdapter(AtcodeManager.historyArray);
        }
    }


    /**
     * Rebuilds the pager from the shared historyArray. The other two arguments do not affect the
     * result.
     */
    public void updateVivoPager(JSONObject commandReceived, int previousIndexOfSameHistoryElement, String historyID)
    {
        this.currentHistoryID = historyID; // para que apenas se actualice el array se haga scroll a este id (para que no se me vuelva al inicio)

        try {
            createNewVivoPagerAdapter(AtcodeManager.historyArray);
        } catch (Exception ex) {
            Log.e("updateVivoPager", "error", ex);
        }
    }


    // shows the Alpha(transparency) Animation
    private void alphaAnimation(View view) {
        // 100 ms per pass plus 12 repeats is 13 passes, about 1.3 s, reversing direction at the
        // end of each pass.
        Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(12);
        animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        view.setAnimation(animation);
    }


    @Override
	public String getFragmentPageName() {
    	return "livePage";
    }
	
	public String getFragmentTag() {
		return TAG;
	}
	
    		
	// Buscar una posicion en array a partir de historyid
	private int getPositionFromID(String historyid, JSONArray jArray)
	{
		// Linear search for the item whose "id" equals historyid; items without "id" are skipped.
		// If nothing matches, it returns the last index, or -1 for an empty array. historyid must
		// not be null.
		for(int i=0; i<jArray.length(); i++)
		{
			try {
				if (historyid.equals(jArray.getJSONObject(i).getString("id")))
				{
					return i;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		return jArray.length()-1;
	}
	
	/**
	 * Replaces the adapter each time, with pages held by the child fragment manager. It returns
	 * quietly if the fragment is detached or the array is null, and logs any other exception.
	 */
	protected void createNewVivoPagerAdapter(final JSONArray jArray) {
		try {
			if (!this.isAdded()) {
				return;
			}
			if (jArray == null) {
				return;
			}
			mVivoAdapter = new VivoPagerAdapter(mActivity, this.getChildFragmentManager(), jArray);
			
			// The listeners are handed over only here, so setOnVoteListener called later reaches
			// only the next adapter.
			mVivoAdapter.setOnVoteListener(mOnVoteListener);
			mVivoAdapter.setOnVoteSMSListener(mOnVoteSMSListener);
			mPager.setAdapter(mVivoAdapter);
			mVivoAdapter.pagerFinishLoading();

            // For example, an id found at index 3 opens page 3; an unknown id opens the last page.
            if(currentHistoryID!=null && !currentHistoryID.equals(""))
            {
                int pos = getPositionFromID(currentHistoryID, jArray);
                mPager.setCurrentItem(pos);
            }
            else
            {
                // Opens the last item. An empty array gives -1.
                mPager.setCurrentItem(jArray.length()-1);
            }			
		} catch (Exception ex) {
			Log.e("ShowVivoPager", "createNewVivoPagerAdapter.error", ex);
		}
	}

	public void setOnVoteListener(ShowPoll2Fragment.OnVoteListener listener) {
		mOnVoteListener = listener;
	}

	public void setOnVoteSMSListener(ShowPoll2Fragment.OnVoteSMSListener listener) {
		mOnVoteSMSListener = listener;
	}
	
	/**
	 * Null shows the shared array and hides the strip. Any other value requests the 25 newest
	 * items of those types, remembers it in mLastFilter and shows the strip. The method does
	 * nothing before the view exists.
	 */
	public void filterAndShowHistory(String command) //recibe directamente como parametro para poner el type a la url
	{	
		
		if(mView == null) return;

		final TextView activityStrip = (TextView) mView.findViewById(R.id.activity_strip); //barra de notificación
		
        // Built before the null check; the null branch never sends it.
        String path = "atcode/" +AtcodeManager.currentAtcode + "/history/" + room +"till/now/25?type=" + command;
		
		if(command == null) //si es una request del history con todos los tipos de elementos
		{	
	    	Animation slide = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_notification_bar);
    		activityStrip.setAnimation(slide);
    		activityStrip.setVisibility(View.GONE);
			createNewVivoPagerAdapter(AtcodeManager.historyArray);
		}
		
		else //filter history by activity: si es una request del history con un command.
		{
			Log.d("filter", "show strip");    	
			Animation slide = AnimationUtils.loadAnimation(mActivity, R.anim.slide_down_notification_bar);
			activityStrip.setAnimation(slide);
			activityStrip.setVisibility(View.VISIBLE);			
			activityStrip.setText(this.getString(R.string.filter_loading));
			// Saved before the request, so it stays set even if the request fails.
			mLastFilter = command;
			ApiCalls.get(path, null, new AsyncHttpClientIamat.AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(String response)
                {
                	
                	// Replies after the fragment is detached are ignored.
                	if (isAdded())
    				{
                	
                		try {
	                    	Log.d("filter","response success");
	                    	JSONObject root = new JSONObject(response);
	                    	JSONArray jArray = root.getJSONArray("history");
	                    	// The new list goes through the same rebuild, so currentHistoryID
	                    	// still picks the opening page.
	                    	createNewVivoPagerAdapter(jArray);	
	                    	
							activityStrip.setText(ShowVivoPagerFragment.this.getString(R.string.filter_showing_activity));

                		}
                		catch (JSONException e)
	                	{
	                		Log.d("filter","json exception ", e);
	                    	e.printStackTrace();
	                    	activityStrip.setText(ShowVivoPagerFragment.this.getString(R.string.there_was_an_error_please_try_again));
	                	}
					}
                	
                   
                }
                
                @Override
                public void onFailure(String responseBody, Throwable error)
                {                			
                	Log.d("tabstrip", "error = "+error);
                	Log.d("filter","response failure");
                	if (isAdded())
                		activityStrip.setText(ShowVivoPagerFragment.this.getString(R.string.there_was_an_error_please_try_again));
                   	
				}
            });			
		
		}
	}
}
