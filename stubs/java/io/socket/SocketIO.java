// Stand-in for the Gottox socket.io 0.9 Java client (io.socket), which no registry serves: only the
// members this app calls. It speaks the plain transport of the replacement server
// (stubs/server/java/localserver/Live.java), not socket.io: connect sends "GET <url path>" (HTTP/1.0,
// with the Cookie and User-Agent headers) and reads the answer as lines, the first {"sid": s}, then one
// event per line {"name": s, "args": [..]} (empty lines are heartbeats); emit POSTs such a line to
// <url>?sid=<sid>. The url's path (".../iamat/<atcode>") is the namespace.
package io.socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketIO {
    private static String sCookies;

    private final URL mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private volatile Socket mSocket;
    private volatile String mSid;
    private volatile boolean mConnected;

    public SocketIO(String url) throws MalformedURLException {
        mUrl = new URL(url);
    }

    public static void setCookies(String cookies) {
        sCookies = cookies;
    }

    public SocketIO addHeader(String name, String value) {
        if (value != null) {
            mHeaders.put(name, value);
        }
        return this;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Returns at once; the connection is made and read on its own thread. */
    public void connect(final IOCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(callback);
            }
        }, "socket.io " + mUrl.getPath()).start();
    }

    private void read(IOCallback callback) {
        BufferedReader in;
        try {
            Socket socket = new Socket(mUrl.getHost(), mUrl.getPort() < 0 ? 80 : mUrl.getPort());
            mSocket = socket;
            Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            w.write("GET " + mUrl.getFile() + " HTTP/1.0\r\nHost: " + mUrl.getAuthority() + "\r\n");
            for (Map.Entry<String, String> h : headers().entrySet()) {
                w.write(h.getKey() + ": " + h.getValue() + "\r\n");
            }
            w.write("\r\n");
            w.flush();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String status = in.readLine();
            if (status == null || !status.contains(" 200")) {
                throw new java.io.IOException("handshake answered " + status);
            }
            while (!in.readLine().isEmpty()) {
                // response headers
            }
            mSid = new JSONObject(in.readLine()).getString("sid");
            mConnected = true;
        } catch (Exception e) {
            close();
            callback.onError(new SocketIOException("cannot connect to " + mUrl, e));
            return;
        }
        callback.onConnect();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                JSONObject packet = new JSONObject(line);
                JSONArray a = packet.optJSONArray("args");
                Object[] args = new Object[a == null ? 0 : a.length()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = a.get(i);
                }
                callback.on(packet.getString("name"), null, args);
            }
        } catch (Exception e) {
            // connection closed or lost
        }
        mConnected = false;
        close();
        callback.onDisconnect();
    }

    private Map<String, String> headers() {
        Map<String, String> h = new LinkedHashMap<String, String>(mHeaders);
        if (!h.containsKey("Cookie") && sCookies != null) {
            h.put("Cookie", sCookies);
        }
        return h;
    }

    /** onDisconnect follows on the connection's thread when it was connected. */
    public void disconnect() {
        close();
    }

    private void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    /** Sends the event on the calling thread; dropped while not connected. The server sends no acks. */
    public void emit(String event, IOAcknowledge ack, Object... args) {
        if (!mConnected) {
            return;
        }
        try {
            JSONArray a = new JSONArray();
            for (Object arg : args) {
                a.put(arg);
            }
            byte[] body = new JSONObject().put("name", event).put("args", a).toString().getBytes("UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL(mUrl, mUrl.getPath() + "?sid=" + mSid).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> h : headers().entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            OutputStream os = c.getOutputStream();
            os.write(body);
            os.close();
            c.getResponseCode();
            c.getInputStream().close();
        } catch (Exception e) {
            // lost connections are reported by the reading thread
        }
    }
}
