/*
 * Adds a step to the splash flow for builds where the user picks the atcode. super.onCreate runs
 * the parent flow first; only when neither the resource nor the "atCode" extra gives an atcode
 * does this class load metadata for the tag in R.string.atcode_tag. It then takes the choice saved
 * in shared preferences or shows a chooser dialog. The choice is wrapped in the prefix and suffix,
 * checked against atcodesReceived, saved, and handed to getMetadataAndAtcodeInfo.
 */
package com.ralvirix.baseclient.v4;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.fragments.ChooseAtcodeDialogFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.MetadataManager;
import com.ralvirix.libs.utils.Utilities;

import io.fabric.sdk.android.Fabric;

public class SplashActivityChoseAtcode extends SplashActivity {
	
	AtcodeManager.StringCallback metadataTagCallback = new AtcodeManager.StringCallback() {
			
		@Override
		public void onFinishRequest(String metadataString) {
			
			Log.i("lifecycle", "metadata online callback "+ System.currentTimeMillis());
			final String atcodeTag = getString(R.string.atcode_tag);			
			chooseAtcode(atcodeTag);
		}

		@Override
		public void onFailureRequest(String failure) {
			
			Log.e("lifecycle", "metadata online callback error "+failure);
			showMensaje(getString(R.string.there_was_an_error_please_try_again));	
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
		Fabric.with(this, new Crashlytics());	
		
		String atcode = getString(R.string.atcode);
		Log.d("lifecycle", "atcode in SplashActivityChoseAtcode "+atcode);
		if (atcode == null || atcode.equals("")) {
			
			if (atcode == null || atcode.equals("")) {
			
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					atcode = null;
				} else {
					atcode = extras.getString("atCode");
					// Records the extra's value as the current atcode, even when it is null or
					// empty.
					AtcodeManager.currentAtcode = atcode;
				}
			}
		}
		
		// Starts the tag flow only when no atcode was found; otherwise the parent's onCreate has
		// already started loading.
		if(atcode==null || atcode.equals("")) {

			final String atcodeTag = getString(R.string.atcode_tag);
			Log.i("lifecycle", "atcode tag "+atcodeTag+ " "+ System.currentTimeMillis());
			ApiCalls.initClient(getApplicationContext(), atcodeTag);
			MetadataManager.getAndParseMetadataByTag(getApplicationContext(), atcodeTag, metadataTagCallback);		
		}
	}
	
	public void chooseAtcode(final String atcodeTag) {
		
		final String choosenAtcode = Utilities.loadStringFromSharedPrefs(this, atcodeTag, 
				"chosen-atcode");
		
		// A null or empty stored choice opens the chooser, which reports through
		// chooseDialogCallback.
		if(choosenAtcode == null || 
				(choosenAtcode!=null && choosenAtcode.equals(""))) {
			
			Log.d("lifecycle", "chosen atcode not in cache "+System.currentTimeMillis());
			ChooseAtcodeDialogFragment atcodeDialog = new ChooseAtcodeDialogFragment(
					getString(R.string.atcode_choose_title),
					chooseDialogCallback);
			atcodeDialog.show(getSupportFragmentManager(), "TAG_ATCODE");
		} else {
			
			// A cached choice goes through the same callback, so it is checked against the
			// received atcodes again.
			chooseDialogCallback.onFinishRequest(choosenAtcode);
		}
	}
	
	protected AtcodeManager.StringCallback chooseDialogCallback = new AtcodeManager.StringCallback() {
		
		@Override
		public void onFinishRequest(String choosenAtcode) {

			String prefijo = getString(R.string.atcode_prefix);
			String sufijo = getString(R.string.atcode_suffix);
			// For example, a prefix "a", a choice "b" and a suffix "c" give "abc", which must
			// appear in atcodesReceived to continue.
			String fullAtcode = prefijo + choosenAtcode + sufijo;
			
			Log.d("lifecycle", "fullAtcode "+fullAtcode);
			if(MetadataManager.atcodesReceived.contains(fullAtcode)) {
				
				final String atcodeTag = getString(R.string.atcode_tag);
				Utilities.saveStringToSharedPrefs(getApplicationContext(), atcodeTag, 
						"chosen-atcode", choosenAtcode);
				
				getMetadataAndAtcodeInfo(fullAtcode);
			} else {
				
				// An unknown atcode shows a toast and closes the activity without saving the
				// choice.
				Toast.makeText(getApplicationContext(), getString(R.string.atcode_choose_fail), 
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
		
		@Override
		public void onFailureRequest(String failure) {	
			
			showMensaje(failure);
		}
	};
}
