/*
 * Builds the vertical list for one agenda day: a bold header with the day name, then a separator
 * and an AgendaEventoListItem for each event under every time key. Only the first event under a
 * time is flagged to show it, and every row gets the day's is-today flag.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.adapters.AgendaEventoSeparador;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * One agenda day: its name (a date such as "01/01/1990") as header, then the events by time in
 * ascending order, separated by lines. The time shows only on the first event of each time.
 */
public class AgendaDayListItem extends LinearLayout
{
	public AgendaDayListItem(Context context, HashMap<String, ArrayList<AgendaClass>> eventsByTime, AgendaExtraInfo day)
	{
		super(context);
		setOrientation(VERTICAL);

		// 8 dp in pixels, e.g. 16 at a density of 2.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		TextView header = new TextView(context);
		header.setText(day.getName());
		header.setTypeface(AtcodeManager.fontFace, Typeface.BOLD);
		header.setTextColor(Color.parseColor(AtcodeManager.bodyTextColor));
		header.setPadding(padding, padding, padding, padding);
		addView(header);

		boolean today = isToday(day.getName());
		ArrayList<String> times = new ArrayList<String>(eventsByTime.keySet());
		// Keys sort as strings, so zero-padded times such as "09:00" and "10:30" come out in clock
		// order.
		Collections.sort(times);
		for (String time : times)
		{
			ArrayList<AgendaClass> events = eventsByTime.get(time);
			for (int i = 0; i < events.size(); i++)
			{
				addView(new AgendaEventoSeparador(context, false));
				addView(new AgendaEventoListItem(context, events.get(i), i == 0, today));
			}
		}
	}

	private static boolean isToday(String dayName)
	{
		SimpleDateFormat format = new SimpleDateFormat("d/M/yyyy");
		try
		{
			// Both sides are re-formatted with the same pattern, so "01/01/1990" and "1/1/1990"
			// count as the same day; a name that fails to parse is never today.
			return format.format(format.parse(dayName)).equals(format.format(new Date()));
		}
		catch (ParseException e)
		{
			return false;
		}
	}
}
