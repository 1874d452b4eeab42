/*
 * Shows one photo action from a JSON string passed in the fragment's arguments. It lists the
 * action's "media" entries through PhotoActionAdapter, shows its "text", and wires a button that
 * records the action id and opens the camera. newInstance stores the JSON under ARGS, onCreateView
 * parses it and inflates the layout, and findAndInitViews binds the views. refreshFragment binds
 * again against the view and JSON kept from onCreateView, so it relies on that method having run
 * first.
 */
package com.ralvirix.baseclient.v4.photoaction;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPhotoActionFragment extends BaseFragment {
	
	public static final String ARGS="args";
	protected Context mContext;
	protected JSONObject mArgs;
	protected View myView;
	

	@Override
	public String getFragmentPageName() {
		return "photto_action_page";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("ShowPhotoActionFragment", "onCreateView");
		try{
			// Any failure here, such as missing arguments, malformed JSON or a binding error,
			// swaps in the error layout instead of the photo action layout.
			String args = getArguments().getString(ARGS);
			mContext = this.getActivity();
			mArgs = new JSONObject(args);
			
			myView = inflater.inflate(R.layout.fragment_show_photo_action, container, false);
			
			findAndInitViews(myView, mArgs, inflater);
		} catch(Exception ex){
			myView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("ShowPhotoActionFragment", "onCreateView", ex);
		}
		return myView;
	}
	
	protected void findAndInitViews(View theView, JSONObject jsonData,
			LayoutInflater inflater) {
		//Lista de fotografias del evento
		ListView listPhotoAction = (ListView) theView.findViewById(R.id.list_photo_action);
		
		if(jsonData != null){
			JSONArray array = jsonData.optJSONArray("media");
			// With no "media" array, or an empty one, the list is left as the layout defines it
			// and gets no adapter.
			if(array != null && array.length() > 0)
			{
				listPhotoAction.setVisibility(View.VISIBLE);
				
				final PhotoActionAdapter photoActionAdapter = new PhotoActionAdapter(this.mContext, array);
				listPhotoAction.setAdapter(photoActionAdapter);
			}
			//Texto Acción Photo Action
			setPhotoActionText(jsonData, theView);
			//Botón tomar foto para Foto Acción
			setPhotoActionButton(jsonData, theView);
		}
		
		
	}
	
	/**
	 * The click handler stores "actionId" (or an empty string if it is absent) as "idPhotoAction"
	 * in shared preferences under the current atcode, then asks the host to open the camera. The
	 * cast requires the host activity to be MainActivity.
	 */
	private void setPhotoActionButton(final JSONObject jsonData, View theView) {
		
		Button btnPhotoAction = (Button) theView.findViewById(R.id.btn_take_photo_action);
		
		btnPhotoAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//Guardamos el idPhotoAction y abrimos la cámara
				Utilities.saveStringToSharedPrefs(mContext, AtcodeManager.currentAtcode,
						"idPhotoAction", jsonData.optString("actionId"));
				((MainActivity) ShowPhotoActionFragment.this.mContext)
				.camaraOnClick(MainActivity.RESULT_FROM_PHOTO_ACTION);
			}
		});

		
	}
	private void setPhotoActionText(JSONObject jsonData, View theView) {
		TextView photoActionText = (TextView) theView.findViewById(R.id.txt_photo_action);
		if(photoActionText != null){
			
			// A missing "text" key gives an empty string, which clears the view.
			String text = jsonData.optString("text");
			photoActionText.setText(text);
		}
		
	}
	
	@Override
	public void refreshFragment() {
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// Takes the inflater from the stored context because a refresh happens outside
		// onCreateView, so mContext must already be set.
		findAndInitViews(myView, mArgs, inflater);
		super.refreshFragment();
	}
	
	public static ShowPhotoActionFragment newInstance(String jsonArgs){
		ShowPhotoActionFragment f = new ShowPhotoActionFragment();
		Bundle args = new Bundle();
		args.putString(ARGS, jsonArgs);
		f.setArguments(args);
		return f;
	}
}
