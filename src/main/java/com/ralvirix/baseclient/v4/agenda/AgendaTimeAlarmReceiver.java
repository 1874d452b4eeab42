/*
 * Turns an alarm broadcast that carries a serialized AgendaClass under "evento" into a reminder
 * notification. If the event's speaker has a non-empty photo id, the photo is loaded
 * asynchronously through ImageHelper, and the notification is posted from that callback with the
 * photo as its large icon. Otherwise the notification is posted at once without one. Every
 * reminder is posted under notification id 2, so a new one replaces any reminder still shown.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

public class AgendaTimeAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		Log.d("Agenda", "AgendaTimeAlarmReceiver.onReceive");
		// A broadcast without the "evento" extra yields null and produces no notification.
		final AgendaClass evento = (AgendaClass) intent.getSerializableExtra("evento");
		Log.d("Agenda", "AgendaTimeAlarmReceiver - evento existe " + (evento != null));

		if ( evento != null )
		{
			Log.d("Agenda", "evento recibido " + evento.getTitle());
			final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
			if (hasSpeaker(evento))
			{
				String photoID = evento.getSpeaker().getPhoto();
				// The notification is posted only once this callback runs, so it can appear some
				// time after onReceive has returned.
				ImageHelper.getBitmapFromID(context, photoID, 
						new AtcodeManager.BitmapCallback() {
							@Override
							public void onFinishRequest(Bitmap bitmap) 
							{
								// When the photo cannot be obtained and the bitmap is null, no
								// notification is posted for this event at all.
								if (bitmap != null)
								{
									Notification not = createNotification(context, bitmap, evento);
									// The fixed id 2 makes each reminder replace the previous one
									// instead of stacking.
									mNotifyMgr.notify(2,not);
								}
							}
				});				
			}
			else
			{
				Notification not = createNotification(context, null, evento);
				mNotifyMgr.notify(2,not);
			}
		}
	}
	
	/**
	 * True only when the event has a speaker whose photo id is neither null nor empty; this
	 * decides whether a photo is fetched first.
	 */
	private boolean hasSpeaker(AgendaClass evento) 
	{
		boolean ret = false;
		
		if ( evento != null && evento.getSpeaker() != null)
		{
			if (evento.getSpeaker().getPhoto() != null && !evento.getSpeaker().getPhoto().equals(""))
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Builds but does not post the notification; callers pass null as largeIcon to omit the photo.
	 */
	public static Notification createNotification(Context context, Bitmap largeIcon, final AgendaClass evento)
	{
		// The vibration pattern waits 0 ms, vibrates 500 ms, pauses 200 ms and vibrates 500 ms;
		// auto-cancel removes the notification when it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		    .setSmallIcon(R.drawable.notification_icon)
		    .setContentTitle(context.getString(R.string.agenda_notification_title))
		    .setContentText(evento.getTitle())
		    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		    .setVibrate(new long[] {0, 500, 200, 500})
			.setAutoCancel(true);
		
		if (largeIcon != null)
		{
			mBuilder.setLargeIcon(largeIcon);	
		}
		
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		String description = "";
		// The expanded text is the speaker's name and a space followed by the description, or the
		// description alone when there is no speaker.
		if (evento.getSpeaker() != null)
		{
			description = evento.getSpeaker().getName() + " ";
		}
		description += evento.getDescription();
		style.bigText(description);
		
		mBuilder.setStyle(style);
		// Creates an explicit intent for an Activity in your app
		
		Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse one PendingIntent
		// that opens the app.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultPendingIntent);
		
		return mBuilder.build();
	}
}
