/*
 * Keeps one process-wide Socket.IO connection open while at least one caller is registered through
 * start, and passes its events as JSON to a single receiver handler. The first registered caller
 * makes start post socketStartThread on a Handler. That runnable builds a SocketIO for the current
 * atcode with cookie and user-agent headers, then connects it on a new thread using
 * mSocketIOCallback. The callback reconnects with doubling delays after errors and disconnects,
 * resets both delays on connect, and turns each server event into an orderReceived call that wraps
 * its arguments in a JSONObject. sendOrder maps named orders to emits on a background thread, and
 * stop schedules a delayed disconnect once no caller is left.
 */
package com.ralvirix.baseclient.v4.socket;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralvirix.baseclient.v4.MainActivity;
import com.ralvirix.libs.utils.ApiCalls;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SocketSingleton {
    /**
     * Names sent to the receiver in the "event" field built by orderReceived, next to the names of
     * events pushed by the server.
     */
    public static final String EVENT_SOCKET_RETRYING = "SocketRetrying";
    public static final String CONNECTION_ERROR = "conection_error";

    public static final String EVENT_SOCKET_CONNECTING = "SocketConnecting";
    public static final String EVENT_SOCKET_RESTARTING = "SocketRestarting";
    public static final String EVENT_SOCKET_RECONNECT = "SocketReconnect";
    public static final String EVENT_SOCKET_DISCONNECTED = "SocketDisconnected";
    public static final String EVENT_SOCKET_ALIVE = "SocketAlive";
    public static final String EVENT_SUBSCRIBED = "Subscribed";

    /**
     * Order name handled by sendOrderExecutor: it forces a disconnect that onDisconnect turns into
     * an immediate reconnect.
     */
    public static final String SOCKET_RESTART = "socket_restart";

    public static final String CHAT_MESSAGE = "chat_message";

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    public static SocketSingleton instance = null;
    /**
     * Static list of caller names registered through start. Its size decides whether start
     * connects, whether onDisconnect reconnects, whether orders are sent and whether stop
     * schedules the shutdown.
     */
    private static ArrayList<String> activitiesWhoCalled = new ArrayList<String>();
    private Context mContext = null;
    /**
     * Delay in minutes between the last stop and the disconnect. With the default 0 the disconnect
     * task runs with no delay.
     */
    private int mSocketWindow = 0;
    /**
     * Delay before reconnecting after a disconnect while callers remain. It doubles after each use
     * and is capped at 16000, so the delays run 500, 1000, 2000, 4000, 8000, 16000, 16000 and so
     * on, until onConnect resets it to 500.
     */
    protected int reconectTimer = 500;

    /**
     * Created on the first stop that empties the caller list. start cancels the stored future so
     * that the socket is kept when a caller returns within the window.
     */
    ScheduledExecutorService socketEndTaskExecutor;
    ScheduledFuture<?> socketEndTask;

    /**
     * Backoff after errors. Each retry increments the counter and doubles the delay before
     * posting, which gives 7 retries at 1000, 2000, 4000, 8000, 16000, 32000 and 64000 ms. The
     * error after that, with the counter at 8, sends CONNECTION_ERROR instead of retrying.
     */
    int loopReconnectCounter = 1;
    int maxLoopReconnects = 8;
    int delayMilisToReconnect = 500;

    private SocketEventReceiverHandler mReceiverHandler;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SocketSingleton getInstance() {
        if (instance == null) {
            instance = new SocketSingleton();
            return instance;

        } else {
            return instance;
        }
    }

    private SocketSingleton() {
    }

    //codigo para Socket
    private SocketIO socket;
    /**
     * Listener given to socket.connect. Every outcome it receives either schedules another
     * socketStartThread run or is reported through orderReceived.
     */
    IOCallback mSocketIOCallback = new IOCallback() {

        @Override

        public void onMessage(JSONObject json, IOAcknowledge ack) {
            try {
                // toString(2) pretty-prints with an indent of 2 and can throw JSONException, which
                // is caught and logged.
                Log.d("test_socket", "onMessage json " + json.toString(2));

            } catch (JSONException e) {
                Log.e("SocketIOCallback", "onMessage", e);

            }
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
            Log.d("test_socket", "onMessage data " + data);
        }

        @Override
        public void onError(SocketIOException socketIOException) {
            Log.e("test_socket", "onError", socketIOException);

            // Drops the failed socket before scheduling a new attempt, so the failed connection is
            // not left open next to the new one.
            if (socket != null) {
                socket.disconnect();
            }

            retryConnection();
        }

        // Clears mConnecting first, because socketStartThread does nothing while that flag is set.
        // Relies on socketStartHandler, which start created.
        private void retryConnection() {
            Log.d("test_socket", "retryConnection");
            mConnecting = false;
            if (loopReconnectCounter < maxLoopReconnects) {
                loopReconnectCounter++;
                delayMilisToReconnect = delayMilisToReconnect * 2;
                Log.d("test_socket", "retryConnection now " + System.currentTimeMillis());
                Log.d("test_socket", "retryConnection loopReconnectCounter " + loopReconnectCounter);
                Log.d("test_socket", "retryConnection delayMilisToReconnect " + delayMilisToReconnect);
                socketStartHandler.postDelayed(socketStartThread, delayMilisToReconnect);
                orderReceived(EVENT_SOCKET_RETRYING);
            } else {
                //Recien aca informo de un error de CONNECTION_ERROR
                orderReceived(CONNECTION_ERROR);
                Log.d("test_socket", "retryConnection send CONNECTION_ERROR");
            }

        }

        @Override
        public void onDisconnect() {
            Log.d("test_socket", "onDisconnect");

            // The restart flag is set only by the SOCKET_RESTART order. It is consumed here so
            // that one requested restart gives exactly one immediate reconnect, without any
            // backoff.
            if (socket_restarting) {
                socket_restarting = false;
                socketStartHandler.postDelayed(socketStartThread, 0);
                orderReceived(EVENT_SOCKET_RESTARTING);
            } else {
                if (activitiesWhoCalled.size() > 0) {

                    // Skipped while an attempt is already in progress, so two connect runs are not
                    // queued.
                    if (!mConnecting) {
                        socketStartHandler.postDelayed(socketStartThread, reconectTimer);
                        orderReceived(EVENT_SOCKET_RECONNECT);

                        reconectTimer = reconectTimer * 2;
                        if (reconectTimer > 15000) {
                            reconectTimer = 16000;
                        }

                    }
                } else {
                    // No caller is registered, as after the task scheduled by stop, so the
                    // receiver only learns that the socket is closed.
                    orderReceived(EVENT_SOCKET_DISCONNECTED);
                    Log.d("test_socket", "Disconnected from socket IO.");
                }
            }
        }

        @Override
        public void onConnect() {
            // A successful connection ends the attempt and resets both backoff schemes to their
            // starting values.
            mConnecting = false;

            Log.d("test_socket", "Socket IO Connection established");

            orderReceived(EVENT_SUBSCRIBED);
            reconectTimer = 500;

            delayMilisToReconnect = 500;
            loopReconnectCounter = 1;
        }

        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            // Server events reach the receiver under their own names, with the event arguments
            // converted by orderReceived.
            orderReceived(event, args);
            Log.d("test_socket", "atcode " + mAtcode);
            Log.d("test_socket", "Server triggered event '" + event + "'");
        }

    };

    /**
     * Posted by start, by retryConnection and by onDisconnect. The mConnecting guard lets only one
     * attempt run at a time. The flag is set here and cleared by onConnect, by retryConnection or
     * by the catch blocks below.
     */
    protected Runnable socketStartThread = new Runnable() {
        @Override
        public void run() {
            Log.d("test_socket", "now running " + System.currentTimeMillis());
            Log.d("test_socket", "delay running " + delayMilisToReconnect);
            try {
                Log.d("test_socket", "mConnecting " + mConnecting);
                if (!mConnecting) {
                    mConnecting = true;

                    orderReceived(EVENT_SOCKET_CONNECTING);

                    // The attempt is reported as CONNECTING even when no caller is left, but no
                    // socket is created in that case.
                    if (activitiesWhoCalled.size() <= 0) {
                        Log.w("test_socket", "Connection not restarted.");
                    } else {
                        // The cookie is set globally on SocketIO and also as an explicit header on
                        // the new socket.
                        String cookies = ApiCalls.getCookie();
                        Log.d("test_socket", "cookies present=" + (cookies != null));
                        SocketIO.setCookies(cookies);

                        // A still-connected previous socket is disconnected before the field is
                        // replaced, so it does not stay open unreferenced.
                        if (socket != null && socket.isConnected()) {
                            Log.d("test_socket", "socket ya estaba conectado");
                            socket.disconnect();
                        } else {
                            Log.d("test_socket", "socket no estaba conectado");
                        }

                        // The URL is BASE_URL followed by "iamat/" and the atcode from the latest
                        // start call. A malformed result is caught below as MalformedURLException.
                        socket = new SocketIO(ApiCalls.BASE_URL + "iamat/" + mAtcode);
                        socket.addHeader("Cookie", cookies);
                        socket.addHeader("User-Agent", ApiCalls.UserAgent);

                        // Connects on a new thread so the Handler's thread is not held by
                        // socket.connect. The thread reads the socket field when it runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!socket.isConnected()) {
                                    Log.d("test_socket", "connect");
                                    MainActivity.logDebug("Connect socket");
                                    socket.connect(mSocketIOCallback);
                                } else {
                                    MainActivity.logDebug("Already socket");
                                    Log.d("test_socket", "it's already connected");
                                }
                            }
                        }).start();

                    }
                }
            } catch (MalformedURLException e1) {
                // Clearing the flag lets a later post of socketStartThread try again. Without it
                // every later run would be skipped.
                mConnecting = false;
                Log.e("SocketBackService", "problema creando socket", e1);
            } catch (NullPointerException npe){
                mConnecting = false;
                Log.e("SocketBackService" , "npe en cookies" , npe);
            }

        }
    };
    /**
     * Created in start on the thread that calls it, so posted runs execute on that thread's
     * Looper.
     */
    protected Handler socketStartHandler;
    /**
     * Passed with every emit. It only logs the first acknowledgement argument, if there is one.
     */
    IOAcknowledge ack = new IOAcknowledge() {
        @Override
        public void ack(Object... args) {
            if (args.length > 0)
                Log.d("test_socket", "Acknowledge" + args[0] + " " + System.currentTimeMillis());
        }
    };
    private boolean mConnecting;
    /**
     * Set by SOCKET_RESTART before the disconnect, and read by onDisconnect.
     */
    boolean socket_restarting = false;

    /**
     * Repeated names are not added twice. The connect setup runs whenever the list size is exactly
     * 1 after this call, including a second start by the same only caller. Each call overwrites
     * mContext and mAtcode, and a new atcode takes effect only on the next connect.
     */
    public void start(String atcode, String activity, Context context) {

        Log.i("StateMachine.start", "SocketSingleton " + atcode + " " + activity);
        mContext = context;

        mAtcode = atcode;

        if (!activitiesWhoCalled.contains(activity)) {
            Log.d("text_socket", "activity not contained " + activity);
            activitiesWhoCalled.add(activity);
        }
        Log.d("test_socket", "activitiesWhoCalled.size " + activitiesWhoCalled.size());

        if (activitiesWhoCalled.size() == 1) {
            // A new Handler each time the first caller registers, bound to the calling thread's
            // Looper.
            socketStartHandler = new Handler();

            mConnecting = false;

            // Cancels a disconnect that stop scheduled but that has not run yet.
            if (socketEndTask != null) {
                socketEndTask.cancel(true);
                Log.d("test_socket", "endConnectionTask canceled");
            }


            // A still-open socket is reused. The caller only receives SocketAlive.
            if (socket != null && socket.isConnected()) {
                Log.d("test_socket", "socket already connected");
                MainActivity.logDebug("Socket already connected " + hashCode());
                orderReceived(EVENT_SOCKET_ALIVE);
            } else {
                Log.d("test_socket", "socket start");
                MainActivity.logDebug("Starting socket " + hashCode());
                socketStartHandler.post(socketStartThread);
            }

        }
    }

    /**
     * Last path segment of the socket URL, set by start.
     */
    private String mAtcode = "";

    /**
     * Runs each order on its own new thread so the caller returns at once. Two orders sent close
     * together are therefore not guaranteed to go out in call order.
     */
    public void sendOrder(final String order, final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendOrderExecutor(order, data);
            }
        }).start();
    }

    /**
     * Orders are dropped while no caller is registered. Each branch compares the order name, and
     * unknown names do nothing. Most branches parse data as a JSON object, and a parse failure
     * means nothing is emitted.
     */
    public void sendOrderExecutor(final String order, final String data) {
        JSONObject jsonAux;

        Log.d("test_socket", "order=" + order + " " + System.currentTimeMillis());

        if (activitiesWhoCalled.size() == 0) {
            //no envio la orden si no tengo ningun activity interesado
        } else {

            // The same literal as CHAT_MESSAGE.
            if (order.equals("chat_message")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                    Log.d("attendees", "chat_messages=" + jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (order.equals("poll_answered")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                    Log.d("polls", "poll_answered" + jsonAux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // data must contain a "timing" object, which gets the local emit time in milliseconds.
            // After the emit the receiver gets poll_answered2_emit with the original data string,
            // not the stamped copy. An exception at any step, including a missing "id" after the
            // emit, sends poll_answered2_error.
            if (order.equals("poll_answered2")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    JSONObject timing = jsonAux.getJSONObject("timing");
                    timing.put("emit", System.currentTimeMillis());
                    emit(order, jsonAux);
                    Log.d("poll2", "poll_answered2" + jsonAux + " " + System.currentTimeMillis());
                    //Aviso que ya se enviaro

                    orderReceived("poll_answered2_emit", data);
                    MainActivity.logDebug("Service. Sent poll_answered2_emit " + jsonAux.getString("id"));
                } catch (Exception e) {
                    Log.e("poll2", "socket poll_answered2", e);

                    orderReceived("poll_answered2_error", data);

                    MainActivity.logDebug("Service. Sent poll_answered2_error");
                }
            }

            if (order.equals(SOCKET_RESTART)) {
                Log.w("test_socket", "restart socket received " + System.currentTimeMillis());
                // The flag is set before the disconnect so that onDisconnect reconnects
                // immediately instead of using the reconectTimer delay.
                socket_restarting = true;
                if (socket != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("test_socket", "disconnect on noMoreConections");
                            socket.disconnect();
                        }
                    }).start();
                }
            }
            // Ignored while an attempt is in progress. The disconnect then leads to onDisconnect,
            // which reconnects after reconectTimer if callers remain.
            if (order.equals("reconnect_socket")) {
                //en caso de estar por restablecer la conexcion
                //se lo desconecta salvo que no se pueda
                if (socket != null && !mConnecting) {

                    //hace un disconnect pero ya asumiendo que se va reconnectar el socket.
                    loopReconnectCounter = 1;
                    delayMilisToReconnect = 500;
                    socket.disconnect();
                }
            }


            if (order.equals("game_join")) { //gamification
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (order.equals("game_input")) { //gamification
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (order.equals("chat_enter")) { //chat
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (order.equals("chat_leave")) { //chat
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (order.equals("chat_msg")) { //chat
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //sync time
            if (order.equals("sync_time")) {
                try {
                    Log.d("synctime", "emit sync_time " + new Date().getTime());
                    jsonAux = new JSONObject();
                    emit(order, jsonAux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Twwets
            if (order.equals("tweet_action_done")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (Exception e) {
                    Log.e("SocketBackService", "tweet_action_done", e);
                }
            }
            if (order.equals("stats")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (order.equals("channel_join")) {
                try {
                    jsonAux = new JSONObject(new JSONTokener(data));
                    emit(order, jsonAux);
                } catch (Exception e) {
                    Log.e("SocketSingleton", "channel_join", e);
                }
            }
            // Ignores data and sends an empty object.
            if (order.equals("channel_leave_all")) {
                try {
                    jsonAux = new JSONObject();
                    emit(order, jsonAux);
                } catch (Exception e) {
                    Log.e("SocketSingleton", "channel_leave_all", e);
                }
            }


        }
    }


    /**
     * Builds {"event": name, "args": ...} for the receiver. JSONObject.accumulate stores one
     * argument as is and turns two or more into an array. For example, the arguments {"a":1} and
     * {"b":2} give "args": [{"a":1},{"b":2}]. An event without arguments has no "args" key.
     * Nothing is delivered when no handler is set.
     */
    private void orderReceived(String event, Object... args) {
        // Records the last event name in Crashlytics so crash reports show it.
        Crashlytics.setString("last_socket_received", event);

        long timeReceived = new Date().getTime();

        JSONObject infoPassing = new JSONObject();
        JSONObject aux = new JSONObject();
        String auxStr = null;

        for (int i = 0; i < args.length; i++) {
            try {
                // For sync_time_response each argument adds an object pairing args[0], as
                // "timestamp", with the local time taken on entry, as "timeReceived". This lets
                // the receiver relate the server clock to the device clock.
                if (event.equals("sync_time_response")) {

                    JSONObject syncTime = new JSONObject();
                    syncTime.put("timeReceived", timeReceived);
                    syncTime.put("timestamp", args[0]);
                    infoPassing.accumulate("args", syncTime);

                } else {

                    // Other arguments are turned into strings and parsed: text starting with "["
                    // as an array, anything else as an object. A value that does not parse, such
                    // as a bare number, is logged and left out.
                    auxStr = args[i].toString();

                    if (auxStr.startsWith("[")) {
                        infoPassing.accumulate("args", new JSONArray(auxStr));
                    } else {
                        aux = new JSONObject(new JSONTokener(auxStr));
                        infoPassing.accumulate("args", aux);
                    }
                }
            } catch (JSONException e) {
                Log.d("test_socket", "Error con " + auxStr);
                e.printStackTrace();
            }
        }
        try {
            infoPassing.put("event", event);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (event.equals("metadata")) {
        }

        if (getReceiverHandler() != null) {
            getReceiverHandler().onReceive(infoPassing);
        }

    }

    /**
     * Only one receiver is held, and setReceiverHandler replaces any previous one.
     */
    public SocketEventReceiverHandler getReceiverHandler() {
        return mReceiverHandler;
    }

    public void setReceiverHandler(SocketEventReceiverHandler mReceiverHandler) {
        this.mReceiverHandler = mReceiverHandler;
    }

    public interface SocketEventReceiverHandler {
        /**
         * echo is the object built by orderReceived, with "event" and optionally "args".
         */
        void onReceive(JSONObject echo);
    }

    /**
     * Removing an unregistered name does nothing. Whenever the list is empty after this call, a
     * disconnect is scheduled getSocketWindow() minutes ahead on a pool of 5 threads that is
     * created once.
     */
    public void stop(String activity) {

        Log.i("StateMachine.stop", "SocketSingleton " + activity);


        if (activitiesWhoCalled.contains(activity)) {
            Log.d("test_socket", "activity not contained " + activity);
            activitiesWhoCalled.remove(activity);
        }
        Log.d("test_socket", "activitiesWhoCalled.size " + activitiesWhoCalled.size());

        if (activitiesWhoCalled.size() == 0) {
            if (socketEndTaskExecutor == null) {
                socketEndTaskExecutor = Executors.newScheduledThreadPool(5);
            }
            socketEndTask = socketEndTaskExecutor.schedule(new Runnable() {
                public void run() {
                    Log.w("test_socket", "stop socket executed " + System.currentTimeMillis());
                    noMoreConections();
                }
            }, getSocketWindow(), TimeUnit.MINUTES);
        }
    }

    /**
     * Disconnects on a new thread. With no callers registered, onDisconnect then reports
     * SocketDisconnected and does not reconnect.
     */
    private void noMoreConections() {
        if (socket != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("test_socket", "disconnect on noMoreConections " + System.currentTimeMillis());
                    socket.disconnect();
                }
            }).start();
        }
    }

    /**
     * Emits with the shared ack. When no socket has been created yet, the order is only logged and
     * dropped. The connection state is not checked.
     */
    private void emit(String orderPassed, Object jsonAux) {
        if (socket != null) {
            Log.d("test_socket.emit", orderPassed + " Sent! " + System.currentTimeMillis());
            socket.emit(orderPassed, ack, jsonAux);
        } else {
            Log.d("test_socket.emit", orderPassed + " socket null " + System.currentTimeMillis());
        }
    }

    /**
     * Minutes, used as the delay of the disconnect task scheduled by stop.
     */
    public int getSocketWindow() {
        return mSocketWindow;
    }

    public void setSocketWindow(int mSocketWindow) {
        this.mSocketWindow = mSocketWindow;
    }

}
