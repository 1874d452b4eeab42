package com.ralvirix.baseclient.v4.agenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sets one reminder per coming agenda activity: an alarm at its start (day name "dd/MM/yyyy" plus
 * time "HH:mm") that hands the activity, as extra "evento", to AgendaTimeAlarmReceiver. The list
 * position is the request code, so a new run replaces the alarms of the previous one.
 */
public class AgendaSchedulerAsyncTask extends AsyncTask<ArrayList<AgendaClass>, Void, Void>
{
	private Context mContext;

	public AgendaSchedulerAsyncTask(Context context)
	{
		mContext = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(ArrayList<AgendaClass>... params)
	{
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy H:mm");
		HashMap<String, String> dayNames = new HashMap<String, String>();
		for (AgendaExtraInfo day : AtcodeManager.getDays())
		{
			dayNames.put(day.getId(), day.getName());
		}

		ArrayList<AgendaClass> agenda = params[0];
		long now = System.currentTimeMillis();
		for (int i = 0; i < agenda.size(); i++)
		{
			AgendaClass evento = agenda.get(i);
			try
			{
				long start = format.parse(dayNames.get(evento.getDay()) + " " + evento.getTime()).getTime();
				if (start > now)
				{
					Intent intent = new Intent(mContext, AgendaTimeAlarmReceiver.class);
					intent.putExtra("evento", evento);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					alarmManager.set(AlarmManager.RTC_WAKEUP, start, pendingIntent);
					Log.d("Agenda", "reminder " + evento.getTitle() + " at " + start);
				}
			}
			catch (ParseException e)
			{
				Log.e("Agenda", "no start for " + evento.getTitle());
			}
		}
		return null;
	}
}
