/*
 * Notifications open SplashActivity with the notification ID as a text data URI; ID 42 gives "42".
 */
package com.ralvirix.fpt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotificationReceiver extends com.ralvirix.baseclient.v4.NotificationReceiver {

	@Override
	public Intent getNotificationIntent(Context ctx, int notifID) {
		return new Intent(null, Uri.parse(Long.toString(notifID)), ctx, SplashActivity.class);
	}
}
