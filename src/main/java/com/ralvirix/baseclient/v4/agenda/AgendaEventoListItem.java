/*
 * Builds one row of an agenda list as a LinearLayout that inflates its own layout, fills it from
 * an AgendaClass event and asks MainActivity to open that event when the row is tapped. The
 * constructor chooses the layout: in today's list, an event whose time starts with the current
 * two-digit 24-hour hour gets the "current" layout, and every other row gets the plain one.
 * findAndInitViews then looks up views in whichever layout was inflated, so both layouts must
 * carry the same view ids. Text colors come from AtcodeManager's body text color, and the detail
 * background comes from the event's track when tracks exist.
 */
package com.ralvirix.baseclient.v4.agenda;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.Persona;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AgendaEventoListItem extends LinearLayout
{
	/**
	 * When false, the hour label is filled with an empty string instead of the event's time.
	 */
	private boolean showTime;

	private TextView horaEvento;
	private TextView oradorEvento;
	private TextView tituloEvento;
	private AgendaClass event;
	/**
	 * Must be a MainActivity, because openThisEvent casts it to one.
	 */
	private Context context;

	/**
	 * today only affects layout choice: when false, the plain hour layout is always used, whatever
	 * the event time.
	 */
	public AgendaEventoListItem(Context context, AgendaClass event, boolean showTime, boolean today) 
	{
		super(context);
		this.context = context;
		this.showTime = showTime;
		this.event = event;
		
		
		Log.d("AGENDA","event " + event.getTime());
		Log.d("AGENDA","today " + today);
		
		
		if (today)
		{
			Date now = new Date();
		
			 // "HH" yields a zero-padded 24-hour hour, e.g. "09" at 9:30, so it equals an event
			 // time such as "09:00" but not "9:00".
			 SimpleDateFormat sdf = new SimpleDateFormat("HH");
			 String horaActual = sdf.format(now);
			 Log.d("AGENDA","horaActual " + horaActual);
			 
			 // Requires event times of at least two characters whose first two are the hour; a
			 // shorter time throws here.
			 String horaEvento = event.getTime().substring(0,2);
			 Log.d("AGENDA","horaEvento " + horaEvento);
			 
			 if (horaActual.equals(horaEvento))
			 {
				 LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora_current, this);
			 }
			 else
			 {
				 LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora, this);
			 }
		}
		else
		{
			LayoutInflater.from(context).inflate(R.layout.agenda_evento_list_hora, this);
		}
		
		// Must run after inflation, since the views it looks up are children added by the inflate
		// call.
		findAndInitViews();
	}
	
	private void findAndInitViews() 
	{	
		// Parsed once and reused for every label; a value that is not a valid color string makes
		// parseColor throw.
		int defColor = Color.parseColor(AtcodeManager.bodyTextColor);
		findViewById(R.id.agendaHoraVerticalLine).setBackgroundColor(getResources().getColor(R.color.grayTransparent1));
		
		horaEvento = (TextView) findViewById(R.id.agendaEventoHora);
		oradorEvento = (TextView) findViewById(R.id.eventoOrador);
		tituloEvento = (TextView) findViewById(R.id.eventoNombre);
		LinearLayout eventoDetalle = (LinearLayout)findViewById(R.id.eventoDetalle);
		TextView trackName = (TextView)findViewById(R.id.trackName);
		
		
		String time = "";
		if (showTime)
		{
			time = event.getTime();
		}
		
		horaEvento.setText(time);
		horaEvento.setTextColor(defColor);
		
		String speakersSTR = "";
		
		ArrayList<Persona>speakers = event.getSpeakers();
		if ( speakers != null )
		{
			// Joins speaker names with " - ", e.g. speakers A and B give "A - B - ", and the
			// trailing separator is cut below to "A - B".
			for (int j = 0 ; j < speakers.size() ; j++ )
			{
				speakersSTR += speakers.get(j).getName() + " - ";
			}
			
			if ( speakersSTR.length() > 3)
			{
				speakersSTR = speakersSTR.substring(0,speakersSTR.length()-3);
			}
		}
		
		// With no speakers the label is left at whatever visibility the layout gives it.
		if(!speakersSTR.equals(""))
		{
			oradorEvento.setText(speakersSTR);
			oradorEvento.setVisibility(View.VISIBLE);
		}
		
		oradorEvento.setTextColor(defColor);
		String eventName = event.getTitle();
		tituloEvento.setText(eventName);
		tituloEvento.setTextColor(defColor);
		
		Log.d("Agenda", "isThereTracks " + AtcodeManager.isThereTracks());
		if (AtcodeManager.isThereTracks())
		{
			ArrayList<AgendaExtraInfo> tracks = AtcodeManager.getTracks();
			AgendaExtraInfo track = null;
			AgendaExtraInfo trackAux;
			// The loop does not stop at a match, so if several tracks share the event's track id
			// the last one wins.
			for ( int i = 0; i < tracks.size(); i++)
			{
				trackAux = tracks.get(i);
				Log.d("Agenda", "track id " + trackAux.getId());
				Log.d("Agenda", "event track id " + event.getTrack());
				if (trackAux.getId().equals(event.getTrack()))
				{
					track = trackAux;
				}
				
			}
			
			if ( track != null )
			{
				// The track's extra value is expected as hex color digits without '#', e.g.
				// "FF0000" becomes "#FF0000".
				eventoDetalle.setBackgroundColor(Color.parseColor("#" + track.getExtra()));
				trackName.setText(track.getName());
				trackName.setTextColor(defColor);
				trackName.setVisibility(View.VISIBLE);
			}
		}
		
		setOnClickListener(new OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				openThisEvent();
			}
		});
	}
	
	/**
	 * Delegates to the hosting activity; throws ClassCastException if the context is not a
	 * MainActivity.
	 */
	protected void openThisEvent() 
	{
		((MainActivity)context).openThatEvent(event);
	}
}
