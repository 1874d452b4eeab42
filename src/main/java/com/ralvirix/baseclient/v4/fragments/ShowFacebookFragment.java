/*
 * Fills a list with a Facebook feed cached in shared preferences under "update_feed_facebook" for
 * the current atcode. findAndInitViews reads the cached string on a background thread, then posts
 * to a Handler to parse it as a JSON array and attach a FacebookListViewAdapter to the
 * fb_feed_list view. refreshFragment repeats this on the kept root view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.FacebookListViewAdapter;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class ShowFacebookFragment extends BaseFragment {
	
	View mView ; 
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View view;

	        try {

	        	mView = inflater.inflate(R.layout.fragment_feeds_fb_listview, container, false);
	       
	            findAndInitViews(mView);
	            view = mView;
	        } catch (Exception e) {
	            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
	            Log.e("CreateViewError", "ShowFacebookFragment", e);
	            view = mView;
	        }

	        return view;
	    }
	 
	public String getFragmentTag() {
		return "fragmentFacebookFeed";
	}
	
	@Override
	public String getFragmentPageName() {
		return "facebookCommentsPage"; 
	}
	
	public void findAndInitViews(final View v) {
		
		 // The Handler binds to the calling thread's Looper, so the list update runs back on the
		 // thread that called findAndInitViews, normally the main thread.
		 final Handler hnd = new Handler();
			
		 final Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					 final Activity activity = getActivity();
					 // The fragment may be detached before the thread runs; in that case nothing
					 // is read or shown.
					 if (activity == null) {
						 return;
					 }
					 final String data = Utilities.loadStringFromSharedPrefs(activity.getApplicationContext(),
								AtcodeManager.currentAtcode, "update_feed_facebook");
			        
						Log.d("update_feed_facebook", "update_feed_facebook="+data); 
			           
					hnd.post(new Runnable() {
						
						@Override
						public void run() {  
							
							// With no cached feed the list stays as it was; malformed JSON is
							// caught and only printed.
							if (data!=null) {
						
							JSONArray fcbk;
							try { 
								// Parsing here only checks that the data is an array; the adapter
								// receives it serialized back to a string.
								fcbk = new JSONArray(data);
							
								final FacebookListViewAdapter fcbkAdapter = 
									new FacebookListViewAdapter(getActivity(), fcbk.toString()); 
							
				                final ListView lv = (ListView)v.findViewById(R.id.fb_feed_list);
				                
				                if (lv != null) try {
				                	lv.setAdapter(fcbkAdapter); 
				                } catch (NullPointerException npe) {
				                	// ignore
								}
				                
				                
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							}
							
						}
					});
			                
				}
			});
		 
		 th.start(); 
		 
		

	}
	
	
	 @Override
			public void refreshFragment() {
				findAndInitViews(mView); 
				super.refreshFragment();
			}

}
