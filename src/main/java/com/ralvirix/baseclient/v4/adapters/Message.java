package com.ralvirix.baseclient.v4.adapters;

import org.json.JSONObject;

import java.util.UUID;

/**
 * One chat message: JSON {message, time (ms), _localId?}. A message without "_localId" gets an id of
 * its own, so it never takes another row's place.
 */
public class Message {
    public long timestamp;
    public String localID;
    private String message;
    private boolean mine;
    private boolean statusMessage = false;

    public Message(JSONObject json, boolean mine) {
        this.mine = mine;
        this.message = json.optString("message");
        this.timestamp = json.optLong("time", System.currentTimeMillis());
        this.localID = json.has("_localId") ? json.optString("_localId") : UUID.randomUUID().toString();
    }

    /** true while the message is sent but not yet echoed back. */
    public void setStatusMessage(boolean statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean isStatusMessage() {
        return statusMessage;
    }

    public boolean isMine() {
        return mine;
    }

    public String getMessage() {
        return message;
    }
}
