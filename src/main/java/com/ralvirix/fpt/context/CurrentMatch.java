/*
 * Gson-mapped model of one match entry in the context JSON, holding an id, a type string and
 * nested data for schedule, teams, scores, state and live stream. The adapter branches on type and
 * reads nearly all of the nested fields.
 */
package com.ralvirix.fpt.context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CurrentMatch implements Serializable {

    public String matchId;
    /**
     * The adapter recognises the values "next", "live" and "finished".
     */
    public String type;
    public CurrentMatchData data;

    public class CurrentMatchData implements Serializable {
        public String path;
        public long schedule;
        public String status;
        public CurrentMatchTeam team1;
        public CurrentMatchTeam team2;
        public LiveStream liveStream;
        public String title;
        public String data;
        public String stadium;
        public CurrentMatchState state;
        public boolean isInteractive;

        /**
         * Reads schedule as epoch milliseconds and formats it in the device's default time zone.
         * For example, 0 in a UTC zone gives "01/01 00:00".
         */
        public String getDate() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(schedule);
            Date d = c.getTime();
            SimpleDateFormat format = new SimpleDateFormat ("dd/MM HH:mm");
            return format.format(d);
        }
    }

    public class LiveStream {
        public LiveStreamParameter parameters;
    }

    public class LiveStreamParameter {
        public String id;
    }

    public class CurrentMatchTeam implements Serializable {
        public String name;
        public String logo;
        /**
         * Because this is a boxed Integer, the field can be null when the JSON has no score.
         */
        public Integer score;
        public CurrentMatchScore[] scorers;
    }

    public class CurrentMatchState implements Serializable {
        public String comment;
    }

    public class CurrentMatchScore implements Serializable {
        public String tiempo;
        public String jugador;
    }
}
