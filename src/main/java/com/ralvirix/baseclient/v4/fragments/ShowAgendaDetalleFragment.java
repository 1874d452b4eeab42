/*
 * Fills the detail layout from three serialized arguments: the event, its day and its track.
 * Title, time and description always show; the day, track and speakers lines are hidden when they
 * have nothing to show, and the track gets a background colour from its extra value.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.agenda.AgendaClass;
import com.ralvirix.libs.agenda.AgendaExtraInfo;
import com.ralvirix.libs.utils.Persona;

import java.util.ArrayList;

/**
 * Detail of one agenda event: the "evento" argument with its "day" and "track" infos.
 */
public class ShowAgendaDetalleFragment extends BaseFragment {

    public String getFragmentTag() {
        return "fragmentAgendaDetalle";
    }

    @Override
    public String getFragmentPageName() {
        return "agendaDetallePage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        try {
            // A missing event argument or a malformed track colour throws inside findAndInitViews,
            // and the generic error layout is shown instead.
            v = inflater.inflate(R.layout.fragment_show_agenda_detalle, container, false);
            findAndInitViews(v);
        } catch (Exception e) {
            v = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowAgendaDetalleFragment", e);
        }
        return v;
    }

    private void findAndInitViews(View v) {
        AgendaClass evento = (AgendaClass) getArguments().getSerializable("evento");
        // The day and track may be null; the event may not.
        AgendaExtraInfo day = (AgendaExtraInfo) getArguments().getSerializable("day");
        AgendaExtraInfo track = (AgendaExtraInfo) getArguments().getSerializable("track");

        ((TextView) v.findViewById(R.id.agenda_detalle_title)).setText(evento.getTitle());
        ((TextView) v.findViewById(R.id.agenda_detalle_time)).setText(evento.getTime());
        ((TextView) v.findViewById(R.id.agenda_detalle_abstract)).setText(evento.getDescription());

        // MainActivity.openThatEvent passes a day named "blank" when the event has none.
        TextView dayTV = (TextView) v.findViewById(R.id.agenda_detalle_day);
        // The day line is hidden both when the argument is absent and for the placeholder day.
        if (day != null && !day.getName().equals("blank")) {
            dayTV.setText(day.getName());
        } else {
            dayTV.setVisibility(View.GONE);
        }

        // The track colour is hex without '#'; the empty placeholder track shows nothing.
        TextView trackTV = (TextView) v.findViewById(R.id.agenda_detalle_track);
        if (track != null && !track.getName().equals("")) {
            trackTV.setText(track.getName());
            // An extra of "FF8800" becomes "#FF8800"; an empty extra keeps the default background,
            // and a value Color.parseColor rejects throws.
            if (!track.getExtra().equals("")) {
                trackTV.setBackgroundColor(Color.parseColor("#" + track.getExtra()));
            }
        } else {
            trackTV.setVisibility(View.GONE);
        }

        // Speakers are joined with " - ", as in the agenda list.
        String speakersSTR = "";
        // A null speakers list is treated like an empty one.
        ArrayList<Persona> speakers = evento.getSpeakers();
        if (speakers != null) {
            for (Persona speaker : speakers) {
                // With two speakers X and Y the loop gives "X", then "X - Y".
                speakersSTR += (speakersSTR.equals("") ? "" : " - ") + speaker.getName();
            }
        }
        TextView speakersTV = (TextView) v.findViewById(R.id.agenda_detalle_speakers);
        speakersTV.setText(speakersSTR);
        // No speakers, or only empty names, hides the line.
        speakersTV.setVisibility(speakersSTR.equals("") ? View.GONE : View.VISIBLE);
    }
}
