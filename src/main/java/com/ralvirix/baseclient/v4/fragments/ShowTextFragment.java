/*
 * Shows a single text taken from the "args" argument. The argument is either a JSON object whose
 * "text" field is shown, or plain text shown as it is. getDataArguments tries the parse, and
 * findAndInitViews picks between the two forms. onCreateView also shows the premium label for the
 * optional "room" argument, and refreshFragment parses the argument again before rebinding.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowTextFragment extends BaseFragment {

    protected TextView shTextCommand;
    protected String textToShow; 
	
	private View myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// Inflate the layout for this fragment
			View view = inflater.inflate(R.layout.fragment_show_text, container, false);
			myView = view;
			JSONObject dataText = getDataArguments();
			findAndInitViews(view, dataText);
			
			// room stays null when the fragment has no arguments. The newInstance overloads always
			// store one, "" by default.
			String room = null;
			if (getArguments() != null) {
				room = getArguments().getString("room");
			}
			showPremiumLabel(view, room);

			return view;
		} catch (Exception e) {
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowTextFragment", e);
			return myView;
		}
	}	
	
	private JSONObject getDataArguments() {

		String args = getArguments().getString("args");
		
		JSONObject data = null;
		
    	try {
			// Unparseable args return null. findAndInitViews then shows them as plain text (an
			// event name, the loading text).
			data = new JSONObject(args);
		} catch (JSONException e) {
			Log.e("ShowTextFragment", "error", e);
		}
    	
		return data;
	}
	
	@Override
	public String getFragmentPageName() {
		return "";
	}
	
	protected void findAndInitViews(View v, JSONObject dataText) {
		
	    // For example, {"text":"Hola"} shows Hola. A JSON object without "text" shows "", because
	    // optString defaults to an empty string. Goal, which is not JSON, shows Goal.
	    textToShow = dataText != null ? dataText.optString("text") : getArguments().getString("args");

        shTextCommand = (TextView) v.findViewById(R.id.sh_text_recieved);       	    
        shTextCommand.setText(textToShow);	        
	}

	@Override
	public void refreshFragment() {
		findAndInitViews(myView, getDataArguments());
		super.refreshFragment();
	}




	public static ShowTextFragment newInstance(String args1) {
		// An empty room is the default when the caller has none.
		return newInstance(args1, "");
	}		

	public static ShowTextFragment newInstance(String args1, String room) {
		ShowTextFragment f = new ShowTextFragment();
	    Bundle args = new Bundle();
	    args.putString("args", args1);
	    args.putString("room", room);
	    f.setArguments(args);
	    return f;
	}		
}
