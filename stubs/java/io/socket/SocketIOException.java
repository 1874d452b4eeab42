// Stand-in for the Gottox socket.io 0.9 Java client (io.socket), which no registry serves: only the
// members this app calls.
package io.socket;

public class SocketIOException extends Exception {
    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
