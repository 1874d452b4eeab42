package com.ralvirix.libs.agenda;

import com.ralvirix.libs.utils.Persona;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One agenda activity. day and track are ids ("0" when none), time is "HH:mm".
 */
public class AgendaClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title, description, day, track, time;
    private ArrayList<Persona> speakers;

    public AgendaClass(String title, String abstractText, String day, String track, String time,
            ArrayList<Persona> speakers) {
        this.title = title;
        this.description = abstractText;
        this.day = day;
        this.track = track;
        this.time = time;
        this.speakers = speakers;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDay() {
        return day;
    }

    public String getTrack() {
        return track;
    }

    public String getTime() {
        return time;
    }

    public ArrayList<Persona> getSpeakers() {
        return speakers;
    }

    /**
     * The first speaker, or null when there is none.
     */
    public Persona getSpeaker() {
        return speakers == null || speakers.isEmpty() ? null : speakers.get(0);
    }
}
