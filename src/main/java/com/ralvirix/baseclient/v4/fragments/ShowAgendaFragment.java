/*
 * Shows the agenda as one row per day. Events from AtcodeManager are grouped by day id and then by
 * time string, and each day from AtcodeManager.getDays() that has events becomes an
 * AgendaDayListItem in the days container. onCreateView builds this list, or inflates an error
 * layout if anything throws, and refreshFragment rebuilds it on the same view. openThatEvent looks
 * up the event's day and track info, using placeholders when they are missing, and passes them to
 * MainActivity to open the detail screen.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.agenda.AgendaDayListItem;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.AtcodeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ShowAgendaFragment extends BaseFragment {
	/**
	 * Maps day id to time string to the events at that day and time, rebuilt from scratch on every
	 * findAndInitViews call.
	 */
	private HashMap<String, HashMap<String, ArrayList<AgendaClass>>> eventsMap;
	private LinearLayout daysContainer;
	private View mView;
	
	public String getFragmentTag() {
		return "fragmentAgenda";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
			mView = inflater.inflate(R.layout.fragment_show_agenda,container,false);
			findAndInitViews(mView);
			return mView;
		}catch(Exception e){
			mView = inflater.inflate(R.layout.fragment_show_error, container, false);
			Log.e("CreateViewError", "ShowAboutFragment",e);
			return mView;
		}
	}
	
	@Override
	public String getFragmentPageName() {
		return "agendaPage";
	}
	
	protected void findAndInitViews(View v) {
		
		// A fresh map keeps a refresh from mixing in events from the previous load.
		eventsMap = new HashMap<String, HashMap<String,ArrayList<AgendaClass>>>();
		daysContainer = (LinearLayout) v.findViewById(R.id.daysContainer);
		// Clear previously added days so a refresh does not duplicate them
		if(daysContainer!=null){
			daysContainer.removeAllViews();
		}

		ArrayList<AgendaClass> eventList = AtcodeManager.getAgenda();

		for(AgendaClass evento : eventList){
			// Logica de dia hora
			HashMap<String, ArrayList<AgendaClass>> auxDia = eventsMap.get(evento.getDay());
			if(auxDia!=null){
				ArrayList<AgendaClass> auxHora = auxDia.get(evento.getTime());
				if(auxHora!=null){
					auxHora.add(evento);
				} else{
					auxHora = new ArrayList<AgendaClass>();
					auxHora.add(evento);
					auxDia.put(evento.getTime(), auxHora);
				}
			} else {
				// The new day map is empty, so the lookup below always returns null and the else
				// branch creates the time list.
				auxDia = new HashMap<String, ArrayList<AgendaClass>>();
				ArrayList<AgendaClass> auxHora = auxDia.get(evento.getTime());
				if(auxHora!=null){
					auxHora.add(evento);
				} else{
					auxHora = new ArrayList<AgendaClass>();
					auxHora.add(evento);
					auxDia.put(evento.getTime(), auxHora);
				}
				
				eventsMap.put(evento.getDay(), auxDia);
			}
		}
		// Dias
		ArrayList<AgendaExtraInfo> daysList = AtcodeManager.getDays();
		// Days are added in getDays order, and days without events are skipped, so events whose
		// day id matches no listed day are never shown.
		for(AgendaExtraInfo auxInfo : daysList){
			
			HashMap<String, ArrayList<AgendaClass>> dayAux = eventsMap.get(auxInfo.getId());
			if(dayAux!=null){
				AgendaDayListItem dayListItem = new AgendaDayListItem(getActivity(), dayAux,auxInfo);
				daysContainer.addView(dayListItem);
			}
		}
	}
	
	public void openThatEvent(AgendaClass event){
		AgendaExtraInfo dayInfo = null;
		ArrayList<AgendaExtraInfo> daysList = AtcodeManager.getDays();
		// The loop does not break, so if ids repeat, the last matching day wins.
		for (AgendaExtraInfo dayAux : daysList) {
			if(dayAux.getId().equals(event.getDay())){
				dayInfo = dayAux;
			}
		}
		
		// An unknown day or day id "0" falls back to today's date; Calendar months are zero-based,
		// hence the +1, and the fields are not zero-padded.
		if(dayInfo != null && !event.getDay().equals("0")){
		}else{
			Calendar c = Calendar.getInstance();
			String day = c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH)+1) + "/" + c.get(Calendar.YEAR);
			dayInfo = new AgendaExtraInfo("", day, "");
		}
		
		AgendaExtraInfo trackInfo = null;
		
		ArrayList<AgendaExtraInfo> trackList = AtcodeManager.getTracks();
		
		Log.d("Agenda", "tracks " + (trackList != null) );
		if(trackList != null){
			for (AgendaExtraInfo trackAux : trackList) {
				Log.d("Agenda", "track id " + trackAux.getId());
				Log.d("Agenda", "event track " + event.getTrack());
				if(trackAux.getId().equals(event.getTrack())){
					trackInfo = trackAux;
				}
			}
		}
		// An unknown track or track id "0" gets an info object with all fields empty.
		if(trackInfo != null && !event.getTrack().equals("0")){
		
		}else{
			trackInfo = new AgendaExtraInfo("", "", "");
		}
		
		Bundle args = new Bundle();
		args.putSerializable("evento", event);
		args.putSerializable("day", dayInfo);
		args.putSerializable("track", trackInfo);

		((MainActivity)getActivity()).openAgendaDetalle(args);
	}
	
	@Override
	public void refreshFragment() {
		// Rebuilds the day list on the existing view before the base refresh runs.
		findAndInitViews(mView);
		super.refreshFragment();
	}

}
