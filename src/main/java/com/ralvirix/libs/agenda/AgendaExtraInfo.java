package com.ralvirix.libs.agenda;

import java.io.Serializable;

/**
 * An agenda day or track. extra is the order for days and the colour (hex without '#') for tracks.
 */
public class AgendaExtraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id, name, extra;

    public AgendaExtraInfo(String id, String name, String extra) {
        this.id = id;
        this.name = name;
        this.extra = extra;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }
}
