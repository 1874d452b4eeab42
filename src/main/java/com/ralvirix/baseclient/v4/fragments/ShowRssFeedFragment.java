/*
 * Lists the items of an RSS feed whose URL arrives in the arguments. findAndInitViews first fills
 * the list from the reader's cached copy, if there is one, then always starts GetRssFeed to parse
 * the feed in the background. When a result arrives, it builds an adapter or passes the fresh
 * items to the existing one. The progress bar and text are shown at the start of each pass and
 * hidden or turned into an error message when the task ends. refreshFragment reruns the same pass
 * on the stored view.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.adapters.RssListViewAdapter;

import java.io.IOException;
import java.util.ArrayList;

public class ShowRssFeedFragment extends BaseFragment {
	
	public String getFragmentTag() {
		return "fragmentRSSFeed";
	}	
	
	TextView mProgressText;
	ProgressBar mProgressBar;
    protected String textToShow; 
    private ListView mList;
	String mSectionName = "";	

	private View myView;
	/**
	 * Replaced on every findAndInitViews call. GetRssFeed reads this field when it runs, so it
	 * uses the most recent reader.
	 */
	RssReader rssReader;
	RssListViewAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Inflate the layout for this fragment
			View view = inflater.inflate(R.layout.fragment_show_rss, container, false);
			myView = view;
			findAndInitViews(view);
			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTextFragment", e);
			return myView;
		}		
	}
	
	@Override
	public String getFragmentPageName() {
		return "RSS-" + mTitle;
	}
	
	protected void findAndInitViews(View v) {
		
	    // Both keys are written by newInstance. Missing arguments throw here and end in the error
	    // layout through onCreateView.
	    String url = getArguments().getString("args");
	    mSectionName = getArguments().getString("sectionName");		

	    Log.d("rss", "url=" + url);
	    
        mList = (ListView) v.findViewById(R.id.rss_listview);        
        mProgressBar = (ProgressBar) v.findViewById(R.id.rss_progress_bar);
        mProgressText = (TextView) v.findViewById(R.id.rss_progress_text);
        
        
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
	    
	    	rssReader = new RssReader(url);	
	    
		// get saved items, if any
	    String savedRss = rssReader.getCachedItems(getActivity());
        
        if (savedRss != null) {
			try {
				Log.d("rss.get", "items de cache");
				ArrayList<RssReader.RssItem> rssItems = rssReader.parseRss(savedRss);
	        	adapter = new RssListViewAdapter((MainActivity) getActivity(), rssItems,  mSectionName);

	        	mList.setAdapter(adapter);
	        	adapter.notifyDataSetChanged();
			} catch (IOException e) {
				Log.e("rss", "cargando de cache", e);
			}
        }
        
		// Starts even when the cache already filled the list, so cached items are replaced by
		// fresh ones.
		new GetRssFeed().execute(url);
	}

	@Override
	public void refreshFragment() {
		findAndInitViews(myView);
		
		super.refreshFragment();
	}
	
	
	
    private class GetRssFeed extends AsyncTask<String, Void, ArrayList<RssReader.RssItem> > {
    	
		@Override
		protected ArrayList<RssReader.RssItem>  doInBackground(String... params) {

			ArrayList<RssReader.RssItem> itemList = null;
			
		    try {			    	
		    	Log.d("rss.get", "parsing");
				// Any exception is logged and null is returned, which onPostExecute treats as a
				// failed update.
				itemList =  rssReader.parseRss(getActivity());
			} catch (Exception e) {
				Log.e("rss","parse rss", e);
			}
		    
			return itemList;
		}

	    protected void onPostExecute(ArrayList<RssReader.RssItem> itemList) {
	    	mProgressBar.setVisibility(View.GONE);
	    	
	        Log.d("rss", "progress gone");
			if (itemList != null) {
				mProgressText.setVisibility(View.GONE);
				
	        	// Only the first result on an empty list builds an adapter. If the cache or an
	        	// earlier run already set one, setRssNewItems hands it the new items.
	        	if (mList.getAdapter() == null) {
	        		Log.d("rss", "adapter null " + itemList.size());
		        	adapter = new RssListViewAdapter((MainActivity) getActivity(), itemList,  mSectionName);

		        	mList.setAdapter(adapter);
		        	adapter.notifyDataSetChanged();
	        	} else {
	        		Log.d("rss", "adapter exists " + itemList.size());
		        	adapter.setRssNewItems(itemList);
	        	}
				
				Log.d("rss", "updated");
			} else {
				Log.e("rss", "no encuentra feeds");
				
				// On failure any list already shown stays in place, and the progress text turns
				// into the error message.
				mProgressText.setVisibility(View.VISIBLE);
				mProgressText.setText("Fallo actualizacion. Verifique su conexi\u00f3n");				
			}
	    }
    }
    
    /**
     * args1 is the feed URL. sectionName is passed on to the list adapter.
     */
    public static ShowRssFeedFragment newInstance(String args1, String sectionName) {
    	ShowRssFeedFragment f = new ShowRssFeedFragment();
	    Bundle args = new Bundle();
	    args.putString("args", args1);
	    args.putString("sectionName", sectionName);
	    f.setArguments(args);
	        
	    return f;
	}

}
