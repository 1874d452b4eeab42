/*
 * Turns an incoming broadcast into a status-bar notification that opens the app when tapped.
 * onReceive checks the allowPushNotifications preference for the current atcode, defaulting to
 * true, and only then calls showNotification. That method builds the tap target with createIntent,
 * wraps it in a PendingIntent and posts a notification built from the broadcast's message and
 * title extras. isSpecialIntent, getSpecialIntent, getNotificationBuilder and
 * getNotificationIntent are overridable hooks; with the defaults shown here every notification
 * opens SplashActivity.
 */
package com.ralvirix.baseclient.v4;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Utilities;

public class NotificationReceiver extends BroadcastReceiver {
	private final String iamatString = "";
	private NotificationManager 	mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Every notification is posted under this one id, so a new one replaces the one still showing
	 * instead of stacking beside it.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * Any exception while building or posting is caught and logged, so a bad broadcast produces no
	 * notification rather than a crash.
	 */
	public void showNotification(Context ctx, Intent intent){
		Log.d("Notification","showNotification");
		
		try {
	
		 	mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        int notifID = NOTIFICATION_ID;
	        if (intent !=null) {
	        	
	        	Intent notificationintent = createIntent(ctx, intent, notifID);
	         	if (notificationintent!=null){
					// The request code is the current time cut to int, so each tap target gets its
					// own PendingIntent instead of matching an earlier one and keeping that one's
					// extras.
					PendingIntent contentIntent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(),
								notificationintent, 0);
					// Missing extras leave the title or message as an empty string.
					String message = "";
					String title = "";
					if (intent.hasExtra("message")) {
						message =intent.getStringExtra("message");
						Log.d("notification","message=" + message);
					}
					if (intent.hasExtra("title"))  {
						title = intent.getStringExtra("title");
						Log.d("notification","title=" + title);
					}
					
					NotificationCompat.Builder mBuilder = getNotificationBuilder(ctx, message, title);
					mBuilder.setContentIntent(contentIntent);
					mNotificationManager.notify(notifID, mBuilder.build());
		        
				} 
	        	
	        } 
		} catch (Exception ex) {
			Log.e("notification","error",ex);
		}
		
	}

	/**
	 * Returns null only on the special path when getSpecialIntent gives null; showNotification
	 * then posts nothing.
	 */
	private Intent createIntent(Context ctx, Intent intent, int notifID) {
		
		Intent notificationintent;
		
		if (isSpecialIntent(intent)) {
			 notificationintent = getSpecialIntent(ctx, notifID);
		} else {
			 notificationintent = getNotificationIntent(ctx, notifID);
			 // CLEAR_TOP with SINGLE_TOP brings back a SplashActivity already at the top of the
			 // task, delivering through onNewIntent, instead of stacking a new copy.
			 notificationintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);                         

			 notificationintent.putExtra("isfromNotification", true);
			 // atCode, notifID, message and sectionURI are forwarded only when the broadcast
			 // carries an atcode; note the renamed keys atcode to atCode and uri to sectionURI.
			 // Without an atcode the target gets just isfromNotification.
			 if (intent.hasExtra("atcode")) {
				 Log.d("notification","atcode=" + intent.getStringExtra("atcode"));
				 notificationintent.putExtra("isfromNotification", true);
				 notificationintent.putExtra("atCode",intent.getStringExtra("atcode") );
                 notificationintent.putExtra("notifID",notifID);

                 if (intent.hasExtra("message")) {
                	 Log.d("notification","message=" + intent.getStringExtra("message"));
                	 notificationintent.putExtra("message", intent.getStringExtra("message"));                         
                 } 

                 if (intent.hasExtra("uri")) {
                     String uri = intent.getStringExtra("uri");
                     notificationintent.putExtra("sectionURI", uri);
                     Log.d("notification.uri","uri=" + uri);
                  } 
			 }
		}
		return notificationintent;
	}

	/**
	 * Subclass hook: when isSpecialIntent returns true, the intent returned here is used as is,
	 * without the flags or extras the default path adds.
	 */
	protected Intent getSpecialIntent(Context ctx, int notifID) {
		//metodo para hacer el Intent a un lugar especial
		return null;
	}


	protected boolean isSpecialIntent(Intent intent) {
		return false;
	}


	/**
	 * The vibration pattern is in milliseconds: no initial delay, vibrate 500, pause 200, vibrate
	 * 500. setAutoCancel removes the notification once it is tapped.
	 */
	protected NotificationCompat.Builder getNotificationBuilder(Context ctx, String message, String title) {
		return new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.notification_icon)
		        .setContentTitle(title)
		        .setStyle(new NotificationCompat.BigTextStyle()
		                .bigText(message))
		                .setContentText(message)
		                .setAutoCancel(true)
		                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		                .setVibrate(new long[] { 0,500,200,500});
	}

	public Intent getNotificationIntent(Context context, int notifID) {
		  // The notification id as text becomes the intent's data URI, with value "1" for
		  // NOTIFICATION_ID; data takes part in intent matching.
		  return new Intent(null, Uri.parse(Long.toString(notifID)), context, SplashActivity.class);
	       
	}

	 @Override
	    public void onReceive(Context context, Intent intent) {
		 Log.d("Notification","NotificationReceiver.onReceive");
		 // The setting is read from preferences scoped by the current atcode; when it was never
		 // stored, notifications are allowed.
		 boolean allowNotification = Utilities.loadBooleanFromSharedPrefs(context, AtcodeManager.currentAtcode, "allowPushNotifications",true);
		 if (allowNotification) {
			 showNotification(context, intent);
		}
    }
}
