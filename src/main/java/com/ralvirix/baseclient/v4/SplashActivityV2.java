/*
 * Runs the parent splash flow but overrides showMain with an empty method, so MainActivity is
 * never started.
 */
package com.ralvirix.baseclient.v4;

public class SplashActivityV2 extends SplashActivity {
	
	@Override
	public void showMain() {}
}
