// Stand-in for the Gottox socket.io 0.9 Java client (io.socket), which no registry serves: only the
// members this app calls.
package io.socket;

import org.json.JSONObject;

/** All callbacks arrive on the connection's own thread. */
public interface IOCallback {
    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    /** args are the event's JSON values: JSONObject, JSONArray, String, Number or Boolean. */
    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
